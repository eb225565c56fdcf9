/*
 * Node models one node of a path graph, either loaded from a Rhino NativeObject or built from
 * plain values, and parses its multi-line content into conditions and a truth table for decisions
 * and sub-labels, expressions and function-call lines for states, actions and dynamic decisions,
 * plus an optional screen marker and an implicit marker. getNegationNodes expands a decision into
 * copies carrying every true/false mix of its conditions except all-true. getSubstitutedNode
 * produces a copy with $-variables renamed. Parsing branches on nodeType, so the type must be set
 * before setContent runs; copies share branches, functionCalls and data lists with the source by
 * reference.
 */
package com.peldedex.testpaths;

import com.veltenia.webapp.model.Artifact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class Node implements JSONSerializable {
    /**
     * Both patterns are read only by xsetContent: codePattern takes a $ segment up to the next $
     * or @, and screenPattern takes an @ token up to whitespace or the next marker.
     */
    private static final Pattern codePattern = Pattern.compile("(\\$[^$@]*)");
    private static final Pattern screenPattern = Pattern.compile("(@[^$@ ]*)");
    /**
     * Compiled per-key substitution patterns, cached in one static map that every Node instance
     * reads and fills through getSubstitutedFunctionCall.
     */
    private static Map<String,Pattern> patternMap = new HashMap<String, Pattern>();

    private String nodeType;

    private String id;
    private String content;

    private List<String> branches;

    private String text;
    private String validationBoundary;
    private String dataSetBoundary;
    /**
     * Kept as a nullable Boolean so toJSON can leave the key out when it was never set; isDisabled
     * treats null as false.
     */
    private Boolean disabled = null;
    private List<Expression> expressions;
    private List<ParsedCondition> conditions;
    /**
     * Insertion-ordered so that, for distinct condition lines, the key at index k lines up with
     * conditions.get(k), which getNegationNodes relies on.
     */
    private Map<String,Boolean> truthTable;
    private List<String > functionCalls = new ArrayList<>();
    /**
     * Stays null until modifiedFunctionCalls() or getSubstitutedNode copies functionCalls into it.
     */
    private List<String > modifiedFunctionCalls = null;

    private String screen = null;
    private String implicit = null;
    private List<List<String>> data =  new ArrayList<>();
    private List<Expression> dataExpressions =  new ArrayList<>();
    private DataSetUsage dataSet;
    private CallPathData callPathData;
    private Map<String, String> truthTableSubLabelGroupMap;
    private TestCaseInfo testCaseInfo;
    /**
     * Used only by the copy builders below, which fill the fields directly and skip content
     * parsing.
     */
    private Node(){}
    public Node(NativeObject nodeObj) { load(nodeObj);}
    public Node(String id, String content, String nodeType, String[] branchesAr){
        this(id, content,  nodeType, Arrays.asList(branchesAr));
    }

    public Node(String id, String content, String nodeType, String[] branchesAr, boolean disabled) {
        this(id, content,  nodeType, Arrays.asList(branchesAr));
        this.disabled = disabled;
    }

    /**
     * nodeType is assigned before setContent because parsing chooses its structures by type; a
     * null content throws NullPointerException at content.split.
     */
    public Node(String id, String content, String nodeType, List<String> branches){
        this.nodeType = nodeType;
        this.id = id;
        setContent(content);
        this.branches = branches;
    }
    public Node(String id, String content, String nodeType, String[] branchesAr, DataSetUsage dataSet, String validationBoundary, String dataSetBoundary){
        this(id, content,  nodeType, Arrays.asList(branchesAr), dataSet, validationBoundary,  dataSetBoundary);
    }

    public Node(String id, String content, String nodeType, String[] branchesAr, DataSetUsage dataSet, String validationBoundary, String dataSetBoundary, boolean disabled) {
        this(id, content,  nodeType, Arrays.asList(branchesAr), dataSet, validationBoundary,  dataSetBoundary); this.disabled = disabled; }

    public Node(String id, String content, String nodeType, List<String> branches, DataSetUsage dataSet, String validationBoundary, String dataSetBoundary){
        this.nodeType = nodeType;
        this.id = id;
        setContent(content);
        this.branches = branches;
        this.dataSet = dataSet;
        this.validationBoundary = validationBoundary;
        this.dataSetBoundary = dataSetBoundary;
    }


    /**
     * nodeType is read first for the same reason as in the constructors, and callpath handling
     * depends on it further down.
     */
    public void load(NativeObject nodeObj) {
        this.nodeType = (String)nodeObj.get("nodeType");
        this.id = (String)nodeObj.get("id");
        setContent((String)nodeObj.get("content"));
        // A missing branches key makes toArray return null, which Arrays.asList rejects with a
        // NullPointerException; otherwise the result is a fixed-size list.
        this.branches =  Arrays.asList(toArray(nodeObj.get("branches")));

        if(nodeObj.get("dataSetName") != null) {
            String dataSetName = (String)nodeObj.get("dataSetName");
            this.dataSet = new DataSetUsage(dataSetName, null);
        }
        // A nested dataSet object replaces any usage built from a plain dataSetName key a few
        // lines up.
        if(nodeObj.get("dataSet") != null) {
            NativeObject dataSet = (NativeObject)nodeObj.get("dataSet");
            String dataSetName = (String)dataSet.get("dataSetName");
            String dataSetGroupName = (String)dataSet.get("dataSetGroupName");
            this.dataSet = new DataSetUsage(dataSetName, dataSetGroupName);
        }

        // boundaryType may be one string, taken as the validation boundary as is, or an array
        // whose entries are sorted into validation and dataset kinds; unknown entries are ignored.
        if(nodeObj.get("boundaryType") != null ) {

            Object _oval = nodeObj.get("boundaryType");
            if(_oval instanceof String) { //todo - put all these pieces in one. What a mess
                validationBoundary = String.valueOf(_oval);
            }
            else {
                String[] boundaryList =  toArray(_oval);
                for(String boundaryType : boundaryList) {
                    if("validationstart".equals(boundaryType) || "validationend".equals(boundaryType) || "validationboth".equals(boundaryType)) {
                        validationBoundary = boundaryType;
                    } else if("datasetstart".equals(boundaryType) || "datasetend".equals(boundaryType)) {
                        dataSetBoundary = boundaryType;
                    }
                }
            }
        }
        // These explicit keys run last, so they override whatever boundaryType produced.
        if(nodeObj.get("validationBoundary") != null) {
            validationBoundary = String.valueOf(nodeObj.get("validationBoundary"));
        }
        if(nodeObj.get("dataSetBoundary") != null) {
            dataSetBoundary = String.valueOf(nodeObj.get("dataSetBoundary"));
        }

        // Non-Boolean values leave disabled at its previous value.
        if(nodeObj.get("disabled") != null  && nodeObj.get("disabled") instanceof Boolean) {
            this.disabled = (Boolean)nodeObj.get("disabled");
        }
        // A callpath node must carry callPathData; setCallPathData also rewrites functionCalls to
        // its dummy line.
        if(isCallPath()){
            NativeObject callPathData = (NativeObject)nodeObj.get("callPathData");
            setCallPathData(new CallPathData(callPathData));
        }
        if(nodeObj.get("testCaseInfo") != null){
            NativeObject testCaseInfo = (NativeObject)nodeObj.get("testCaseInfo");
            setTestCaseInfo(new TestCaseInfo(testCaseInfo));
        }
    }

    /**
     * A String becomes a one-element array; anything else is cast to NativeArray and copied by
     * index, so slots the array has no id for, or that hold null, stay null.
     */
    public String[] toArray(Object value) {
        if(value == null) return null;
        if(value instanceof String) return new String[] { value.toString() };

        NativeArray arr= (NativeArray) value;
        String[] array1d = new String[(int) arr.getLength()];
        for (Object o: arr.getIds()) {
            int ix=(int)o;
            if(arr.get(ix,null)!=null)
                array1d[ix]=arr.get(ix, null).toString();
            else {array1d[ix]= (String) arr.get(ix,null);}
        }

        return array1d;
    }

    public String nodeType(){
        return this.nodeType;
    }

    public boolean isDecision(){
        return "decision".equals(this.nodeType);
    }

    public boolean isDecisionLike(){
        return isDecision() || isPathSubLabel();
    }
    public boolean isDynamicDecision(){
        return "dynamic-decision".equals(this.nodeType);
    }

    public boolean isState() {
        return "state".equals(this.nodeType);
    }

    public boolean isAction() {
        return "action".equals(this.nodeType);
    }

    public boolean isPathLabel(){
        return "pathlabel".equals(this.nodeType);
    }

    public boolean isPathSubLabel(){
        return "pathsublabel".equals(this.nodeType);
    }

    public boolean isCallPath(){
        return "callpath".equals(this.nodeType);
    }
    public boolean isTestCase(){
        return "testcase".equals(this.nodeType);
    }

    public boolean isTestCaseStart() {
        return isTestCase() && !isTestCaseEnd();
    }

    /**
     * Throws NullPointerException for a testcase node with no testCaseInfo.
     */
    public boolean isTestCaseEnd() {
        return isTestCase() && testCaseInfo.isTestCaseEnd();
    }

    public boolean isValidationBoth() { return "validationboth".equals(validationBoundary); }

    public boolean isValidationStart() {
        return "validationstart".equals(validationBoundary);
    }

    public boolean isValidationEnd() {
        return "validationend".equals(validationBoundary);
    }

    public boolean isDataSetBoundaryStart() {
        return "datasetstart".equals(dataSetBoundary);
    }

    public boolean isDataSetBoundaryEnd() {
        return "datasetend".equals(dataSetBoundary);
    }

    /**
     * Structural markers are recognised by both the dummy type and a fixed id, matching the
     * factories at the end of the class.
     */
    public boolean isIfEnd() {
        return   isDummy() && "if:end".equals(id);
    }

    public boolean isIfStart() {
        return  isDummy() && "if:start".equals(id);
    }

    public boolean isElseEnd() {
        return   isDummy() && "else:end".equals(id);
    }

    public boolean isElseStart() {
        return   isDummy() && "else:start".equals(id);
    }

    public boolean isDisabled() {
        return Boolean.TRUE.equals(disabled);
    }

    public String id(){
        return id;
    }

    public String content(){
        return content;
    }

    public List<String > branches(){
        return branches;
    }

    public DataSetUsage getDataSet() {
        return dataSet;
    }
    public void setDataSet(DataSetUsage dataSet) {
        this.dataSet = dataSet;
    }
    public void disable() {
        this.disabled = true;
    }

    public CallPathData getCallPathData() {
        return callPathData;
    }
    /**
     * functionCalls is replaced by the single dummy call line; modifiedFunctionCalls is refreshed
     * only when it already holds entries, so a null or empty one is left as it was.
     */
    public void setCallPathData(CallPathData callPathData) {
        this.callPathData = callPathData;

        String line = getCallPathDummyFunctionCall(false);
        functionCalls.clear();
        functionCalls.add(line);
        if( modifiedFunctionCalls != null && !modifiedFunctionCalls.isEmpty() ){
            modifiedFunctionCalls = new ArrayList<>(functionCalls);
        }
    }

    public void setTestCaseInfo(TestCaseInfo testCaseInfo) {
        this.testCaseInfo = testCaseInfo;
    }

    public TestCaseInfo getTestCaseInfo() {
        return testCaseInfo;
    }


    /**
     * Example: with pathParam {a=1}, false gives "dummy callpath  $1" and true gives "dummy
     * callpath  $a $1", the doubled space coming from the prefix's trailing space. Non-callpath
     * nodes get null.
     */
    public String getCallPathDummyFunctionCall(boolean withKey) {
        if(isCallPath()){
            String line = "dummy callpath ";
            for(Map.Entry<String, String> me : getCallPathData().getPathParam().entrySet()) {
                if(withKey)
                    line = line+ " $" + me.getKey();
                line = line+ " $" + me.getValue();

            }
            return  line;
        }
        return null;
    }

    /**
     * Each trimmed line is sorted by its first character: // lines are skipped, $ lines become
     * conditions or expressions, @ sets the screen, [ sets implicit, and other lines feed text
     * and, for state, action and dynamic decision, functionCalls. Sub-label parsing runs
     * afterwards on every line that was not skipped.
     */
    public void setContent(String content) {
        this.text = "";
        this.content = content;
        functionCalls.clear();
        String[] lines = content.split("\n");

        // Decision-like nodes get fresh condition structures; other types keep whatever conditions
        // they already held.
        if(isDecisionLike()) {
            truthTable = new LinkedHashMap<>();
            conditions = new ArrayList<>();
            if(isPathSubLabel()){
                truthTableSubLabelGroupMap = new HashMap<String, String>();
            }
        }
        else if(isState() || isAction() || isDynamicDecision()) {
            expressions = new ArrayList<>();

        }

        for(String line : lines){
            line = line.trim();
            // The continue also skips the sub-label parsing below, so commented lines never add
            // sub-label conditions.
            if(line.startsWith("//")) {
                continue;
            }
            if(line.startsWith("$")) {
                // Pathsublabel $ lines fall through both branches here; their conditions come only
                // from the colon parsing below.
                if(isDecision()) {
                    conditions.add(ParsedCondition.getParsedCondition(line));
                    truthTable.put(line, true);
                } else if( isState() || isAction() || isDynamicDecision()) {
                    expressions.add(new Expression(line));
                }

            }else if(line.startsWith("@")) {
                String screen = line.substring(1);
                // A bare "@" leaves an earlier screen in place, and a later @ line overrides an
                // earlier one.
                if(!screen.isEmpty()) {
                    this.screen = screen;
                }
            } else if(line.startsWith("[")) {
                // The first and last characters are stripped whatever the last one is, so a line
                // such as "[x" yields an empty implicit value.
                this.implicit = line.substring(1, line.length()-1).trim();

            } else if (isAction() || isState() || isDynamicDecision()) {
                functionCalls.add(line);
                // Lines are joined with no separator, so "open" and "save" become "opensave".
                text = text + line;

            } else if (isPathLabel() || isPathSubLabel()) {
                text = text + line;
            }

            // Example: "Role: Admin  User" gives key "Role" and value "admin user" (lowercased,
            // whitespace runs collapsed); the built condition is stored in conditions and
            // truthTable and mapped back to its source line.
            if(isPathSubLabel()) {// SubLabel can contain multiple sublabels
                int ix = line.indexOf(":");
                // A colon at position 0 would give an empty key, so such lines are not treated as
                // sub-labels.
                if(ix !=-1 && ix != 0) {
                    String key = line.substring(0,ix).trim();
                    String value = line.substring(ix+1).trim();
                    String cn = "$global._" + Utils.makeVariableName(key) + "==" + Utils.quoted(value.toLowerCase().replaceAll("[\\s]+", " ")) + "?"; //todo: have doubts on if we need to move these to code ??
                    conditions.add(ParsedCondition.getParsedCondition(cn));
                    truthTable.put(cn, true);
                    truthTableSubLabelGroupMap.put(cn,line);
                }

            }

        }
    }

    /**
     * Regex-based parse: decision $ segments become conditions, state $ segments become
     * expressions, and text is content with all $ segments removed; for state and action nodes the
     * @ token is taken as the screen and cut from text.
     */
    private void xsetContent(String content) {
        this.content = content;

        Matcher matcher = codePattern.matcher(content);
        if(isDecision()) {
            conditions = new ArrayList<>();
            while(matcher.find()) {
                String code = matcher.group().trim();
                if(!isCommented(code)) {
                    conditions.add(ParsedCondition.getParsedCondition(code));
                }
            }
        } else if( isState()) {
            expressions = new ArrayList<>();
            while(matcher.find()) {
                String code = matcher.group().trim();
                if(!isCommented(code)) {
                    expressions.add(new Expression(code));
                }
            }
        }


        // Matcher.replaceAll resets the matcher, so it works even after the find loops above have
        // consumed it.
        text = matcher.replaceAll("").trim();

        if(isState() || isAction()) {
            Matcher screenMatcher = screenPattern.matcher(content);
            while (screenMatcher.find()) {
                String code = screenMatcher.group().trim();
                if(!isCommented(code)) {
                    this.screen = code.substring(1);
                    text = text.replace(code,"");
                }
            }
            text = text.trim();
        }
    }

    /**
     * The marker character is dropped first, so "$ // x" counts as commented.
     */
    private boolean isCommented(String code) {
        return code.substring(1).trim().startsWith("//");
    }

    public boolean isDummy() {
        return "dummy".equals(this.nodeType);
    }

    public List<Expression> expressions() {
        return expressions;
    }

    public List<ParsedCondition> conditions() {
        return conditions;
    }



    public List<String> functionCalls(){
        return functionCalls;
    }
    /**
     * Copied once from functionCalls; later edits to functionCalls do not reach this copy, apart
     * from setCallPathData refreshing a non-empty one.
     */
    public List<String> modifiedFunctionCalls(){
        if(this.modifiedFunctionCalls==null) {
            this.modifiedFunctionCalls = new ArrayList<>(functionCalls);
        }
        return this.modifiedFunctionCalls;
    }

    public String text() {
        return text;
    }

    public String toString() {
        return content;
    }

    /**
     * Lists such as branches, functionCalls, data and dataExpressions are shared with this node,
     * not copied. A decision's content becomes text followed by the list's toString, such as
     * "text[c1, c2]".
     */
    private Node getNodeCopy(List<ParsedCondition> modifiedConditions, LinkedHashMap<String,Boolean> newTruthTable) {
        Node node = new Node();
        node.nodeType = this.nodeType;
        node.id =this.id;
        node.text = this.text;
        node.branches = this.branches;
        node.functionCalls = this.functionCalls;
        node.modifiedFunctionCalls = this.modifiedFunctionCalls;
        if(this.isDecision()) {
            node.content= this.text + modifiedConditions.toString();
        } else {
            node.content = this.text;
        }
        node.conditions = modifiedConditions;
        node.screen = this.screen;
        node.implicit = this.implicit;
        node.truthTable = newTruthTable;
        node.dataSet = this.dataSet;
        node.data = this.data;
        node.dataExpressions = this.dataExpressions;
        node.validationBoundary = this.validationBoundary;
        node.dataSetBoundary = this.dataSetBoundary;
        node.testCaseInfo = this.testCaseInfo;
        return  node;
    }

    /**
     * Non-decision nodes get null. With n conditions there are 2^n combinations and the last, all
     * true, is skipped: for n=2 the rows [F,F], [F,T] and [T,F] give three nodes, each with the
     * false conditions inverted and marked false in its truth table. With no conditions the list
     * is empty.
     */
    public List<Node> getNegationNodes() {
        if(!isDecision()) {
            return null;
        }
        ArrayList<Node> negationNodes = new ArrayList<Node>();
        List<List<Boolean>> booleanCombos =  getAllBooleanCombos(conditions.size());
        List<String> truthTableKeys = new ArrayList<>(truthTable.keySet());

        for(int i = 0; i < booleanCombos.size() - 1; i++) {
            List<Boolean> booleanRow = booleanCombos.get(i);
            ArrayList<ParsedCondition> conditionCombo = new ArrayList<>();
            LinkedHashMap<String, Boolean> newTruthTable = new LinkedHashMap<>(truthTable);
            for(int k = 0; k < conditions.size(); k++) {
                ParsedCondition pc = conditions.get(k);
                if(!booleanRow.get(k)) {
                    pc = pc.getInverse();
                    newTruthTable.put(truthTableKeys.get(k), false);
                 }
                conditionCombo.add(pc);
            }
            negationNodes.add(getNodeCopy(conditionCombo, newTruthTable));
        }

        return negationNodes;
    }

    /**
     * Bits are read from high to low, so the first condition maps to the highest bit: count=2, i=1
     * gives [false, true]. From count 31 upward, 1 << count wraps and the row count is no longer
     * 2^count.
     */
    List<List<Boolean>> getAllBooleanCombos(int count){
        List<List<Boolean>> outer = new ArrayList<>();
        for(int i = 0; i < (1 << count); i++) {
            List<Boolean> boolArr = new ArrayList<>();
            for (int j = count -1; j >= 0; j--){
                int x = i & (1<<j);
                boolArr.add(new Boolean(x != 0));
            }
            outer.add(boolArr);

        }
        return outer;
    }

    public String screen() {
        return screen;
    }

    public String implicit() {
        return implicit;
    }

    /**
     * content is rebuilt from text plus the substituted conditions, expressions, screen and
     * implicit, not from the original lines. This also fills this node's own modifiedFunctionCalls
     * if it was null. functionCalls stays shared, while modifiedFunctionCalls is a new substituted
     * list.
     */
    public Node getSubstitutedNode(Map<String, String> substitutions) {
        Node node = new Node();
        node.nodeType = this.nodeType;
        node.id =this.id;
        node.text = this.text;
        node.branches = this.branches;
        node.functionCalls = this.functionCalls;
        node.content = this.text;
        // A path label whose lines were all comments has empty text, so the original content is
        // used with one leading // removed.
        if(node.content.isEmpty() && this.isPathLabel()){
            node.content = this.content;
            node.content = node.content.replaceAll("^//","");
        }

        node.disabled = this.disabled;
        node.dataSet = this.dataSet;
        node.data = this.data;
        node.dataExpressions = this.dataExpressions;
        node.validationBoundary = this.validationBoundary;
        node.dataSetBoundary = this.dataSetBoundary;
        if(this.conditions != null) {
            node.conditions = new ArrayList<>();
            for(ParsedCondition cn : this.conditions){
                node.conditions.add(cn.getIndexReplacedCondition(substitutions));
            }
            // Only decisions put their conditions into content; a sub-label's substituted
            // conditions are kept but not shown in it.
            if(isDecision())
                node.content = node.content + "\n" + Utils.join(node.conditions, " ");
        }
        if(this.expressions != null) {
            node.expressions = new ArrayList<>();
            for(Expression expr : this.expressions){
                node.expressions.add(expr.getIndexReplacedExpression(substitutions));
            }
            node.content = node.content + "\n "+ Utils.join( node.expressions, " ");
        }
        if(this.screen != null) {
            node.screen = this.screen;
            node.content = node.content  + "\n@" + node.screen;
        }
        if(this.implicit != null) {
            node.implicit = this.implicit;
            node.content = node.content  + "\n[" + node.implicit + "]";
        }
        if(modifiedFunctionCalls == null) {
            this.modifiedFunctionCalls = new ArrayList<>(this.functionCalls);
        }
        node.modifiedFunctionCalls = new ArrayList<>();
        for(String fnCall : this.modifiedFunctionCalls) {
            node.modifiedFunctionCalls.add(getSubstitutedFunctionCall(fnCall, substitutions));
        }

        node.content = node.content.trim();
        if(this.isCallPath()){
            node.callPathData = this.callPathData; //todo apply substitution
        }
        if(this.isTestCase()){
            node.testCaseInfo = this.testCaseInfo; //todo apply substitution
        }
        return  node;
    }

    /**
     * A lighter copy: conditions, expressions, screen, dataSet, boundaries and disabled are not
     * carried over. modifiedFunctionCalls starts as an empty list rather than null, so
     * modifiedFunctionCalls() on the copy returns it empty instead of copying functionCalls.
     */
    public Node copy() {
        Node node = new Node();
        node.nodeType = this.nodeType;
        node.id =this.id;
        node.text = this.text;
        node.branches = this.branches;
        node.functionCalls = this.functionCalls;
        node.content = this.text;
        node.data = this.data;
        node.dataExpressions = this.dataExpressions;
        node.modifiedFunctionCalls = new ArrayList<>();
        node.content = node.content.trim();
        node.testCaseInfo = this.testCaseInfo;
        return  node;
    }

    /**
     * Keys are applied one after another in the map's iteration order, so a value equal to a later
     * key can be replaced again. Example: {a=b} turns "click $a $ab" into "click $b $ab", since \b
     * fails between a and b. Keys are used as regex text, and values are read as replacement
     * syntax.
     */
    String getSubstitutedFunctionCall(String fnCall, Map<String, String> substitutions) {

        for(String x : substitutions.keySet()) {
            Pattern pattern;
            if(patternMap.containsKey(x)) {
                pattern = patternMap.get(x);
            } else {
                // UNICODE_CHARACTER_CLASS makes \b use Unicode word characters, so non-ASCII
                // variable names end where expected.
                pattern = Pattern.compile("\\$"+x+"\\b", Pattern.UNICODE_CHARACTER_CLASS);
                patternMap.put(x, pattern);
            }
            fnCall = pattern.matcher(fnCall).replaceAll("\\$"+substitutions.get(x));
        }
        return fnCall;
    }

    public Map<String,Boolean> truthTable() {
        return truthTable;
    }

    public Map<String, String> truthTableSubLabelGroupMap(){
        return truthTableSubLabelGroupMap;
    }

    public List<List<String>> getData() {
        return data;
    }

    /**
     * Data is replaced only when a loader is given, the artifact has non-empty content and the
     * loader returns rows; otherwise the current data stays.
     */
    public void setData(Artifact artifact, DataSetLoader dataSetLoader) {
        if(dataSetLoader != null && (artifact != null &&  artifact.getContent() != null && (!artifact.getContent().equals(""))) ) {
            DataSetUsage dataset = this.getDataSet();
            List<List<String>> data = dataSetLoader.getData(dataset, artifact);
            if(data!=null && !data.isEmpty())
                this.setData(data);
        }
    }

    public void setData(List<List<String>> data) {
        this.data = CSVDataSet.removeCommentedRows(data);
    }

    /**
     * Needs a header row plus at least one data row. Example: header "name" yields the expression
     * name='$' followed by ScriptUtils.convertToDdCsvHeader("name") and a closing quote. Empty
     * headers are skipped.
     */
    public void setDataExpressions() {
        this.dataExpressions = new ArrayList<>();
        if(data.size() > 1){
            List<String> columns = data.get(0);
            String columnsStr = "";
            for(int j=0; j < columns.size(); j++) {
                if(!columnsStr.isEmpty())
                    columnsStr = columnsStr+  ",";
                String header = columns.get(j);
                if(! "".equals(header)) {
                    String code = header+ "='$" + ScriptUtils.convertToDdCsvHeader(header) + "'";
                    Expression e = new Expression(code);
                    this.dataExpressions.add(e);
                }
            }
        } // no else
    }

    public List<Expression> getDataExpressions() {
        return dataExpressions;
    }

    public boolean hasConditions() {
        return conditions != null && !conditions.isEmpty();
    }

    /**
     * Optional keys are written only when set; a dataSet with a null name is left out, as are
     * call-path and test-case data on nodes of other types.
     */
    @Override
    public String toJSON() {
        Map map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("content", content);
        map.put("nodeType", nodeType);
        map.put("branches",branches);
        if(disabled != null) {
            map.put("disabled", disabled);
        }

        if(dataSet != null && dataSet.getName() != null) {
            map.put("dataSet", dataSet);
        }

        if(validationBoundary != null) {
            map.put("validationBoundary", validationBoundary);
        }

        if(dataSetBoundary != null) {
            map.put("dataSetBoundary", dataSetBoundary);
        }
        if(isCallPath() && callPathData!=null) {
            map.put("callPathData", callPathData);
        }
        if(isTestCase() && testCaseInfo!=null) {
            map.put("testCaseInfo", testCaseInfo);
        }
        return Utils.toJSON(map);
    }

    public boolean hasOnlyOneBranch() {
        return branches.size() == 1;
    }

    /**
     * The content is a single comment line, so setContent leaves text, function calls and markers
     * empty; isIfStart and its siblings identify these nodes by the dummy type and id.
     */
    public static Node getIfStartNode() {
        return new Node("if:start", "//If start", "dummy", new String[0]);
    }

    public static Node getIfEndNode() {
        return new Node("if:end", "//If end", "dummy", new String[0]);
    }

    public static Node getElseStartNode() {
        return new Node("else:start", "//Else start", "dummy", new String[0]);
    }

    public static Node getElseEndNode(){
        return new Node("else:end", "//Else end", "dummy", new String[0]);
    }
}
