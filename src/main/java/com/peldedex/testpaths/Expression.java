/*
 * Parses one condition or assignment string into a left Side, a comparison token, an optional
 * trailing '+' or '-' operator and a right Side, and rebuilds text from those parts. The
 * constructor parses once, and later methods use only the parsed fields. populatePropertyDefs
 * records stub properties into a map keyed by entity names stripped of their digits through
 * getEntityNoIx, whose results sit in a static cache shared by all instances until resetTypeCache
 * replaces it.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Expression of the form LHS (Comparison) RHS where LHS and RHS are Sides. 
 * ex class.property > 100
 */
public class Expression implements JSONSerializable {

  /**
   * Leading '$' characters are dropped; group 1 is the text before the first !, >, <, = or ?,
   * group 2 the run of those comparison characters, and group 3 the rest up to any '?'. For
   * $order.total>100 this gives order.total, > and 100.
   */
  private static final Pattern pattern = Pattern.compile("^[$]*([^!><=?]*)([!><=]*)([^?]*)[?]*");

  // entity name -> entity name without its index digits
  private static Map<String, String> typeCache = new HashMap<String, String>();

  protected String comparison;
  protected Side lhs;
  protected Side rhs;
  
  // Holds the '+' '-' operator if used
  private char operator;
  private boolean hasOperator;

  private String code;

  public Expression(String code) {
    this.code = code;
    populate(code);
  }

  protected Expression() {
  }

  protected void populate(String code) {
    Matcher matcher = pattern.matcher(code);
    if (!matcher.find()) {
      // ignore expressions that don't match the pattern
      return;
    }

    String lhsText = matcher.group(1).trim();
    
    // '+' and '-' are allowed in group 1, so cart.count+=1 arrives as cart.count+ with comparison
    // =; the sign is split off here into operator, leaving cart.count.
    char lastChar = lhsText.charAt(lhsText.length() - 1);
			
		if (lastChar == '+' || lastChar == '-') {
			lhsText = lhsText.substring(0, lhsText.length() - 1).trim();
			operator = lastChar;
			hasOperator = true;
		}
    
    comparison = matcher.group(2).trim();
    String rhsText = matcher.group(3).trim();

    lhs = Side.getSide(lhsText);

    // A bare test such as $user.active becomes user.active == true.
    if (rhsText.equals("") && comparison.equals("")) {
      comparison = "==";
      rhsText = "true"; // this is just shorthand for == true
    }
    rhs = Side.getSide(rhsText);
  }
  
	/**
	 * Types are tried in a fixed priority: boolean, then number, string and id if either side has
	 * that type, and stub only when both sides are stubs; otherwise the result is null.
	 */
	public String getComparisonType() {
		if (lhs.isBoolean() || rhs.isBoolean()) {
			return "boolean";
		}
		if (lhs.isNumber() || rhs.isNumber()) {
			return "number";
		}
		if (lhs.isString() || rhs.isString()) {
			return "string";
		}
		if (lhs.isId() || rhs.isId()) {
			return "id";
		}
		if (lhs.isStub() && rhs.isStub()) {
			return "stub";
		}
		// this isn't a known type
		return null;
	}
	
	/**
	 * When true, a property name not starting with '_' is mutable; while false, mutability follows
	 * whether the expression is an assignment.
	 */
	private static boolean IS_UNDERSCORE_IMMUTABLE = false;
  
  /**
   * A known left property can only be promoted to mutable, never demoted, and a new one is added
   * only when the right side is not null. A right stub property gets a non-mutable entry unless
   * the underscore rule applies, and a known one is left untouched.
   */
  public void populatePropertyDefs(Map<String, Map<String, PropertyDef>> entityDefs) {
    // add default values if we haven't seen this entity type before
    if (lhs.isStub()) {
      Stub lhsStub = (Stub) lhs.value();
      String entityName = lhsStub.entityName();
      String entityNameNoIx = getEntityNoIx(entityName);
      addEntityTypeDefaultsToEntityDefs(entityNameNoIx, entityDefs);
      Map<String, PropertyDef> entityDef = entityDefs.get(entityNameNoIx);
      
      String propertyName = lhsStub.propertyName();

      // fields assigned are settable
      boolean isMutable;
			if (IS_UNDERSCORE_IMMUTABLE) {
				isMutable = !propertyName.startsWith("_");
			} 
			else {
				isMutable = isAssignment();
			}      
			if (entityDef.containsKey(propertyName)) {
        if (isMutable) {
          PropertyDef propertyDef = entityDef.get(propertyName);
          propertyDef.setMutable(true);
        }
      } else if (!rhs.isNull()) {
        // only add new propertyDef if rhs is not null
        String comparisonType = getComparisonType();
        String entityType = null;
        // For an id comparison the right stub's digit-free entity type is kept on the definition,
        // and under the assignment rule the property counts as mutable.
        if (comparisonType != null && "id".equals(comparisonType)) {
          Stub rhsStub = (Stub) rhs.value();
          entityType = getEntityNoIx(rhsStub.entityName());
					if (!IS_UNDERSCORE_IMMUTABLE) {
						isMutable = true;
					}
        }
        PropertyDef lhsPropDef = new PropertyDef(comparisonType, isMutable, entityType);
        entityDef.put(propertyName, lhsPropDef);
      }
    }

    if (rhs.isStub() && !rhs.isNull()) {
      Stub rhsStub = (Stub) rhs.value();
      String entityNameNoIx = getEntityNoIx(rhsStub.entityName());
      if (!entityDefs.containsKey(entityNameNoIx)) {
        Map<String, PropertyDef> propMap = new LinkedHashMap<>();
        propMap.put("__id", new PropertyDef("number", false));
        propMap.put("exists", new PropertyDef("boolean", true));
        propMap.put("__created_via_prepath", new PropertyDef("boolean", false));
        entityDefs.put(entityNameNoIx, propMap);
      }
      Map<String, PropertyDef> entityDef = entityDefs.get(entityNameNoIx);
      String propertyName = rhsStub.propertyName();
      if (!entityDef.containsKey(propertyName)) {
        String comparisonType = getComparisonType();
				boolean isMutable = false;
				if (IS_UNDERSCORE_IMMUTABLE) {
					isMutable = !propertyName.startsWith("_");
				}
        PropertyDef rhsPropDef = new PropertyDef(comparisonType, isMutable, null);
        entityDef.put(propertyName, rhsPropDef);
      }
    }
  }

  /**
   * Seeds an unseen type with __id, exists and __created_via_prepath, kept in that order; an
   * existing entry is never replaced.
   */
  public static void addEntityTypeDefaultsToEntityDefs(String entityNameNoIx, Map<String, Map<String, PropertyDef>> entityDefs) {
	  if (!entityDefs.containsKey(entityNameNoIx)) {
		  Map<String, PropertyDef> propMap = new LinkedHashMap<>();
		  propMap.put("__id", new PropertyDef("number", false));
		  propMap.put("exists", new PropertyDef("boolean", true));
		  propMap.put("__created_via_prepath", new PropertyDef("boolean", false));
		  entityDefs.put(entityNameNoIx, propMap);
	  }
	  
  }

  /**
   * Substitutions are keyed by full entity name, index included: with {order1: order3},
   * order1.total becomes order3.total. If neither side changes, the result is toString(), which
   * starts with '$'; a rewritten string has no '$', which the pattern allows.
   */
  public String getIndexReplacedCode(Map<String, String> substitutions) {
    StringBuilder newCn = new StringBuilder();
    boolean modified = false;
    // check lhs
    String lhsEntityName = lhs.entityName();
    if (lhs.isStub() && substitutions.containsKey(lhsEntityName)) {
      newCn.append(substitutions.get(lhsEntityName)).append(".").append(lhs.propertyName());
      modified = true;
    } else {
      newCn.append(lhs.toString());
    }
    
    newCn.append(hasOperator ? operator : "");

    // check rhs
    newCn.append(comparison);
    String rhsEntityName = rhs.entityName();
    if (rhs.isStub() && substitutions.containsKey(rhsEntityName)) {
      newCn.append(substitutions.get(rhsEntityName)).append(".").append(rhs.propertyName());
      modified = true;
    } else {
      newCn.append(rhs.toString());
    }

    if (!modified) {
      return toString();
    }

    return newCn.toString();
  }

  public Expression getIndexReplacedExpression(Map<String, String> substitutions) {
    return new Expression(getIndexReplacedCode(substitutions));
  }

  /**
   * Strips every digit, so order12 becomes order and a1b2 becomes ab; null gives null.
   */
  public static String getEntityNoIx(String string) {
    if (string == null) {
      return null;
    }

    if (!typeCache.containsKey(string)) {
      typeCache.put(string, string.replaceAll("[0-9]", ""));
    }
    return typeCache.get(string);
  }

  /**
   * Cuts at the length of the digit-free name, so order12 gives 12; this is the index only when
   * all the digits trail the name.
   */
  public static String getEntitySuffix(String string) {
    int ix = getEntityNoIx(string).length();
    return string.substring(ix);
  }
  
  private boolean isAssignment() {
    return "=".equals(comparison);
  }

  @Override
  public String toString() {
    // Rebuilds the text as $, left, operator, comparison, right, so $cart.count+=1 keeps its '+'.
    return "$" + lhs.toString() + (hasOperator?operator:"") + comparison + rhs.toString();
  }

  public Side lhs() {
    return lhs;
  }

  public Side rhs() {
    return rhs;
  }

  public String code() {
    return code;
  }

  public String getLhsEntityType() {
    return getEntityNoIx(getLhsEntityName());
  }

  public String getLhsEntityName() {
    if (lhs.isStub()) {
      Stub stub = (Stub) lhs.value();
      return stub.entityName();
    } else {
      return null;
    }
  }

  public String getRhsEntityType() {
    return getEntityNoIx(getRhsEntityName());
  }

  public String getRhsEntityName() {
    if (rhs.isStub()) {
      Stub stub = (Stub) rhs.value();
      return stub.entityName();
    } else {
      return null;
    }
  }

  public String getLhsPropertyName() {
    if (lhs.isStub()) {
      Stub stub = (Stub) lhs.value();
      return stub.propertyName();
    } else {
      return null;
    }
  }

  public String getRhs() {
    return rhs.toString();
  }

  /**
   * Only the right side is reparsed; comparison, operator and code keep their earlier values.
   */
  public void setRhs(String rhsText) {
    rhs = Side.getSide(rhsText);
  }

  public String getRhsPropertyName() {
    if (rhs.isStub()) {
      Stub stub = (Stub) rhs.value();
      return stub.propertyName();
    } else {
      return null;
    }
  }

  public static void resetTypeCache() {
    typeCache = new HashMap<String, String>();
  }

  public String getComparison() {
    return comparison;
  }
  
  public char getOperator() {
  	return operator;
  }
  
  public boolean hasOperator() {
  	return hasOperator;
  }

  @Override
  public String toJSON() {
    return Utils.quoted(toString());
  }
}
