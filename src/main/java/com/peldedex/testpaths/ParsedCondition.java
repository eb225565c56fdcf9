/*
 * Holds one parsed comparison between two sides and answers questions about it: whether it is
 * constant, whether given input values satisfy it, and whether it can join conditions already on a
 * path. The constructor hands the code to Expression, which supplies lhs, rhs and comparison, then
 * swaps the sides where needed and records a result when both sides can be compared without input.
 * Instances are shared through a static cache keyed by code text, so getParsedCondition,
 * getInverse, replaceWithState and the other builders return one object per distinct text until
 * resetCache swaps the map. Each instance also memoizes its compatibility results in compatCache.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParsedCondition extends Expression{
  
  /**
   * Maps each operator to its logical negation, e.g. ">" to "<=" and "==" to "!="; getInverse,
   * invertWithNewEntity and equals read it.
   */
  private static Map<String, String> inversed = null;
  static {
    inversed = getInversed();
  }
  
  /**
   * Keyed by the exact code text, so two texts that differ only in side order are separate entries
   * even when equals treats them as equal.
   */
  private static Map<String, ParsedCondition> cache = new HashMap<>();
  private boolean isConstant = false;
  private Boolean constantValue = null;
  /**
   * Per-instance memo for isCompatibleWithCached; lookups depend on equals and hashCode of the
   * other condition.
   */
  private Map<ParsedCondition, Boolean> compatCache = new HashMap<>();
  
  public ParsedCondition(String code) {
    super(code);
    // Sides are normalized before checkConstant, so the constant test and every later method see
    // the swapped order.
    flipIfNeeded();
    checkConstant();
  }
  
  private static Map<String, String> getInversed() {
    Map<String, String> inversed = null;
    if (inversed == null) {
      inversed = new HashMap<>();
      inversed.put("==", "!=");
      inversed.put("!=", "==");
      inversed.put(">", "<=");
      inversed.put(">=", "<");
      inversed.put("<", ">=");
      inversed.put("<=", ">");
    }
    return inversed;
  }
 
  /**
   * Swaps when the right side is a stub and the left is not a stub or is null, mirroring the
   * operator so the meaning holds: literal 5 "<" stub becomes stub ">" 5, and "<=" becomes ">=".
   */
  private void flipIfNeeded() {
    if (((!lhs.isStub()) || lhs.isNull()) && rhs.isStub()) {
      Side temp = lhs;
      lhs = rhs;
      rhs = temp;
      comparison = getFlippedComparison(comparison);
    }
  }
  
  /**
   * Only a decided comparison marks the condition constant; otherwise isConstant stays false and
   * constantValue stays null.
   */
  private void checkConstant() {
    Boolean check = compareSides(lhs, rhs, comparison);
    if (check != null) {
      this.isConstant = true;
      this.constantValue = check;
    }
  }
  
  /**
   * Chooses the comparison by the kinds of both sides; mixed kinds, such as a literal against a
   * stub, give null, meaning the result depends on input.
   */
  private Boolean compareSides(Side left, Side right, String compare) {
    if (left.isNumber() && right.isNumber()) {
      return compareNumbers(left.value(), right.value(), compare);
    }
    else if (left.isStub() && right.isStub()) {
      return compareStubs(left.value(), right.value(), compare);
    }
    else if (left.isBoolean() && right.isBoolean()) {
       return compareObjects(left.value(), right.value(), compare);
    }
    else if (left.isString() && right.isString()) {
      return compareObjects(left.value(), right.value(), compare);
    }
    else {
      return null;
    }
  }

  /**
   * Only the same stub on both sides can be decided: "==" gives true and "!=" false; ordering
   * operators or two different stubs give null because their values are unknown here.
   */
  private Boolean compareStubs(Object stubX, Object stubY, String compare) {
    if (stubX.equals(stubY)) {
      switch (compare) {
        case "==":
          return true;
        case "!=":
          return false;
        default:
          return null;
      }
    }
    else {
      return null;
    }
  }
  
  /**
   * Null on either side gives null; "==" and "!=" use equals, and any other operator returns false
   * rather than null.
   */
  private Boolean compareObjects(Object bX, Object bY, String compare) {
    if ((bX == null) || (bY == null)) {
      return null;
    }
    switch (compare) {
      case "==":
        return bX.equals(bY);
      case "!=":
        return !bX.equals(bY);
    }
    return false;
  }

  /**
   * Both values are converted to double, so integer 3 and double 3.0 compare equal; both arguments
   * must be Number or the cast throws.
   */
  private boolean compareNumbers(Object x, Object y, String compare) {
    double d1 = ((Number)x).doubleValue();
    double d2 = ((Number)y).doubleValue();
    switch(compare) {
      case "==":
        return d1 == d2;
      case "!=":
        return d1 != d2;
      case ">":
        return d1 > d2;
      case ">=":
        return d1 >= d2;
      case "<":
        return d1 < d2;
      case "<=":
        return d1 <= d2;
    }    
    return false;
  }
  
  /**
   * The input maps entity name to property values; a stub side is read from it, and null means the
   * input cannot decide (entity or property missing, or value types that do not match). Against a
   * null stub only equality matters: with "!=" and a left value of 7, eq is false and the result
   * is true.
   */
  public Boolean isSatisfied(Map<String, Map<String, Object>> input) {
    Object lhsValue = lhs.value();
    Object rhsValue = rhs.value();
    if (lhs.isStub()) {
      Stub stub = (Stub)lhs.value();
      Map<String, Object> obj = input.get(stub.entityName());
      if (obj == null) {
        return null;
      }
      if (!obj.containsKey(stub.propertyName())) {
        return null;
      }
      lhsValue = obj.get(stub.propertyName());
      // A property holding a null stub is turned into Java null so the null comparison below
      // matches it.
      if ((lhsValue instanceof Stub) && ((Stub)lhsValue).isNull()) {
        lhsValue = null;
      }
    }
    if (rhs.isStub()) {
      if (rhs.isNull()) {
        // eq is true only for "=="; every other operator takes the inverted answer.
        boolean eq = comparison.equals("==");
        if (lhsValue == null) {
          return eq;
        }
        else {
          return !eq;
        }
      }
      else {
        Stub stub = (Stub)rhs.value();
        // The input may hold the stub itself as a value. This call only decides when the left
        // value is a stub; otherwise the lookup below reads the rhs value.
        Boolean compareToRhsStub = (lhsValue instanceof Stub) ? compareObjects(lhsValue, stub, comparison) : null;
        if (compareToRhsStub != null) {
          return compareToRhsStub;
        }
        // The lookup uses get without containsKey, so a missing property and one stored as null
        // both end in null.
        Map<String, Object> obj = input.get(stub.entityName());
        if (obj == null) {
          return null;
        }
        rhsValue = obj.get(stub.propertyName());
        if (rhsValue == null) {
          return null;
        }
      }
    }
    
    // Values are compared only when both have the same type; for example a Number against a String
    // falls through to null.
    if ((lhsValue instanceof Number) && (rhsValue instanceof Number)) {
      return compareNumbers(lhsValue, rhsValue, comparison);
    }
    if ((lhsValue instanceof Boolean) && (rhsValue instanceof Boolean)) {
      return compareObjects(lhsValue, rhsValue, comparison);
    }
    if ((lhsValue instanceof String) && (rhsValue instanceof String)) {
      return compareObjects(lhsValue, rhsValue, comparison);
    }
    if ((lhsValue instanceof Stub) && (rhsValue instanceof Stub)) {
      return compareObjects(lhsValue, rhsValue, comparison);
    }
    return null;
  }

  /**
   * Follows the same steps as isSatisfied but reads Entity objects through hasProperty and
   * getProperty, and has no early comparison for a left value that is itself a stub.
   */
  public Boolean isSatisfiedByEntities(Map<String, Entity> input) {
    Object lhsValue = lhs.value();
    Object rhsValue = rhs.value();
    if (lhs.isStub()) {
      Stub stub = (Stub)lhs.value();
      Entity obj = input.get(stub.entityName());
      if (obj == null) {
        return null;
      }
      if (!obj.hasProperty(stub.propertyName())) {
        return null;
      }
      lhsValue = obj.getProperty(stub.propertyName());
      if ((lhsValue instanceof Stub) && ((Stub)lhsValue).isNull()) {
        lhsValue = null;
      }
    }
    if (rhs.isStub()) {
      if (rhs.isNull()) {
        boolean eq = comparison.equals("==");
        if (lhsValue == null) {
          return eq;
        }
        else {
          return !eq;
        }
      }
      else {
        Stub stub = (Stub)rhs.value();
        Entity obj = input.get(stub.entityName());
        if (obj == null) {
          return null;
        }
        
        rhsValue = obj.getProperty(stub.propertyName());
        if (rhsValue == null) {
          return null;
        }
      }
    }
  
    if ((lhsValue instanceof Number) && (rhsValue instanceof Number)) {
      return compareNumbers(lhsValue, rhsValue, comparison);
    }
    if ((lhsValue instanceof Boolean) && (rhsValue instanceof Boolean)) {
      return compareObjects(lhsValue, rhsValue, comparison);
    }
    if ((lhsValue instanceof String) && (rhsValue instanceof String)) {
      return compareObjects(lhsValue, rhsValue, comparison);
    }
    if ((lhsValue instanceof Stub) && (rhsValue instanceof Stub)) {
      return compareObjects(lhsValue, rhsValue, comparison);
    }
    return null;
	}
  
  /**
   * Rebuilds the code with the negated operator from inversed and parses it through the cache, so
   * "<" becomes ">="; any exception while parsing is printed and null is returned.
   */
  public ParsedCondition getInverse() {
    try {
      ParsedCondition pc = getParsedCondition("$" + lhs + inversed.get(comparison) + rhs + "?");
      return pc;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Uses the same "$" and "?" wrapper that the builders in this class pass to getParsedCondition.
   */
  public String toString() {
    return "$" + getCondition() + "?";
  }
  
  public String getCondition() {
    return lhs.toString() + comparison + rhs.toString();
  }
  
  public boolean isConstant() {
    return isConstant;
  }
  
  public Boolean constantValue() {
    return constantValue;
  }

  /**
   * Three ways to match: identical sides and operator, sides swapped with a mirrored operator, or
   * one boolean condition negating the other. Example of the third: flag "==" true and flag "!="
   * false share lhs, "==" is the inverse of "!=", and true differs from false, so they are equal.
   */
  @Override
  public boolean equals(Object obj) {
    ParsedCondition other = (ParsedCondition)obj;
    
    // x = y
    if (lhs.equals(other.lhs) && (comparison.equals(other.comparison)) && (rhs.equals(other.rhs))) {
      return true;
    }
    
    // y = x
    if (lhs.equals(other.rhs) && (comparison.equals(getFlippedComparison(other.comparison))) && rhs.equals(other.lhs)) {
      return true;
    }
    
    // x=!true == x=!(not(true)), so, x=false
    if (rhs.isBoolean() && other.rhs.isBoolean() && lhs.equals(other.lhs) && comparison.equals(inversed.get(other.comparison)) && !rhs.value().equals(other.rhs.value())) {
      return true;
    }

    return false;
  }
  
  /**
   * Mirrors direction and keeps any equals sign: ">=" becomes "<=", "<" becomes ">", while "=="
   * and "!=" come back unchanged.
   */
  private String getFlippedComparison(String c) {
    if (c.indexOf(">") != -1) {
      return c.replace(">", "<");
    }
    if (c.indexOf("<") != -1) {
      return c.replace("<", ">");
    }
    return c;
  }
  
  /**
   * True only when the left side is the created-via-prepath marker and the condition is met by
   * false; getMatchingValue must return a Boolean here or the cast fails.
   */
  public boolean isNotCreatedViaPrePathCheck() {
    if (lhs.isCreatedViaPrePath()) {
      return ((Boolean)getMatchingValue()) == false;
    }
    return false;
  }
  
  /**
   * Same test as isNotCreatedViaPrePathCheck, applied to an exists side.
   */
  public boolean isNotExistsCheck() {
    if (lhs.isExists()) {
      return ((Boolean)getMatchingValue()) == false;
    }
    return false;
  }
  
  /**
   * True when the left side is an exists side whose matching value is true.
   */
  public boolean isExistsCheck() {
    if (lhs.isExists()) {
      return ((Boolean)getMatchingValue()) == true;
    }
    return false;
  }
  
  /**
   * Picks a representative left-side value for the condition. Boolean: "==" gives rhs, else its
   * negation. Number: "==" and ">=" give rhs, ">" gives rhs intValue plus one (">5" gives 6), "<"
   * and "<=" give 0, and "!=" gives 99 when rhs is 0 and 0 otherwise. String: "==" gives rhs, else
   * "". Any other type gives null.
   */
  public Object getMatchingValue() {
    Object rhsValue = rhs.value();
    if ("boolean".equals(getComparisonType())) {
      if ("==".equals(comparison)) {
        return rhsValue;
      }
      return !((Boolean)rhsValue).booleanValue();
    }
    else if ("number".equals(getComparisonType())) {
      if ("==".equals(comparison)) {
        return rhsValue;
      }
      if (comparison.indexOf(">") != -1) {
        if (comparison.indexOf("=") != -1) {
          return rhsValue;
        }
        return ((Number)rhsValue).intValue() + 1;
      }
      else if (comparison.indexOf("<") != -1) {
        return 0;
      }
      else if (comparison.indexOf("!=") != -1) {
        if (((Number)rhsValue).intValue() == 0) {
          return 99;
        }
        return 0;
      }
    }
    else if ("string".equals(getComparisonType())) {
      if ("==".equals(comparison)) {
        return rhsValue;
      }
      return "";
    }
    return null;
  }
  
  /**
   * cn2 is the not-exists condition and cn1 the one being paired with it; the result is true,
   * false or null, the same three outcomes canAddTo returns. Immutable sides allow it; an id check
   * against cn2's entity type or a same-entity id check gives false for "==" and null otherwise; a
   * same-entity boolean gives false when its matching value is true; any other same-entity
   * condition gives false; different entities give true.
   */
  private static Boolean canAddToNotExists(ParsedCondition cn1, ParsedCondition cn2, Map<String, Map<String, PropertyDef>> entityDefs) {
    if (cn1.hasImmutable(entityDefs)) {
      return true;
    }
    if (cn1.isIdCheckFor(Expression.getEntityNoIx(cn2.getLhsEntityName()))) {
      if (cn1.comparison.equals("==")) {
        return false;
      }
      return null;
    }
    if (cn1.getLhsEntityName().equals(cn2.getLhsEntityName())) {
      if (cn1.isIdCheck()) {
        if (cn1.comparison.equals("==")) {
          return false;
        }
        return null;
      }
      if (cn1.getComparisonType().equals("boolean")) {
        if (((Boolean)cn1.getMatchingValue()).booleanValue()) {
          return false;
        }
        return null;
      }
      return false;
    }
    return true;
  }
  
  /**
   * The order matters: unrelated conditions pass first, an equal condition returns null as a
   * duplicate, equality with the inverse is a contradiction, and either side being a not-exists
   * check is routed to canAddToNotExists with that check as its second argument before the general
   * compatibility test.
   */
  public Boolean canAddTo(ParsedCondition existingPathCondition, Map<String, Map<String, PropertyDef>> entityDefs) {
    if (!isRelatedTo(existingPathCondition)) {
      return true;
    }
    if (equals(existingPathCondition)) {
      return null; // duplicate
    }
    if (equals(existingPathCondition.getInverse())) {
      return false;
    }
    if (existingPathCondition.isNotExistsCheck()) {
      return canAddToNotExists(this, existingPathCondition, entityDefs);
    }
    if (isNotExistsCheck()) {
      return canAddToNotExists(existingPathCondition, this, entityDefs);
    }
    return isCompatibleWith(existingPathCondition);
  }
  
  /**
   * Related means any non-null entity name on either side of this condition also appears on either
   * side of the other; a condition with no entity names is related to nothing.
   */
  private boolean isRelatedTo(ParsedCondition other) {
    String lhsEntityName = getLhsEntityName();
    String otherLhsEntityName = other.getLhsEntityName();
    String rhsEntityName = getRhsEntityName();
    String otherRhsEntityName = other.getRhsEntityName();
    if (lhsEntityName != null) {
      if (lhsEntityName.equals(otherLhsEntityName) || lhsEntityName.equals(otherRhsEntityName)) {
        return true;
      }
    }
    if (rhsEntityName != null) {
      if (rhsEntityName.equals(otherLhsEntityName) || rhsEntityName.equals(otherRhsEntityName)) {
        return true;
      }
    }
    return false;
  }
  
  public boolean isIdCheck() {
    return getComparisonType().equals("id");
  }
  
  /**
   * Strips the index from the right side's entity name with getEntityNoIx before comparing it to
   * the given type.
   */
  public boolean isIdCheckFor(String entityType) {
    if (rhs.isId() && (Expression.getEntityNoIx(rhs.entityName()).equals(entityType))) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * The substituted code goes through the cache, so equal results share one instance.
   */
  public ParsedCondition getIndexReplacedCondition(Map<String, String> substitutions) {
    return getParsedCondition(getIndexReplacedCode(substitutions));
  }

	public boolean isIdInequality() {
    // Needs both sides to be ids of different entity names with "!=".
    if (lhs.isId() && rhs.isId() && (!lhs.entityName().equals(rhs.entityName())) && comparison.equals("!=")) {
      return true;
    }
    else {
      return false;
    }
	}
  
  public boolean isIdEquality() {
    // Compares entityType, not entityName as isIdInequality does.
    return lhs.isId() && rhs.isId() && comparison.equals("==") && lhs.entityType().equals(rhs.entityType());
  }
  
  public boolean isIdComparison() {
    return lhs.isId() && rhs.isId();
  }
  
  public boolean canAddToUnsatisfied() {
    // Two stubs pass only when exactly one side is an id; both ids or neither gives false, and any
    // literal side gives true.
    if (lhs.isStub() && rhs.isStub()) { // x = y
      if (lhs.isId() && rhs.isId()) { // id(E) = id(F)
        return false;
      }
      else if (!lhs.isId() && !rhs.isId()) { // F.x = F.y
        return false;
      }
      else {
        return true;
      }
    }
    return true;
  }
  
  public boolean canAddToCheckLater() {
    if (lhs.isStub() && rhs.isStub()) { // x = y
      return true;
    }
    return false;
  }
  
  public boolean isMatchable() {
    // Same shape as canAddToUnsatisfied, except the mixed id case passes only with "==".
    if (lhs.isStub() && rhs.isStub()) { // x = y
      if (lhs.isId() && rhs.isId()) { // id(E) = id(F)
        return false;
      }
      else if (!lhs.isId() && !rhs.isId()) { // F.x = F.y
        return false;
      }
      else {
        return comparison.equals("==");
      }
    }
    return true;
  }
  
  /**
   * A null or empty list is compatible; the loop stops at the first incompatible condition.
   */
  public boolean isCompatibleWith(List<ParsedCondition> prePathConditions) {
    if (prePathConditions == null) {
      return true;
    }
    for (ParsedCondition pc : prePathConditions) {
      if (!isCompatibleWithCached(pc)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Synchronized on this instance so concurrent callers do not race on compatCache; each pair is
   * computed once and then read back.
   */
  private synchronized boolean isCompatibleWithCached(ParsedCondition other) {
    if (!compatCache.containsKey(other)) {
      compatCache.put(other, isCompatibleWith(other));
    }
    return compatCache.get(other).booleanValue();
  }
  
  /**
   * Only conditions with an equal left side can conflict; all others are compatible. A string
   * condition that is not "==" has matching value "": this condition equal to "a" against another
   * that is not equal to "a" gives "a" and "", the other's rhs is "a", so the result is false. For
   * numbers, "==3" against ">5" compares 3 with 6 and fails, while ">5" against ">=6" compares 6
   * with 6 and passes.
   */
  boolean isCompatibleWith(ParsedCondition other) {
    if (lhs.equals(other.lhs)) {
      if (getComparisonType().equals("stub")) {
        if (rhs.equals(other.rhs) && !(comparison.equals(other.comparison))) {
          return false;
        }
      }
      else if (getComparisonType().equals("string")) {
        Object myMatchingValue = getMatchingValue();
        Object othersMatchingValue = other.getMatchingValue();
        if (!myMatchingValue.equals("") && !othersMatchingValue.equals("")) {
          return myMatchingValue.equals(othersMatchingValue);
        }
        else if (myMatchingValue.equals("") && othersMatchingValue.equals("")) {
          return true;
        }
        else if (myMatchingValue.equals("")) {
          if (rhs.value().equals(othersMatchingValue)) {
            return false;
          }
          return true;
        }
        else if (othersMatchingValue.equals("")) {
          if (other.rhs.value().equals(myMatchingValue)) {
            return false;
          }
          return true;
        }
      }
      else {
        Object myMatchingValue = getMatchingValue();
        Object othersMatchingValue = other.getMatchingValue();
        if ((myMatchingValue != null) && (othersMatchingValue != null) && !myMatchingValue.equals(othersMatchingValue)) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Each stub side is replaced by its state value when the entity, property and a non-null value
   * exist; otherwise the side keeps its own value. The left value is joined as text and the right
   * goes through Utils.toJSON, and the new code is parsed through the cache, where two literal
   * sides become a constant.
   */
  public ParsedCondition replaceWithState(Map<String, Map<String, Object>> state) {
    Object lhsValue = lhs.value();
    Object rhsValue = rhs.value();
    if (lhs.isStub()) {
      Stub stub = (Stub)lhs.value();
      Map<String, Object> obj = state.get(stub.entityName());
      if (obj != null) {
        Object lhsStateValue = obj.get(stub.propertyName());
        if (lhsStateValue != null) {
          lhsValue = lhsStateValue;
        }
      }
    }
    if (rhs.isStub()) {
      Stub stub = (Stub)rhs.value();
      Map<String, Object> obj = state.get(stub.entityName());
      if (obj != null) {
        Object rhsStateValue = obj.get(stub.propertyName());
        if (rhsStateValue != null) {
          rhsValue = rhsStateValue;
        }
      }
    }
    String newCode = "$" + lhsValue + comparison + Utils.toJSON(rhsValue) + "?";
    return getParsedCondition(newCode);
  }
  
  /**
   * Applies only when the right side is an id: it builds the negated operator against the right
   * side's entity type with the suffix "100"; otherwise it returns null.
   */
  public ParsedCondition invertWithNewEntity() {
    if (rhs.isId()) {
      String entityType = getEntityNoIx(rhs.entityName());
      return getParsedCondition("$" + lhs + inversed.get(comparison) + entityType + "100?");
    }
    return null;
  }

  /**
   * Builds at most one instance per distinct code; if the constructor throws, nothing is stored
   * and the exception reaches the caller.
   */
  public static ParsedCondition getParsedCondition(String code) {
    if (!cache.containsKey(code)) {
      cache.put(code, new ParsedCondition(code));
    }
    return cache.get(code);
  }

  public boolean isIdStubInequality() {
    // Needs a non-id stub on the left, an id on the right and "!=".
    return lhs.isStub() && !(lhs.isId()) && rhs.isId() && comparison.equals("!=");
  }
	
  /**
   * Installs a new map; instances already handed out remain usable and keep their own compatCache.
   */
  public static void resetCache() {
  	cache = new HashMap<>();
  }
  
  public boolean hasImmutable(Map<String, Map<String, PropertyDef>> entityDefs) {
    boolean result = hasImmutable2(entityDefs);

    return result;
  }
  
  /**
   * Literal sides count as immutable, so the result is true only when every stub side's
   * PropertyDef is not mutable. A left stub with no definition gives false, and a null right stub
   * is skipped. entityDefs must hold a map for each stub side's entity type.
   */
  public boolean hasImmutable2(Map<String, Map<String, PropertyDef>> entityDefs) {
    boolean lhsHasImmutable = true;
    boolean rhsHasImmutable = true;
    if (lhs.isStub()) {
      PropertyDef propertyDef = entityDefs.get(getLhsEntityType()).get(getLhsPropertyName());
      if (propertyDef == null) {
        return false;
      }
      lhsHasImmutable = !(propertyDef.isMutable());
    }
    if (rhs.isStub() && !rhs.isNull()) {
      PropertyDef propertyDef = entityDefs.get(getRhsEntityType()).get(getRhsPropertyName());
      rhsHasImmutable = !(propertyDef.isMutable());
    }
    return lhsHasImmutable && rhsHasImmutable;
  }
  
  public int hashCode() {
    // The hash comes from the condition text lhs plus comparison plus rhs.
    return getCondition().hashCode();
  }
  
  public boolean isGlobalDefaultValueCheck() {
    if (!getLhsEntityType().equals("global")) {
      return false;
    }
    return isDefaultValueCheck();
  }
  
  /**
   * Counts as a default when the number matching value is 0 (so "<7" counts), the boolean matching
   * value is false, "==" is used against a null stub, or "!=" is used against a non-null stub.
   */
  private boolean isDefaultValueCheck() {
    String comparisonType = getComparisonType();
    Object matchingValue = getMatchingValue();
    if (comparisonType.equals("number") && matchingValue.equals(0)) {
      return true;
    }
    if (comparisonType.equals("boolean") && matchingValue.equals(false)) {
      return true;
    }
    if (rhs.isStub()) {
      if (comparison.equals("==") && rhs.isNull()) {
        return true;
      }
      if (comparison.equals("!=") && !rhs.isNull()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Ranks by comparison type: id 100, stub 10, anything else 1.
   */
  public int getScore() {
    int score = 0;
    String comparisonType = getComparisonType();
    if ("id".equals(comparisonType)) {
      score = 100;
    }
    else if ("stub".equals(comparisonType)) {
      score = 10;
    }
    else {
      score = 1;
    }
    return score;
  }
  
  public boolean isImplicit() {
    // A global exists check or a check on the created-via-prepath property both count as implicit.
    if (getLhsEntityType().equals("global") && isExistsCheck()) {
      return true;
    }
    if ("__created_via_prepath".equals(getLhsPropertyName())) {
      return true;
    }
    return false;
  }
  
}
