/*
 * Turns one path through a flow chart, held as an ordered list of nodes, into test-case data. That
 * data covers the preconditions the path needs (conditions), the state it leaves (endState), the
 * entities it touches (entityNames), and its screens, navigations and data-set bindings. validate,
 * run on demand by isValid, walks the nodes once in order, checking each decision node against the
 * end state built so far and against earlier conditions; for combo paths it then adds default
 * existence, pre-path and pairwise inequality conditions. Variant paths are made by the copy
 * constructor or by substitute, which renames entities in the nodes and records each rename in
 * nameHistory. The rest builds suite script names, data expressions and a JSON form.
 */
package com.peldedex.testpaths;

import com.veltenia.webapp.model.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import org.mozilla.javascript.NativeArray;

public class SimplePath implements Cloneable, JSONSerializable {
    /**
     * Top-to-bottom order of the path; addTopNode prepends and addNodes appends. getDescriptor,
     * getPathLabel and getMeaningfulName read the first or last entry, so those need at least one
     * node.
     */
    private List<Node> nodes = new ArrayList<>();
    private int pathId;
    /**
     * -1 means no id yet; the first setIdentifiers call stores its id here and later calls leave
     * it alone, and copies carry it over so derived paths still report the source path's id.
     */
    private int origPathId = -1;
    private String signature;

    /**
     * Preconditions filled by validate; removeRedundantConditions, replaceInConditions and
     * adjustStubIdInequality install a new list, so a list obtained from conditions() earlier may
     * no longer be the path's list after those run.
     */
    private List<ParsedCondition> conditions = new ArrayList<>();
    /**
     * Expressions with an operator found in state nodes; they are not written to endState but
     * expanded later by getIncrementAdjustedPaths.
     */
    private List<Expression> incrementors = new ArrayList<>();

    /**
     * Entity name, then property name, then the value assigned by state nodes in path order, so a
     * later assignment to the same property replaces an earlier one.
     */
    private Map<String, Map<String, Object>> endState = new HashMap<>();
    /**
     * Cleared only when a decision node's conditions clash during validate; validated then lets
     * isValid return this flag without walking the nodes again.
     */
    private boolean isValid = true;
    private boolean validated;

    /**
     * Keyed by Expression.getEntityNoIx of each name, e.g. client: [client1, client2]; TreeMap and
     * TreeSet give a sorted, repeatable order that the placeholder numbering and idEntityNameHash
     * depend on.
     */
    private Map<String, Set<String>> entityNames = new TreeMap<>();
    /**
     * Each rename done by substitute as an [old, new] pair, appended in order so
     * getCurrentEntityName can follow a chain of renames.
     */
    private List<String[]> nameHistory = new ArrayList<>();

    private int stubInequalityAdjustedId;

    private boolean isAdjustedForIdInequality = false;
    private int indexAdjustedId;
    private int incrementAdjustedId;
    /**
     * Flat snapshot of all entity names taken at the first setIdentifiers call; copies and
     * substituted paths share this list rather than copying it.
     */
    private ArrayList<String> origEntityNames = null;
    /**
     * All three are null until separateConditions fills them with condition strings.
     */
    private List<String> origMutableConditions = null, mutableConditions = null, immutableConditions = null;

    private boolean isAdjustedForIncrement = false;

    private String startScreen = null;
    private String endScreen = null;
    /**
     * Screens in first-seen order, including the four login screens an implicit login adds;
     * systemScreens holds only those login screens.
     */
    private Set<String> screens = new LinkedHashSet<>();
    private Set<String> systemScreens = new HashSet<>();
    private Set<String> navigations = new LinkedHashSet<>();
    private boolean isMain;
    private long flowChartId;
    private String flowChartName;
    private List<Expression> dataExpressions = new ArrayList<>();
    private List<Expression> validDataExpressions = new ArrayList<>();
    private int dataSetIndex = -1;
    private List<List<String>> data = new ArrayList<>();
    private List<Expression> defaultDataExpressions = new ArrayList<>();
    private DataSetUsage dataSet = null;
    private boolean isDummy = false;
    /**
     * Ids of non-dummy nodes only, added by addTopNode and addNodes.
     */
    private Set<String> nodeIdsMap = new HashSet<>();
    /**
     * Keys are "<entity name>.<attribute>", values the valid values in row order; built by
     * setValidDataSet.
     */
    private Map<String, List<String>> validDataSet = new HashMap<String, List<String>>();
    private boolean isValidationsEnabled = false;
    private String flowChartUID;
    private String pathUID;
    private String pathName;
    private Map<String, CallBack> callBacks;
    /**
     * Node id to a map with nodeContent and nodeDataSet, in the order validate closes them; also
     * receives the entries of called paths.
     */
    private Map<String, Map<String, Object>> nodeDataSets = new LinkedHashMap<>();
    /**
     * Data-set boundary starts that validate has seen but not yet closed; each boundary end pops
     * the latest one.
     */
    private Stack<Map<String, Object>> nodeDataSetsStack = new Stack<>();
    private List<SimplePath> callPathPaths = new ArrayList<>();
    /**
     * True only while validate runs on this path, so a call path that reaches this path again
     * mid-validation does not start a second, endless validation.
     */
    private boolean validating = false;
    private boolean npPathTCEnabled;

    public SimplePath() {

    }

    /**
     * Copies a path so that changes to the node list, conditions, incrementors, screens,
     * navigations, end-state maps and entity-name sets do not reach the source, while the nodes,
     * conditions and values inside are shared. data, dataSet, callBacks and origEntityNames stay
     * shared references, and nodeDataSets is copied at the outer map only. Fields not assigned
     * here, such as validated, isValid, systemScreens, callPathPaths and the data-expression
     * lists, start at their defaults in the copy.
     */
    public SimplePath(SimplePath other) {
        this.pathId = other.pathId;
        this.origPathId = other.origPathId;
        this.stubInequalityAdjustedId = other.stubInequalityAdjustedId;
        this.indexAdjustedId = other.indexAdjustedId;
        this.incrementAdjustedId = other.incrementAdjustedId;

        this.isAdjustedForIdInequality = other.isAdjustedForIdInequality;

        this.nodes = new ArrayList<>();
        this.nodes.addAll(other.nodes);
        this.conditions = new ArrayList<>(other.conditions);

        this.incrementors = new ArrayList<>(other.incrementors);

        if (other.origMutableConditions != null) {
            this.origMutableConditions = new ArrayList<>(other.origMutableConditions);
        }
        if (other.mutableConditions != null) {
            this.mutableConditions = new ArrayList<>(other.mutableConditions);
        }
        if (other.immutableConditions != null) {
            this.immutableConditions = new ArrayList<>(other.immutableConditions);
        }

        this.endState = copyEndState(other.endState);
        this.entityNames = copyEntityNames(other.entityNames);
        this.nameHistory = new ArrayList<>(other.nameHistory);
        this.origEntityNames = other.origEntityNames;
        this.startScreen = other.startScreen;
        this.endScreen = other.endScreen;
        this.screens = new LinkedHashSet<>(other.screens);
        this.navigations = new LinkedHashSet<>(other.navigations);
        this.isMain = other.isMain;
        this.flowChartId = other.flowChartId;
        this.flowChartName = other.flowChartName;
        this.dataSetIndex = other.dataSetIndex;
        this.data = other.data;
        this.dataSet = other.dataSet;
        this.isDummy = other.isDummy;
        this.nodeIdsMap = new HashSet<>(other.nodeIdsMap);
        this.isValidationsEnabled = other.isValidationsEnabled;
        this.flowChartUID = other.flowChartUID;
        this.pathUID = other.pathUID;
        this.pathName = other.pathName;
        this.callBacks = other.callBacks;
        this.nodeDataSets = new LinkedHashMap<>(other.nodeDataSets);
        this.npPathTCEnabled = other.npPathTCEnabled;
    }

    /**
     * Each name set becomes its own TreeSet, so adding names to the copy leaves the source alone;
     * keeping TreeSet also satisfies the cast in getNextEntityName.
     */
    private Map<String, Set<String>> copyEntityNames(Map<String, Set<String>> source) {
        Map<String, Set<String>> copy = new TreeMap<>();
        for (Entry<String, Set<String>> entry : source.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();
            TreeSet<String> value2 = new TreeSet<>(value);
            copy.put(key, value2);
        }
        return copy;
    }

    /**
     * Gives every entity its own property map, so validate or updateEndState on the copy does not
     * change the source's end state; property values themselves are shared.
     */
    private Map<String, Map<String, Object>> copyEndState(Map<String, Map<String, Object>> source) {
        Map<String, Map<String, Object>> copy = new HashMap<>();
        for (Entry<String, Map<String, Object>> entry : source.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> value = entry.getValue();
            HashMap<String, Object> value2 = new HashMap<>(value);
            copy.put(key, value2);
        }
        return copy;
    }

    /**
     * Prepends the node either to this path or, when clonePath is set, to a fresh copy, and
     * returns whichever path was changed; the source is untouched in the cloning case.
     */
    public SimplePath addTopNode(Node node, boolean clonePath) {
        SimplePath path = this;

        if (clonePath) {
            path = new SimplePath(this);
        }

        path.nodes.add(0, node); // place at top

        if (!node.isDummy())
            path.nodeIdsMap.add(node.id());

        return path;
    }

    /**
     * Appends in the given order; dummy nodes enter the list but, as in addTopNode, not
     * nodeIdsMap.
     */
    public void addNodes(List<Node> nodes) {
        for (Node node : nodes) {
            this.nodes.add(node);

            if (!node.isDummy())
                nodeIdsMap.add(node.id());
        }
    }

    /**
     * Returns the live set, so callers that change it change the path.
     */
    public Set<String> getNodeIdsMap() {
        return nodeIdsMap;
    }

    /**
     * Checks one decision node's conditions against the end state and the path's conditions and
     * returns false at the first clash, leaving pathConditions as it was. When every condition
     * passes, the ones the path does not already guarantee are appended to pathConditions
     * together, and their lhs and rhs entities are added to entityNames.
     */
    boolean addCompatibleConditions(Node node, List<ParsedCondition> pathConditions,
                                    Map<String, Map<String, Object>> state, Map<String, Map<String, PropertyDef>> entityDefs) {
        // Working copy so each accepted condition is also checked against those accepted before it
        // from the same node, while the caller's list stays unchanged until all have passed.
        List<ParsedCondition> tempPathConditions = new ArrayList<>(pathConditions);
        List<ParsedCondition> addables = new ArrayList<>();

        List<ParsedCondition> rearrangedConditions = new ArrayList<>();

        // Existence checks are moved ahead of property conditions so they are judged first;
        // inserting each at index 0 reverses their order among themselves.
        for (ParsedCondition cn : node.conditions()) {
            if (cn.isExistsCheck() || cn.isNotExistsCheck()) rearrangedConditions.add(0, cn);
            else
                rearrangedConditions.add(cn);
        }
        for (ParsedCondition nodeCondition : rearrangedConditions) {
            // A constant true condition needs nothing, and a constant false one makes the path
            // impossible.
            if (nodeCondition.isConstant()) {
                if (nodeCondition.constantValue())
                    continue;
                else
                    return false;
            }

            boolean canAdd = true;

            // FALSE means the end state contradicts the condition; TRUE means the path already
            // makes it hold, so it is not kept as a precondition; null means undecided, and the
            // condition is then tested against the others.
            Boolean result = nodeCondition.isSatisfied(state);

            if (Boolean.FALSE.equals(result))
                return false;
            else if (result == Boolean.TRUE)
                canAdd = false;


            if (canAdd) {
                Boolean result2 = canAddCondition(nodeCondition, tempPathConditions, entityDefs);

                if (Boolean.FALSE.equals(result2))
                    return false;
                else if (result2 == Boolean.TRUE) {
                    addables.add(nodeCondition);

                    tempPathConditions.add(nodeCondition);

                    // Entity names are recorded only for conditions actually added; a null rhs has
                    // no entity to record.
                    addEntityName(nodeCondition.getLhsEntityName());

                    if (!nodeCondition.rhs().isNull())
                        addEntityName(nodeCondition.getRhsEntityName());
                }
            }
        }

        pathConditions.addAll(addables);

        return true;
    }

    /**
     * Only an explicit FALSE from canAddTo against any existing condition rejects; null counts as
     * compatible. The result is never null, so the caller's TRUE branch runs whenever this does
     * not reject.
     */
    private Boolean canAddCondition(ParsedCondition nodeCondition, List<ParsedCondition> pathConditions,
                                    Map<String, Map<String, PropertyDef>> entityDefs) {
        for (ParsedCondition pathCondition : pathConditions) {
            Boolean canAddTo = nodeCondition.canAddTo(pathCondition, entityDefs);

            if (Boolean.FALSE.equals(canAddTo))
                return Boolean.FALSE;
        }

        return true;
    }

    @Override
    public String toString() {
        return nodes.toString();
    }

    /**
     * Serializes a snapshot through Utils.toJSON; it includes getDescriptor, so the path must have
     * at least one node.
     */
    @Override
    public String toJSON() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("nodes", nodes);
        map.put("pathId", pathId);
        map.put("descriptor", getDescriptor());
        map.put("origPathId", origPathId);
        map.put("stubInequalityAdjustedId", stubInequalityAdjustedId);
        map.put("indexAdjustedId", indexAdjustedId);
        map.put("incrementAdjustedId", incrementAdjustedId);

        map.put("entityNames", entityNames);
        map.put("origEntityNames", origEntityNames);
        map.put("nameHistory", nameHistory);

        Map<String, Boolean> truthTable = new LinkedHashMap<>();
        Map<String, String> truthTableSubLabelGroupMap = new HashMap<>();
        // "path" gets ids of non-dummy nodes only, while "pathNodeIdsWithDummyNodes" gets one
        // array per node, [id] or [id, "dummy"], keeping positions.
        ArrayList<Object> nodeIds = new ArrayList<Object>(this.nodes.size());
        ArrayList<String[]> nodeIdsWithDummyNodes = new ArrayList<String[]>(this.nodes.size());
        for (Node node : this.nodes) {
            if (node.isDummy()) {
                nodeIdsWithDummyNodes.add(new String[]{
                        node.id(),
                        "dummy"
                });
                continue;
            }
            nodeIdsWithDummyNodes.add(new String[]{
                    node.id()
            });
            nodeIds.add(node.id());
            // Truth tables of all non-dummy nodes merge into one map, and a later node's entry
            // replaces an earlier one under the same key.
            if (node.truthTable() != null)
                truthTable.putAll(node.truthTable());
            if(node.truthTableSubLabelGroupMap() != null)
                truthTableSubLabelGroupMap.putAll(node.truthTableSubLabelGroupMap());
        }
        map.put("path", nodeIds);
        map.put("pathNodeIdsWithDummyNodes", nodeIdsWithDummyNodes);


        map.put("origMutableConditions", origMutableConditions);
        map.put("mutableConditions", mutableConditions);
        map.put("immutableConditions", immutableConditions);

        map.put("incrementors", incrementors);

        // The end state is written as its toString text, not as nested JSON.
        map.put("endState", endState.toString());
        map.put("startScreen", startScreen);
        map.put("endScreen", endScreen);
        map.put("screens", screens);
        map.put("navigations", navigations);

        map.put("flowChartId", flowChartId);
        map.put("flowChartName", flowChartName);
        map.put("truthTable", truthTable);

        map.put("dataSetIndex", dataSetIndex);
        map.put("data", data);
        map.put("dataSet", dataSet);

        map.put("isDummy", isDummy);

        map.put("subLabels", getPathSubLabels());

        map.put("isValidationsEnabled", isValidationsEnabled);
        map.put("truthTableSubLabelGroupMap", truthTableSubLabelGroupMap);
        map.put("flowChartUID", flowChartUID);
        map.put("pathUID", pathUID);
        map.put("pathName", pathName);
        map.put("callbacks", callBacks);
        map.put("nodeDataSets", nodeDataSets);
        // The key is left out when no called-path paths were added.
        if (callPathPaths.size() > 0)
            map.put("callPathPaths", callPathPaths);

        map.put("npPathTCEnabled", npPathTCEnabled);

        return Utils.toJSON(map);
    }

    /**
     * Splits conditions into strings by hasImmutable; mutable ones also go to
     * origMutableConditions. An exists check on an entity that also has a not-created-via-prepath
     * check is recorded there as "$name.exists==false?", the form that addPreExists's last branch
     * turned into exists==true plus __created_via_prepath==false. It reads the current conditions,
     * so before validate all three lists come out empty.
     */
    public void separateConditions(Map<String, Map<String, PropertyDef>> entityDefs) {
        this.immutableConditions = new ArrayList<String>();
        this.mutableConditions = new ArrayList<String>();
        this.origMutableConditions = new ArrayList<String>();
        for (ParsedCondition cn : this.conditions) {
            if (cn.hasImmutable(entityDefs)) {
                this.immutableConditions.add(cn.toString());
            }
            else {
                this.mutableConditions.add(cn.toString());
                if(cn.isExistsCheck() && this.isNotCreatedViaPrePathCheckPresent(cn)){
                    this.origMutableConditions.add("$" + cn.getLhsEntityName() + ".exists==false?");
                }
                else {
                    this.origMutableConditions.add(cn.toString());
                }
            }
        }
    }

    /**
     * Uses the first node's text, or when Utils.isBlankOrNull finds it blank, the first line of
     * its content without a leading "//": content "//Create client\n$client.exists=true" gives
     * "Create client".
     */
    private String getDescriptor() {
        String descriptor = this.nodes.get(0).text();
        if (Utils.isBlankOrNull(descriptor, true)) {
            descriptor = this.nodes.get(0).content();
            if (descriptor.contains("\n"))
                descriptor = descriptor.substring(0, descriptor.indexOf("\n"));
            descriptor = descriptor.replaceFirst("^//", "");
        }
        return descriptor;
    }

    /**
     * The first call (origPathId still -1) also fixes origPathId and snapshots every entity name
     * into origEntityNames. Later calls, including those on copies that carried origPathId over,
     * change pathId only.
     */
    public void setIdentifiers(int id) {
        this.pathId = id;

        if (this.origPathId == -1) {
            this.origPathId = id;
            this.origEntityNames = new ArrayList<>();
            for (Set<String> names : this.entityNames.values()) {
                this.origEntityNames.addAll(names);
            }
        }
    }

    public int pathId() {
        return this.pathId;
    }

    public int origPathId() {
        return this.origPathId;
    }

    public String signature() {
        return this.signature;
    }

    /**
     * Passes no path list, so call-path nodes find no called path and merge nothing from it.
     */
    public void validate(Map<String, Map<String, PropertyDef>> entityDefs, boolean modifyForComboPath) {
        this.validate(entityDefs, modifyForComboPath, null);
    }

    /**
     * Walks the nodes once in path order, so each decision node is judged against the end state
     * written by the state nodes above it. A failing decision clears isValid, but the walk goes on
     * collecting screens, entity names and data sets. With modifyForComboPath the conditions are
     * then completed by steps whose order matters: addDefaultNotExistsConditions sets the exists
     * flags that populateDefaultsIfExists reads and adds the exists==false conditions that
     * addPreExists expects. unverifiedPaths is searched for the paths named by call-path nodes.
     */
    public void validate(Map<String, Map<String, PropertyDef>> entityDefs, boolean modifyForComboPath, List<SimplePath> unverifiedPaths) {
        this.validating = true;
        for (Node node : this.nodes) {

            // Disabled nodes are skipped entirely: no conditions, state, screens, login or data
            // sets.
            if (node.isDisabled())
                continue;

            if (node.isDecisionLike()) {
                if (!this.addCompatibleConditions(node, this.conditions, this.endState, entityDefs))
                    this.isValid = false;
            } else if (node.isState()) {
                for (Expression expression : node.expressions()) {
                    // Operator expressions are kept aside as incrementors rather than written to
                    // the end state.
                    if (expression.hasOperator()) {
                        this.incrementors.add(expression);
                        continue;
                    }

                    Side lhs = expression.lhs();
                    // Only assignments whose left side is a stub change the end state; the
                    // entity's property map is created on first use.
                    if (lhs.isStub()) {
                        String entityName = lhs.stub().entityName();
                        String propertyName = lhs.stub().propertyName();
                        if (!this.endState.containsKey(entityName)) {
                            this.endState.put(entityName, new HashMap<>());
                        }

                        Map<String, Object> propsMap = this.endState.get(entityName);
                        propsMap.put(propertyName, expression.rhs().value());

                        // Setting exists to true creates the entity, so its mutable boolean
                        // properties that the path has not set yet default to false; later
                        // assignments in the path still replace those defaults.
                        if(lhs.isExists() && expression.rhs().value().equals(true)){
                            String entityType = Expression.getEntityNoIx(entityName);
                            Map<String, PropertyDef> entityDef = entityDefs.get(entityType);
                            this.setDefaultsForNewObject(propsMap, entityDef);
                        }

                        this.addEntityName(expression.getLhsEntityName());
                        if (!expression.rhs().isNull())
                            this.addEntityName(expression.getRhsEntityName());
                    }
                }
            }

            // Entities named in a node's modified function calls count as used by the path.
            for (String functionCall : node.modifiedFunctionCalls()) {
                for (String entityName : ScriptUtils.getEntityNames(functionCall)) {
                    this.addEntityName(entityName);
                }
            }

            String screen = node.screen();
            if (screen != null) {
                screens.add(screen);

                // The first screen seen becomes startScreen; endScreen always tracks the latest
                // screen.
                if (startScreen == null) {
                    startScreen = screen;
                }

                // A navigation is recorded only for action nodes that come after some node with a
                // screen, from that earlier screen to this one; both may be the same screen, and
                // the set drops repeats.
                if (endScreen != null && node.isAction())
                    navigations.add("@" + endScreen + "," + "@" + screen);

                endScreen = screen;
            }

            // login
            String implicit = node.implicit();
            // Example: "login_admin=$user1" gives loginType "_admin" (the text between "login" and
            // "="), screens such as "login_admin_screen", and entity name user1. "login" or
            // "login=..." gives loginType "" and screens such as "login_screen".
            if (implicit != null && implicit.startsWith("login")) {
                String loginType = "";
                if (implicit.startsWith("login_")) {
                    int ix = implicit.indexOf("=");
                    if (ix == -1) ix = implicit.length();
                    loginType = implicit.substring(("login").length(), ix);
                }

                ArrayList<String> loginScreens = new ArrayList<String>();
                loginScreens.add("logout" + loginType + "_screen");
                loginScreens.add("logged_out" + loginType + "_screen");
                loginScreens.add("login" + loginType + "_screen");
                loginScreens.add("loggedin" + loginType + "_screen");

                screens.addAll(loginScreens);
                systemScreens.addAll(loginScreens);

                // user name
                String entityName = null;
                int indexOfEq = implicit.indexOf("=");
                // A user is taken only when "=" exists and is not the last character; the value
                // "none" adds no entity, and a leading "$" is dropped.
                if (indexOfEq != -1 && indexOfEq != implicit.length() - 1) {
                    String userValue = implicit.substring(indexOfEq + 1).trim();
                    if (!userValue.equals("none")) {
                        if (userValue.startsWith("$")) userValue = userValue.substring(1);
                        entityName = userValue;
                    }
                }
                if (entityName != null)
                    this.addEntityName(entityName);
            }
            // end of login

            //callPaths
            SimplePath calledPath = null;
            // The called path is found by matching both pathUID and flowChartUID in
            // unverifiedPaths; without the list, or with no match, nothing from a called path is
            // merged.
            if (node.isCallPath()) {
                CallPathData callPathData = node.getCallPathData();
                String cpPathUID = callPathData.getPathUID();
                String cpFlowChartUID = callPathData.getFlowChartUID();
                if (unverifiedPaths != null) {
                    for (SimplePath curPath : unverifiedPaths) {
                        if (cpPathUID.equals(curPath.getPathUID()) && cpFlowChartUID.equals(curPath.getFlowChartUID())) {
                            calledPath = curPath;
                            break;
                        }
                    }
                }
                Map<String, Map<String, Object>> cpDataSetParam = null;
                if (calledPath != null) {
                    // The called path is validated first so its entity names and data sets are
                    // complete; if it is itself mid-validation, its values as built so far are
                    // used.
                    if (!calledPath.validated && !calledPath.validating)
                        calledPath.isValid(entityDefs, unverifiedPaths);
                    cpDataSetParam = calledPath.getNodeDataSets();
                    boolean update = false;
                    Map<String, String> pathParam = callPathData.getPathParam();
                    // Each called-path entity name not yet in pathParam is mapped to itself and
                    // added to this path, so the caller sets up the same entities; the global type
                    // is skipped. setCallPathData runs only when a mapping was added.
                    for (Map.Entry<String, Set<String>> me : calledPath.getEntityNames().entrySet()) {
                        String entityName = me.getKey();
                        if ("global".equals(entityName)) {
                            continue;
                        }
                        for (String entityWithIx : me.getValue()) {
                            if (!pathParam.containsKey(entityWithIx)) {
                                pathParam.put(entityWithIx, entityWithIx);
                                if (!this.entityNames.containsKey(entityWithIx)) {
                                    this.addEntityName(entityWithIx);
                                }
                                update = true;
                            }
                        }
                    }
                    if (update)
                        node.setCallPathData(callPathData);
                    // Called-path data sets are merged into this path's map, replacing entries
                    // with the same node id.
                    this.nodeDataSets.putAll(cpDataSetParam);
                }
            }

            // A data set on a node is keyed by the node id. A boundary start waits on the stack
            // until a boundary-end node without its own data set pops it, so nested boundaries
            // close innermost first. An end with an empty stack is ignored, and a start never
            // closed never reaches nodeDataSets.
            if (node.getDataSet() != null) {
                String nodeDataSetStartId = node.id();
                DataSetUsage nodeDataSet = node.getDataSet();
                HashMap<String, String> nodeDataSetContent = new HashMap<>();
                // For a resolved call path the entry names the called path and its flow chart
                // instead of the node content.
                if (node.isCallPath() && calledPath != null) {
                    nodeDataSetContent.put("pathName", calledPath.pathName);
                    nodeDataSetContent.put("flowChartName", calledPath.flowChartName);
                } else {
                    nodeDataSetContent.put("content", node.content());
                }
                Map<String, Object> nodeDataSetMap = new LinkedHashMap<>();
                nodeDataSetMap.put("nodeContent", nodeDataSetContent);
                nodeDataSetMap.put("nodeDataSet", nodeDataSet);
                if (!node.isDataSetBoundaryStart()) this.nodeDataSets.put(nodeDataSetStartId, nodeDataSetMap);
                else {
                    nodeDataSetMap.put("nodeDataSetStartId", nodeDataSetStartId);
                    this.nodeDataSetsStack.push(nodeDataSetMap);
                }
            } else if (node.isDataSetBoundaryEnd() && !this.nodeDataSetsStack.isEmpty()) {
                Map<String, Object> nodeDataSetMap = this.nodeDataSetsStack.pop();
                String nodeDataSetStartId = (String) nodeDataSetMap.remove("nodeDataSetStartId");
                this.nodeDataSets.put(nodeDataSetStartId, nodeDataSetMap);
            }
        }

        if (modifyForComboPath) {
            // Non-dummy paths also require the global entity to exist, and global becomes an
            // entity name so the steps below treat it like any other.
            if (!isDummy()) {
                this.conditions.add(ParsedCondition.getParsedCondition("$global.exists==true?"));
                this.addEntityName("global");
            }
            this.removeRedundantConditions(entityDefs);
            this.addDefaultNotExistsConditions(entityDefs);
            this.populateDefaultsIfExists(entityDefs);
            this.addPreExists(entityDefs);
            this.addEntityNotEqualToEntity();
        }

        // Set even when isValid was cleared, so isValid returns the cached result without walking
        // the nodes again.
        this.validated = true;
        this.validating = false;
    }

    /**
     * Requires every two names of one type to be different entities unless the path already states
     * them equal or unequal, checked with List.contains and so with ParsedCondition equality.
     * Pairs follow TreeSet order: [client1, client2, client3] adds client1!=client2,
     * client1!=client3 and client2!=client3; a type with one name adds nothing.
     */
    private void addEntityNotEqualToEntity() {
        for (String entityType : this.entityNames.keySet()) {
            // Ex : client: [client1, client2]
            Set<String> tEntityNames = this.entityNames.get(entityType); // Entity names in tc for corresponding entityType
            String[] namesAr = tEntityNames.toArray(new String[]{});
            for (int i = 0; i < namesAr.length; i++) {
                String entityName = namesAr[i];
                for (int j = i + 1; j < namesAr.length; j++) {
                    String entityName2 = namesAr[j];

                    /** Skip adding those Entities already having '==' condition **/

                    ParsedCondition cnNotEq = ParsedCondition.getParsedCondition(entityName + "!=" + entityName2);
                    ParsedCondition cnEq = ParsedCondition.getParsedCondition(entityName + "==" + entityName2);

                    if (!(this.conditions.contains(cnEq) || this.conditions.contains(cnNotEq))) {
                        this.conditions.add(cnNotEq);
                    }
                }
            }
        }
    }

    //PreExist Implementation
    void addPreExists(Map<String, Map<String, PropertyDef>> entityDefs){
        // Adds __created_via_prepath conditions. Each name takes the first branch that fits: an
        // exists check adds created_via_prepath==true; otherwise an end-state entity with exists
        // true and no condition on its created-via-prepath flag also gets ==true; otherwise a
        // not-exists check is replaced by exists==true plus created_via_prepath==false. A name
        // present in the end state never reaches the last branch.
        List<String> entityNamesWithExistsCheck = new ArrayList<String>();
        List<String> entityNamesWithNotExistsCheck = new ArrayList<String>();
        List<String> entityNamesWithPreExistsYNCheck = new ArrayList<String>();

        // Conditions are sorted by kind per entity name first, so the loop below can ask which
        // kind of check each name has.
        for(ParsedCondition parsedCondition: this.conditions){
            if(parsedCondition.isExistsCheck()){
                entityNamesWithExistsCheck.add(parsedCondition.getLhsEntityName());
            }
            else if(parsedCondition.isNotExistsCheck()){
                entityNamesWithNotExistsCheck.add(parsedCondition.getLhsEntityName());
            }
            else if(parsedCondition.lhs().isCreatedViaPrePath()){
                entityNamesWithPreExistsYNCheck.add(parsedCondition.getLhsEntityName());
            }
        }
        for (String entityType : this.entityNames.keySet()) {
            Set<String> tEntityNames = this.entityNames.get(entityType);
            for (String entityName : tEntityNames) {
                //Ex: entityName = agent1, agent2
                boolean hasExistsCheck = entityNamesWithExistsCheck.contains(entityName);
                if (hasExistsCheck) {
                    this.conditions.add(new ParsedCondition("$" + entityName + ".__created_via_prepath==true?"));
                } else if (this.endState.containsKey(entityName)) {
                    if (this.endState.get(entityName).containsKey("exists") && this.endState.get(entityName).get("exists").equals(true) && !entityNamesWithPreExistsYNCheck.contains(entityName)) {
                        this.conditions.add(new ParsedCondition("$" + entityName + ".__created_via_prepath==true?"));
                    }
                }
                /** client1.exists==false? is already present due to addDefaultNotExistsConditions function */
                else if (entityNamesWithNotExistsCheck.contains(entityName)) {
                    this.conditions.remove(new ParsedCondition("$" + entityName + ".exists==false?"));
                    this.conditions.add(new ParsedCondition("$" + entityName + ".exists==true?"));
                    this.conditions.add(new ParsedCondition("$" + entityName + ".__created_via_prepath==false?"));
                }
            }
        }
    }

    /**
     * Gives each entity name without an exists check a default one: exists==true if the name
     * appears on either side of a mutable condition, otherwise exists==false. Example: client1
     * used only in a mutable condition gets $client1.exists==true?, while client2 used only in an
     * immutable condition gets $client2.exists==false?. Finally every end-state entity without an
     * exists==true check is marked as existing in the end state.
     */
    void addDefaultNotExistsConditions(Map<String, Map<String, PropertyDef>> entityDefs) {
        Set<String> withSomeExistsChecks = new HashSet<String>();
        Set<String> existsChecks = new HashSet<String>();
        Set<String> mutableConditionEntities = new HashSet<String>();

        for (ParsedCondition condition : this.conditions) {
            String lhsEntityName = condition.getLhsEntityName();
            if (condition.isExistsCheck() || condition.isNotExistsCheck()) {
                if (lhsEntityName != null) {
                    withSomeExistsChecks.add(lhsEntityName);

                    if (condition.isExistsCheck()) {
                        existsChecks.add(lhsEntityName);
                    }
                }
            } else if (!condition.hasImmutable(entityDefs)) {

                if (lhsEntityName != null) {
                    mutableConditionEntities.add(lhsEntityName);
                }
                String rhsEntityName = condition.getRhsEntityName();
                if (rhsEntityName != null) {
                    mutableConditionEntities.add(rhsEntityName);
                }
            }
        }

        for (String entityType : this.entityNames.keySet()) {
            Set<String> tEntityNames = this.entityNames.get(entityType);
            for (String entityName : tEntityNames) {
                if (!withSomeExistsChecks.contains(entityName)) {
                    boolean existsBool = mutableConditionEntities.contains(entityName);
                    this.conditions.add(new ParsedCondition("$" + entityName + ".exists==" + existsBool + "?"));
                    // Called for each name that received a default check; what it adds to
                    // entityDefs is up to Expression.
                    Expression.addEntityTypeDefaultsToEntityDefs(entityName, entityDefs);
                    if (existsBool) {
                        existsChecks.add(entityName);
                    }
                }
            }
        }

        // existsChecks now holds every name required to exist, from the path or from the defaults
        // above; any other entity assigned in the end state gets exists set to true there.
        for (String entityName : this.endState.keySet()) {
            if (!existsChecks.contains(entityName))
                this.updateEndState(entityName, "exists", true);
        }
    }

    /**
     * For each end-state entity that ends up existing, fills every mutable property the path never
     * set, apart from __id: booleans get false, numbers 0, ids and other types null. The key is
     * written even with null, so the property counts as set; immutable properties are left out.
     */
    private void populateDefaultsIfExists(Map<String, Map<String, PropertyDef>> entityDefs) {
        for (String entityName : this.endState.keySet()) {
            Map<String, Object> props = this.endState.get(entityName);
            Object existsValue = props.get("exists");
            if (existsValue != null && existsValue.equals(true)) {
                Map<String, PropertyDef> entityDef = entityDefs.get(Expression.getEntityNoIx(entityName));
                for (String propName : entityDef.keySet()) {
                    if (!props.containsKey(propName) && !"__id".equals(propName)) {
                        Object propValue = null;
                        PropertyDef propDef = entityDef.get(propName);
                        if (propDef.isMutable()) {
                            String propType = propDef.type();
                            if (propType.equals("boolean")) {
                                propValue = false;
                            } else if (propType.equals("number")) {
                                propValue = 0; // TODO: create based on property value
                            } else if (propType.equals("id")) {
                                propValue = null; // TODO: create based on property value
                            }
                            props.put(propName, propValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list with not-exists checks first and removes duplicates through the
     * LinkedHashSet. For an entity required not to exist, mutable conditions are also dropped when
     * they compare a boolean to false, a number to 0, or are id-stub inequalities; all other
     * conditions keep their relative order.
     */
    private void removeRedundantConditions(Map<String, Map<String, PropertyDef>> entityDefs) {
        Set<ParsedCondition> newConditions = new LinkedHashSet<ParsedCondition>();
        Set<String> nonExistentEntityNames = new HashSet<String>();

        for (ParsedCondition condition : this.conditions) {
            if (condition.isNotExistsCheck()) {
                nonExistentEntityNames.add(condition.getLhsEntityName());
                newConditions.add(condition); // add exists==false condition at the top
            }
        }

        for (ParsedCondition condition : this.conditions) {
            boolean dontAdd = false;
            if (!condition.isNotExistsCheck()) {
                if (!condition.hasImmutable(entityDefs) && nonExistentEntityNames.contains(condition.getLhsEntityName())) {
                    // The casts expect a Boolean matching value for boolean comparisons and an
                    // Integer for number comparisons.
                    if (condition.getComparisonType().equals("boolean") && !(Boolean) condition.getMatchingValue()) {
                        dontAdd = true;
                    } else if (condition.getComparisonType().equals("number") && ((Integer) condition.getMatchingValue()) == 0) {
                        dontAdd = true;
                    } else if (condition.isIdStubInequality()) {
                        dontAdd = true; // If left entity does not exist, no case is there for id inequality
                    }
                }
                if (!dontAdd) {
                    newConditions.add(condition);
                }
            }
        }
        this.conditions = new ArrayList<ParsedCondition>(newConditions);
    }

    /**
     * Only mutable boolean properties missing from the map are set; other types are left alone
     * here, and for combo paths populateDefaultsIfExists later fills the missing mutable ones of
     * existing entities.
     */
    private void setDefaultsForNewObject(Map<String, Object> propsMap, Map<String, PropertyDef> entityDef) {
        for (String propName : entityDef.keySet()) {
            PropertyDef propDef = entityDef.get(propName);
            if (propDef.isMutable() && "boolean".equals(propDef.type()) && !propsMap.containsKey(propName))
                propsMap.put(propName, false); // TODO: only for booleans
        }
    }

    public boolean isValid(Map<String, Map<String, PropertyDef>> entityDefs) {
        return this.isValid(entityDefs, null);
    }

    /**
     * The first call validates with modifyForComboPath on, both checking and completing the
     * conditions; later calls return the cached flag and ignore their arguments.
     */
    public boolean isValid(Map<String, Map<String, PropertyDef>> entityDefs, List<SimplePath> unverifiedPaths) {
        if (!this.validated) {
            this.validate(entityDefs, true, unverifiedPaths);
        }

        return this.isValid;
    }


    /**
     * Null is ignored; a name is stored under the key Expression.getEntityNoIx gives for it, and
     * adding a name again keeps a single copy.
     */
    void addEntityName(String entityName) {
        if (entityName == null) {
            return;
        }
        String entityType = Expression.getEntityNoIx(entityName);
        if (!this.entityNames.containsKey(entityType)) {
            this.entityNames.put(entityType, new TreeSet<String>());
        }
        this.entityNames.get(entityType).add(entityName);
    }

    public List<ParsedCondition> conditions() {
        return this.conditions;
    }

    /**
     * Returns a copy of conditions that leaves out the global exists condition.
     */
    public List<ParsedCondition> getNonGlobalConditionsForTests(){
        List<ParsedCondition> conditions = new ArrayList<>(this.conditions);
        // Removes only the first equal condition, judged by ParsedCondition equality, from the
        // copy; the path's own list is unchanged.
        conditions.remove(ParsedCondition.getParsedCondition("$global.exists==true?"));

        return conditions;
    }

    public Map<String, Map<String, Object>> endState() {
        return this.endState;
    }

    /**
     * True only for a strict subset by count: two lists of equal size give false even when
     * identical. containsAll ignores order and repeats.
     */
    public boolean areConditionsSubsetOf(SimplePath path2) {
        if (this.conditions.size() < path2.conditions.size()) {
            return path2.conditions.containsAll(this.conditions);
        } else
            return false;
    }

    /**
     * Returns the live set of names for the entity's type, or null when the path has no name of
     * that type.
     */
    public Set<String> getAllIndexedEntityNames(String entityName) {
        String entityType = Expression.getEntityNoIx(entityName);
        return this.entityNames.get(entityType);
    }

    public Map<String, Set<String>> getEntityNames() {
        return this.entityNames;
    }

    /**
     * Renames entity keys and rewrites Stub values that point at a renamed entity; other values
     * are kept. The result is a new outer map with new inner maps.
     */
    private void replaceInEndState(Map<String, String> substitutions) {
        Map<String, Map<String, Object>> copy = new HashMap<>();
        for (Entry<String, Map<String, Object>> entry : this.endState.entrySet()) {
            HashMap<String, Object> newPropsMap = new HashMap<>();
            String varName = entry.getKey();
            Map<String, Object> propsMap = entry.getValue();
            for (String propertyName : propsMap.keySet()) {
                Object propertyValue = propsMap.get(propertyName);
                if (propertyValue instanceof Stub) {
                    Stub stub = (Stub) propertyValue;
                    if (substitutions.containsKey(stub.entityName())) {
                        propertyValue = new Stub(substitutions.get(stub.entityName()), stub.propertyName());
                    }
                }
                newPropsMap.put(propertyName, propertyValue);
            }
            if (substitutions.containsKey(varName)) {
                varName = substitutions.get(varName);
            }
            copy.put(varName, newPropsMap);
        }

        this.endState = copy;
    }

    /**
     * New names stay under the old name's type key, whatever type the new name has.
     */
    private void replaceInEntityNames(Map<String, String> substitutions) {
        for (String entityType : this.entityNames.keySet()) {
            Set<String> tEntityNames = this.entityNames.get(entityType);
            for (String oldName : substitutions.keySet()) {
                if (tEntityNames.contains(oldName)) {
                    tEntityNames.remove(oldName);
                    tEntityNames.add(substitutions.get(oldName));
                }
            }
        }
    }

    /**
     * Merges entities that must share an id: the first id-equality condition's lhs entity is
     * renamed to its rhs entity throughout the nodes. The renamed path, whose conditions
     * substitute leaves empty, is validated from scratch, and the process repeats on it until no
     * id equality remains. Returns null as soon as a merged path is invalid, and this path when it
     * has none.
     */
    public SimplePath adjustIdEquality(Map<String, Map<String, PropertyDef>> entityDefs) {
        for (int i = 0; i < this.conditions.size(); i++) {
            ParsedCondition pc = this.conditions.get(i);

            if (pc.isIdEquality()) {
                Map<String, String> substitutions = new HashMap<>();

                substitutions.put(pc.getLhsEntityName(), pc.getRhsEntityName());
                SimplePath sub = this.substitute(substitutions);

                if (sub.isValid(entityDefs))
                    return sub.adjustIdEquality(entityDefs);
                else
                    return null;
            }
        }

        return this;
    }

    /**
     * Returns a copy where each id-stub inequality becomes two conditions: the stub equals a new
     * entity of the rhs type, and the rhs entity differs from it. New names come from
     * getNextEntityName on the copy, which then records them, so with client names {client1} the
     * first inequality uses client2 and a second of that type client3. Other conditions keep their
     * place.
     */
    public SimplePath adjustStubIdInequality() {
        SimplePath copy = new SimplePath(this);

        List<ParsedCondition> cns = new ArrayList<>();
        for (int i = 0; i < this.conditions.size(); i++) {
            ParsedCondition pc = this.conditions.get(i);

            if (pc.isIdStubInequality()) {
                String biggerEntityName = copy.getNextEntityName(pc.rhs().entityType());

                String code = "$" + pc.lhs() + "==" + biggerEntityName + "?";

                copy.addEntityName(biggerEntityName);

                ParsedCondition pc2 = ParsedCondition.getParsedCondition(code);
                cns.add(pc2);

                cns.add(ParsedCondition.getParsedCondition("$" + pc.rhs().entityName() + "!=" + biggerEntityName + "?"));

                copy.isAdjustedForIdInequality = true;
            } else
                cns.add(pc);
        }
        copy.conditions = cns;

        return copy;
    }

    /**
     * Finds the greatest numeric index among the names and adds one. {client} gives "client2",
     * and {client, client1} also gives "client2". The cast holds because addEntityName and
     * copyEntityNames only ever store TreeSets.
     */
    private String getNextEntityName(String entityType) {
        TreeSet<String> entityNamesOfType = (TreeSet<String>) this.entityNames.get(entityType);
        int number = 1;    // a name without a number counts as 1
        for (String name : entityNamesOfType) {
            if (name.length() > entityType.length())
                number = Math.max(number, Integer.parseInt(name.substring(entityType.length())));
        }

        return entityType + (number + 1);
    }

    /**
     * Renames the path's entities to flow-chart names in every way getAllSubstitutions lists.
     * Names first become placeholders, so each later combination only has to map placeholders. A
     * path without entity names is returned alone; a failure building the template returns null,
     * and a combination whose substitution throws is left out. Results are unvalidated paths from
     * substitute.
     */
    public List<SimplePath> getIndexAdjustedPaths(Map<String, Set<String>> flowChartEntityNames) {
        List<SimplePath> adjustedPaths = new ArrayList<>();
        SimplePath template = null;

        try {
            Map<String, String> templateSubstitutions = this.getTemplateSubstitutions();
            if (templateSubstitutions.size() == 0) {
                adjustedPaths.add(this);
                return adjustedPaths;
            }
            template = this.substitute(templateSubstitutions);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        List<Map<String, String>> allSubstitutions = this.getAllSubstitutions(flowChartEntityNames);

        for (Map<String, String> subs : allSubstitutions) {
            try {
                adjustedPaths.add(template.substitute(subs));
            } catch (Exception e) {
            }
        }


        return adjustedPaths;
    }


    /**
     * Builds a cross product over entity types: for each type Utils.getCombinations picks as many
     * flow-chart names as the path has names of that type, and each pick extends every map built
     * for earlier types. Example: 2 picks for client and 3 for agent give 6 maps. Keys are
     * numbered from 000 per type, matching getTemplateSubstitutions.
     */
    private List<Map<String, String>> getAllSubstitutions(Map<String, Set<String>> flowChartEntityNames) {
        List<Map<String, String>> combinedSubs = new ArrayList<>();

        combinedSubs.add(new HashMap<String, String>());

        for (String entityType : this.entityNames.keySet()) {
            List<Map<String, String>> newCombinedSubs = new ArrayList<>();

            for (Map<String, String> sub : combinedSubs) {
                List<List<String>> combinations = Utils.getCombinations(flowChartEntityNames.get(entityType), this.entityNames.get(entityType).size(), true);

                for (List<String> combo : combinations) {
                    Map<String, String> newSub = new HashMap<String, String>(sub);

                    int counter = 0;
                    for (String newName : combo) {
                        // 1000 plus the counter, with its first digit cut, gives a three-digit
                        // index: 0 gives "000", 1 gives "001".
                        newSub.put("xx" + entityType + "xx" + String.valueOf(1000 + counter++).substring(1), newName);
                    }

                    newCombinedSubs.add(newSub);
                }
            }

            combinedSubs = newCombinedSubs;
        }

        return combinedSubs;
    }


    /**
     * Maps each name to "xx" + type + "xx" + index, numbering names within a type in TreeSet
     * order: [client1, client2] gives xxclientxx000 and xxclientxx001.
     */
    private Map<String, String> getTemplateSubstitutions() {
        HashMap<String, String> substitutions = new HashMap<String, String>();

        for (String entityType : this.entityNames.keySet()) {
            Set<String> tEntityNames = this.entityNames.get(entityType);
            int counter = 0;
            for (String eName : tEntityNames) {
                substitutions.put(eName, "xx" + entityType + "xx" + String.valueOf(1000 + counter++).substring(1));
            }
        }

        return substitutions;
    }

    private SimplePath xsubstitute(Map<String, String> substitutions) throws Exception {
        SimplePath sub = new SimplePath(this);

        sub.replaceInEndState(substitutions);
        sub.replaceInEntityNames(substitutions);
        sub.replaceInConditions(substitutions);
        sub.replaceInIncrementors(substitutions);

        sub.addToNameHistory(substitutions);

        return sub;
    }

    /**
     * Builds a fresh path whose nodes are rewritten by Node.getSubstitutedNode, with dummy nodes
     * copied unchanged, and which keeps the ids, flow-chart and data fields. Conditions,
     * incrementors, end state, entity names and screens start empty and validated is false, so the
     * next isValid call rebuilds them from the rewritten nodes. The renames are appended to
     * nameHistory.
     */
    private SimplePath substitute(Map<String, String> substitutions) {
        SimplePath sub = new SimplePath();

        sub.pathId = this.pathId;
        sub.origPathId = this.origPathId;
        sub.stubInequalityAdjustedId = this.stubInequalityAdjustedId;
        sub.indexAdjustedId = this.indexAdjustedId;
        sub.incrementAdjustedId = this.incrementAdjustedId;

        sub.isAdjustedForIdInequality = this.isAdjustedForIdInequality;
        sub.isMain = this.isMain;

        sub.nodes = new ArrayList<Node>();
        for (Node node : this.nodes) {
            if (node.isDummy()) sub.nodes.add(node.copy());
            else sub.nodes.add(node.getSubstitutedNode(substitutions));
        }

        sub.nameHistory = new ArrayList<String[]>(this.nameHistory);
        sub.origEntityNames = this.origEntityNames;

        sub.flowChartId = this.flowChartId;
        sub.flowChartName = this.flowChartName;

        sub.dataSetIndex = this.dataSetIndex;
        sub.data = this.data;

        sub.isDummy = this.isDummy;

        sub.flowChartUID = this.flowChartUID;
        sub.pathUID = this.pathUID;
        sub.pathName = this.pathName;
        sub.callBacks = this.callBacks;

        sub.nodeDataSets = this.nodeDataSets;

        sub.npPathTCEnabled = this.npPathTCEnabled;

        sub.addToNameHistory(substitutions);

        return sub;
    }

    /**
     * Within one call, pairs follow the map's iteration order.
     */
    private void addToNameHistory(Map<String, String> substitutions) {
        for (Entry<String, String> entry : substitutions.entrySet()) {
            this.nameHistory.add(new String[]{
                    entry.getKey(), entry.getValue()
            });
        }
    }

    /**
     * Replays the history in order, following each rename that starts at the current name.
     * Example: [client1 to xxclientxx000, xxclientxx000 to client3] turns client1 into client3; a
     * name never renamed comes back unchanged.
     */
    public String getCurrentEntityName(String origEntityName) {
        String curName = origEntityName;

        for (int i = 0; i < this.nameHistory.size(); i++) {
            String[] entry = this.nameHistory.get(i);
            if (curName.equals(entry[0])) {
                curName = entry[1];
            }
        }

        return curName;
    }

    /**
     * A condition that becomes constant false after renaming makes the substitution impossible,
     * which the exception reports.
     */
    private void replaceInConditions(Map<String, String> substitutions) throws Exception {
        List<ParsedCondition> newConditions = new ArrayList<ParsedCondition>();

        for (ParsedCondition condition : this.conditions) {
            ParsedCondition indexReplacedCondition = condition.getIndexReplacedCondition(substitutions);
            if (indexReplacedCondition.isConstant() && !indexReplacedCondition.constantValue()) {
                throw new Exception("Not possible");
            }
            newConditions.add(indexReplacedCondition);
        }

        this.conditions = newConditions;
    }

    private void replaceInIncrementors(Map<String, String> substitutions) throws Exception {
        List<Expression> newIncrementors = new ArrayList<Expression>();

        for (Expression incrementor : this.incrementors) {
            Expression replaced = incrementor.getIndexReplacedExpression(substitutions);
            newIncrementors.add(replaced);
        }

        this.incrementors = newIncrementors;
    }

    /**
     * Example: stubInequalityAdjustedId 0 with client: [client1, client2] and global: [global]
     * gives "0:client:2;global:1;". Only counts per type go in, so paths with different names but
     * equal counts share a hash.
     */
    public String idEntityNameHash() {
        StringBuilder sb = new StringBuilder();

        for (String eType : this.getEntityNames().keySet()) {
            sb.append(eType + ":");
            sb.append(this.getEntityNames().get(eType).size());
            sb.append(";");
        }

        return this.stubInequalityAdjustedId + ":" + sb.toString();
    }

    public void setStubInequalityAdjustedId(int id) {
        this.stubInequalityAdjustedId = id;
    }

    public int stubInequalityAdjustedId() {
        return this.stubInequalityAdjustedId;
    }

    public boolean isAdjustedForIdInequality() {
        return this.isAdjustedForIdInequality;
    }

    public List<Expression> incrementors() {
        return this.incrementors;
    }

    public boolean isAdjustedForIncrement() {
        return this.isAdjustedForIncrement;
    }

    /**
     * Returns null without incrementors and an empty list when none uses '+'. For each '+'
     * incrementor, the bound for its lhs (1 if higherBounds has none) sets how many copies are
     * made. Copy i requires the lhs to equal i times the increment, records (i + 1) times the
     * increment in the end state and drops that incrementor from its own list. Example: increment
     * 5 and bound 2 give copies requiring 0 and 5 with end values 5 and 10.
     */
    public List<SimplePath> getIncrementAdjustedPaths(Map<Side, Integer> higherBounds, Map<Side, Integer> lowerBounds) {
        if (this.incrementors.size() == 0) return null;

        List<SimplePath> adjustedPaths = new ArrayList<>();

        for (int j = 0; j < this.incrementors.size(); j++) {
            Expression incrementor = this.incrementors.get(j);
            int increment = ((Number) incrementor.rhs().value()).intValue();

            if (incrementor.getOperator() == '+') {
                Side entityName = incrementor.lhs();

                Integer entityHigherBound = 1;
                if (higherBounds.containsKey(entityName)) {
                    entityHigherBound = higherBounds.get(entityName);
                }

                for (int i = 0; i < entityHigherBound; i++) {
                    SimplePath adjusted = new SimplePath(this);

                    // Conditions on the same side whose comparison contains "<" are dropped from
                    // the copy; the equality added next fixes the starting value instead.
                    for (Iterator<ParsedCondition> iterator = adjusted.conditions.iterator(); iterator.hasNext(); ) {
                        ParsedCondition cn = iterator.next();
                        if (cn.lhs().equals(entityName) && cn.getComparison().contains("<"))
                            iterator.remove();
                    }

                    adjusted.conditions.add(ParsedCondition.getParsedCondition("$" + entityName + "==" + (i * increment) + "?"));

                    // this is not Adjusted to pre values
                    adjusted.updateEndState(incrementor.getLhsEntityName(), incrementor.getLhsPropertyName(), (i + 1) * increment);

                    // Index j is valid in the copy because its incrementor list starts as a copy
                    // of this one.
                    adjusted.incrementors.remove(j);

                    adjustedPaths.add(adjusted);
                }

                // Only this path is flagged; the copies keep false because the copy constructor
                // does not carry the flag.
                this.isAdjustedForIncrement = true;
            }

        }
        return adjustedPaths;
    }


    /**
     * The entity's property map is created on first use; an existing value for the property is
     * replaced.
     */
    void updateEndState(String entityName, String propertyName, Object value) {
        if (!this.endState.containsKey(entityName))
            this.endState.put(entityName, new HashMap<String, Object>());

        this.endState.get(entityName).put(propertyName, value);
    }


    public String toLogString() {
        return this.stubInequalityAdjustedId() + ":" + this.pathId() + ":" + this.origPathId() + " " + this.getDescriptor() + " --> " + this.conditions() + "  ==> " + this.endState();
    }

    public String getStartScreen() {
        return startScreen;
    }

    public String getEndScreen() {
        return endScreen;
    }

    public Set<String> getNavigations() {
        return navigations;
    }

    public void setIndexAdjustedId(int id) {
        this.indexAdjustedId = id;
    }

    public int getIndexAdjustedId() {
        return this.indexAdjustedId;
    }

    public void setIncrementAdjustedId(int id) {
        this.incrementAdjustedId = id;
    }

    public int getIncrementAdjustedId() {
        return this.incrementAdjustedId;
    }

    public List<Node> getNodes() {
        return nodes;
    }


    public ArrayList<String> getOrigEntityNames() {
        return origEntityNames;
    }

    public Set<String> getScreens() {
        return screens;
    }

    public Set<String> getSystemScreens() {
        return systemScreens;
    }

    public int getDependentConditionsCount(Map<String, Map<String, PropertyDef>> entityDefs) {
        int count = 0;
        for (ParsedCondition cn : this.conditions) {
            if (!cn.hasImmutable(entityDefs) && !cn.isNotExistsCheck())
                ++count;
        }

        return count;
    }

    //PreExist Implementation
    public boolean isNotCreatedViaPrePathCheckPresent(ParsedCondition condition){
        // Looks for a not-created-via-prepath check whose lhs entity matches the given
        // condition's; separateConditions uses it for exists checks.
        String entityName = condition != null ? condition.getLhsEntityName() : null;
        for (ParsedCondition cn : this.conditions) {
            if (entityName.equals(cn.getLhsEntityName()) && cn.isNotCreatedViaPrePathCheck())
                return true;
        }

        return false;
    }

    /**
     * Union over every node, disabled and dummy ones included, so a call made by several nodes
     * appears once.
     */
    public Set<String> getFunctionCalls() {
        Set<String> functionCalls = new HashSet<>();

        for (Node node : this.nodes) {
            functionCalls.addAll(node.functionCalls());
        }

        return functionCalls;
    }

    /**
     * The first node's text; on paths from createDummyPathForPreExists that is the path-label
     * node.
     */
    public String getPathLabel() {
        return this.nodes.get(0).text();
    }

    /**
     * Enabled sub-label nodes with non-empty text, in path order.
     */
    public List<String> getPathSubLabels() {
        List<String> subLabels = new ArrayList<>();

        for (Node node : this.nodes) {
            if (node.isPathSubLabel() && !node.text().isEmpty() && !node.isDisabled()) {
                subLabels.add(node.text());
            }
        }
        return subLabels;
    }

    public List<Node> getCallPaths() {
        List<Node> callPaths = new ArrayList<>();

        for (Node node : this.nodes) {
            if (node.isCallPath()) {
                callPaths.add(node);
            }
        }
        return callPaths;
    }

    /**
     * Example: label "Checkout" with sub-labels ["Card", "Guest"] gives "Checkout - Guest"; only
     * the last sub-label is used, and without any the label stands alone.
     */
    public String getDefaultSuiteScriptName() {
        String name = this.getPathLabel();
        List<String> subLabels = this.getPathSubLabels();
        if (!subLabels.isEmpty()) {
            name = name + " - " + subLabels.get(subLabels.size() - 1);
        }
        return name;
    }

    /**
     * Keeps the name part plus suffix within 45 characters, then appends up to 25 characters of
     * the flow-chart name. Example: null pathName, label "Checkout - Guest", suffix "", addPathId
     * with pathId 7: the suffix becomes " P7_", 16 + 4 is within 45, giving "Checkout - Guest P7_"
     * plus the flow-chart name. A 50-character name with that suffix is cut to 41 characters.
     */
    public String getSuiteScriptName(String pathName, String suffix, boolean addPathId, boolean addPathUID, String parentPathUID) {
        String name = pathName;
        if (name == null || name.isEmpty()) {
            name = getDefaultSuiteScriptName();
        }
        // Colons and asterisks are removed from the name part only, not from the suffix or
        // flow-chart name.
        name = name.replaceAll("[:*]", "");

        if (addPathId) suffix = suffix + " P" + this.pathId;
        if (addPathUID) suffix = suffix + " P" + this.pathUID;
        if (!Utils.isBlankOrNull(parentPathUID)) suffix = suffix + " P" + parentPathUID;
        suffix = suffix + "_";

        if (name.length() + suffix.length() > 45) {
            name = name.substring(0, 45 - suffix.length());
        }
        name = name + suffix;

        if (!Utils.isBlankOrNull(this.flowChartName)) {
            name = name + (this.flowChartName.length() > 25 ? this.flowChartName.substring(0, 25) : this.flowChartName);
        }
        return name;
    }

    /**
     * The overloads below fill in defaults down the chain: addPathId true, addPathUID false, an
     * empty suffix and no parent UID.
     */
    public String getSuiteScriptName(String pathName, String suffix, boolean addPathId, boolean addPathUID) {
        return this.getSuiteScriptName(pathName, suffix, addPathId, addPathUID, null);
    }

    public String getSuiteScriptName(String pathName, String suffix, boolean addPathId) {
        return this.getSuiteScriptName(pathName, suffix, addPathId, false);
    }

    public String getSuiteScriptName(String pathName, String suffix) {
        return this.getSuiteScriptName(pathName, suffix, true);
    }

    public String getSuiteScriptName(String pathName) {
        return this.getSuiteScriptName(pathName, "");
    }

    /**
     * Needs at least one node; apostrophes are removed from the last node's text only.
     */
    public String getMeaningfulName() {
        return this.nodes.get(0).text() + " - " + this.nodes.get(this.nodes.size() - 1).text().replace("'", "");
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }

    public boolean isMain() {
        return this.isMain;
    }

    public void setFlowChartId(long flowChartId) {
        this.flowChartId = flowChartId;
    }

    public void setFlowChartName(String flowChartName) {
        this.flowChartName = flowChartName;
    }

    public void setFlowChartUID(String flowChartUID) {
        this.flowChartUID = flowChartUID;
    }

    public long getFlowChartId() {
        return flowChartId;
    }

    public String getFlowChartName() {
        return flowChartName;
    }

    public String getFlowChartUID() {
        return flowChartUID;
    }

    public List<Expression> getDataExpressions() {
        return dataExpressions;
    }

    /**
     * Needs a header row plus at least one data row. Each non-empty header h becomes the
     * expression h='$' plus h converted by ScriptUtils.convertToDdCsvHeader, and empty headers are
     * skipped. Every call replaces the earlier list, with an empty one when there is no data row.
     */
    public void setDataExpressions() {
        this.dataExpressions = new ArrayList<>();

        if (data.size() > 1) {
            List<String> columns = data.get(0);
            String columnsStr = "";
            for (int j = 0; j < columns.size(); j++) {
                if (!columnsStr.isEmpty()) {
                    columnsStr = columnsStr + ",";
                }
                String header = columns.get(j);
                if (!"".equals(header)) {
                    String code = header + "='$" + ScriptUtils.convertToDdCsvHeader(header) + "'";
                    Expression e = new Expression(code);
                    dataExpressions.add(e);
                }
            }
        }
    }

    List<String> getOrigMutableConditions() {
        return this.origMutableConditions;
    }

    List<String> getMutableConditions() {
        return this.mutableConditions;
    }

    public List<String> getImmutableConditions() {
        return this.immutableConditions;
    }

    /**
     * Each key "entity.attribute" becomes $entity.attribute='$entity_attribute', e.g. client.email
     * gives $client.email='$client_email'; a key is used only when its value list has at least
     * index entries.
     */
    public void setValidDataExpressions(Map<String, List<String>> validDataSets, int index) {
        this.validDataExpressions = new ArrayList<>();

        for (Map.Entry<String, List<String>> validDataSet : validDataSets.entrySet()) {
            String[] columns = validDataSet.getKey().split("\\.");

            if (validDataSet.getValue().size() >= index) {
                String code = "$" + columns[0] + "." + columns[1] + "='$" + validDataSet.getKey().replace(".", "_") + "'";
                this.validDataExpressions.add(new Expression(code));
            }
        }
    }


    public List<Expression> getValidDataExpressions() {
        return this.validDataExpressions;
    }

    public void setValidDataSet(Map<String, List<Entity>> combos) {
        this.setValidDataSet(combos, null);
    }

    /**
     * Without cpCurrentEntities the map is built once and later calls return early; with it the
     * map is rebuilt under the call path's names, found through entity type, then id, then name.
     * Without that lookup the type name is the key prefix, so a later entity of the same type
     * overwrites an earlier one's keys. An entity that cannot be read this way is skipped after
     * its message is printed.
     */
    public void setValidDataSet(Map<String, List<Entity>> combos, Map<String, Entity> cpCurrentEntities) {
        if (cpCurrentEntities != null) {
            validDataSet = new HashMap<String, List<String>>();
        }

        if (!this.validDataSet.isEmpty()) {
            return;
        }

        Map<String, Map<Integer, String>> entityIdMap = new HashMap();

        if (cpCurrentEntities != null) {
            for (String nameIx : cpCurrentEntities.keySet()) {
                Entity entity = cpCurrentEntities.get(nameIx);
                String entityName = entity.entityType();
                if (!entityIdMap.containsKey(entityName)) {
                    entityIdMap.put(entityName, new HashMap<Integer, String>());
                }
                entityIdMap.get(entityName).put(entity.id(), nameIx);
            }
        }

        for (String entityName : combos.keySet()) {
            if (entityName.equals("global")) {
                continue;
            }

            List<Entity> entities = combos.get(entityName);
            if (!entities.isEmpty()) {
                for (Entity entity : entities) {
                    try {
                        int id = entity.id();
                        String nameIdx = entityName;

                        if (!entityIdMap.isEmpty()) {
                            Map<Integer, String> en = entityIdMap.get(entityName);
                            nameIdx = en.get(id);
                        }

                        // Expects "valids" to map each attribute to rows holding a "value" entry;
                        // values keep row order.
                        Map<String, List<LinkedHashMap<String, String>>> validObj = (Map<String, List<LinkedHashMap<String, String>>>) entity.getProperty("valids");
                        for (String attrName : validObj.keySet()) {
                            List<String> validValues = new ArrayList<String>();
                            List<LinkedHashMap<String, String>> rows = validObj.get(attrName);
                            for (LinkedHashMap<String, String> row : rows) {

                                String validValue = row.get("value");
                                validValues.add(validValue);
                            }
                            this.validDataSet.put(nameIdx + "." + attrName, validValues);
                        }
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }
        }
    }

    public Map<String, List<String>> getValidDataSet() {
        return this.validDataSet;
    }

    public List<List<String>> getData() {
        return this.data;
    }

    public void setData(List<List<String>> data) {
        // Rows pass through CSVDataSet.removeCommentedRows and then removeEmptyRows before being
        // stored; the result replaces any earlier data.
        this.data = CSVDataSet.removeEmptyRows(CSVDataSet.removeCommentedRows(data));
    }

    public List<Expression> getDefaultDataExpressions() {
        return this.defaultDataExpressions;
    }

    /**
     * Rebuilt on each call: entities of each type are numbered from 0 in list order, and each of
     * their plain properties becomes an assignment expression, while valids, invalids and Map or
     * List values are skipped.
     */
    public void setDefaultDataExpressions(Map<String, List<Entity>> combos) {
        this.defaultDataExpressions = new ArrayList<>();
        for (String entityType : combos.keySet()) {
            int entityNumberIx = 0;
            for (Entity entity : combos.get(entityType)) {

                for (String key : entity.getProperties().keySet()) {
                    Object obj = entity.getProperties().get(key);

                    if (key.equals("invalids") || key.equals("valids") || obj instanceof Map || obj instanceof List) {
                        continue;
                    }
                    // Example: property name of the second client gives
                    // $client[1].name='$client1_name'; the first client leaves the number out of
                    // the variable, giving $client[0].name='$client_name'.
                    String code = "$" + entityType + "[" + entityNumberIx + "]." + key + "='$" + entityType + (entityNumberIx > 0 ? entityNumberIx : "") + "_" + key + "'";
                    this.defaultDataExpressions.add(new Expression(code));
                }

                ++entityNumberIx;
            }
        }
    }

    /**
     * Node order with dummy nodes left out; the same list toJSON writes under "path".
     */
    public List<Object> getNodeIds() {
        List<Object> nodeIds = new ArrayList<Object>(this.nodes.size());
        for (Node node : this.nodes) {
            if (node.isDummy()) continue;
            nodeIds.add(node.id());
        }
        return nodeIds;
    }

    /**
     * A null usage changes nothing. Data is loaded only when the usage has a non-empty name and a
     * loader is given, using the artifact stored under that name; a null or empty result keeps the
     * current data.
     */
    public void setDataSet(DataSetUsage dataset, Map<String, Artifact> datasets, DataSetLoader dataSetLoader) {
        if (dataset == null) return;

        String name = dataset.getName();
        this.dataSet = dataset;

        if (name != null && !name.equals("") && dataSetLoader != null) {
            List<List<String>> data = dataSetLoader.getData(dataset, datasets.get(name));
            if (data != null && !data.isEmpty()) {
                this.setData(data);
            }
        }
    }

    protected DataSetUsage getDataSet() {
        return this.dataSet;
    }

    public boolean isValidationsEnabled() {
        return isValidationsEnabled;
    }

    public void setValidationsEnabled(boolean isValidationsEnabled) {
        this.isValidationsEnabled = isValidationsEnabled;
    }

    public void setPathUID(String pathUID) {
        this.pathUID = pathUID;
    }

    public String getPathUID() {
        return this.pathUID;
    }

    /**
     * A blank name falls back to the label-based default, so the nodes must be in place first.
     */
    public void setPathName(String name) {
        if (Utils.isBlankOrNull(name)) {
            name = getDefaultSuiteScriptName();
        }
        this.pathName = name;
    }

    public String getPathName() {
        return this.pathName;
    }

    public boolean isDummy() {
        return this.isDummy;
    }

    public Map<String, Map<String, Object>> getNodeDataSets() {
        return this.nodeDataSets;
    }

    /**
     * True if any end-state entity has exists set to Boolean true.
     */
    public boolean isExistsEndStatePresent() {
        for (String key : this.endState().keySet()) {
            Map<String, Object> entityConditions = this.endState().get(key);

            if (Boolean.TRUE.equals(entityConditions.get("exists")))
                return true;
        }

        return false;
    }

    /**
     * Builds a three-node dummy path (label, decision, state) that makes one entity of the type
     * exist. Nodes are added bottom-up with addTopNode, so the final order is _1, _3, _4. The
     * global type checks __created_via_prepath==true and every other type ==false. Being dummy, it
     * gets no global exists condition when validated as a combo path.
     */
    public static SimplePath createDummyPathForPreExists(String entityType, long flowChartId, String flowChartName) {
        SimplePath path = new SimplePath();
        path.isDummy = true;
        path.addTopNode(new Node("fcn_implicit_" + entityType + "_4", "$" + entityType + ".exists=true", "state", new String[]{}), false);
        if (entityType.equals("global"))
            path.addTopNode(new Node("fcn_implicit_" + entityType + "_3", "$" + entityType + ".__created_via_prepath==true?", "decision", new String[]{"fcn_implicit_" + entityType + "_4"}), false);
        else
            path.addTopNode(new Node("fcn_implicit_" + entityType + "_3", "$" + entityType + ".__created_via_prepath==false?", "decision", new String[]{"fcn_implicit_" + entityType + "_4"}), false);
        path.addTopNode(new Node("fcn_implicit_" + entityType + "_1", "Pre Exist Dummy " + entityType, "pathlabel", new String[]{"fcn_implicit_" + entityType + "_3"}), false);
        path.setFlowChartId(flowChartId);
        path.setFlowChartName(flowChartName);

        return path;
    }

    public Map<String, CallBack> getCallBacks() {
        return this.callBacks;
    }

    public void setCallBack(Map<String, CallBack> callBacks) {
        this.callBacks = callBacks;
    }

    /**
     * Matches node ids as sets: each key is parsed as a JSON array, and it matches when it has as
     * many ids as this path's non-dummy nodes and holds them all, in any order. Returns the first
     * match in key order, or null.
     */
    public PathData getPathData(Map<String, PathData> pathDataMap) {
        List<Object> nodeIds = this.getNodeIds();
        for (String nodes : pathDataMap.keySet()) {
            NativeArray arr = (NativeArray) Utils.parseJSON(nodes);
            if (nodeIds.size() == arr.size() && new HashSet<Object>(arr).containsAll(nodeIds)) {
                return pathDataMap.get(nodes);
            }
        }
        return null;
    }

    public List<SimplePath> getCallPathPaths() {
        return this.callPathPaths;
    }

    /**
     * Paths added here are written by toJSON under callPathPaths; they are not copied by the copy
     * constructor.
     */
    public void addCallPathPath(SimplePath callPathPath) {
        this.callPathPaths.add(callPathPath);
    }

    public boolean isNpPathTCEnabled() {
        return npPathTCEnabled;
    }

    public void setNpPathTCEnabled(boolean npPathTCEnabled) {
        this.npPathTCEnabled = npPathTCEnabled;
    }
}
