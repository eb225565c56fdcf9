/*
 * Turns one ComboPath of a flowchart into the parts of a runnable test script and returns them as
 * a ScriptInfo. getScriptInfo first walks the path: sub combo paths come first, and the nodes of
 * called paths are walked recursively. This walk fills the per-instance lists functionCalls,
 * keywordNames, dataOverrides, keywordSequence, functionDefs and callPathFunctionDefs, and it
 * keeps counter stacks and the last screen and login in fields while nodes become calls, dataset
 * loops, navigation, login and logout steps, and test case markers. Only after that walk does
 * getFunctionDefsMap build the JavaScript function definitions, because it reads what the walk
 * collected. Static concurrent maps keyed by a suite key (tfcKey), and within a key by the string
 * form of entityConditions with "{}" as the shared default, let every generator of a suite share
 * definitions, global steps, include files and extra parameters; clearSuiteDetails drops every
 * entry for one key.
 */
package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.CallBack;
import com.peldedex.testpaths.CallPathData;
import com.peldedex.testpaths.ComboPath;
import com.peldedex.testpaths.DataSetUsage;
import com.peldedex.testpaths.Entity;
import com.peldedex.testpaths.EntityGenerator;
import com.peldedex.testpaths.EntityType;
import com.peldedex.testpaths.Expression;
import com.peldedex.testpaths.FlowChart;
import com.peldedex.testpaths.Keyword;
import com.peldedex.testpaths.KeywordParameter;
import com.peldedex.testpaths.KeywordStep;
import com.peldedex.testpaths.KeywordStepParameter;
import com.peldedex.testpaths.Node;
import com.peldedex.testpaths.ObjectStore;
import com.peldedex.testpaths.PropertyDef;
import com.peldedex.testpaths.Screen;
import com.peldedex.testpaths.ScriptUtils;
import com.peldedex.testpaths.SimplePath;
import com.peldedex.testpaths.TFCConfig;
import com.peldedex.testpaths.TestCaseInfo;
import com.peldedex.testpaths.Utils;
import com.peldedex.testpaths.entityfields.EntityField;
import com.peldedex.testpaths.metadata.ArtifactMetadata;
import com.veltenia.webapp.model.Project;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ScriptGenerator {

    /**
     * Put in front of the "before" override code that makeFunction emits when a keyword call
     * carries inline parameter values.
     */
    public static final String UPDATE_ENTITY_ATTRIBUTE_HEADER = "//Update entity attributes value by parameters\n";
    /**
     * Combo key for entries shared by all combos; it equals entityConditions.toString() when
     * entityConditions is an empty map.
     */
    private static final String DEFAULT_COMBO = "{}";
    private ComboPath comboPath;
    /**
     * Ordered script statements built during traversal. validationBoundaries and elseStartIndex
     * store positions in this list, and those positions stay correct only because existing entries
     * are never removed.
     */
    private List<FunctionCall> functionCalls = new ArrayList<FunctionCall>();
    /**
     * Also decides which keywords getFunctionDefsMap loads when the project is offline, and
     * getStepScript checks it so that a step keyword is queued only once.
     */
    private List<String> keywordNames = new ArrayList<>();//will store both titles and function signatures
    /**
     * Names of functions called from inside keyword steps. In suite mode getScriptInfo swaps in
     * the shared list from functionCallsFromKeywordsMap, so all generators of one suite append to
     * the same list.
     */
    private List<String> functionCallsFromKeywords = new ArrayList<>();
    /**
     * Suite key to the shared list of function names called from keyword steps; the first
     * generator of a suite publishes its own list here.
     */
    public static Map<String, List<String>> functionCallsFromKeywordsMap = new ConcurrentHashMap<String, List<String>>();
    /**
     * Statements that copy data values into entity attributes; makeScript replaces this list each
     * time it runs, and getScriptInfo hands on whatever list holds after the whole traversal.
     */
    private List<String> dataOverrides = new ArrayList<>();
    /**
     * Literal row values; when non-empty, addDataOverrides assigns the i-th value to the variable
     * of the i-th data expression instead of leaving the variable to the data driver.
     */
    private List<String> dataSetForRun = new ArrayList<String>();
    /**
     * Each entry is an inclusive pair of indexes into functionCalls that marks one validation
     * group; makeValidationGroupFunction walks these ranges.
     */
    private List<int[]> validationBoundaries = new ArrayList<>();
    /**
     * When set, data overrides come from validDataExpressions (valid data row validDataIndex), and
     * parameter overrides are not emitted.
     */
    boolean isValidValidation = false;
    int validDataIndex = 0;
    /**
     * One map per path traversed outside a call path, holding the SimplePath under "path" and its
     * KeywordSequence list under "keywords"; addKeywordToPathInSequence always appends to the last
     * map.
     */
    private List<Map<String, Object>> keywordSequence = new ArrayList<>();
    /**
     * Keyword call text mapped to the set of "p"+origPathId of the paths that use it;
     * LinkedHashMap keeps the order of first use.
     */
    private Map<String, Set<String>> functionDefs = new LinkedHashMap<>();
    /**
     * Screen reached by the last action. addNavigation emits a navigation step only when an action
     * moves to a different screen; the value starts as "base".
     */
    private String lastScreen = "base";
    /**
     * When true, state nodes of paths that are not outermost become commented-out calls.
     */
    private boolean ASSERT_ONLY_ON_LAST_PATH = false;

    /**
     * Entity id of the user currently logged in by implicit login, or null; handleImplicitLogin
     * compares it with the next login to skip redundant logout/login pairs.
     */
    private Integer lastLoggedInUserId;
    /**
     * Login type of that user, such as "admin" from "login_admin"; empty for a plain "login".
     */
    private String lastLoggedInType = "";

    /**
     * Suite key, then combo key, then function name, mapped to function definition text.
     */
    public static volatile Map<String, Map<String, Map<String, String>>> suiteFunctionDefs
        = new ConcurrentHashMap<String, Map<String, Map<String, String>>>();

    /**
     * Suite key, then flowchart name, mapped to a name-to-name map of every function defined for
     * that flowchart.
     */
    public static volatile Map<String, Map<String, Map<String, String>>> suiteFlowChartFunctionDefNames
        = new ConcurrentHashMap<String, Map<String, Map<String, String>>>();
    /**
     * Titles of keywords this generator created for login, logout and navigation; isSystemKeyword
     * consults it, which changes the function name prefix.
     */
    private Set<String> systemKeywords = new HashSet<>();

    /**
     * One expression per non-blank column header of the path's data, binding an entity attribute
     * to a data variable.
     */
    private List<Expression> dataExpressions = new ArrayList<>();
    /**
     * Expressions binding entity attributes to valid-data variables; used instead of
     * dataExpressions when isValidValidation is set.
     */
    private List<Expression> validDataExpressions = new ArrayList<>();

    /**
     * Step actions that set field values; only steps using one of these become entries in
     * validation functions.
     */
    private final Set<String> validationActionAPIs = new HashSet<>(Arrays.asList("_setValue", "_setPassword", "_setSelected", "_selectRange", "_setFile3"));
    /**
     * Copy of the object store's entities per entity name with mutable properties removed; set by
     * getScriptInfo.
     */
    private Map<String, List<Entity>> combos = null;

    /**
     * Suite key to parsed extra parameters; updateExtraParameters fills it once per key.
     */
    public static Map<String, Map<String, Object>> extraParameters = new ConcurrentHashMap<String, Map<String, Object>>();

    /**
     * Suite key to the external variable script text that ScriptUtils.getExtraParameters returned.
     */
    public static Map<String, String> externalVariables = new ConcurrentHashMap<String, String>();

    /**
     * Function name to the global steps (include statements) that its keyword definition needs,
     * for definitions kept on this generator.
     */
    private final Map<String, Set<String>> globalSteps = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Suite key, then combo key, then function name, mapped to global steps shared by generators
     * of the suite.
     */
    public static final Map<String, Map<String, Map<String, Set<String>>>> suiteGlobalSteps =
        new ConcurrentHashMap<String, Map<String, Map<String, Set<String>>>> ();

    /**
     * Function name to the include resource files its definition needs; only the keys are read.
     */
    private final Map<String, Map<String, String>> includeResourceFiles = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Suite key, then combo key, then function name, mapped to include resource files.
     */
    public static volatile Map<String, Map<String, Map<String, Map<String, String>>>> suiteIncludeResourceFiles =
        new ConcurrentHashMap<String, Map<String, Map<String, Map<String, String>>>> ();

    /**
     * Titles of keywords called from steps of the keyword whose definition is being built;
     * addFunctionDefinition defines them right after and then clears this list.
     */
    private List<String> stepFunctionCalls = new ArrayList<>();


    /**
     * Node id mapped to the keyword text emitted for that node.
     */
    private Map<String, String> keywordIds = new HashMap<>();

    private int addsuffix = 0;
    /**
     * Entity name mapped to the merged properties of all its instances in combos; its toString()
     * is the combo key and it selects keyword step variants.
     */
    private Map<String, Map<String, Object>> entityConditions = new HashMap<>();
    /**
     * Node id mapped to the data row at which a debug run starts that node's dataset loop.
     */
    private Map<String, String> nodesDataSetRowIndex = null;
    /**
     * Debug mode flags; any one of isRunThis, isRunTillHere or isRunFromNext makes isDebugScript
     * true.
     */
    private boolean isRunTillHere;
    private boolean isRunThis;
    private boolean isRunFromNext;
    private boolean runAllRows;
    /**
     * Indexes of the only keyword steps emitted in a run-this script; null means all steps.
     */
    private int[] selectedStepsIndex;

    private String keywordName; // Used only for callbacks and run this right now.
    /**
     * Function name mapped to the generated JavaScript function for a called path; each name is
     * built once and later merged into the definition map.
     */
    private Map<String, String> callPathFunctionDefs = new HashMap<String, String>();

    /**
     * Call text of a called path mapped to that call's path parameters; makeFunction reads it for
     * statements inside the called path.
     */
    private Map<String, Map<String, String>> callPathParamsMap = new HashMap<String, Map<String, String>>();
    /**
     * Call text of a called path mapped to its dataset parameters, keyed by node id inside the
     * called path.
     */
    private Map<String, Map<String, Map<String, DataSetUsage>>> callPathDataSetParamsMap = new HashMap<String, Map<String, Map<String, DataSetUsage>>>();

    /**
     * Titles of callback keywords whose definitions must be generated.
     */
    private final List<String> callbackKeywords = new ArrayList<String>();
    /**
     * Set to "callback" together with isRunThis to build a script for a single callback keyword.
     */
    private String scriptType;

    private String flowChartName;
    /**
     * Inner map of suiteFlowChartFunctionDefNames for this suite and flowchart; null outside suite
     * mode, and then names are not recorded.
     */
    private Map<String, String> flowChartFunctionNames;
    /**
     * UIDs of the paths on the current traversal stack; a call path node to a UID already here is
     * a cycle.
     */
    private Set<String> traversedCallPathPath = new HashSet<String>();
    /**
     * Taken from the path in getScriptInfo; together with isOutermost it decides whether test case
     * nodes produce markers.
     */
    private boolean isNpPathTCEnabled = true;
    private Project project = null;
    private boolean isEnglishStepEnabled = true;

    public ScriptGenerator(ComboPath comboPath) {
        this.comboPath = comboPath;
    }

    /**
     * Supplies literal data values that replace the data variables in this run.
     */
    public ScriptGenerator(ComboPath comboPath, List<String> dataSetForRun) {
        this.comboPath = comboPath;
        this.dataSetForRun = dataSetForRun;
    }


    /**
     * Builds a generator for valid-data validation that uses the valid data row at validDataIndex.
     */
    public ScriptGenerator(ComboPath comboPath, boolean isValidValidation,
                           int validDataIndex) {
        this.comboPath = comboPath;
        this.isValidValidation = isValidValidation;
        this.validDataIndex = validDataIndex;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Post-order walk: sub combo paths are scripted first, so the outermost path is scripted last
     * and per-path state such as dataOverrides reflects it.
     */
    public void getScriptRecursive(ComboPath cp, boolean isOutermost, boolean isValidation) {
        List<ComboPath> subComboPaths = cp.getSubComboPaths();
        for (ComboPath subCP : subComboPaths) {
            getScriptRecursive(subCP, false, isValidation);
        }
        makeScript(cp, isOutermost, isValidation);
    }

    /**
     * Same as the full overload with run-from-next off, no selected steps and runAllRows off.
     */
    public ScriptInfo getScriptInfo(FlowChart flowChart, Project project, boolean isValidation,
                                    boolean isRunThis, int tfcStartIx, boolean isRunTillHere, String tfcKey) {
        return getScriptInfo(flowChart, project, isValidation,
            isRunThis, tfcStartIx, isRunTillHere, false, null, tfcKey, false);
    }

    /**
     * Runs the path traversal, then builds function definitions from what it collected, and stores
     * all of it on a ScriptInfo. In suite mode (non-blank tfcKey, not validation) definitions go
     * into the shared static maps; otherwise into maps private to this result.
     */
    public ScriptInfo getScriptInfo(FlowChart flowChart, Project project, boolean isValidation,
                                    boolean isRunThis, int tfcStartIx, boolean isRunTillHere, boolean isRunFromNext, int[] selectedStepsIndex, String tfcKey, boolean runAllRows) {
        flowChartName = flowChart.getFlowChartName();
        List<String> entityNames = comboPath.getAllEntityNames();
        // Content is loaded before entity fields, screens and keywords are read.
        if (!project.isContentLoaded()) {
            project.loadContent();
        }
        // combos must exist before populateEntityConditions and before the valid data set is
        // computed below.
        this.combos = getEntityImmutableCombos(flowChart.getEntityDefs(), project.getEntityFields(entityNames));
        // entityConditions must be filled before getFunctionDefsMap, because it is both the combo
        // key and the selector for keyword step variants.
        populateEntityConditions(combos);
        setDataExpressions(comboPath.getPath());
        nodesDataSetRowIndex = project.getNodesDataSetIndex();
        this.isRunThis = isRunThis;
        this.isRunTillHere = isRunTillHere;
        this.isRunFromNext = isRunFromNext;
        this.selectedStepsIndex = selectedStepsIndex;
        this.runAllRows = runAllRows;
        ScriptInfo scriptInfo;
        if (isValidation)
            scriptInfo = new ValidationScriptInfo();
        else
            scriptInfo = new ScriptInfo();
        scriptInfo.setCombos(combos);

        Map<String, Object> extraParameter = null;
        if (tfcKey != null && extraParameters.containsKey(tfcKey)) {
            extraParameter = extraParameters.get(tfcKey);
        }
        if (extraParameter != null) {
            scriptInfo.setExtraParametersMap(extraParameter);
        }

        scriptInfo.setScreenData(project.getScreens());
        // Entity data is loaded for full and run-till-here runs only; run-this and run-from-next
        // scripts skip it.
        if (!isRunThis && !isRunFromNext) {
            scriptInfo.setRunTillHere(isRunTillHere);
            scriptInfo.populateData(project.getEntityArtifacts(entityNames));
        }

        SimplePath path = comboPath.getPath();
        isNpPathTCEnabled = path.isNpPathTCEnabled();
        // The valid data set is computed here from combos, and setValidDataExpressions reads it on
        // the next lines.
        path.setValidDataSet(combos, comboPath.getCurrentEntities());
        if (isValidValidation) {
            setValidDataExpressions(comboPath.getPath().getValidDataSet(), validDataIndex);
        }
        // The traversal fills functionCalls, keywordNames, callPathFunctionDefs,
        // validationBoundaries and dataOverrides, all of which the steps below depend on.
        getScriptRecursive(comboPath, true, isValidation);

        // A run-this script with no overrides gets a new empty list, not the generator's own list.
        if (isRunThis && dataOverrides.isEmpty()) {
            scriptInfo.setDataOverrides(new ArrayList<String>());
        } else {
            scriptInfo.setDataOverrides(dataOverrides);
        }
        // Default data expressions are computed from combos after the traversal.
        comboPath.getPath().setDefaultDataExpressions(scriptInfo.combos);

        scriptInfo.setFunctionCalls(functionCalls);
        scriptInfo.setValidationBoundaries(validationBoundaries);
        // Header of the script: includes or inline JavaScript, the start index $__tfcix and the
        // flags the generated code reads.
        scriptInfo.setFunctionDefs(getFunctionDefs(tfcStartIx, isValidation));

        // Only register callbacks for normal (non-debug) runs
        Map<String, FunctionCall> callBackFnCalls = null;
        // The check happens before callbacks are gathered; only non-debug runs get callback calls.
        if (!isDebugScript()) {
            // Besides returning call objects, this appends every callback keyword title to
            // callbackKeywords, which getFunctionDefsMap later turns into definitions.
            callBackFnCalls = getCallBackForPath(project.getCallBacks(), flowChart.getCallBacks(), comboPath, callbackKeywords);
        }

        if (isCallbackScript()) { // single keyword
            // A callback script defines its own keyword, so the title is added here even though no
            // callbacks were gathered for debug runs.
            callbackKeywords.add(keywordName);
        }
        // The per-suite maps for flowchart function names and include files are created for
        // validation runs too, since their definitions may still record names and files.
        if (tfcKey != null && !tfcKey.isEmpty()) {
            // computeIfAbsent on ConcurrentHashMap creates each level at most once even when
            // several generators start the same suite together.
            suiteFlowChartFunctionDefNames.computeIfAbsent(tfcKey, k -> new ConcurrentHashMap<String, Map<String, String>>())
                .computeIfAbsent(flowChartName, k -> new ConcurrentHashMap<String, String>());
            if (!suiteIncludeResourceFiles.containsKey(tfcKey)) {
                suiteIncludeResourceFiles.put(tfcKey, new ConcurrentHashMap<String, Map<String, Map<String, String>>>());
            }
        }

        // Will add functions at tfc level only for normal script generation
        if (!isValidation && tfcKey != null && !tfcKey.isEmpty()) {
            if (!suiteFunctionDefs.containsKey(tfcKey)) {
                suiteFunctionDefs.put(tfcKey, new ConcurrentHashMap<String, Map<String, String>>());
            }
            if (!suiteGlobalSteps.containsKey(tfcKey)) {
                suiteGlobalSteps.put(tfcKey, new ConcurrentHashMap<String, Map<String, Set<String>>>());
            }
            // Definitions for combo-specific keywords are stored under the combo key;
            // non-overridden ones go to the default combo through addDefaultFunctionDef.
            Map<String, Map<String, String>> comboFunctionsDef = suiteFunctionDefs.get(tfcKey);
            // The combo key is the map's string form; with no conditions it is "{}", which is
            // DEFAULT_COMBO.
            if (!comboFunctionsDef.containsKey(entityConditions.toString())) {
                comboFunctionsDef.put(entityConditions.toString(), new ConcurrentHashMap<String, String>());
            }
            Map<String, Map<String, Map<String, String>>> comboIncludeResourceFiles = suiteIncludeResourceFiles.get(tfcKey);
            if (!comboIncludeResourceFiles.containsKey(entityConditions.toString())) {
                comboIncludeResourceFiles.put(entityConditions.toString(), new ConcurrentHashMap<String, Map<String, String>>());
            }
            // The first generator of a suite publishes its list; later ones adopt the shared list,
            // so keyword step calls of the whole suite collect in one place.
            if (functionCallsFromKeywordsMap.containsKey(tfcKey)) {
                functionCallsFromKeywords = functionCallsFromKeywordsMap.get(tfcKey);
            } else {
                functionCallsFromKeywordsMap.put(tfcKey, functionCallsFromKeywords);
            }

            // Bound before getFunctionDefsMap so that each generated function name is recorded for
            // this flowchart.
            flowChartFunctionNames = suiteFlowChartFunctionDefNames.get(tfcKey).get(flowChartName);
            getFunctionDefsMap(project, false, comboFunctionsDef.get(entityConditions.toString()), extraParameter, tfcKey);
            // Only a combo-specific key gets its definition map, global steps and include files
            // attached here; with "{}" the ScriptInfo gets no definition map in this branch.
            if (!entityConditions.toString().equals(DEFAULT_COMBO)) {
                scriptInfo.setFunctionDefsMap(comboFunctionsDef.get(entityConditions.toString()));
                // Store any global steps for non "{}" combos
                if (!globalSteps.isEmpty()) {
                    Map<String, Map<String, Set<String>>> comboGlobalSteps = suiteGlobalSteps
                        .get(tfcKey); // doesn't change since we made it
                    // This generator's global steps replace any stored for the same combo key.
                    comboGlobalSteps.put(entityConditions.toString(), globalSteps);
                }
                scriptInfo.setGlobalIncludeResourceFiles(comboIncludeResourceFiles.get(entityConditions.toString()));
            }
            scriptInfo.setFunctionCallsFromKeywords(functionCallsFromKeywordsMap.get(tfcKey));
            // Global steps are worked out from the names of the functions this script actually
            // calls.
            addGlobalSteps(scriptInfo, tfcKey, entityConditions.toString(), callBackFnCalls);
        } else {
            // We are not storing any global steps for execution runs
            Map<String, String> functionDefsMap = new LinkedHashMap<String, String>();
            getFunctionDefsMap(project, isValidation, functionDefsMap, extraParameter, null);
            scriptInfo.setFunctionDefsMap(functionDefsMap);
            scriptInfo.setFunctionCallsFromKeywords(functionCallsFromKeywords);
            scriptInfo.setGlobalSteps(globalSteps);
            scriptInfo.setGlobalIncludeResourceFiles(includeResourceFiles);
        }

        // Example: flowchart id 7 and combo path final id 3 give "f7-3".
        scriptInfo.setComboPathName("f" + flowChart.getFlowChartId() + "-" + comboPath.getFinalId());
        scriptInfo.setPathSubLabels(comboPath.getPath().getPathSubLabels());
        scriptInfo.setSahiSuiteInfo();
        if (isCallbackScript()) {
            // A callback script runs only its keyword, so the traversal's calls are replaced by
            // one call to it.
            scriptInfo.setFunctionCalls(Collections.singletonList(createFunctionCall(keywordName, true, comboPath)));
        } else {
            scriptInfo.setCallBackFnCalls(callBackFnCalls); // used for scripts of paths with callback keywords
        }
        return scriptInfo;
    }

    // Combines callbacks from project, flowchart and path; later ones override earlier ones.
    public Map<String, FunctionCall> getCallBackForPath(Map<String, CallBack> projectCallBack, Map<String, CallBack> flowChartCallBack, ComboPath cp, List<String> callbackKeywords) {
        // Filling one HashMap from project, then flowchart, then path maps means a later map's
        // entry replaces an earlier one with the same callback key.
        Map<String, CallBack> callBackMap = new HashMap<>();
        Map<String, CallBack> pathCallBack = cp.getPath().getCallBacks();
        if (projectCallBack != null) {
            for (String key : projectCallBack.keySet()) {
                callBackMap.put(key, projectCallBack.get(key));
            }
        }
        if (flowChartCallBack != null) {
            for (String key : flowChartCallBack.keySet()) {
                callBackMap.put(key, flowChartCallBack.get(key));
            }
        }
        if (pathCallBack != null) {
            for (String key : pathCallBack.keySet()) {
                callBackMap.put(key, pathCallBack.get(key));
            }
        }

        Map<String, FunctionCall> callBackFnCalls = new HashMap<>();
        // Returns null, not an empty map, when no level defines a callback.
        if (!callBackMap.isEmpty()) {
            for (String key : callBackMap.keySet()) {
                String keywordName = callBackMap.get(key).getCallbackKeyword();
                // Side effect: the caller's list gains each title, and the same title can be added
                // more than once.
                callbackKeywords.add(keywordName);
                callBackFnCalls.put(key, createFunctionCall(keywordName, true, cp));
            }
            return callBackFnCalls;
        }

        return null;
    }

    /**
     * Builds a call such as Name($user, $order), where params maps each entity name to
     * "s.<entity>[<id>]" for the combo path cp.
     */
    private FunctionCall createFunctionCall(String fnCall, boolean isCallback, ComboPath cp) {
        List<String> origEntityNames = new ArrayList<String>();
        String fnCallSanitized = ScriptUtils.sanitizeKeywordParameters(fnCall);
        // The entity names the title uses are collected into origEntityNames; only the name is
        // used here.
        String functionName = ScriptUtils.makeKeywordFunctionName(fnCallSanitized, null, origEntityNames, getFunctionNamePrefix(isCallback, false));
        Map<String, String> params = getKeywordParams(fnCall, cp);
        String paramStr = !params.isEmpty() ? params.keySet()
            .stream()
            .map(s -> ("$" + s)).
                collect(Collectors.joining(", ")) : "";

        return new FunctionCall(functionName + "(" + paramStr + ")", null, params);
    }

    // Populate Entity Conditions by looking in combos
    // Ignore the __created_via_prepath property
    private void populateEntityConditions(Map<String, List<Entity>> combos) {
        // Add Entity conditions
        for (String entityName : combos.keySet()) {
            if (entityName.equals("global")) { // Skip globals
                continue;
            }
            List<Entity> entityInstances = combos.get(entityName);
            Map<String, Object> conditions = new HashMap<>();
            for (Entity entity : entityInstances) {
                Map<String, Object> properties = entity.getProperties();
                for (String property : properties.keySet()) {
                    if (property.equals("__created_via_prepath")) // Skip __created_via_prepath attribute
                        continue;
                    conditions.put(property, properties.get(property));
                }
            }
            if (conditions.isEmpty()) {
                continue;
            }
            entityConditions.put(entityName, conditions);
        }
    }

    /**
     * Collects the function names this script calls (plain calls, keyword-step calls and callback
     * calls) and, for each, takes its global steps from the combo's map when the name is there,
     * otherwise from the default combo's map; the union is set on scriptInfo.
     */
    private void addGlobalSteps(ScriptInfo scriptInfo, String tfcKey, String combo, Map<String, FunctionCall> callbackFnCalls) {
        Map<String, Map<String, Set<String>>> suiteSteps = suiteGlobalSteps.get(tfcKey);
        if (suiteSteps != null) {
            HashSet<String> globalStepsList = new HashSet<>();
            Map<String, Set<String>> defaultComboSteps = suiteSteps.get(DEFAULT_COMBO);
            Map<String, Set<String>> comboSteps = null;
            if (!DEFAULT_COMBO.equals(combo)) {
                comboSteps = suiteSteps.get(combo);
            }
            List<String> fnCalls = new ArrayList<String>();
            List<FunctionCall> scriptFnCalls = scriptInfo.getFunctionCalls();
            if (scriptFnCalls != null) {
                // Arguments are cut off so names match the keys of the global step maps.
                fnCalls.addAll(scriptFnCalls.stream()
                    .map(arr -> getFunctionName(arr.getCallStr()))
                    .collect(Collectors.toList()));
            }
            List<String> keywordCalls = scriptInfo.getFunctionCallsFromKeywords();
            if (keywordCalls != null) {
                fnCalls.addAll(keywordCalls);
            }

            if (callbackFnCalls != null) {
                for (String callBackType: callbackFnCalls.keySet()) {
                    FunctionCall functionCall = callbackFnCalls.get(callBackType);
                    fnCalls.add(getFunctionName(functionCall.getCallStr()));
                }
            }
            for (String fnCall: fnCalls) {
                // A combo-specific entry shadows the default entry for the same function name,
                // rather than being merged with it.
                if (comboSteps != null && comboSteps.containsKey(fnCall)) {
                    globalStepsList.addAll(comboSteps.get(fnCall));
                } else if (defaultComboSteps != null && defaultComboSteps.containsKey(fnCall)) {
                    globalStepsList.addAll(defaultComboSteps.get(fnCall));
                }
            }
            scriptInfo.setGlobalSteps(globalStepsList);
        }
    }

    /**
     * Cuts a call down to its name, e.g. "Login_User($s.user[0]);" gives "Login_User". lastIndexOf
     * is used, so "a(b(c))" gives "a(b", and text with no "(" or with "(" at index 0 is returned
     * whole.
     */
    private String getFunctionName(String fnCall) {
        int parameterStartIndex = fnCall.lastIndexOf("(");
        if (parameterStartIndex > 0) {
            return fnCall.substring(0, parameterStartIndex);
        } else {
            return fnCall;
        }
    }

    /**
     * Registers extra parameters once per suite key. If parsing throws, the trace is printed and
     * nothing is stored, so a later call with the same key tries again.
     */
    public void updateExtraParameters(SuiteInfo suiteInfo) {
        if (suiteInfo.tfcKeyId() != null && !extraParameters.containsKey(suiteInfo.tfcKeyId())) {
            try {
                // An empty map is still registered when the suite has no extra parameters, so the
                // key counts as done.
                Map<String, Object> extraParams = new ConcurrentHashMap<>();
                if (suiteInfo.extraParameters() != null) {
                    externalVariables.put(suiteInfo.tfcKeyId(), ScriptUtils.getExtraParameters(suiteInfo.extraParameters(), extraParams));
                }
                extraParameters.put(suiteInfo.tfcKeyId(), extraParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns "" for a null key or an unknown key.
     */
    public static String getExternalVariables(String tfcKey) {
        if (tfcKey == null) {
            return "";
        }
        return externalVariables.getOrDefault(tfcKey, "");
    }

    /**
     * Drops every static per-suite entry for one key; until this runs, those entries stay in the
     * static maps.
     */
    public static void clearSuiteDetails(String tfcKey) {
        removeFunctionDefsByTFCKeyId(tfcKey);
        removeKeywordFunctionCallsByTFCKeyId(tfcKey);
        removeExtraParametersByTFCKeyId(tfcKey);
        removeExternalVariablesByTFCKeyId(tfcKey);
        removeGlobalStepsByTFCKeyId(tfcKey);
        removeFlowChartFunctionDefNamesByTFCKeyId(tfcKey);
        removeIncludeResourceFilesByTFCKeyId(tfcKey);
    }

    public static void removeExternalVariablesByTFCKeyId(String id) {
        externalVariables.remove(id);
    }

    public static void removeFunctionDefsByTFCKeyId(String id) {
        suiteFunctionDefs.remove(id);
    }

    public static void removeFlowChartFunctionDefNamesByTFCKeyId(String id) {
        suiteFlowChartFunctionDefNames.remove(id);
    }

    public static void removeKeywordFunctionCallsByTFCKeyId(String id) {
        functionCallsFromKeywordsMap.remove(id);
    }

    public static void removeExtraParametersByTFCKeyId(String id) {
        extraParameters.remove(id);
    }

    public static void removeGlobalStepsByTFCKeyId(String id) {
        suiteGlobalSteps.remove(id);
    }

    public static void removeIncludeResourceFilesByTFCKeyId(String id) {
        suiteIncludeResourceFiles.remove(id);
    }


    /**
     * Joins the default combo's definitions with newlines in the map's iteration order; returns ""
     * when the suite has none.
     */
    public static String getDefaultFunctionDefinitions(String tfcKey) {
        StringBuilder sb = new StringBuilder();

        Map<String, String> defaultFunctionDef = getDefaultFunctionDefMap(tfcKey);
        if (defaultFunctionDef != null) {
            sb.append(String.join("\n", defaultFunctionDef.values()));
        }
        return sb.toString();
    }

    /**
     * Returns null when the suite or its default combo has no definitions.
     */
    public static Map<String, String> getDefaultFunctionDefMap(String tfcKey) {
        if (suiteFunctionDefs.containsKey(tfcKey)) {
            Map<String, Map<String, String>> combosFunctionDef = suiteFunctionDefs.get(tfcKey);
            if (combosFunctionDef.containsKey(DEFAULT_COMBO)) {
                return combosFunctionDef.get(DEFAULT_COMBO);
            }
        }
        return null;
    }

    public static Map<String, Map<String, String>> getFlowChartFunctionDefMap(String tfcKey) {
        return suiteFlowChartFunctionDefNames.get(tfcKey);
    }

    /**
     * The list always starts with the common include, the external variables include and the
     * datasets folder, followed by every include file name recorded for the suite's default combo,
     * one per line.
     */
    public static String getDefaultIncludeResourceFiles(String tfcKey) {
        StringBuilder sb = new StringBuilder();
        List<String> filesList = new ArrayList<>();
        filesList.add("sahi_tfc_common.flowcharts.sah");
        filesList.add("sahi_tfc_external_variables.flowcharts.sah");
        filesList.add(Utils.makePathOSIndependent("../../../datasets"));
        if (tfcKey != null && suiteIncludeResourceFiles.containsKey(tfcKey)) {
            Map<String, Map<String, Map<String, String>>> combosIncludeResourceFiles = suiteIncludeResourceFiles.get(tfcKey);
            if (combosIncludeResourceFiles.containsKey(DEFAULT_COMBO)) {
                Map<String, Map<String, String>> defaultIncludeResourceFiles = combosIncludeResourceFiles.get(DEFAULT_COMBO);
                // Only the keys of each inner map are file names; its values are placeholders.
                for (Map<String, String> set: defaultIncludeResourceFiles.values()) {
                    for (String s: set.keySet()) {
                        filesList.add(s);
                    }
                }
            }
        }
        sb.append(String.join("\n", filesList));
        return sb.toString();
    }

    /**
     * Row 0 of the path data is the header, so expressions are made only when at least one data
     * row follows; each non-blank header h becomes "h='$" + converted header + "'", and blank
     * headers yield nothing.
     */
    private void setDataExpressions(SimplePath path) {
        dataExpressions = new ArrayList<Expression>();
        List<List<String>> data = path.getData();
        if (data.size() > 1) {
            List<String> columns = data.get(0);
            String columnsStr = "";
            for (int j = 0; j < columns.size(); j++) {
                if (!columnsStr.isEmpty())
                    columnsStr += ",";
                String header = columns.get(j);
                if (!"".equals(header)) {
                    String code = header + "='$" + ScriptUtils.convertToDdCsvHeader(header) + "'";
                    Expression e = new Expression(code);
                    dataExpressions.add(e);
                }
            }
        }
    }

    /**
     * Each key is "entity.attribute" and must contain a dot; for example "user.email" gives
     * "$user.email='$user_email'".
     */
    private void setValidDataExpressions(Map<String, List<String>> validDataSets, int validDataIndex) {
        validDataExpressions = new ArrayList<Expression>();

        for (Map.Entry<String, List<String>> validDataSet : validDataSets.entrySet()) {
            String[] columns = validDataSet.getKey().split("\\.");
            if (validDataSet.getValue().size() >= validDataIndex) {
                String code = "$" + columns[0] + "." + columns[1] + "='$" + validDataSet.getKey().replace(".", "_") + "'";
                validDataExpressions.add(new Expression(code));
            }
        }
    }

    public List<Expression> getValidDataExpressions() {
        return validDataExpressions;
    }

    /**
     * Adds overrides from the path's default expressions, leaving the variables in place for the
     * data driver.
     */
    public void addDefaultDataOverrides(ComboPath comboPath) {
        List<Expression> allExpressions = comboPath.getPath().getDefaultDataExpressions();
        if (allExpressions.size() > 0) {
            addDataOverrides(allExpressions, comboPath, true);
        }
    }

    /**
     * Top entry counts non-dummy calls inside the innermost open if; each if starts at -1 so that
     * its condition call, counted on the next addFunctionCall, nets zero.
     */
    Stack<Integer> stepsInsideIfCount = new Stack<Integer>();
    /**
     * Top entry counts non-dummy calls inside the innermost open else.
     */
    Stack<Integer> stepsInsideElseCount = new Stack<Integer>();
    /**
     * Position in functionCalls of the closing brace of the if that an open else follows; else:end
     * replaces that entry.
     */
    Stack<Integer> elseStartIndex = new Stack<Integer>();

    /**
     * A name starting with "$" is a script variable resolved at run time rather than a literal
     * name.
     */
    private boolean checkVariable(String dsName) {
        return dsName.startsWith("$");
    }

    /**
     * Turns a dataset name into a path relative to the datasets folder: a leading "datasets/" is
     * removed and, for projects with environments, the first folder too, e.g.
     * "datasets/dev/orders.csv" becomes "orders.csv". Without a project or metadata the name is
     * returned unchanged.
     */
    private String getDatasetNameFromMetadata(String dataSourceName) {
        if (project == null) return dataSourceName;
        ArtifactMetadata dataSourceMetadata = project.getArtifactMetadata("DATASETS", dataSourceName);
        if (dataSourceMetadata == null)
            return dataSourceName;
        String dataSourceFilePath = dataSourceMetadata.getFilePath();
        dataSourceFilePath = dataSourceFilePath.replaceAll("^datasets/", "");
        if (project.isHasEnvs()) {
            dataSourceFilePath = dataSourceFilePath.substring(dataSourceFilePath.indexOf("/") + 1);
        }
        return dataSourceFilePath;
    }

    /**
     * Keeps the path's UID on traversedCallPathPath while it is scripted, so a call path node that
     * leads back to it is caught as a cycle.
     */
    private void makeScript(ComboPath cp, boolean isOutermost, boolean isValidation) {
        SimplePath simplePath = cp.getPath();
        traversedCallPathPath.add(simplePath.getPathUID());
        makeScript(cp, isOutermost, isValidation, simplePath, null);
        traversedCallPathPath.remove(simplePath.getPathUID());
    }

    /**
     * Emits the statements for one path. With callPathFnName set the path is the body of a called
     * path, and each statement records that name as its parent so the caller can gather it into a
     * function definition.
     */
    private void makeScript(ComboPath cp, boolean isOutermost, boolean isValidation,
                            SimplePath simplePath, String callPathFnName) {
        // Each invocation starts a new list, including recursive invocations for called paths.
        dataOverrides = new ArrayList<>();
        if (isValidValidation) {
            if (!validDataExpressions.isEmpty()) {
                addDataOverrides(validDataExpressions, cp, true, true);
            }
        } else {
            List<Expression> expressions = dataExpressions;
            if (expressions.size() > 0) {
                boolean valueIsVariable = true;
                // With literal row values supplied, overrides assign those values instead of
                // reading data variables.
                if (!dataSetForRun.isEmpty()) {
                    valueIsVariable = false;
                }
                addDataOverrides(expressions, cp, valueIsVariable);
            }
        }

        boolean insideCallPath = !Utils.isBlankOrNull(callPathFnName);
        // A called path does not get its own keywordSequence entry; its keywords go into the
        // calling path's list.
        if (!insideCallPath) {
            addPathToToSequence(simplePath);
        }
        Map<String, String> validationArgs = new LinkedHashMap<String, String>();
        int validationStartIx = -1;
        String nodeTag = null;
        int stepsInsideLastIf = 0;
        int stepsInsideLastElse = 0;
        addsuffix = 0;
        Stack<FunctionCall> nodeDataBoundaryEnd = new Stack<FunctionCall>();
        int nodeLoopIndex = 0;
        int testCaseCounter = 0;
        boolean testCaseStarted = false;
        // Test case markers are skipped in debug runs and, for paths that are not outermost, also
        // when the path turns them off.
        boolean processTestCaseNodes = !isDebugScript() && (isNpPathTCEnabled || isOutermost);

        for (Node node : simplePath.getNodes()) {
            if (node.isDummy()) {
                // if start of if else then put an index which scripts will use to modify their
                // code later
                nodeTag = node.id();
                addKeywordToPathInSequence(new KeywordSequence(nodeTag, true));
                if ("if:start".equals(nodeTag)) {
                    stepsInsideIfCount.push(-1);
                } else if ("else:start".equals(nodeTag)) {
                    // The last call before "else:start" is the "}" added at "if:end"; its index is
                    // saved so "else:end" can replace it.
                    elseStartIndex.push(functionCalls.size() - 1);
                    stepsInsideElseCount.push(0);
                    // add call code with a dummy variable to be changed later
                    StringBuilder sb = new StringBuilder();
                    sb.append("else{");
                    // If the taken branch is else, the index skips the if steps it did not run;
                    // e.g. 3 if-steps give "else{\n$__tfcix +=3".
                    if (stepsInsideLastIf > 0) {
                        sb.append("\n$__tfcix +=").append(stepsInsideLastIf);
                    }
                    addFunctionCall(getDummyCall(sb.toString(), "tag_elseStart", callPathFnName));
                } else if ("if:end".equals(nodeTag)) {
                    // An "if:end" with no open if is ignored.
                    if(stepsInsideIfCount.isEmpty())
                        continue;
                    stepsInsideLastIf = stepsInsideIfCount.pop();
                    // for nested if-else modify the outside
                    if (!stepsInsideIfCount.isEmpty())
                        stepsInsideIfCount.push(stepsInsideIfCount.pop() + stepsInsideLastIf + 1);
                    // Added directly rather than through addFunctionCall, so it neither counts as
                    // a step nor gains a ";".
                    functionCalls.add(getDummyCall("}", "tag_ifEnd", callPathFnName));
                } else if ("else:end".equals(nodeTag)) {
                    if (stepsInsideElseCount.isEmpty()) continue;
                    stepsInsideLastElse = stepsInsideElseCount.pop();
                    // modify else start code
                    String ifEndFuncCall = "$__tfcix +=" + stepsInsideLastElse + ";\n}";

                    // Falls back to index 0 when no else start was recorded.
                    int elseStartIndexVar = (elseStartIndex.isEmpty()) ? 0 : elseStartIndex.pop();
                    // The if's closing brace becomes "$__tfcix +=N;\n}", so a taken if branch
                    // skips the N else steps; e.g. 2 else-steps give "$__tfcix +=2;\n}".
                    functionCalls.set(elseStartIndexVar,
                        getDummyCall(ifEndFuncCall, "tag_ifEnd", callPathFnName));

                    // A nested else adds its steps to the enclosing else's count.
                    if (!stepsInsideElseCount.isEmpty()) {
                        stepsInsideElseCount.push(
                            stepsInsideElseCount.pop() + stepsInsideLastElse);
                    }
                    functionCalls.add(getDummyCall("}", "tag_elseEnd", callPathFnName));
                }
                continue;
            } else if (node.isDisabled()) {
                // ignore disabled
                continue;
            } else if (node.isAction() || node.isState() || node.isDynamicDecision()
                || node.isCallPath()) {
                // appear in the script

                boolean isComment = node.isState() && ASSERT_ONLY_ON_LAST_PATH && !isOutermost;
                // Validation calls are emitted only for the outermost path of a validation run.
                boolean addValidation = isValidation && isOutermost;
                // The group starts at the index of the next call added, and only outside call
                // paths.
                if (addValidation && validationStartIx == -1 && node.isValidationStart()
                    && !insideCallPath) {
                    validationStartIx = functionCalls.size();
                }

                StringBuilder nodeDataLoopInitialization = new StringBuilder();
                FunctionCall datasetLoopStartFunctionCall = new DatasetLoopStartFunctionCall(callPathFnName);
                // Stays true unless this node opens a dataset boundary, in which case its loop is
                // closed at the boundary end rather than right after the node.
                boolean isNotDataSetBoundaryStart = true;
                // A node with a named dataset is wrapped in a loop over that dataset's rows.
                if (node.getDataSet() != null && !Utils.isBlankOrNull(node.getDataSet().getName())) {
                    // Every loop variable carries nodeLoopIndex as a suffix, so the first dataset
                    // node uses $nodeData0 and $iterator0 and the next uses $nodeData1.
                    String nodeDataVar = "$nodeData" + nodeLoopIndex;
                    String nodeDataLoopVar = "$iterator" + nodeLoopIndex;
                    String dataHeadersVar = "$dataHeaders" + nodeLoopIndex;
                    String isDataVariableVar = "$isDataVariable" + nodeLoopIndex;
                    String dataAttrsVar = "$dataAttrs" + nodeLoopIndex;
                    String dataLoopReverseCounterVar = "$__tfc_dataLoopReverseCounter" + nodeLoopIndex;
                    String functionCallsCountVar = "$functionCallsCount" + nodeLoopIndex;
                    String dataSource = node.getDataSet().getName();
                    String dataSet = node.getDataSet().getGroupName();
                    String dataSourceName;
                    String dataSetName;
                    StringBuilder datasetInitialization = new StringBuilder();
                    if (insideCallPath) {
                        // Inside a called path, dataset names can come from the caller: the
                        // generated code reads them at run time from $dataSetParam by this node's
                        // id.
                        Map<String, Map<String, DataSetUsage>> dataSetParam = callPathDataSetParamsMap.get(callPathFnName);
                        if (!dataSetParam.isEmpty()) {
                            dataSourceName = "$dataSourceName";
                            dataSetName = "$dataSetName";
                            datasetInitialization.append("var $dataSourceName = $dataSetParam['"+node.id()+"']['callDataSet']? $dataSetParam['"+node.id()+"']" +
                                "['callDataSet']['dataSetName']: null;\n");
                            datasetInitialization.append("var $dataSetName = $dataSetParam['"+node.id()+"']['callDataSet']? $dataSetParam['"+node.id()+"']" +
                                "['callDataSet']['dataSetGroupName']: null;\n");
                        } else {
                            // Names starting with "$" are emitted as variables, others as quoted
                            // literals, with the data source resolved to its file path first.
                            dataSourceName = dataSource.startsWith("$")?dataSource:Utils.quoted(getDatasetNameFromMetadata(dataSource));
                            dataSetName = dataSet.startsWith("$")?dataSet:Utils.quoted(dataSet);
                        }
                    } else {
                        dataSourceName = dataSource.startsWith("$")?dataSource:Utils.quoted(getDatasetNameFromMetadata(dataSource));
                        dataSetName = dataSet.startsWith("$")?dataSet:Utils.quoted(dataSet);
                    }
                    // true when either name is a variable; then empty data is logged as a failure,
                    // otherwise the placeholder [['_'], ['_']] (one header row and one data row)
                    // makes the loop run once.
                    datasetInitialization.append("var ").append(isDataVariableVar).append(" = ").append((!checkVariable(dataSource)
                        && !checkVariable(dataSet)) ? "false" : "true").append(";\n");
                    datasetInitialization.append("var ").append(nodeDataVar).append(" = ")
                        .append("getDatasetContent(").append(dataSourceName).append(", ").append(dataSetName).append(");\n");
                    datasetInitialization.append("if (!").append(nodeDataVar).append(" || ").append(nodeDataVar)
                        .append(".length==0){\n").append("\tif (").append(isDataVariableVar)
                        .append(") ").append("_logExceptionAsFailure(new SahiException(\"There is no data in Data Drive: \" + ")
                        .append(dataSourceName).append(" + \":\" + ").append(dataSetName)
                        .append("));\n").append("\telse ").append(nodeDataVar).append(" = [['_'], ['_']];\n").append("}\n");
                    // Row 0 holds the headers that map columns to entity attributes.
                    datasetInitialization.append("var ").append(dataHeadersVar).append(" = ").append(nodeDataVar).append("[0];\n");
                    datasetInitialization.append("var ").append(dataAttrsVar).append(" = ")
                        .append("getAttributesFromDataHeader(").append(dataHeadersVar).append(");\n");
                    datasetLoopStartFunctionCall.setDatasetSetup(datasetInitialization);
                    datasetLoopStartFunctionCall.setIteratorIndex(nodeLoopIndex);

                    // The reverse counter starts at length - 1, the number of data rows, and
                    // counts down as rows run.
                    nodeDataLoopInitialization.append("var ").append(dataLoopReverseCounterVar).append("=")
                        .append(nodeDataVar).append(".length - 1;\n");

                    // Row 1 is the first data row; a debug run can start a node's loop at a stored
                    // row instead.
                    String index = "1";
                    if (isDebugScript() && nodesDataSetRowIndex != null && nodesDataSetRowIndex.containsKey(node.id())) {
                        index = nodesDataSetRowIndex.get(node.id());
                    }
                    datasetLoopStartFunctionCall.setDatasetRowIndex(index);
                    nodeDataLoopInitialization.append("var ").append(nodeDataLoopVar).append("=").append(index).append(";\n");

                    nodeDataLoopInitialization.append("for(;").append(nodeDataLoopVar).append("<")
                        .append(nodeDataVar).append(".length;").append(nodeDataLoopVar).append("++){\n");

                    FunctionCall datasetLoopEndFunctionCall = new DatasetLoopEndFunctionCall(callPathFnName);
                    datasetLoopEndFunctionCall.setIteratorIndex(nodeLoopIndex);
                    // Fills the start and end calls with code that copies each row into the
                    // entities the node uses and restores them afterwards.
                    addNodeDataCalls(node, datasetLoopStartFunctionCall, datasetLoopEndFunctionCall, cp, nodeDataVar, nodeDataLoopVar,
                        dataAttrsVar, dataLoopReverseCounterVar, functionCallsCountVar, nodeLoopIndex, simplePath, insideCallPath);

                    // The end call is kept open here and closed either after this node's calls or,
                    // for a boundary start, at the matching boundary end.
                    nodeDataBoundaryEnd.push(datasetLoopEndFunctionCall);
                    datasetLoopStartFunctionCall.setLoopStart(nodeDataLoopInitialization);

                    addFunctionCall(datasetLoopStartFunctionCall);
                    if (node.isDataSetBoundaryStart()) {
                        isNotDataSetBoundaryStart = false;
                    }
                    nodeLoopIndex++;
                }

                // Implicit login text is handled before navigation, and it may emit logout and
                // login steps and move lastScreen.
                String implicit = node.implicit();
                if (implicit != null && implicit.contains("login")) {
                    handleImplicitLogin(cp, simplePath, node, implicit, callPathFnName);
                }

                String screen = node.screen();
                if (screen != null && !screen.isEmpty()) {
                    addNavigation(screen, node.isAction(), simplePath, node.id(), callPathFnName);
                }

                String nodeId = node.id();
                int count = 0;
                // A call path node becomes a call to a generated function whose body is the called
                // path's statements.
                if (node.isCallPath()) {
                    String flowChartUID = node.getCallPathData().getFlowChartUID();
                    String pathUID = node.getCallPathData().getPathUID();
                    SimplePath curPath = cp.getPathForCallPath(flowChartUID, pathUID);
                    if (curPath != null) {
                        String pathName = curPath.getPathName();
                        // A UID already on the stack means the called path is being scripted, so
                        // recursing would never end.
                        if (!traversedCallPathPath.contains(pathUID)) {
                            traversedCallPathPath.add(pathUID);
                            simplePath.addCallPathPath(curPath);

                            // A path without a name falls back to its default suite script name.
                            if (pathName == null || pathName.isEmpty()) pathName = curPath.getDefaultSuiteScriptName();
                            String fnCall = curPath.getSuiteScriptName(pathName, "", false, true, cp.getPath().getPathUID());
                            CallPathData callPathData = node.getCallPathData();
                            Map<String, Map<String, DataSetUsage>> dataSetParams = callPathData.getDataSetPathParam();
                            // When the caller passes no dataset parameters but the called path has
                            // dataset nodes, an empty entry per node is added so a $dataSetParam
                            // argument is still passed.
                            if (dataSetParams.isEmpty() && !curPath.getNodeDataSets().isEmpty()) {
                                for (String key : curPath.getNodeDataSets().keySet()) {
                                    dataSetParams.put(key, new HashMap<String, DataSetUsage>());
                                }
                            }
                            Map<String, String> pathParams = callPathData.getPathParam();
                            // Each path parameter is appended to the title as " $name", e.g.
                            // params user and order add " $user $order", which makes them
                            // arguments of the generated function.
                            for (Map.Entry<String, String> me : pathParams.entrySet()) {
                                fnCall += " $" + me.getKey();
                            }
                            List<String> entityNames = new ArrayList<>();
                            String fnCallSanitized = ScriptUtils.sanitizeKeywordParameters(fnCall);
                            String functionName = ScriptUtils.makeKeywordFunctionName(fnCallSanitized, null, entityNames);
                            addKeywordToPathInSequence(new KeywordSequence("callpath:start", true));
                            addKeywordToPathInSequence(new KeywordSequence(pathName, nodeId, false, curPath.getFlowChartName(), "callpath:fn"));
                            // Stored under the call text so statements inside the called path, and
                            // its dataset nodes, can find the caller's parameters.
                            callPathParamsMap.put(fnCall, pathParams);
                            callPathDataSetParamsMap.put(fnCall, dataSetParams);
                            // Emits the call to the called path's function, tagged as the calling
                            // statement.
                            makeFunction(fnCall, simplePath, cp, isComment, addValidation, validationArgs, nodeTag, nodeId, callPathFnName, true, pathParams);
                            // Scripts the called path with fnCall as parent; every statement it
                            // emits is later gathered into the function body.
                            makeScript(cp, false, isValidation, curPath, fnCall);
                            // The function body is built once per name, from the first place the
                            // path is called.
                            if (!callPathFunctionDefs.containsKey(functionName)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("function " + functionName + "(");
                                Set<String> kParams = pathParams.keySet();
                                int i = 0;
                                for (String kParam : kParams) {
                                    if (i++ != 0)
                                        sb.append(", ");
                                    sb.append("$" + kParam);
                                }
                                if (!dataSetParams.isEmpty()) {
                                    if (i > 0)
                                        sb.append(", ");
                                    sb.append("$dataSetParam");
                                }
                                sb.append(") {\n");
                                // Log lines mark the start of the call and open a group unless the
                                // script runs in validation mode.
                                sb.append("  if (!$__tfc_validation) {  $__tfcix++;  _tfcLog($__tfcix + \"__tfcstart__:" + functionName + "\", \"NO_LOG\");  }\n\n");
                                sb.append("  if (!$__tfc_validation) _tfcLog(\"" + pathName + "\", \"GROUP_START\");\n\n");
                                String curFnCall = fnCall;
                                // Gathers only the statements whose parent is this call, leaving
                                // out the end marker and the $dataSetParam declaration.
                                List<FunctionCall> curFunctioCalls = functionCalls.stream()
                                    .filter(fnCallObj -> curFnCall.equals(fnCallObj.getParentFunctionStr()) && !fnCallObj.isCallingPathFnEnd() && !fnCallObj.isCallPathDataSetParam())
                                    .map(fnCallObj -> fnCallObj.copy())
                                    .collect(Collectors.toList());
                                // handleIfStart reshapes if-start statements before the body text
                                // is joined.
                                curFunctioCalls = ScriptUtils.handleIfStart(curFunctioCalls);
                                String fnDef = curFunctioCalls.stream()
                                    .map(fnCallObj -> fnCallObj.getInnerCallPathStr(false, pathParams))
                                    .collect(Collectors.joining("\n"));
                                sb.append(fnDef + "\n\n");
                                sb.append("\n  if (!$__tfc_validation) { _tfcLog($__tfcix+ \"__tfcend__\", \"NO_LOG\");  $__tfcix;  }\n");
                                sb.append("\n  if (!$__tfc_validation) { _tfcLog(\"\", \"GROUP_END\"); }\n\n");
                                sb.append("}\n\n");
                                callPathFunctionDefs.put(functionName, sb.toString());
                            }
                            // Marker placed in the caller's scope after the called path's
                            // statements; the filter above leaves it out of function bodies.
                            functionCalls.add(getDummyCall("", "tag_callingPathFnEnd", callPathFnName));
                            addKeywordToPathInSequence(new KeywordSequence("callpath:end", true));
                            // The UID leaves the stack so later, non-nested calls to the same path
                            // are allowed.
                            traversedCallPathPath.remove(pathUID);
                        } else {
                            addKeywordToPathInSequence(new KeywordSequence("callpath:start", true));
                            addKeywordToPathInSequence(new KeywordSequence(pathName, nodeId, false, curPath.getFlowChartName(), "callpath:fn:error"));
                            // On a cycle the script fails at run time with a message naming both
                            // paths instead of recursing.
                            addFunctionCall("_fail(\"An infinite loop exists between call paths. This will result in a deadlock. Thus terminating this infinite loop.\\nCause: Path '"
                                + simplePath.getPathName() + "' of '" + simplePath.getFlowChartName() + "' flowchart calls already visited path '"
                                + pathName + "' of '" + curPath.getFlowChartName() + "' flowchart.\")", callPathFnName);
                            addKeywordToPathInSequence(new KeywordSequence("callpath:end", true));
                        }
                    }
                } else {
                    for (String fnCall : node.functionCalls()) {
                        if (count > 0) {
                            // Only the first call of a node carries its node id, so keywordIds and
                            // keywordSequence link the node to one keyword.
                            nodeId = null; // node id should be used only for first instance
                        }
                        addFunctionDef(fnCall, simplePath, nodeId);
                        makeFunction(fnCall, simplePath, cp, isComment, addValidation, validationArgs, nodeTag, nodeId, callPathFnName);
                        count++;
                    }
                }

                // Closes the most recent open loop either right after a plain dataset node's calls
                // or at a dataset boundary end node.
                if ((isNotDataSetBoundaryStart && (node.getDataSet() != null && !Utils.isBlankOrNull(node.getDataSet().getName()))) || (node.isDataSetBoundaryEnd() && !nodeDataBoundaryEnd.isEmpty())) {
                    FunctionCall datasetLoopEndFunctionCall = nodeDataBoundaryEnd.pop();
                    datasetLoopEndFunctionCall.getLoopEnd().append("}");
                    addFunctionCall(datasetLoopEndFunctionCall);
                }

                // At the end of a validation group a single group verify call is added; e.g. start
                // 4 and end 9 give Verify_Validations_Group_4_9($user, $order) and the pair {4,
                // 9}.
                if (addValidation && validationStartIx != -1 && node.isValidationEnd()
                    && !insideCallPath) {
                    int validationEndIx = functionCalls.size() - 1;
                    String valParamStr = validationArgs.size() > 0 ?
                        validationArgs.keySet().stream().map(s -> ("$" + s)).
                            collect(Collectors.joining(", "))
                        : "";
                    addFunctionCall("Verify_Validations_Group_" + validationStartIx + "_"
                        + validationEndIx + "(" + valParamStr + ")", callPathFnName, null, new LinkedHashMap(validationArgs));
                    validationBoundaries.add(new int[] { validationStartIx, validationEndIx });
                    validationStartIx = -1;
                    validationArgs.clear();
                } else if (addValidation && validationStartIx == -1) {
                    validationArgs.clear();
                }
            } else if (node.isTestCase() && processTestCaseNodes) {
                // test case boundaries close the previous test case and open a new one
                TestCaseInfo testCaseInfo = node.getTestCaseInfo();
                if (testCaseInfo != null) {
                    // An end marker closes the open test case, if any, and opens none.
                    if (testCaseInfo.isTestCaseEnd()) {
                        if (testCaseStarted) {
                            FunctionCall testCaseEndFnCall = getTestCaseEndFnCall(testCaseCounter, callPathFnName);
                            addFunctionCall(testCaseEndFnCall);
                        }
                        testCaseStarted = false;
                    } else {
                        // A new test case first closes the open one, then starts the next number.
                        if (testCaseStarted) {
                            FunctionCall testCaseEndFnCall = getTestCaseEndFnCall(testCaseCounter, callPathFnName);
                            addFunctionCall(testCaseEndFnCall);
                        }
                        testCaseCounter++;
                        FunctionCall testCaseStartFnCall = getTestCaseStartFnCall(testCaseCounter, testCaseInfo,
                            callPathFnName);
                        addFunctionCall(testCaseStartFnCall);
                        testCaseStarted = true;
                    }
                }
            }
            // Reached only for non-dummy nodes, so a dummy node's tag stays for the node after it.
            nodeTag = null;
        }

        // If there are dataset bondaries open and not closed and we will add nodeDataBoundaryEnd functionCalls to close it
        while (!nodeDataBoundaryEnd.isEmpty()) {
            FunctionCall datasetLoopEndFunctionCall = nodeDataBoundaryEnd.pop();
            datasetLoopEndFunctionCall.getLoopEnd().append("}");
            addFunctionCall(datasetLoopEndFunctionCall);
        }
        // A test case left open at the end of the path is closed.
        if (testCaseStarted && processTestCaseNodes) {
            FunctionCall testCaseEndFnCall = getTestCaseEndFnCall(testCaseCounter, callPathFnName);
            addFunctionCall(testCaseEndFnCall);
        }
    }

    /**
     * Builds a marker such as "$tc2.end();"; dummy, so it does not count as a step.
     */
    private FunctionCall getTestCaseEndFnCall(int testCaseCounter, String callPathFnName) {
        FunctionCall testCaseEndFnCall = new FunctionCall("$tc" + testCaseCounter + ".end();");
        testCaseEndFnCall.setDummy(true);
        testCaseEndFnCall.setParentFunctionStr(callPathFnName);
        return testCaseEndFnCall;
    }

    /**
     * Builds "var $tcN = _testcase(name, description).start();" with template variables
     * substituted.
     */
    private FunctionCall getTestCaseStartFnCall(int testCaseCounter, TestCaseInfo testCaseInfo,
        String callPathFnName) {
        String testCaseName = ScriptUtils.substituteVariableTemplates(testCaseInfo.getName(), true);
        String testCaseDescription = ScriptUtils.substituteVariableTemplates(
            testCaseInfo.getDescription(), true);
        // Newlines in the description are escaped so the statement stays on one line.
        testCaseDescription = Utils.isBlankOrNull(testCaseDescription) ? testCaseDescription :
            testCaseDescription.replace("\n", "\\n");
        FunctionCall testCaseStartFnCall = new FunctionCall("var $tc" + testCaseCounter
            + " = _testcase(" + testCaseName + ", " + testCaseDescription + ").start();");
        testCaseStartFnCall.setDummy(true);
        testCaseStartFnCall.setParentFunctionStr(callPathFnName);
        return testCaseStartFnCall;
    }

    /**
     * Reads implicit text of the form "login" or "login_<type>=<user>" and emits logout and login
     * steps when the logged-in user changes; "none" as user only logs out.
     */
    private void handleImplicitLogin(ComboPath cp, SimplePath simplePath, Node node,
                                     String implicit, String callPathFnName) {
        if (!implicit.contains("=")) {
            // Without "=" the login uses no entity and is marked as hardcoded.
            implicit = implicit + "=__HARDCODED__";
        }
        String[] implicitParts = implicit.split("=");
        String loginType = "";
        String loginTypeWithUnderscore = "";
        if(implicit.startsWith("login_")) {
            // The type is what follows "login_" before "=", e.g. "login_admin=$u" gives "admin".
            loginType = implicitParts[0].substring("login_".length());
            loginTypeWithUnderscore = "_"+loginType;
        }
        String user = implicitParts[1].trim();
        if (user.startsWith("$")) {
            user = user.substring(1);
        }
        try {
            Integer userId;
            if ("none".equals(user)) {
                userId = null;
            } else if ("__HARDCODED__".equals(user)) {
                // A hardcoded login gets the hash of its type as id, so repeating the same
                // hardcoded login compares equal; for a plain "login" the type is "" and the id is
                // 0.
                userId = loginType.hashCode();
            } else {
                userId = getEntityId(user, cp);
            }
            Integer lastUserId = lastLoggedInUserId;
            String lastLoginType = lastLoggedInType;
            String lastLoginTypeWithUnderscore = "";
            if (!lastLoginType.isEmpty()) {
                lastLoginTypeWithUnderscore = "_"+lastLoginType;
            }
            // Nothing is emitted when the user stays the same, or when no one was logged in and no
            // one is being logged in.
            if ((userId == null && lastUserId == null) || (userId != null && lastUserId != null
                && userId.equals(lastUserId))) {
                // userId is unchanged
                return;
            }

            // Logs the previous user out first, navigating to its type's logout screen.
            if (lastUserId != null) {
                addNavigation("logout"+lastLoginTypeWithUnderscore+"_screen", node.isAction(), simplePath,
                    node.id(), callPathFnName);
                if (node.isAction()) {
                    // The logout carries the node id only when no login follows; otherwise the
                    // login represents the node.
                    if (userId != null) {
                        addLogout(lastUserId, simplePath, lastLoggedInType, null, callPathFnName);
                    } else {
                        addLogout(lastUserId, simplePath, lastLoggedInType, node.id(), callPathFnName);
                    }
                    lastScreen = "logged_out"+lastLoginTypeWithUnderscore+"_screen";
                }
                lastLoggedInUserId = null;
                lastLoggedInType = "";
            }
            // Logs the new user in unless the user is "none" or has no entity id in this combo.
            if (!user.equals("none") && userId != null && !userId.equals(lastUserId)) {
                addNavigation("login"+loginTypeWithUnderscore+"_screen", node.isAction(),
                    simplePath, node.id(), callPathFnName);
                if (node.isAction()) {
                    addLogin(user, userId, simplePath, loginType, node.id(), callPathFnName);
                    lastScreen = "loggedin"+loginTypeWithUnderscore+"_screen";
                }
                lastLoggedInUserId = userId;
                lastLoggedInType = loginType;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("user = " + user);
            System.out.println("cp = " + cp);
        }
    }

    /**
     * Records the keyword in the current keyword sequence and notes the path that uses it.
     */
    private void addFunctionDef(String fnCall, SimplePath path, String nodeId) {
        addKeywordToPathInSequence(new KeywordSequence(fnCall, nodeId, false));
        if (!functionDefs.containsKey(fnCall)) {
            functionDefs.put(fnCall, new LinkedHashSet<String>());
        }
        functionDefs.get(fnCall).add("p" + path.origPathId());
    }

    private void addPathToToSequence(SimplePath simplePath) {
        Map<String, Object> lastMap = new HashMap<String, Object>();
        lastMap.put("path", simplePath);
        lastMap.put("keywords", new ArrayList<KeywordSequence>());
        keywordSequence.add(lastMap);
    }

    private void addIdToKeyword(String nodeId, String keywordName) {
        keywordIds.put(nodeId, keywordName);
    }

    /**
     * Keywords are dropped when no path has been added to the sequence yet.
     */
    private void addKeywordToPathInSequence(KeywordSequence keywordSequenceObj) {
        Map<String, Object> lastMap = null;
        if (keywordSequence.size() > 0) {
            lastMap = keywordSequence.get(keywordSequence.size() - 1);
            ((ArrayList<KeywordSequence>) lastMap.get("keywords")).add(keywordSequenceObj);
        }
    }

    /**
     * Emits a login keyword: a hardcoded login gives "Login" or "Login <Type>" with no arguments;
     * an entity login gives "Login $user" with the argument $s.user[id]. Each one is also recorded
     * as a system keyword.
     */
    private void addLogin(String userEntityName, Integer entityId, SimplePath path,
                          String loginType, String nodeId, String callPathFnName) {
        String functionName = "Login";
        String keywordName = "";
        String functionCall = ScriptUtils.makeFunctionName("Login", true);
        if(!loginType.isEmpty()) {
            // The type's first letter is capitalised, e.g. "admin" becomes "Admin", for both title
            // and call name.
            loginType = loginType.substring(0,1).toUpperCase()+loginType.substring(1);
            functionName = functionName + " "+loginType;
            functionCall = functionCall + "_"+loginType;
        }
        if (userEntityName.equals("__HARDCODED__")) {
            addFunctionDef(functionName, path, nodeId);
            addFunctionCall(functionCall + "()", callPathFnName);
            addSystemKeyword(functionName);
            keywordName = ScriptUtils.makeKeywordTitle(functionName);
            keywordNames.add(keywordName);
            addIdToKeyword(nodeId, keywordName);
        } else {
            String userEntityType = Expression.getEntityNoIx(userEntityName);
            String userEntityNameCap = ScriptUtils.capitalizeEntityName(userEntityType);
            addFunctionDef(functionName + " $" + userEntityName, path, nodeId);
            addFunctionCall(functionCall + "_" + userEntityNameCap + "($s." + userEntityType + "[" + entityId + "])", callPathFnName);
            addSystemKeyword(functionName + " $" + userEntityName);
            List<String> entities = new ArrayList<>();
            keywordName = ScriptUtils.makeKeywordTitle(functionName + " $" + userEntityType,
                entities, null);
            keywordNames.add(keywordName);
            addIdToKeyword(nodeId, keywordName);
        }
    }

    /**
     * Emits "Logout" or "Logout <Type>" with no arguments and records it as a system keyword; the
     * entity id is not used.
     */
    private void addLogout(Integer entityId, SimplePath path, String loginType, String nodeId,
                           String callPathFnName) {
        String functionName = "Logout";
        String functionCall = ScriptUtils.makeFunctionName("Logout", true)+"()";
        if(!loginType.isEmpty()) {
            loginType = loginType.substring(0,1).toUpperCase()+loginType.substring(1);
            functionName = functionName + " "+loginType;
            functionCall = ScriptUtils.makeFunctionName("Logout", true)+"_"+loginType+"()";
        }
        addFunctionDef(functionName, path, nodeId);

        addFunctionCall(functionCall, callPathFnName);

        addSystemKeyword(functionName);
        String keywordName = ScriptUtils.makeKeywordTitle(functionName);
        keywordNames.add(keywordName);
        addIdToKeyword(nodeId, keywordName);
    }

    private void addNavigation(String screen, boolean isAction, SimplePath path, String nodeId,
                               String callPathFnName) {
        if (isAction && !lastScreen.equals(screen)) {
            String fnCall = "Navigate from @" + lastScreen + " to @" + screen;
            addFunctionDef(fnCall, path, nodeId);
            addFunctionCall(ScriptUtils.makeFunctionName(fnCall, true) + "()", callPathFnName);
            addSystemKeyword(fnCall);

            String keywordName = ScriptUtils.makeKeywordTitle(fnCall);
            keywordNames.add(keywordName);
            // keywordIds maps to the navigation text, not to its keyword title.
            addIdToKeyword(nodeId, fnCall);
        }
        lastScreen = screen;
    }

    private void addFunctionCall(String fnCall) {
        addFunctionCall(new FunctionCall(fnCall));

    }

    private void addFunctionCall(String fnCall, String parentFnCall) {
        addFunctionCall(new FunctionCall(fnCall, parentFnCall));
    }

    private void addFunctionCall(String fnCall, String parentFnCall, String tag, Map<String, String> params) {
        addFunctionCall(fnCall, parentFnCall, tag, params, null);
    }

    private void addFunctionCall(String fnCall, String parentFnCall, String tag, Map<String, String> params, Map<String, String> pathParams) {
        addFunctionCall(new FunctionCall(fnCall, false, tag, parentFnCall, params, pathParams));
    }

    /**
     * Dummy calls do not count as steps inside if or else blocks.
     */
    private FunctionCall getDummyCall(String fnCall, String tag, String parentFnCall) {
        return new FunctionCall(fnCall, true, tag, parentFnCall, null, null);
    }

    /**
     * Every non-dummy statement except an "else{" opener raises the step counts of the innermost
     * open if and else; the statement then gets a ";" unless it ends with "(", "{", "}" or already
     * with ";".
     */
    private void addFunctionCall(FunctionCall functionCall) {
        String fnCall = functionCall.getInnerCallStr();
        boolean isDummyCall = functionCall.isDummy();
        if (!isDummyCall && !fnCall.contains("else{")) {
            if (!stepsInsideIfCount.isEmpty()) {
                stepsInsideIfCount.push(stepsInsideIfCount.pop() + 1);
            }
            if (!stepsInsideElseCount.isEmpty()) {
                stepsInsideElseCount.push(stepsInsideElseCount.pop() + 1);
            }
        }
        // Newlines are removed for the ending check, so multi-line code ending in "}" gets no ";".
        String tempFnCall = fnCall.replace("\n", "");
        if (!(tempFnCall.endsWith("(") || tempFnCall.endsWith("{")|| tempFnCall.endsWith("}")) && !fnCall.endsWith(";")) {
            fnCall += ";";
        }
        functionCall.setCallStr(fnCall);
        functionCalls.add(functionCall);
    }

    private void addDataOverrides(List<Expression> expressions, ComboPath cp, boolean valueIsVariable) {
        addDataOverrides(expressions, cp, valueIsVariable, false);
    }

    /**
     * For each expression "entity.prop='$var'", emits code that copies $var into the combo's
     * entity attribute when $var is defined at run time.
     */
    private void addDataOverrides(List<Expression> expressions, ComboPath cp, boolean valueIsVariable,
                                  boolean isValidDataOverride) {
        for (int i = 0; i < expressions.size(); i++) {
            Expression expression = expressions.get(i);
            String entityName = expression.getLhsEntityName();
            Integer entityId = getEntityId(entityName, cp);
            // Valid-data overrides look the entity up by name directly, not through the path's
            // name mapping.
            if (isValidDataOverride)
                entityId = cp.getCurrentEntityIds().get(entityName);
            String dataVar = expression.getRhs();
            // The right side keeps its quotes, so "$" at index 1 means "'$var'"; stripping the
            // first and last characters leaves "$var".
            if (dataVar.indexOf('$') == 1) {
                dataVar = dataVar.substring(1, dataVar.length() - 1);
                if (!valueIsVariable && !dataSetForRun.isEmpty() && i < dataSetForRun.size()) {
                    // With literal values the variable is assigned first, e.g. value a"b gives
                    // $var = "a\"b";.
                    dataOverrides.add(dataVar +" = \""+Utils.escapeDoubleQuotesAndBackSlashes(dataSetForRun.get(i))+"\";");
                }
            }
            // An entity not in this combo is created as an empty object under $s before its
            // attribute is set.
            if (entityId == null) {
                // non-existent entity
                dataOverrides.add(
                    "if (typeof " + dataVar + " !== 'undefined') {\n  if ($s." + entityName
                        + " == null) $s." + entityName + " = {};\n  $s." + entityName + "."
                        + expression.getLhsPropertyName() + "=formatDataOverride(" + dataVar + ");\n}");
            } else {
                String dataOverride = "if (typeof " + dataVar + " !== 'undefined') {\n\t$s."
                    + Expression.getEntityNoIx(entityName) + "[" + entityId + "]."
                    + expression.getLhsPropertyName() + "=formatDataOverride(" + dataVar + ");\n";
                // Valid-data overrides also record the overridden attribute under
                // $__validation_attrs for the entity.
                if (isValidDataOverride) {
                    dataOverride += "\t$__validation_attrs[\""
                        + Expression.getEntityNoIx(entityName)
                        + "\"] = $__validation_attrs[\"" + Expression.getEntityNoIx(entityName) + "\"] || [];\n";
                    dataOverride += "\t$__validation_attrs[\""
                        + Expression.getEntityNoIx(entityName)
                        + "\"].push(\"" + expression.getLhsPropertyName() + "\");\n";
                }
                dataOverride += "}";
                dataOverrides.add(dataOverride);
            }
        }
    }

    private void addSystemKeyword(String keyword) {
        systemKeywords.add(keyword);
    }

    private Map<String, String> getKeywordParams(String fnCall, ComboPath cp) {
        List<Integer> keywordEntitiesIndex = new ArrayList<Integer>();
        return getKeywordParams(fnCall, cp, keywordEntitiesIndex);

    }

    /**
     * Maps each entity named in the keyword title to "s.<entity>[<id>]", e.g. user with id 2 gives
     * "s.user[2]"; an entity missing from the combo maps to "s.<name>". Found ids are appended to
     * keywordEntitiesIndex in title order.
     */
    private Map<String, String> getKeywordParams(String fnCall, ComboPath cp, List<Integer> keywordEntitiesIndex) {
        List<String> origEntityNames = new ArrayList<String>();
        String fnCallSanitized = ScriptUtils.sanitizeKeywordParameters(fnCall);
        ScriptUtils.makeKeywordFunctionName(fnCallSanitized, null, origEntityNames);

        Map<String, String> params = new LinkedHashMap<>();
        for (String entityName : origEntityNames) {
            String paramStr = entityName;
            String paramStrWithIx = entityName;
            Integer entityId = getEntityId(entityName, cp);
            if (entityId != null) {
                paramStrWithIx = Expression.getEntityNoIx(entityName) + "[" + entityId + "]";
                keywordEntitiesIndex.add(entityId);
            }
            paramStr = "s." + paramStrWithIx;
            params.put(entityName, paramStr);
        }
        return params;
    }

    private void makeFunction(String fnCall, SimplePath simplePath, ComboPath cp,
                              boolean isComment, boolean addValidation, Map<String, String> validationArgs,
                              String nodeTag, String nodeId) {
        makeFunction(fnCall, simplePath, cp, isComment, addValidation, validationArgs, nodeTag, nodeId, null);
    }

    private void makeFunction(String fnCall, SimplePath simplePath, ComboPath cp,
                              boolean isComment, boolean addValidation, Map<String, String> validationArgs,
                              String nodeTag, String nodeId, String callPathFnName) {
        makeFunction(fnCall, simplePath, cp, isComment, addValidation, validationArgs, nodeTag, nodeId, callPathFnName, false, null);
    }

    /**
     * Emits the statements for one keyword call: the call itself and, depending on mode, a
     * validation call, parameter override code, an "if(" opener or the $dataSetParam declaration,
     * then records the keyword title.
     */
    private void makeFunction(String fnCall, SimplePath simplePath, ComboPath cp,
                              boolean isComment, boolean addValidation, Map<String, String> validationArgs,
                              String nodeTag, String nodeId, String callPathFnName, boolean isCallingPathFn, Map<String, String> pathParams) {
        List<String> origEntityNames = new ArrayList<String>();
        List<Integer> keywordEntitiesIndex = new ArrayList<Integer>();
        boolean insideCallPath = !Utils.isBlankOrNull(callPathFnName);
        String fnCallSanitized = ScriptUtils.sanitizeKeywordParameters(fnCall);
        String functionName = ScriptUtils.makeKeywordFunctionName(fnCallSanitized, null, origEntityNames);
        String paramStr = "";
        Map<String, String> params;
        if (!insideCallPath && !isCallingPathFn) {
            // Outside call paths arguments are named after the entities, with their combo values
            // in params.
            params = getKeywordParams(fnCall, cp, keywordEntitiesIndex);
            paramStr = params.size() > 0 ? params.keySet()
                .stream()
                .map(s -> ("$" + s)).
                    collect(Collectors.joining(", "))
                : "";
        } else {
            if (pathParams == null) {
                // Inside a called path the caller's parameters are looked up by the enclosing call
                // text.
                pathParams = callPathParamsMap.get(callPathFnName);
            }
            String fnCallInside = ScriptUtils.updateKeywordTitleForCallPath(fnCall, pathParams);
            params  = getKeywordParams(fnCallInside, cp, keywordEntitiesIndex);

            // Keeps the path parameters whose value names an entity used by this call, so the
            // call's arguments are the enclosing function's parameters; e.g. {p1: "user"} with
            // entity user gives the argument "$p1".
            Map<String, String> newPathParams = new LinkedHashMap<String, String>();
            for (String key : params.keySet()) {
                pathParams.entrySet()
                    .stream()
                    .filter(entry -> key.equals(entry.getValue()))
                    .forEach(entry -> {String s = newPathParams.put(entry.getKey(), key); });
            }
            pathParams = newPathParams;
            paramStr = pathParams.size() > 0 ? pathParams.keySet()
                .stream()
                .map(s -> ("$" + s)).
                    collect(Collectors.joining(", "))
                : "";

            if (isCallingPathFn) {
                Map<String, Map<String, DataSetUsage>> dataSetParam = callPathDataSetParamsMap.get(fnCall);
                if (!dataSetParam.isEmpty()) {
                    // Declares $dataSetParam from the call's dataset parameters as JSON right
                    // before the call and passes it as the last argument.
                    addFunctionCall("var $dataSetParam = "+ Utils.toJSON(dataSetParam) + ";", callPathFnName, "tag_callPathDataSetParam", null);
                    if (!paramStr.isEmpty()) {
                        paramStr += ", ";
                    }
                    paramStr += "$dataSetParam";
                }
            }
        }

        String keywordName = "";
        // In validation runs each top-level call is preceded by its Verify_Validations_ call, and
        // its arguments join the group's argument list.
        if (addValidation && !insideCallPath && !isCallingPathFn) {
            addFunctionCall(
                (isComment ? "// " : "") + "Verify_Validations_" + functionName + "("
                    + paramStr + ")", null, null, params, pathParams);
            validationArgs.putAll(params);
        }
        if (ScriptUtils.isParametersPresent(fnCall)) {
            List<String> parameterOverrides = getParametersFunctionCall(fnCall, keywordEntitiesIndex);
            // Parameter overrides are skipped in validation runs.
            boolean override = parameterOverrides.size() > 0 && !isValidValidation && !addValidation;
            if (override) {
                // Before the call the inline values are saved and set; after it they are restored,
                // both as dummy statements.
                functionCalls.add(getDummyCall(UPDATE_ENTITY_ATTRIBUTE_HEADER
                    + parameterOverrides.get(0), null, callPathFnName));
            }
            addFunctionCall(
                (isComment ? "// " : "") + functionName + "(" + paramStr + ")", callPathFnName, null, params, pathParams);
            if (override) {
                functionCalls.add(getDummyCall(parameterOverrides.get(1), null, callPathFnName));
            }

            keywordName = fnCallSanitized;
            fnCall = fnCallSanitized;
        } else {
            // An if-start node's first call is emitted after an "if(" opener, so the call is the
            // condition.
            if ("if:start".equals(nodeTag)) {
                addFunctionCall(getDummyCall("if(",  "tag_ifStart", callPathFnName));
            }
            String functionTag = isCallingPathFn ? "tag_callingPathFn" : null;
            addFunctionCall(
                (isComment ? "// " : "") + functionName + "(" + paramStr + ")", callPathFnName, functionTag, params, pathParams);
            keywordName = ScriptUtils.makeKeywordTitle(fnCall);
        }
        keywordNames.add(keywordName);
        addIdToKeyword(nodeId, fnCall);
    }

    /**
     * Builds the per-row code of a dataset loop: for each entity used by the nodes the loop
     * covers, the start call copies the row into the entity and the end call restores it; also
     * adds the step-index bookkeeping for each row.
     */
    private void addNodeDataCalls(Node node, FunctionCall beforeFunctionCallOverrides, FunctionCall afterFunctionCallOverrides,
                                  ComboPath cp, String nodeDataVar, String nodeDataLoopVar, String dataAttrsVar,
                                  String dataLoopReverseCounterVar, String functionCallsCountVar, int nodeLoopIndex,
                                  SimplePath simplePath, boolean insideCallPath) {
        List<Node> nodesWithinDatasetBoundary = new ArrayList<Node>();
        // A boundary start covers nodes from itself to the first boundary end after it, inclusive,
        // or to the end of the path when there is none; otherwise only the node itself.
        if (node.isDataSetBoundaryStart()) {
            SimplePath path = simplePath;
            boolean boundaryStarted = false;
            for (Node n : path.getNodes()) {
                if (n.id().equals(node.id()) && !boundaryStarted) {
                    nodesWithinDatasetBoundary.add(n);
                    boundaryStarted = true;
                } else if (boundaryStarted && n.isDataSetBoundaryEnd()) {
                    nodesWithinDatasetBoundary.add(n);
                    break;
                } else if (boundaryStarted) {
                    nodesWithinDatasetBoundary.add(n);
                }
            }
        } else {
            nodesWithinDatasetBoundary.add(node);
        }
        // Each entity parameter is overridden once per loop, even when several nodes or calls use
        // it.
        Set<String> overriddenParams = new HashSet<String>();
        for (Node n : nodesWithinDatasetBoundary) {
            //Stop adding the overrides for variables used in node data or path variable to avoid duplication of overrides.
            String implicit = n.implicit();
            if (implicit != null && implicit.contains("login")) {
                // Without "=" the login has no user entity, as in handleImplicitLogin.
                String[] implicitParts = (implicit.contains("=") ? implicit : implicit + "=__HARDCODED__").split("=");
                String user = implicitParts[1].trim();
                if (user.startsWith("$")) {
                    user = user.substring(1);
                }
                Integer userId = null;
                if (!"none".equals(user) && !"__HARDCODED__".equals(user)) {
                    userId = getEntityId(user, cp);
                }
                if (userId != null) {
                    // The key has the same form as getKeywordParams values, e.g. "s.user[3]", so a
                    // login user and a keyword entity are recognised as the same entity.
                    String param = "s." + user + "[" + userId + "]";
                    if (!overriddenParams.contains(param)) {
                        overriddenParams.add(param);
                        addEntityDataOverrideCalls(beforeFunctionCallOverrides, afterFunctionCallOverrides, param, user, dataAttrsVar,
                            nodeDataVar, nodeDataLoopVar);
                    }
                }
            }
            if (n.functionCalls() != null && !n.functionCalls().isEmpty()) {
                for (String fnCall : n.functionCalls()) {
                    Map<String, String> keywordParams = getKeywordParams(fnCall, cp);
                    if (keywordParams.isEmpty()) {
                        continue;
                    }
                    for (String entityName : keywordParams.keySet()) {
                        String param = keywordParams.get(entityName);
                        if (overriddenParams.contains(param)) {
                            continue;
                        } else {
                            overriddenParams.add(param);
                        }

                        addEntityDataOverrideCalls(beforeFunctionCallOverrides, afterFunctionCallOverrides, param, entityName, dataAttrsVar,
                            nodeDataVar, nodeDataLoopVar);
                    }
                }
            }
        }

        // When running from the next step without all rows, the reverse counter is logged as -1
        // and the index is not rewound.
        if (isRunFromNext && !runAllRows){
            afterFunctionCallOverrides.getKeywordColor().append("\n_tfcLog(").append(-1)
                .append("+\"__tfcdataloopreversecounter__\"+").append(nodeLoopIndex)
                .append(", \"NO_LOG\");");
            beforeFunctionCallOverrides.getKeywordColor().append("\n_tfcLog(").append(-1)
                .append("+\"__tfcdataloopreversecounter__\"+").append(nodeLoopIndex)
                .append(", \"NO_LOG\");").append("\nvar ").append(functionCallsCountVar)
                .append(" = $__tfcix");
        }else{
            // After every row but the last, $__tfcix is set back to its value at the row start, so
            // each row reuses the same step indexes; the last row logs the reverse counter
            // instead.
            afterFunctionCallOverrides.getKeywordColor().append("\nif(")
                .append(nodeDataLoopVar).append(" != ").append(nodeDataVar).append(".length - 1){ $__tfcix -= ($__tfcix - ").append(functionCallsCountVar)
                .append("); }else{ _tfcLog(").append(dataLoopReverseCounterVar).append("+\"__tfcdataloopreversecounter__\"+").append(nodeLoopIndex)
                .append(", \"NO_LOG\");}");
            // Each row decrements and logs the reverse counter, then records $__tfcix in the count
            // variable for the rewind above.
            beforeFunctionCallOverrides.getKeywordColor().append("\n").append(dataLoopReverseCounterVar).append("--;\n_tfcLog(").append(dataLoopReverseCounterVar)
                .append("+\"__tfcdataloopreversecounter__\"+").append(nodeLoopIndex).append(", \"NO_LOG\");")
                .append("\nvar ").append(functionCallsCountVar).append(" = $__tfcix");
        }


    }

    /**
     * The start call gains a copy-from-row statement and the end call a restore statement for the
     * entity, and both record the entity's parameter.
     */
    private void addEntityDataOverrideCalls(FunctionCall datasetLoopStartFunctionCall, FunctionCall datasetLoopEndFunctionCall,
                                            String param, String entityName, String dataAttrsVar, String nodeDataVar,
                                            String nodeDataLoopVar) {
        datasetLoopStartFunctionCall.getOverrideEntityData().append("overrideEntityAttrsFromDataset(")
            .append("$" + entityName).append(", ").append(Utils.quoted(entityName)).append(", ").append(dataAttrsVar).append(", ")
            .append(nodeDataVar).append("[").append(nodeDataLoopVar).append("]);");
        datasetLoopStartFunctionCall.getEntityParamsMap().put(entityName, param);
        datasetLoopEndFunctionCall.getRevertEntityData().append("restoreEntityAttrs(")
            .append("$" + entityName).append(", ").append(Utils.quoted(entityName)).append(", ")
            .append(dataAttrsVar).append(");");
        datasetLoopEndFunctionCall.getEntityParamsMap().put(entityName, param);
    }

    /**
     * Returns two code strings: the first saves each inline-parameter attribute under "__"+name
     * and sets the new value; the second restores the saved value only when the attribute still
     * holds the inline value, then deletes the copy. Expects one index in keywordEntitiesIndex per
     * entity, in the same order.
     */
    private List<String> getParametersFunctionCall(String fnCall,
                                                   List<Integer> keywordEntitiesIndex) {
        StringBuilder beforeFunctionCallOverrides = new StringBuilder();
        StringBuilder afterFunctionCallOverrides = new StringBuilder();
        int i = 0;
        Map<String, Map<String, String>> entitiesParameters = ScriptUtils.getKeywordEntitiesParametersNew(
            fnCall);
        for (String entity : entitiesParameters.keySet()) {
            int entityIndex = keywordEntitiesIndex.get(i++);
            String entityName = Expression.getEntityNoIx(entity);
            Map<String, String> attributes = entitiesParameters.get(entity);
            for (String attribute : attributes.keySet()) {
                beforeFunctionCallOverrides.append("$s." + entityName + "[" + entityIndex + "].__" + attribute +
                    "=$s." + entityName + "[" + entityIndex + "]." + attribute + ";");
                beforeFunctionCallOverrides.append(
                    "$s." + entityName + "[" + entityIndex + "]." + attribute + "=" + attributes.get(
                        attribute) + ";");
                afterFunctionCallOverrides.append(
                    "if($s." + entityName + "[" + entityIndex + "]." + attribute + "==" + attributes.get(
                        attribute) + "){");
                afterFunctionCallOverrides.append("$s." + entityName + "[" + entityIndex + "]." + attribute + "=$s." + entityName + "[" + entityIndex + "].__" + attribute +
                    ";");
                afterFunctionCallOverrides.append("delete $s." + entityName + "[" + entityIndex + "].__" + attribute + ";");
                afterFunctionCallOverrides.append("}");
            }
        }
        return Arrays.asList(beforeFunctionCallOverrides.toString(), afterFunctionCallOverrides.toString());
    }

    /**
     * Maps the name used in the title to the path's current entity name, then to its id in the
     * combo; null when the entity is not in the combo.
     */
    private Integer getEntityId(String origEntityName, ComboPath cp) {
        String curEntityName = cp.getPath().getCurrentEntityName(origEntityName);

        return cp.getCurrentEntityIds().get(curEntityName);
    }

    /**
     * Takes a copy of the object store's entities and, for each entity type with field
     * information, removes mutable properties according to its definitions.
     */
    public Map<String, List<Entity>> getEntityImmutableCombos(
        Map<String, Map<String, PropertyDef>> entityDefs,
        Map<String, EntityField> entityFields) {
        ObjectStore objectStore = comboPath.getObjectStore();
        Map<String, List<Entity>> copy = objectStore.getCopy().getObjects();

        for (String entityName : copy.keySet()) {
            EntityField entityField = entityFields.get(entityName);
            if (entityField == null) continue;
            for (Entity entity : copy.get(entityName)) {
                EntityField.removeMutablesFromCombo(entity.getProperties(), entityDefs.get(entityName));
            }
        }
        return copy;
    }

    /**
     * Runs a normal traversal on this instance before returning the map it fills.
     */
    public Map<String, Set<String>> getFunctionDefs() {
        getScriptRecursive(comboPath, true, false);
        return functionDefs;
    }

    public List<Map<String, Object>> getKeywordSequence() {
        getScriptRecursive(comboPath, true, false);
        return keywordSequence;
    }

    public Set<String> getSystemKeywords() {
        return systemKeywords;
    }

    public Map<String, String> getKeywordIds() {
        return keywordIds;
    }

    /**
     * Desktop runs include shared script files, while web runs inline the bundled JavaScript; then
     * the step index starts at tfcStartIx, or one past it when running from the next step.
     */
    private String getFunctionDefs(int tfcStartIx, boolean isValidation) {
        StringBuilder sb = new StringBuilder();

        if (!TFCConfig.isTFCWeb()) {
            sb.append("_include(\"sahi_tfc_common.flowcharts.sah\");\n");
            sb.append("_includeOnce(\"" + Utils.sanitizeFileName(flowChartName) + ".flowcharts.sah\")\n");
            sb.append("_include(\"sahi_tfc_external_variables.flowcharts.sah\")\n\n");
        } else {
            sb.append(getCommonJS());
            sb.append(getGlobalIncludeJS() + "\n");
        }
        if (isRunFromNext) {
            tfcStartIx++;
        }
        sb.append("var $__tfcix=" + tfcStartIx + ";\n");
        sb.append("var $__tfc_validation=false;\n");
        sb.append("var $__tfc_callKeywordNestingDepth=0;\n");
        // Validation scripts also declare the map that collects validated attributes.
        if (isValidation || isValidValidation) {
            sb.append("$__validation_attrs = {};\n");
        }
        return sb.toString();
    }

    /**
     * Fills functionDefsMap with the definitions of the keywords the script uses, called paths,
     * callback keywords and validation group functions, in that order.
     */
    private void getFunctionDefsMap(Project project,
                                    boolean isValidation, Map<String, String> functionDefsMap,
                                    Map<String, Object> externalCombo, String tfcKey) {
        List<String> entityNames = comboPath.getAllEntityNames();
        Map<String, EntityType> entityAttributesById = project.getEntityTypes(entityNames);
        Collection<Keyword> keywords;
        if (project.isOffline()) {
            // Offline projects load only keywords named during traversal; online projects go
            // through every keyword.
            keywords = project.getOfflineKeywords(keywordNames).values();
        } else {
            keywords = project.getKeywords().values();
        }
        Map<String, Screen> screens = project.getScreens();
        for (Keyword keyword : keywords) {
            // A run-this script for one keyword defines only that keyword.
            if (isRunThis && keywordName != null && !keywordName.equals(keyword.getTitle())) {
                continue;
            }
            addFunctionDefinition(keyword, functionDefsMap, screens, entityAttributesById, isValidation, project, externalCombo, tfcKey, true);
        }
        functionDefsMap.putAll(callPathFunctionDefs);
        if (flowChartFunctionNames != null) {
            for (String fnName : callPathFunctionDefs.keySet()) {
                flowChartFunctionNames.put(fnName, fnName);
            }
        }

        // Callback keywords are defined after the normal ones; in a callback script only its own
        // keyword is defined, with index logs.
        if (!callbackKeywords.isEmpty()) {
            Collection<Keyword> cbKeywords = project.getCallBackKeywords(callbackKeywords).values();
            for (Keyword keyword : cbKeywords) {
                if (isCallbackScript() && !keyword.getTitle().equals(keywordName)) {
                    continue;
                }
                addFunctionDefinition(keyword, functionDefsMap, screens, entityAttributesById, isValidation, project, externalCombo, tfcKey, isCallbackScript());
            }
        }

        if (isValidation && validationBoundaries.size() > 0) {
            Map<String, String> vbFnDefsMap = makeValidationGroupFunction(screens, entityAttributesById, keywords);
            functionDefsMap.putAll(vbFnDefsMap);
        }

    }

    /**
     * Defines one keyword once per map. Definitions of keywords called from its steps follow.
     * Non-overridden keywords in suite mode go to the shared default combo; others stay in this
     * map and this generator's step and include maps.
     */
    private void addFunctionDefinition(Keyword keyword, Map<String, String> functionDefsMap, Map<String, Screen> screens,
                                       Map<String, EntityType> entityAttributesById, boolean isValidation, Project project,
                                       Map<String, Object> externalCombo, String tfcKey, boolean addFunctionDefinition) {
        String fnName = getKeywordFunctionName(keyword);
        if (flowChartFunctionNames != null) {
            flowChartFunctionNames.put(fnName, fnName);
        }
        String finalFnName = fnName;
        // Picks out the calls of this function: for text holding "if(" and a second "(", such as
        // "if(Name($a))", the name between the first two parentheses is taken, otherwise the text
        // before the first "("; matching ignores case.
        List<String> fnCalls = functionCalls.stream()
            .map(fnArr -> {
                String fn = fnArr.getInnerCallStr();
                int startIndex = fn.indexOf("(");
                int endIndex = fn.indexOf("(", startIndex + 1);
                int ifIndex = fn.indexOf("if(");
                if (startIndex != -1) {
                    if (endIndex != -1 && ifIndex != -1) {
                        fn = fn.substring(startIndex + 1, endIndex);
                    } else {
                        fn = fn.substring(0, startIndex);
                    }
                }
                return fn;
            })
            .filter(f -> f.equalsIgnoreCase(finalFnName))
            .collect(Collectors.toList());
        // A name already in the map is not rebuilt, which also stops recursive definition of step
        // keywords that were already defined.
        if (!functionDefsMap.containsKey(fnName)) {
            Set<String> fnGlobalSteps = new HashSet<String>();
            Map<String, String> fnIncludeResourceFiles = new ConcurrentHashMap<String, String>();
            String fnDef = makeNormalFunction(screens, entityAttributesById, keyword, project, externalCombo, fnGlobalSteps, isValidation, addFunctionDefinition, fnIncludeResourceFiles)
                .toString();
            // When the calls spell the name in a different case, the definition is renamed to the
            // first call's spelling.
            if (!fnCalls.isEmpty() && !fnName.equals(fnCalls.get(0))) {
                fnDef = fnDef.replace(fnName, fnCalls.get(0));
            }
            // Step keywords found while building this definition are defined next, and the list is
            // cleared first because the recursion can add to it.
            if (!stepFunctionCalls.isEmpty()) {
                Collection<Keyword> callKeywords = project.getOfflineKeywords(stepFunctionCalls).values();
                stepFunctionCalls.clear();
                for (Keyword callKeyword: callKeywords) {
                    addFunctionDefinition(callKeyword, functionDefsMap, screens, entityAttributesById, isValidation, project, externalCombo, tfcKey, true);
                }
            }

            // Validation runs and overridden keywords keep their definitions local; others go to
            // the suite's default combo.
            if (!keyword.isOverridden() && !isValidation && tfcKey != null) {
                addDefaultFunctionDef(tfcKey, fnName, fnDef);
                if(!fnGlobalSteps.isEmpty())
                    addDefaultGlobalSteps(tfcKey, fnName, fnGlobalSteps);
                addIncludeResourceFiles(tfcKey, fnName, fnIncludeResourceFiles);
            } else {
                functionDefsMap.put(fnName, fnDef);
                globalSteps.put(fnName, fnGlobalSteps);
                includeResourceFiles.put(fnName, fnIncludeResourceFiles);
            }

            // Validation runs also get the keyword's Verify_Validations_ function.
            if (isValidation) {
                String validationFnName = "Verify_Validations_" + fnName;
                String validationFnDef = makeValidationFunction(screens, entityAttributesById,
                    keyword, externalCombo).toString();
                functionDefsMap.put(validationFnName, validationFnDef);
            }
        }
    }


    /**
     * Stores a definition under the suite's default combo; expects the suite entry to have been
     * created by getScriptInfo.
     */
    private void addDefaultFunctionDef(String tfcKey, String functionName, String functionDef) {
        if (tfcKey == null || functionName == null || functionDef == null) {
            return;
        }
        Map<String, Map<String, String>> comboFunctionDef = suiteFunctionDefs.get(tfcKey);
        if (!comboFunctionDef.containsKey(DEFAULT_COMBO)) {
            comboFunctionDef.put(DEFAULT_COMBO, new ConcurrentHashMap<String, String>());
        }
        Map<String, String> defaultFunctionDef = comboFunctionDef.get(DEFAULT_COMBO);
        defaultFunctionDef.put(functionName, functionDef);
    }

    private void addDefaultGlobalSteps(String tfcKey, String functionName, Set<String> fnGlobalSteps) {
        if (tfcKey == null || functionName == null || fnGlobalSteps == null) {
            return;
        }
        Map<String, Map<String, Set<String>>> comboGlobalSteps = suiteGlobalSteps.get(tfcKey);
        if (!comboGlobalSteps.containsKey(DEFAULT_COMBO)) {
            comboGlobalSteps.put(DEFAULT_COMBO, new ConcurrentHashMap<String, Set<String>>());
        }
        Map<String, Set<String>> defaultFunctionDef = comboGlobalSteps.get(DEFAULT_COMBO);
        defaultFunctionDef.put(functionName, fnGlobalSteps);
    }

    private void addIncludeResourceFiles(String tfcKey, String functionName, Map<String, String> fnIncludeResourceFiles) {
        if (tfcKey == null || functionName == null || fnIncludeResourceFiles == null) {
            return;
        }
        Map<String, Map<String, Map<String, String>>> comboIncludeResourceFiles = suiteIncludeResourceFiles.get(tfcKey);
        if (!comboIncludeResourceFiles.containsKey(DEFAULT_COMBO)) {
            comboIncludeResourceFiles.put(DEFAULT_COMBO, new ConcurrentHashMap<String, Map<String, String>>());
        }
        Map<String, Map<String, String>> defaultFunctionDef = comboIncludeResourceFiles.get(DEFAULT_COMBO);
        defaultFunctionDef.put(functionName, fnIncludeResourceFiles);
    }

    public static synchronized void addIncludeResourceFiles(String tfcKey, String functionName, String scriptIncludeResourceFile) {
        addIncludeResourceFiles(tfcKey, functionName, scriptIncludeResourceFile, false);
    }

    /**
     * Records an include file for a function under the suite's default combo; when the suite has
     * no entry yet, one is created only with createDefault, otherwise the call does nothing.
     */
    public static synchronized void addIncludeResourceFiles(String tfcKey, String functionName, String scriptIncludeResourceFile, boolean createDefault) {
        if (tfcKey == null || suiteIncludeResourceFiles == null || functionName == null || scriptIncludeResourceFile == null) {
            return;
        }
        Map<String, Map<String, Map<String, String>>> comboIncludeResourceFiles = suiteIncludeResourceFiles.get(tfcKey);
        if (comboIncludeResourceFiles == null) {
            if (createDefault) {
                suiteIncludeResourceFiles.put(tfcKey, new ConcurrentHashMap<String, Map<String, Map<String, String>>>());
                comboIncludeResourceFiles = suiteIncludeResourceFiles.get(tfcKey);
            } else {
                return;
            }

        }
        if (!comboIncludeResourceFiles.containsKey(DEFAULT_COMBO)) {
            comboIncludeResourceFiles.put(DEFAULT_COMBO, new ConcurrentHashMap<String, Map<String, String>>());
        }
        Map<String, Map<String, String>> defaultFunctionDef = comboIncludeResourceFiles.get(DEFAULT_COMBO);
        if (!defaultFunctionDef.containsKey(functionName)) {
            defaultFunctionDef.put(functionName, new ConcurrentHashMap<String, String>());
        }
        // Only the key is read; the value is a placeholder.
        defaultFunctionDef.get(functionName).put(scriptIncludeResourceFile, "dummy");
    }

    /**
     * Copies the accessors property of the first combo instance of each entity type into that
     * type's attribute accessors.
     */
    private void updateAccessorsFromImmutable(Map<String, EntityType> entityAttributesById) {
        if (combos != null) {
            for (String key : entityAttributesById.keySet()) {
                EntityType entityType = entityAttributesById.get(key);
                String name = entityType.getName();
                List<Entity> entityArr = combos.get(name);
                if (entityArr != null && !entityArr.isEmpty()) {
                    Object accessorObj = entityArr.get(0).getProperty("accessors");
                    entityType.updateAttributeAccessors(accessorObj);
                }
            }
        }
    }

    /**
     * The name's prefix depends on whether the keyword is a callback or a system keyword.
     */
    private String getKeywordFunctionName(Keyword keyword) {
        String keywordTitle = keyword.getTitle();
        return ScriptUtils.makeFunctionName(keywordTitle, getFunctionNamePrefix(keyword), isSystemKeyword(keyword));
    }

    public List<String> getDataOverrides() {
        return dataOverrides;
    }

    /**
     * Reads the bundled common JavaScript from the class path, setting up a file system first for
     * that playback mode; returns null after printing the error on failure.
     */
    public static String getCommonJS() {
        try {
            URL res = EntityGenerator.class.getClassLoader().getResource("sahi_tfc_common.js");

            if (Utils.isAntPlayback()) {
                Utils.createFileSystem(res);
            }
            Path filePath = Paths.get(res.toURI());
            return Utils.readFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getGlobalIncludeJS() {
        try {
            URL res = EntityGenerator.class.getClassLoader().getResource("sahi_global_include.js");
            Path filePath = Paths.get(res.toURI());
            return Utils.readFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a keyword's JavaScript function: one "$"-prefixed parameter per keyword parameter,
     * group logs around the steps, optional index logs, then any return step after the group end
     * so the group closes before returning.
     */
    private StringBuilder makeNormalFunction(Map<String, Screen> screens,
                                             Map<String, EntityType> entityAttributesById,
                                             Keyword keyword, Project project,
                                             Map<String, Object> externalCombo,
                                             Set<String> fnGlobalSteps, boolean isValidation, boolean isAddKeywordIndexLogs,
                                             Map<String, String> fnIncludeResourceFiles) {
        StringBuilder sb = new StringBuilder();
        String keywordTitle = keyword.getTitle();
        String functionName = getKeywordFunctionName(keyword);
        sb.append("function " + functionName + "(");
        List<KeywordParameter> kParams = keyword.getParameters();
        for (int i = 0; i < kParams.size(); i++) {
            KeywordParameter kParam = kParams.get(i);
            if (i != 0)
                sb.append(", ");
            sb.append("$" + kParam.getEntityName(entityAttributesById));
        }
        sb.append(") {\n");
        if (isAddKeywordIndexLogs)
            sb.append(
                "  if (!$__tfc_validation) _tfcLog($__tfcix+ \"__tfcstart__:" + functionName
                    + "\", \"NO_LOG\");\n");
        sb.append("  if (!$__tfc_validation) _tfcLog(\"" + Utils.escapeDoubleQuotesAndBackSlashes(keywordTitle) + "\", \"GROUP_START\");\n\n");

        // The step list depends on the combo's entity conditions and external parameters.
        List<KeywordStep> steps = keyword
            .getStepsForCombo(entityAttributesById, screens, entityConditions, externalCombo);
        HashSet<String> includeScripts = new HashSet<>();
        String scriptDir = project.getScriptDir();
        String projectFilePath = project.getFilePath();
        StringBuilder returnStep = new StringBuilder();
        // A run-this script with selected steps emits only those step indexes; out-of-range
        // indexes are skipped.
        if (isRunThis && selectedStepsIndex != null
            && (keywordName == null || keywordName.equals(keyword.getTitle()))) {
            for (int index : selectedStepsIndex) {
                if (index < steps.size()) {
                    sb.append(getStepScript(steps.get(index), screens, entityAttributesById,
                        includeScripts, fnGlobalSteps, scriptDir, projectFilePath, returnStep, fnIncludeResourceFiles, project));
                }
            }
        } else {
            for (KeywordStep step : steps) {
                // Steps are told whether this is a validation script before their code is made.
                step.setValidation(isValidValidation || isValidation);
                sb.append(getStepScript(step, screens, entityAttributesById, includeScripts,
                    fnGlobalSteps, scriptDir, projectFilePath, returnStep, fnIncludeResourceFiles, project));
            }
        }

        if (isAddKeywordIndexLogs)
            sb.append(
                "  if (!$__tfc_validation) { _tfcLog($__tfcix+ \"__tfcend__\", \"NO_LOG\");  $__tfcix++;  }");
        sb.append("\n  if (!$__tfc_validation) { _tfcLog(\"\", \"GROUP_END\"); }\n");
        if (returnStep.length() != 0) {
            sb.append(returnStep);
        }
        sb.append("}\n\n");
        return sb;
    }

    /**
     * Returns the code of one step wrapped in step group logs; commented steps give nothing,
     * return steps go into returnStep, and include steps go only into fnGlobalSteps.
     */
    private StringBuilder getStepScript(KeywordStep step, Map<String, Screen> screens,
                                        Map<String, EntityType> entityAttributesById, Set<String> includeScripts,
                                        Set<String> fnGlobalSteps, String scriptDir, String projectFilePath,
                                        StringBuilder returnStep, Map<String, String> fnIncludeResourceFiles,
                                        Project project) {
        StringBuilder sb = new StringBuilder();
        step.setEnglishStepEnabled(isEnglishStepEnabled);
        if (!step.isCommented()) {
            if (step.isReturn()) {
                returnStep.append(step.getStepScript(fnIncludeResourceFiles));
            } else if (step.isIncludeStep()) {
                String script = step.getScriptPath();
                if (!fnGlobalSteps.contains(script)) {
                    fnGlobalSteps.add(step.getStepScript(fnIncludeResourceFiles).toString());
                }
            } else {
                sb.append("  _tfcLog(\"")
                    .append(Utils.escapeDoubleQuotesAndBackSlashes(step.getLogStep(entityAttributesById, screens)))
                    .append("\", \"STEP_GROUP_START\");\n");
                // A step that calls another keyword records its function name and queues the
                // keyword for definition once.
                if (step.isKeywordStep()) {
                    Keyword stepKeyword = project.getKeyword(step.getAction());
                    boolean isStepKeywordSystem = isSystemKeyword(stepKeyword);
                    functionCallsFromKeywords.add(ScriptUtils.makeFunctionName(step.getAction(), isStepKeywordSystem));
                    String action = step.getAction();
                    // Avoid adding the same keyword twice
                    if (!keywordNames.contains(action)) {
                        stepFunctionCalls.add(action);
                        keywordNames.add(action);
                    }
                    // In run-this scripts a called keyword is queued even if its name is already
                    // known, since only selected keywords get definitions.
                    if (isRunThis && !stepFunctionCalls.contains(action)) {
                        stepFunctionCalls.add(action);
                        if (!keywordNames.contains(action)) {
                            keywordNames.add(action);
                        }
                    }
                } else if (step.isCustomFunctionStep()) {
                    // The include for a custom function script becomes a global step once per
                    // script path within this keyword.
                    String customFnsScriptPath = step.getScriptPath();
                    if (!includeScripts
                        .contains(customFnsScriptPath)) {//don't add the same include script again
                        includeScripts.add(customFnsScriptPath);
                        String includeStepScript = ScriptUtils
                            .getStepForCustomFnsScriptPath(customFnsScriptPath, scriptDir,
                                projectFilePath, fnIncludeResourceFiles);
                        fnGlobalSteps.add(includeStepScript);
                    }
                    functionCallsFromKeywords.add(step.getAction());
                }
                sb.append(step.getStepScript(fnIncludeResourceFiles));
                sb.append("  _tfcLog(\"\", \"GROUP_END\");\n\n");
            }
        }
        return sb;
    }

    /**
     * Builds a Verify_Validations_ function that lists, for each value-setting step whose first
     * two parameters are not in text mode, the field accessor, message accessor, entity and
     * attribute name, then runs the validation tests against the normal function.
     */
    private StringBuilder makeValidationFunction(Map<String, Screen> screens,
                                                 Map<String, EntityType> entityAttributesById,
                                                 Keyword keyword, Map<String, Object> externalCombo) {
        StringBuilder sb = new StringBuilder();
        String normalFunctionName = ScriptUtils.makeFunctionName(keyword.getTitle());
        sb.append("function Verify_Validations_" + normalFunctionName + "(");
        List<KeywordParameter> kParams = keyword.getParameters();
        for (int i = 0; i < kParams.size(); i++) {
            KeywordParameter kParam = kParams.get(i);
            if (i != 0)
                sb.append(", ");
            String entityName = kParam.getEntityName(entityAttributesById);
            sb.append("$" + entityName);
        }
        sb.append(") {\n");
        sb.append("  var ar = [];\n");

        // Step names are filled in before the steps are read.
        keyword.populateStepNames(entityAttributesById, screens);
        List<KeywordStep> steps = keyword
            .getStepsForCombo(entityAttributesById, screens, entityConditions, externalCombo);

        for (KeywordStep step : steps) {
            if (step.isCommented()) continue;
            if (!validationActionAPIs.contains(step.getAction())) continue;

            // Needs at least two step parameters: the target field and the value's attribute.
            if (step.getStepParameters() == null || step.getStepParameters().size() < 2) continue;
            KeywordStepParameter stepParameter0 = step.getStepParameters().get(0);
            KeywordStepParameter stepParameter1 = step.getStepParameters().get(1);

            if (stepParameter0.isTextParamMode() || stepParameter1.isTextParamMode()) continue;

            sb.append("  ar.push([$").append(stepParameter0.getEntityName()).append(".accessors.")
                .append(stepParameter0.getAttributeId()).append("[")
                .append(stepParameter0.getAccessorIndex()).append("]")
                .append(".accessor()").append(", $").append(stepParameter0.getEntityName())
                .append(".accessors.").append(stepParameter0.getAttributeId()).append("[")
                .append(stepParameter0.getAccessorIndex()).append("]").append(".messageAccessor(), $")
                .append(stepParameter0.getEntityName()).append(", ")
                .append(Utils.toJSON(stepParameter1.getAttributeName())).append("]);");
            sb.append("\n");
        }
        sb.append("  _tfc_runValidationTests(" + normalFunctionName + ", arguments, ar);\n");
        sb.append("}\n\n");
        return sb;
    }

    /**
     * Builds one Verify_Validations_Group_<start>_<end> function per validation boundary from the
     * keyword calls within that inclusive range of functionCalls. Its parameters are the distinct
     * entity arguments of those keywords.
     */
    private Map<String, String> makeValidationGroupFunction(Map<String, Screen> screens,
                                                            Map<String, EntityType> entityAttributesById,
                                                            Collection<Keyword> keywords) {
        Map<String, String> fnDefsMap = new LinkedHashMap<>();

        for (int[] bounds : validationBoundaries) {
            Set<String> hsArgs = new LinkedHashSet<>();
            StringBuilder sbParams = new StringBuilder();
            StringBuilder sbOverrides = new StringBuilder();
            StringBuilder sbFnCalls = new StringBuilder();
            StringBuilder sb = new StringBuilder();

            // Both ends are inclusive; each call is matched to keywords by the text before its
            // first "(".
            for (int i = bounds[0]; i <= bounds[1]; i++) {
                String callStr = functionCalls.get(i).getCallStr();
                int parenIx = callStr.indexOf("(");
                String fnName = parenIx == -1 ? callStr : callStr.substring(0, parenIx);
                for (Keyword keyword : keywords) {
                    String normalFunctionName = ScriptUtils.makeFunctionName(keyword.getTitle());
                    if (normalFunctionName.equals(fnName)) {
                        if (sbParams.length() > 0)
                            sbParams.append(", ");
                        if (sbFnCalls.length() > 0)
                            sbFnCalls.append(", ");
                        List<KeywordParameter> kParams = keyword.getParameters();
                        StringBuilder sbParamArgs = new StringBuilder();
                        for (int j = 0; j < kParams.size(); j++) {
                            KeywordParameter kParam = kParams.get(j);
                            if (j != 0)
                                sbParamArgs.append(", ");
                            String entityName = kParam.getEntityName(entityAttributesById);
                            sbParamArgs.append("$" + entityName);
                            hsArgs.add("$" + entityName);
                        }
                        sbParams.append("[" + sbParamArgs + "]");

                        keyword.populateStepNames(entityAttributesById, screens);
                        for (KeywordStep step : keyword.getSteps()) {
                            if (step.isCommented()) continue;
                            if (!validationActionAPIs.contains(step.getAction())) continue;

                            if (step.getStepParameters() == null || step.getStepParameters().size() < 2) continue;
                            KeywordStepParameter stepParameter0 = step.getStepParameters().get(0);
                            KeywordStepParameter stepParameter1 = step.getStepParameters().get(1);

                            if (stepParameter0.isTextParamMode() || stepParameter1.isTextParamMode()) continue;

                            String messageAccessorCode = stepParameter0.getMessageAccessorCode();
                            // A blank message accessor becomes the literal null in the generated
                            // code.
                            if (Utils.isBlankOrNull(messageAccessorCode, true)) messageAccessorCode = "null";

                            sbOverrides.append("  ar.push(["
                                + stepParameter0.getAccessorCode() + ", "
                                + messageAccessorCode + ", $"
                                + stepParameter0.getEntityName() + ", "
                                + Utils.toJSON(stepParameter1.getAttributeName()) + "]);\n");
                        }
                        sbFnCalls.append(normalFunctionName);
                    }
                }
            }
            String fnName = "Verify_Validations_Group_" + bounds[0] + "_" + bounds[1];

            sb.append("function " + fnName + "(");

            sb.append(String.join(", ", hsArgs));
            sb.append(") {\n");
            sb.append("  var ar = [];\n");
            sb.append(sbOverrides);
            // E.g. keywords A($user) and B($user, $order) give _tfc_runValidationTests([A, B],
            // [[$user], [$user, $order]], ar).
            sb.append("  _tfc_runValidationTests([" + sbFnCalls.toString() + "], [" + sbParams.toString() + "], ar);\n");
            sb.append("}\n\n");

            fnDefsMap.put(fnName, sb.toString());
        }
        return fnDefsMap;
    }

    public List<FunctionCall> getFunctionCalls() {
        return functionCalls;
    }

    public List<String> getKeywordNames() {
        return keywordNames;
    }

    public Map<String, String> getCallPathFunctionDefs() {
        return callPathFunctionDefs;
    }

    public Map<String, List<Entity>> getCombos() {
        return combos;
    }


    public void setRunTillHere(boolean runTillHere) {
        this.isRunTillHere = runTillHere;
    }

    public void setRunThis(boolean runThis) {
        this.isRunThis = runThis;
    }

    public void setNodesDataSetRowIndex(Map<String, String> nodesDataSetRowIndex) {
        this.nodesDataSetRowIndex = nodesDataSetRowIndex;
    }


    public void setRunFromNext(boolean runFromNext) {
        this.isRunFromNext = runFromNext;
    }


    public void setRunAllRows(boolean runAllRows) {
        this.runAllRows = runAllRows;
    }

    /**
     * Any of the three run modes makes this a debug script, which disables callbacks and test case
     * markers and allows per-node start rows.
     */
    public boolean isDebugScript() {
        return isRunThis || isRunTillHere || isRunFromNext;
    }

    public boolean isCallbackScript() {
        return isRunThis && "callback".equals(scriptType);
    }

    public String getKeywordName() {
        return keywordName;
    }

    public void setKeywordName(String keywordName) {
        this.keywordName = keywordName;
    }

    public List<String> getCallbackKeywords() {
        return callbackKeywords;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    public Map<String, String> getFlowChartFunctionNames() {
        return flowChartFunctionNames;
    }

    public String getFlowChartName() {
        return flowChartName;
    }

    public String getFunctionNamePrefix(Keyword keyword) {
        return getFunctionNamePrefix(keyword.isCallback(), isSystemKeyword(keyword));
    }

    /**
     * True for a keyword flagged as system, or one whose title this generator added for login,
     * logout or navigation; false for null.
     */
    public boolean isSystemKeyword(Keyword keyword) {
        if (keyword == null) {
            return false;
        }
        return keyword.getIsSystemKeyword() == Boolean.TRUE || systemKeywords.contains(keyword.getTitle());
    }

    public String getFunctionNamePrefix(boolean isCallback, boolean isSystemKeyword) {
        return ScriptUtils.getFunctionNamePrefix(isCallback, isSystemKeyword);
    }

    public void setEnglishStepEnabled(boolean isEnglishStepEnabled) {
        this.isEnglishStepEnabled = isEnglishStepEnabled;
    }
}
