/*
 * Assembles the text of a generated test script from function definitions, entity data, data
 * overrides, screen data and an ordered list of FunctionCall steps. getCommonPart writes the
 * shared prefix. getScript, getRunThisScript, getRunTillScript and getRunFromNextScript then
 * append a call section for a full run, a single step, a run up to a step, or a run that resumes
 * after a step. Fields are filled through setters before any script is built: populateData needs
 * combos, and getCommonPart needs dataOverrides set. The step-selection methods count only
 * non-dummy calls as steps and follow dummy markers for dataset loops, if/else blocks and
 * path-call ends. They keep a stack of parameter maps for nested path calls and balance braces
 * through the shared bracketOpenedCount field.
 */
package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.Entity;
import com.peldedex.testpaths.Screen;
import com.peldedex.testpaths.ScriptUtils;
import com.peldedex.testpaths.TFCConstant;
import com.peldedex.testpaths.entityfields.EntityField;
import com.peldedex.valai.core.util.Utils;
import com.veltenia.webapp.model.Artifact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ScriptInfo {

	/**
	 * Name of the script variable that getCommonPart assigns screenData to; it is static and
	 * mutable, so changing it affects every instance.
	 */
	public static String screenVariable = "$_fcScreens";
	
	/**
	 * Definitions text appended as-is in the Functions section, after the global steps.
	 */
	protected String functionDefs;

	/**
	 * Function name to definition text; the lookup source for every definitions pass below.
	 */
	protected Map<String, String> functionDefsMap = new HashMap<>();

	/**
	 * Rebuilt by setAllFunctionsDefinitions; getCommonPart only tests it for emptiness to decide
	 * whether to add the override include.
	 */
	protected String allFunctionDefinitions;

	/**
	 * Keyed by entity type; the keys choose which artifacts getEntityFields turns into
	 * EntityFields.
	 */
	protected Map<String, List<Entity>> combos;
	
	/**
	 * Data script produced by populateData, written inside a guard that runs only when $s is not
	 * yet defined.
	 */
	protected String combosWithData;

	/**
	 * Ordered steps mixed with dummy marker calls (loop start/end, if/else start/end, path-call
	 * end); the marker calls are not counted as steps.
	 */
	protected List<FunctionCall> functionCalls;
	
	/**
	 * Function names that keyword steps can call; getFunctionCallFromKeywordsDefinitions uses them
	 * to pull in further definitions.
	 */
	protected List<String> functionCallsFromKeywords;

	protected List<String> pathSubLabels;
	
	/**
	 * Each entry is written on its own line in the Data Overrides section; it must be set before
	 * getCommonPart runs because that method iterates it directly.
	 */
	private List<String> dataOverrides;
		
	private String comboPathName;
	
	protected List<int[]> validationBoundaries;
	
	private String mode;
	
	private String applicationPath;
	
	/**
	 * Used to build the include file name "<scriptName>.override.flowcharts.sah".
	 */
	protected String scriptName;
	
	/*Run till steps variables*/
	protected boolean isRunTillHere = false;
	
	/**
	 * Passed to ScriptUtils for entity data and screen data, and read for ENV_VAR by
	 * setSahiSuiteInfo; stays null until setExtraParametersMap is called.
	 */
	protected Map<String, Object> extraParametersMap = null;
	
	/*for global steps*/
	protected HashSet<String> globalSteps = new HashSet<>();
	/**
	 * Filled by setGlobalIncludeResourceFiles, which merges several maps into this one.
	 */
	protected Map<String, String> globalIncludeResourceFiles = new ConcurrentHashMap<>();
	
	/**
	 * Script literal assigned to screenVariable; the Screens section is written only when this is
	 * non-empty.
	 */
	protected String screenData;
	/**
	 * Each entry becomes one _addToSuiteInfo call in the common part.
	 */
	protected Map<String, String> sahiSuiteInfo = new HashMap<>();
	
	/**
	 * When false, the single-step and run-from outputs add a break so that a re-entered dataset
	 * loop makes only one pass.
	 */
	private boolean runAllRows = false;
	
	/**
	 * Read under the keys onScriptEnd, onScriptError and onScriptFailure to emit handlers; all
	 * values are scanned for definitions.
	 */
	protected Map<String, FunctionCall> callBackFnCalls;

	public void setExtraParametersMap(Map<String, Object> extraParametersMap) {
		this.extraParametersMap = extraParametersMap;
	}
	
	public String getFunctionDefs() {
		return functionDefs;
	}

	public void setFunctionDefs(String functionDefs) {
		this.functionDefs = functionDefs;
	}
	
	public Map<String, String> getFunctionDefsMap() {
		return functionDefsMap;
	}

	public void setFunctionDefsMap(Map<String, String> functionDefsMap) {
		this.functionDefsMap = functionDefsMap;
	}

	public List<FunctionCall> getFunctionCalls() {
		return functionCalls;
	}

	public void setFunctionCalls(List<FunctionCall> functionCalls) {
		this.functionCalls = functionCalls;
	}
	
	public void setFunctionCallsFromKeywords(List<String> functionCallsFromKeywords) {
		this.functionCallsFromKeywords = functionCallsFromKeywords;
	}

	public void setPathSubLabels(List<String> pathSubLabels) {
		this.pathSubLabels = pathSubLabels;
	}

	public List<String> getPathSubLabels() {
		return pathSubLabels;
	}

	public void setValidationBoundaries(List<int[]> validationBoundaries) {
		this.validationBoundaries = validationBoundaries;
	}

	public Map<String, List<Entity>> getCombos() {
		return combos;
	}
	
	public void setCombos(Map<String, List<Entity>> combos) {
		this.combos = combos;
	}
	
	public void setRunTillHere(boolean isRunTillHere) {
		this.isRunTillHere = isRunTillHere;
	}
	
	public boolean isRunTillHere() {
		return isRunTillHere;
	}
	
	public HashSet<String> getGlobalSteps() {
		return globalSteps;
	}

	public void setGlobalSteps(HashSet<String> globalSteps) {
		this.globalSteps = globalSteps;
	}

	/**
	 * Adds every inner set to the existing globalSteps instead of replacing it, so repeated calls
	 * accumulate and duplicates collapse.
	 */
	public void setGlobalSteps(Map<String, Set<String>> globalSteps) {
		for(String key: globalSteps.keySet()) {
			this.globalSteps.addAll(globalSteps.get(key));
		}
	}
	
	/**
	 * Merges every inner map into one; when an inner key repeats, the later map's value wins.
	 */
	public void setGlobalIncludeResourceFiles(Map<String, Map<String, String>> globalIncludeResourceFiles) {
		for(String key: globalIncludeResourceFiles.keySet()) {
			this.globalIncludeResourceFiles.putAll(globalIncludeResourceFiles.get(key));
		}
	}
	
	/**
	 * Any exception is printed and swallowed, which leaves combosWithData as it was; if it stays
	 * null, getCommonPart writes an empty Data section.
	 */
	public void populateData(Map<String, Artifact> entities) {
		try {
			this.combosWithData = populateDataForCombos(entities);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    public String getCombosWithData() {
    	return combosWithData;
    }

    public void setCombosWithData(String combosWithData) {
    	this.combosWithData = combosWithData;
    }
	
	private String populateDataForCombos(Map<String, Artifact> entities) throws Exception {
		List<EntityField> entityFields = getEntityFields(entities, combos);
		// Field data is generated with the current isRunTillHere flag and the extra parameters.
		return ScriptUtils.getEntitiesData(entityFields, combos, isRunTillHere, extraParametersMap);
	}
	
	/**
	 * Creates one EntityField for each combo key that has an artifact in entities; keys with no
	 * artifact are skipped without error.
	 */
	protected List<EntityField> getEntityFields(Map<String, Artifact> entities, Map<String, List<Entity>> entityCombos){
		List<EntityField> entityFields = new ArrayList<EntityField>();
		for(String entityType: entityCombos.keySet()) {
			Artifact artifact = entities.get(entityType);
			if(null != artifact) {
				EntityField entityField = new EntityField(artifact);
				entityFields.add(entityField);
			}
		}
		return entityFields;
	}
	
	/**
	 * Writes the sections in fixed order: functions, data, data overrides, screens, suite info,
	 * callbacks. Call sections are appended by the callers.
	 */
	private StringBuilder getCommonPart() {
		StringBuilder sb = new StringBuilder();

		sb.append("\n\n/*Functions Start*/\n\n");
		// Global steps come from a HashSet, so their order in the output is not defined.
		for(String step: globalSteps) {
			sb.append(step);
		}
		sb.append(functionDefs);
		// Recomputes allFunctionDefinitions from the current functionCalls. Only its emptiness
		// matters here, because the definitions themselves are included through the override file.
		setAllFunctionsDefinitions();
		if(allFunctionDefinitions != null && !allFunctionDefinitions.isEmpty()) {
			sb.append("_include(\"").append(scriptName).append(".override.flowcharts.sah\");\n"); 
		}
		sb.append("\n\n/*Functions End*/\n\n");

		sb.append("\n/*Data Start*/\n\n");
		if(null != combosWithData) {
			sb.append("if (typeof $s == 'undefined') {\n\n");
			sb.append(combosWithData);
			sb.append("\n\n}");
		}
		sb.append("\n\n/*Data End*/\n\n");
		
		sb.append("\n/*Data Overrides Start*/\n\n");
		// Each override is written verbatim followed by a newline.
		for(String dataOverride : dataOverrides) {
			sb.append(dataOverride + "\n");
		}
		sb.append("\n\n/*Data Overrides End*/\n\n");
		
		if(screenData != null && !screenData.isEmpty()) {
			sb.append("\n/*Screens Data Start*/\n\n");
			// For example, screenData "{a:1}" becomes "var $_fcScreens = {a:1};".
			sb.append("var ").append(screenVariable).append(" = ").append(screenData).append(";");
			sb.append("\n\n/*Screens Data End*/\n");
		}
		
		sb.append(getSahiSuiteInfo());
		addCallBackFunctionCalls(sb);
		
		return sb;
	}
	
	/**
	 * Handlers are emitted in a fixed order (end, error, failure), and only for keys that have a
	 * call.
	 */
	protected void addCallBackFunctionCalls(StringBuilder sb) {
		if(callBackFnCalls != null) {
			FunctionCall scriptEndFnCall = callBackFnCalls.get("onScriptEnd");
			FunctionCall scriptErrorFnCall = callBackFnCalls.get("onScriptError");
			FunctionCall scriptFailureFnCall = callBackFnCalls.get("onScriptFailure");
			
			if(scriptEndFnCall != null) {
				createCallbackFnCall(sb, "onScriptEnd", scriptEndFnCall);
			}
			if(scriptErrorFnCall != null) { 
				createCallbackFnCall(sb, "onScriptError", scriptErrorFnCall);
			}
			if(scriptFailureFnCall != null) {
				createCallbackFnCall(sb, "onScriptFailure", scriptFailureFnCall);
			}
		}
	}
	
	/**
	 * Emits an assignment such as "onScriptEnd = function($e) {...}". The body logs a marker line
	 * when TFC mode is on, wraps the call in GROUP_START and GROUP_END logs labelled from
	 * TFCConstant.callbackLabels, and returns false only for onScriptError.
	 */
	private void createCallbackFnCall(StringBuilder sb, String callbackFn, FunctionCall functionCall) {
	    sb.append("\n").append(callbackFn).append(" = ").append("function($e) {\n")
			    .append("  if(_sahi.isTFCModeEnabled()) _tfcLog($__tfcix+ \"__tfc__:").append(callbackFn).append("\", \"NO_LOG\");\n")
				.append("  _tfcLog(\"").append(TFCConstant.callbackLabels.get(callbackFn)).append("\", \"GROUP_START\");\n  ").append(functionCall.getCallStr()).append(";")
				.append("\n  _tfcLog(\"\", \"GROUP_END\");").append(callbackFn.equals("onScriptError") ? "\n  return false;" : "")
				.append("\n}");
	}

	/**
	 * Appends one definition per distinct called function name. An exact key match is tried first;
	 * if there is none, it falls back to a case-insensitive match.
	 */
	protected void getFunctionCallDefinitions(StringBuilder sb) {
		if(null == functionDefsMap || functionDefsMap.isEmpty()) {
			return;
		}		
		// Deduplicates on the spelling used at the call site, so "login" and "Login" can each
		// produce their own definition.
		Set<String> functionCallsSet = new HashSet<>();
		for(FunctionCall functionCall: functionCalls) {
			String fnName = getFunctionName(functionCall.getInnerCallStr());
			if(functionDefsMap.containsKey(fnName)) {
				if(!functionCallsSet.contains(fnName)) {
					functionCallsSet.add(fnName);
					sb.append(functionDefsMap.get(fnName));	
				}
			} else {
				// When several keys differ only by case, the first one in HashMap iteration order
				// is used, and that order is not defined.
				List<String> matchedFns = functionDefsMap.keySet().stream()
			            .filter(f -> f.equalsIgnoreCase(fnName))
			            .collect(Collectors.toList());
			    if(!matchedFns.isEmpty() ) {
			    	if(!functionCallsSet.contains(fnName)) {
						functionCallsSet.add(fnName);
						String fn = functionDefsMap.get(matchedFns.get(0));
						// Renames every whole-identifier occurrence of the stored name to the called spelling.
						// Example: stored "login", called "Login".
						fn = fn.replaceAll("(?<![\\w$])" + Pattern.quote(matchedFns.get(0)) + "(?![\\w$])", Matcher.quoteReplacement(fnName));
						sb.append(fn);	
					}
			    }
			}
		}	
	}
	
	/**
	 * Pulls in definitions reached through keyword functions, working through a queue of names.
	 * The queue starts with the called functions that have a definition.
	 */
	protected void getFunctionCallFromKeywordsDefinitions(StringBuilder sb) {
		if(null == functionCallsFromKeywords) {
			return;
		}		
		Set<String> functionCallsFromKeywordsSet = new HashSet<>(functionCallsFromKeywords);
		Set<String> functionCallsSet = new HashSet<>();
		for(FunctionCall functionCall: functionCalls) {
			String fnName = getFunctionName(functionCall.getInnerCallStr());
			if(functionDefsMap.containsKey(fnName)) {
				functionCallsSet.add(fnName);
			}
		}
		Queue<String> functionCallsQueue = new LinkedList<String>(functionCallsSet);
		while(!functionCallsQueue.isEmpty()) {
			String fnName = functionCallsQueue.poll();
			if(functionDefsMap.containsKey(fnName)) {
				for (String fnCallFromKeyword : functionCallsFromKeywordsSet) {	
					// A name counts as called when "  name(" with two leading spaces already
					// appears in sb, and as defined when "function name(" does. Because sb grows
					// as definitions are appended, each new definition can reveal further calls.
					if (sb.indexOf("function " + fnCallFromKeyword + "(") == -1
							&& sb.indexOf("  " + fnCallFromKeyword + "(") != -1) {
						functionCallsQueue.add(fnCallFromKeyword);
					}
				}
				// The polled function's own definition is appended only if it is referenced with
				// that indentation and not yet defined.
				if(sb.indexOf("function " + fnName + "(") == -1 && sb.indexOf("  " + fnName + "(") != -1) {
					sb.append(functionDefsMap.get(fnName));
				}
			}
		}
	}
	
	/**
	 * Extracts a function name from a call string. For "login(a)" it returns "login". For
	 * "if(check(x))" it returns "check", the text between the first and second "(". It returns ""
	 * when there is no "(".
	 */
	protected String getFunctionName(String fnCall) {
		int startIndex = fnCall.indexOf("(");  
		int endIndex = fnCall.indexOf("(", startIndex+1);
		int ifIndex = fnCall.indexOf("if(");
		String fnName = "";
		if(startIndex != -1) {
			// Both checks are needed: for "foo(bar(x))" there is a second "(" but no "if(", so the
			// result is "foo".
			if(endIndex != -1 && ifIndex != -1) {
				fnName = fnCall.substring(startIndex+1, endIndex);			
			}else {
				fnName = fnCall.substring(0,startIndex);
			}
		}
		return fnName;
	}

	/**
	 * handleIfStart replaces functionCalls after getCommonPart has already computed definitions
	 * from the earlier list. Only the call listing uses the transformed steps.
	 */
	public String getScript() {
		StringBuilder sb = getCommonPart();
		sb.append("\n\n/*Function Calls Start*/\n\n");
		sb.append("_resource(\"../../../datasets\");\n");
		handleIfStart();
		sb.append(getRunFunctionCalls());
		sb.append("\n\n/*Function Calls End*/\n\n");
		return sb.toString();
	}

	/**
	 * Keeps only top-level calls: those with no parent function that are not path-call end
	 * markers.
	 */
	public String getRunFunctionCalls() {
		return functionCalls.stream()
				.filter(fnCallObj -> {
					return null == fnCallObj.getParentFunctionStr() && !fnCallObj.isCallingPathFnEnd();
				})
				.map(FunctionCall::getCallStr).collect(Collectors.joining("\n"));
	}

	/**
	 * Unlike getScript, this adds no _resource line and does not run handleIfStart.
	 */
	public String getRunThisScript(int runThis) {
		StringBuilder sb = getCommonPart();
		sb.append("\n\n/*Function Calls Start*/\n\n");
		sb.append(getRunThisFunctionCall(runThis));
		sb.append("\n\n/*Function Calls End*/\n\n");
		return sb.toString();
	}
	
	/**
	 * Definitions are recomputed again after getCommonPart, from the same fields.
	 */
	public String getRunThisScriptForCallback() {
		StringBuilder sb = getCommonPart();
		setAllFunctionsDefinitions();
		sb.append("\n\n/*Function Calls Start*/\n\n");
		sb.append(getRunThisScriptFunctionCallsForCallback());
		sb.append("\n\n/*Function Calls End*/\n\n");
		return sb.toString();
	}
	
	public String getRunThisScriptFunctionCallsForCallback() {
		return getRunFunctionCalls();
	}
	
	/**
	 * Emits only step number runThis, counted from zero over real steps. Dummy calls and
	 * dataset-parameter calls undo the increment of i, so they do not count.
	 */
	public StringBuilder getRunThisFunctionCall(int runThis) {
		StringBuilder sb = new StringBuilder();
		int dataSetLoopStartIndex = -1;
		boolean loopStartsOnNode = false;
		int i = 0, j=0;
		int nodeLoopIndex = -1;
		// Holds one parameter map per open path call. A path call pushes a map and its end marker
		// pops it.
		Stack<Map<String, String>> stMappedParams = new Stack<Map<String, String>>(); 
		for(; i<=runThis && j<functionCalls.size(); i++, j++) {
			FunctionCall functionCall = functionCalls.get(j);
			if(functionCall.isCallingPathFn()) {
				updatedMappedParamsStack(stMappedParams, functionCall);
			}
			if(functionCall.isDummy()) {
				i--;
				if(functionCall.isDatasetLoopStart()) {
					dataSetLoopStartIndex = j;
					// loopStartsOnNode stays true only while no real step follows the loop start.
					// The next real step that is not the target resets it.
					loopStartsOnNode = true;
					nodeLoopIndex = functionCall.getIteratorIndex();
					continue;
				}else if(functionCall.isDatasetLoopEnd()) {
					dataSetLoopStartIndex = -1;
					continue;
				} else if(functionCall.isCallingPathFnEnd() && !stMappedParams.empty()) {
					stMappedParams.pop();
					continue;
				}
				continue;
			} else if(functionCall.isCallPathDataSetParam()) {
				i--;
				continue;
			}
			Map<String, String> mappedParam = null;
			// Steps inside a path call take the top map; this relies on an enclosing path call
			// having pushed one.
			if(functionCall.isCallingPathFn() || !Utils.isBlankOrNull(functionCall.getParentFunctionStr())) {
				mappedParam = stMappedParams.peek();
			}
			String fnCallStr = functionCall.getCallStr(false, mappedParam);
			if(i == runThis) {
				if(loopStartsOnNode && dataSetLoopStartIndex > -1) {
					// When the target step opens a dataset loop, the loop header is re-emitted;
					// getCallStr receives !runAllRows.
					sb.append(functionCalls.get(dataSetLoopStartIndex).getCallStr(!runAllRows)).append("\n");
				}
				// Braces are neutralised so the lone step is a complete statement: "}" is removed
				// and "{" becomes "{}", so "if(x){" turns into "if(x){}".
				sb.append(fnCallStr.replaceAll("[}]","").replaceAll("[{]", "{}")).append("\n");
			} else {
				loopStartsOnNode = false;
				nodeLoopIndex = -1;
			}
		}
		// The re-opened loop still has to be closed after the target step.
		if(loopStartsOnNode) {
			if(runAllRows) {
				for(; j<functionCalls.size(); j++) {
					FunctionCall functionCall = functionCalls.get(j);
					if(functionCall.isDummy()) {
						// With runAllRows, the loop end whose iterator index matches the header is
						// emitted; if a non-dummy call is reached at the last index first, a bare
						// "}" is emitted instead.
						if(functionCall.isDatasetLoopEnd() && nodeLoopIndex == functionCall.getIteratorIndex()) {
							sb.append(functionCall.getCallStr()).append("\n");
							return sb;
						}
					} else if(j == functionCalls.size()-1){
						sb.append("}\n");
						return sb;
					}
				}
			}else {
				// Without runAllRows, "break;" ends the loop after its first pass.
				sb.append("break;\n}\n");
			}
		}
		return sb;
	}
	
    /**
     * Net count of '{' minus '}' written by the step-selection methods; it is zeroed at the start
     * of getRunFromNextFunctionCalls, while getRunTillHereFunctionCalls starts from whatever value
     * is left.
     */
    int bracketOpenedCount = 0;

	public String getRunTillScript(int runTill) {
		StringBuilder sb = getCommonPart();
		sb.append("\n\n/*Function Calls Start*/\n\n");
		sb.append(getRunTillHereFunctionCalls(runTill));
		sb.append("\n\n/*Function Calls End*/\n\n");
		return sb.toString();
	}

	/**
	 * Emits steps 0 to runTill-1, then closes any dataset loops and braces still open.
	 */
	public StringBuilder getRunTillHereFunctionCalls(int runTill) {
		StringBuilder sb = new StringBuilder();
		int j = 0, i = 0;
		int processingDataSetLoopCount = 0;
		handleIfStart();
		Stack<Map<String, String>> stMappedParams = new Stack<Map<String, String>>(); 
		for (; i<runTill && j < functionCalls.size(); i++, j++) {
			FunctionCall functionCall = functionCalls.get(j);
			if (functionCall.isCallingPathFn()) {
				updatedMappedParamsStack(stMappedParams, functionCall);
			}
			if (functionCall.isDummy()) {
				i--;
				if (functionCall.isDatasetLoopStart()) {
					processingDataSetLoopCount++;
				} else if (functionCall.isDatasetLoopEnd()) {
					processingDataSetLoopCount--;
				} else if (functionCall.isCallingPathFnEnd() && !stMappedParams.empty()) {
					stMappedParams.pop();
					continue;
				}
			} else if (functionCall.isCallPathDataSetParam()) {
				i--;
				// Dataset-parameter calls do not count as steps; those with a parent function are
				// skipped, and the others are still emitted.
				if(!Utils.isBlankOrNull(functionCall.getParentFunctionStr())) {
					continue;
				}
			}
			Map<String, String> mappedParam = null;
			if(functionCall.isCallingPathFn() || !Utils.isBlankOrNull(functionCall.getParentFunctionStr())) {
				mappedParam = stMappedParams.peek();
			}
			String fnCallStr = functionCall.getCallStr(false, mappedParam);
			// Every emitted call adjusts the brace balance, so blocks opened by steps or markers
			// can be closed at the end.
			fnCallStr.chars().forEach(c -> {
				if(c == '{') {	
					bracketOpenedCount++;
				}else if(c == '}') {
					bracketOpenedCount--;
				}
			});
			// A path call writes only "$__tfcix++;" so the step index still advances past it.
			if(!functionCall.isCallingPathFn()) {
				sb.append(fnCallStr).append("\n");
			}else {
				sb.append("$__tfcix++;").append("\n");
			}
		}
		boolean isOnDataLoopEnd = true;
		// Consumes the markers that follow the last emitted step. Loop starts are ignored, a loop
		// end is written only while loops are open, and the scan stops at the first real step
		// outside any loop.
		for (; j < functionCalls.size(); j++) {
			FunctionCall functionCall = functionCalls.get(j);
			if(functionCall.isDummy()) {
				String fnCallStr = functionCall.getCallStr(false);
				if(!functionCall.isDatasetLoopStart()) {
					if(functionCall.isDatasetLoopEnd()) {
						if(processingDataSetLoopCount > 0) {
							processingDataSetLoopCount--;
						}else {
							continue;
						}
						// If a real step inside the loop was passed over, the loop end becomes
						// "break;\n}" so the loop stops after one pass instead of running the
						// remaining steps.
						if(!isOnDataLoopEnd) {
							fnCallStr = "break;\n}";
						}
					}
					fnCallStr.chars().forEach(c -> {
						if(c == '{') {
							bracketOpenedCount++;
						}else if(c == '}') {
							bracketOpenedCount--;
						}
					});
					sb.append(fnCallStr).append("\n");
				}
			} else if(processingDataSetLoopCount > 0) {
				isOnDataLoopEnd = false;
			} else {
				break;
			}
		}
		// Any block left open, for example by an if marker, is closed with one "}" per unmatched
		// brace.
		while(bracketOpenedCount > 0) {
			sb.append("}\n");
			bracketOpenedCount--;
		}
		return sb;
	}
	
	/**
	 * Builds the parameter map for a path call and pushes it. For a nested call, each value that
	 * names a key of the enclosing map is replaced by that key's value. For example, enclosing
	 * {user:"u1"} and own {login:"user"} give {login:"u1"}.
	 */
	private void updatedMappedParamsStack(Stack<Map<String, String>> stMappedParams, FunctionCall functionCall) {
		Map<String, String> curMappedParam ;
		if(!stMappedParams.isEmpty()) {
			
			Map<String, String> prevMappedParam = stMappedParams.peek();
			curMappedParam = new HashMap<String, String>(functionCall.getPathParamsMap());
			
			for(String key: curMappedParam.keySet()) {
				String value = curMappedParam.get(key);
				if(prevMappedParam.containsKey(value)) {
					curMappedParam.put(key, prevMappedParam.get(value));
				}
			}
			
		} else {
			// The outermost path call starts from its mapped entity parameters.
			curMappedParam = new HashMap<String, String>(functionCall.getMappedPathEntityParams());
		}
		stMappedParams.add(curMappedParam);
	}
	
	public String getRunFromNextScript(int from) {
		StringBuilder sb = getCommonPart();
		sb.append("\n\n/*Function Calls Start*/\n\n");
		sb.append(getRunFromNextFunctionCalls(from));
		sb.append("\n\n/*Function Calls End*/\n\n");
		return sb.toString();
	}
	
	/**
	 * Emits every step after step `from`. Before reaching `from`, it only records state: dataset
	 * loops still open with the calls made inside them, open if blocks, and else blocks. At the
	 * first emitted item it re-opens those blocks so the remaining steps sit in balanced braces.
	 */
	public String getRunFromNextFunctionCalls(int from) {
		StringBuilder callsSb = new StringBuilder();
		boolean isPrevDataSetStart = false, isPrevIfStart = false;
		Stack<FunctionCall> dataSetStartCall = new Stack<FunctionCall>();
		Stack<List<FunctionCall>> funcCallsInsideLoop = new Stack<>();
		int processingDataSetLoopBeforeFromCount = 0, processingIfPartCount = 0, processingElsePartBeforeFromCount = 0, processingElsePartAfterFromCount=0;
		boolean lastIfBlockFunction = false;
		int ignoredFunctionCallsCount = 0;
		// i becomes 0 on the first real step. It equals `from` on the last skipped step, and past
		// that point it increases for every item that is processed.
		int i = -1;
		Stack<Map<String, String>> stMappedParams = new Stack<Map<String, String>>(); 
		bracketOpenedCount = 0; 
		for(int j=0; j<functionCalls.size(); j++) {
			FunctionCall functionCall = functionCalls.get(j);
			if(functionCall.isCallingPathFn()) {
				updatedMappedParamsStack(stMappedParams, functionCall);
			}
			boolean isDataSetStart = functionCall.isDatasetLoopStart();
			boolean isDataSetEnd = functionCall.isDatasetLoopEnd();
			boolean isIfStart = functionCall.isIfStart();
			boolean isIfEnd = functionCall.isIfEnd();
			boolean isElseStart = functionCall.isElseStart();
			boolean isElseEnd = functionCall.isElseEnd();
			boolean isDummy = functionCall.isDummy();
			
			if(isDummy) {
				if(functionCall.isCallingPathFnEnd() && !stMappedParams.empty()) {
					stMappedParams.pop();
					continue;
				}
				
				if(i <= from) {//processing till from function
					if(isIfStart) {
						processingIfPartCount++;
					} else if(isIfEnd) {
						processingIfPartCount--;
					} else if(isElseStart) {
						processingElsePartBeforeFromCount++;
					} else if(isElseEnd) {
						processingElsePartBeforeFromCount--;
					}					
				} else if(isElseStart) {
					processingElsePartAfterFromCount++;
				} else if(isElseEnd) {
					if(processingElsePartAfterFromCount>0) {
						processingElsePartAfterFromCount--;
					} else if(processingElsePartBeforeFromCount>0) {
						processingElsePartBeforeFromCount--;
						// Reached when the else block following the from step ends; the marker is
						// dropped because its opening was never emitted.
						lastIfBlockFunction = false;//else block ends with from function
						continue;
					}
				}
			} else if(functionCall.isCallPathDataSetParam()) {
				if(!Utils.isBlankOrNull(functionCall.getParentFunctionStr())) {
					continue;
				}
			} else {
				if(i <= from) {//processing till from function
					i++;
					if(i == from) {
						lastIfBlockFunction = false;
					}
				}
			}
			
			if(i > from) {
				// An if marker just before the first emitted step is turned into a real if below,
				// so it is taken out of the count of blocks to re-open.
				if(i == from+1 && isPrevIfStart) {
					processingIfPartCount--;
				}
				while(i == from+1 && processingIfPartCount > 0) {
					// Each if still open at `from` is re-opened as "if(true){" at the front, so
					// its later end marker has a brace to close.
					callsSb.insert(0, "if(true){\n");
					processingIfPartCount--;
					bracketOpenedCount++;
				}
				// Set when an else begins right after the from step ends an if-part. The else body
				// is skipped, and its real steps are counted so that "$__tfcix += n;" keeps the
				// step index aligned.
				if(lastIfBlockFunction) {
					if(!isDummy) {
						ignoredFunctionCallsCount++;
					}
					continue;
				} else if(ignoredFunctionCallsCount>0) {
					callsSb.append("$__tfcix += ").append(ignoredFunctionCallsCount).append(";\n");
					ignoredFunctionCallsCount = 0;
				}
				// Re-opens each dataset loop that was open at `from`, outermost first. The calls
				// already made inside it replay only on later iterations: "if($iteratorN >
				// rowIndex){...} else { $functionCallsCountN -= count; }".
				if(i == from+1 && !dataSetStartCall.isEmpty()) {
					if(isPrevDataSetStart) {
						processingDataSetLoopBeforeFromCount--;
					}
					List<List<FunctionCall>> calls = new ArrayList<>(funcCallsInsideLoop);
					int k = 0;
					for (FunctionCall datasetCall : dataSetStartCall) {
						callsSb.append(datasetCall.getCallStr()).append("\n");
						List<FunctionCall> callsInsideLoop = calls.get(k);
						if(!callsInsideLoop.isEmpty()) {
							int iteratorIndex = datasetCall.getIteratorIndex();
							String datasetRowIndex = datasetCall.getDatasetRowIndex();
							int totalCalls = callsInsideLoop.size();
							FunctionCall restoreCall = callsInsideLoop.get(totalCalls-1);
							// A trailing call with revert entity data is moved out of the guard
							// and emitted after it.
							boolean isLastRestoreCall = restoreCall.getRevertEntityData().length() != 0;
							if(isLastRestoreCall) {
								callsInsideLoop.remove(totalCalls-1);
							}
							callsSb.append("if($iterator").append(iteratorIndex).append(" > ").append(datasetRowIndex).append("){\n\t")
							.append(callsInsideLoop.stream().map(FunctionCall::getCallStr).collect(Collectors.joining("\n\t")))
							.append("\n} else {\n\t").append("$functionCallsCount").append(iteratorIndex).append(" -= ")
							.append(callsInsideLoop.size()).append(";\n}\n");
							if(isLastRestoreCall) {
								callsSb.append(restoreCall.getCallStr()).append("\n");
							}
						}
						k++;
					}
					
					dataSetStartCall.clear();
					funcCallsInsideLoop.clear();
				}
				
				StringBuilder sb = new StringBuilder();
				if(!isIfStart && (!isPrevIfStart || i != from+1)) {
					String fnCallStr = null;
					if(!functionCall.isCallingPathFn()) {
						Map<String, String> mappedParam = null;
						if(!Utils.isBlankOrNull(functionCall.getParentFunctionStr())) {
							mappedParam = stMappedParams.peek();
						}
						fnCallStr  = functionCall.getCallStr(false, mappedParam);
					}else {
						fnCallStr  = "$__tfcix++;";
					}
					// The end of a loop that was open before `from` drops its last character and
					// gains a break when runAllRows is off, so for example "}" becomes
					// "\nbreak;\n}".
					if(isDataSetEnd && processingDataSetLoopBeforeFromCount > 0) {
						if(!runAllRows && fnCallStr != null) {
							fnCallStr = fnCallStr.substring(0, fnCallStr.length()-1).concat("\nbreak;\n}");
						}
						processingDataSetLoopBeforeFromCount--;
					}
					
					if(fnCallStr != null) {
						sb.append(fnCallStr).append("\n");
					}
				}else {
					if(isIfStart) {
						// For an if marker, the following call is consumed here as the condition.
						j++;//skip dummy function
					}
					String nextFuncCall = functionCalls.get(j).getCallStr();
					// If the call ends with ';', that last semicolon is removed.
					if(nextFuncCall.endsWith(";")) {
						nextFuncCall = nextFuncCall.substring(0, nextFuncCall.length() - 1);
					}
					// The condition call, without its final ';', becomes "if(...) {" and counts as
					// one open brace.
					callsSb.append("if(").append(nextFuncCall).append(") {\n");
					bracketOpenedCount++;
				}
				
				sb.chars().forEach(c -> {
					if(c == '{') {	
						bracketOpenedCount++;
					}else if(c == '}') {
						bracketOpenedCount--;
					}
				});
				callsSb.append(sb);
				i++;
			}else {
				if(isDataSetStart) {
					dataSetStartCall.push(functionCall);
					funcCallsInsideLoop.push(new ArrayList<>());
					processingDataSetLoopBeforeFromCount++;
				} else if(isDataSetEnd && !dataSetStartCall.isEmpty()) {
					// When the outermost recorded loop closes before `from`, nothing needs
					// re-opening; otherwise the end is kept among the enclosing loop's calls.
					if(--processingDataSetLoopBeforeFromCount < 1) {
						dataSetStartCall.clear();
						funcCallsInsideLoop.clear();
					} else {
						funcCallsInsideLoop.peek().add(functionCall);
					}
				}
				if(!isDummy && !funcCallsInsideLoop.isEmpty()) {
					funcCallsInsideLoop.peek().add(functionCall);
				}
				
				// An else starting before the first emitted step marks the else body for skipping;
				// its end clears that mark.
				if(isElseStart) {
					lastIfBlockFunction = true;
				} else if(isElseEnd) {
					lastIfBlockFunction = false;
				}
			}
			
			// True only for the start of an outermost loop; if the first emitted step follows
			// right after, that loop's count is undone so its end gets no added break.
			isPrevDataSetStart = (dataSetStartCall.size() == 1 && isDataSetStart);
			isPrevIfStart = isIfStart;
		}
		while(bracketOpenedCount > 0) {
			callsSb.append("}\n");
			bracketOpenedCount--;
		}
		return callsSb.toString();
	}
	
	/**
	 * Replaces functionCalls with the list returned by ScriptUtils.handleIfStart, so later builds
	 * on this instance see the transformed list.
	 */
	protected void handleIfStart() {
		functionCalls = ScriptUtils.handleIfStart(functionCalls);
	}
	
	public void setDataOverrides(List<String> dataOverrides) {
		this.dataOverrides = dataOverrides;
	}

	public void setComboPathName(String comboPathName) {
		this.comboPathName = comboPathName;
	}
	
	public String getComboPathName() {
		return this.comboPathName;
	}
	
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	public String getApplicationPath() {
		return applicationPath;
	}

	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}

	public String addWindowsApplicationLaunchScript() {	
		return ScriptUtils.getWindowsApplicationLaunchScript(getMode(), getApplicationPath());
	}
	
	/**
	 * "_closeWindow();" is added only when an application path is set.
	 */
	public String addWindowsApplicationCloseScript() {
		StringBuilder sb = new StringBuilder();
		
		if(getApplicationPath() != null) {
			sb.append("\n/*Close windows application*/\n");
			sb.append("_closeWindow();\n");
		}		
		
		return sb.toString();
	}
	
	/**
	 * Compares the mode to "WINDOWS" ignoring case, so a null mode gives false.
	 */
	public boolean isWindows(){
		return "WINDOWS".equalsIgnoreCase(getMode()) ;
	}
	
	/**
	 * Matches only the exact prefix "else{", without a space before the brace.
	 */
	public boolean isElseStart(String funcCall) {
		return funcCall.startsWith("else{");
	}
	
	/**
	 * Uses extraParametersMap as it is at call time, so set it first if it should affect the
	 * screen data.
	 */
	public void setScreenData(Map<String, Screen> screens) {
		this.screenData = ScriptUtils.generateScreenData(screens, extraParametersMap);
	}
	
	/**
	 * Gathers definitions in three passes into one builder: called functions, then keyword-reached
	 * functions, then callback functions. The keyword pass searches the text written by the first
	 * pass.
	 */
	public void setAllFunctionsDefinitions() {
		StringBuilder sb = new StringBuilder();
		getFunctionCallDefinitions(sb);
		getFunctionCallFromKeywordsDefinitions(sb);
		getCallBackFunctionsDefinitions(sb);
		allFunctionDefinitions = sb.toString();
	}
	
	public String getAllFunctionsDefinitions() {
		return allFunctionDefinitions;
	}
	
	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getScriptName() {
		return scriptName;
	}

	public List<String> getFunctionCallsFromKeywords() {
		return functionCallsFromKeywords;
	}

	/**
	 * Copies only ENV_VAR; String.valueOf turns a null value into "null".
	 */
	public void setSahiSuiteInfo() {
		if(extraParametersMap != null && extraParametersMap.containsKey(TFCConstant.ENV_VAR)) {
			sahiSuiteInfo.put(TFCConstant.ENV_VAR, String.valueOf(extraParametersMap.get(TFCConstant.ENV_VAR)));
		}
	}
	
	/**
	 * Writes one _addToSuiteInfo("key","value"); call per entry, with no separator and no escaping
	 * of quotes.
	 */
	public String getSahiSuiteInfo() {
		StringBuilder sb = new StringBuilder();
		for(String key: sahiSuiteInfo.keySet()) {
			sb.append("_addToSuiteInfo(\"").append(key).append("\",\"").append(sahiSuiteInfo.get(key)).append("\");");
		}
		return sb.toString();
	}

	public void setRunAllRows(boolean runAllRows) {
		this.runAllRows = runAllRows;
	}

	public Map<String, FunctionCall> getCallBackFnCalls() {
		return callBackFnCalls;
	}

	public void setCallBackFnCalls(Map<String, FunctionCall> callBackFnCalls) {
		this.callBackFnCalls = callBackFnCalls;
	}

	/**
	 * Appends the definition of each callback's function once, looking names up by exact match
	 * only. It does nothing when either map is null or empty.
	 */
	protected void getCallBackFunctionsDefinitions(StringBuilder sb) {
		if(null == functionDefsMap || functionDefsMap.isEmpty()) {
			return;
		}
		if(null == callBackFnCalls || callBackFnCalls.isEmpty()) {
		    return;
	    }			
		Set<String> functionCallsSet = new HashSet<>();
		for(FunctionCall functionCall: callBackFnCalls.values()) {
			String fnName = getFunctionName(functionCall.getInnerCallStr());
			if(functionDefsMap.containsKey(fnName) && !functionCallsSet.contains(fnName)) {
				functionCallsSet.add(fnName);
			    sb.append(functionDefsMap.get(fnName));			
			}
		}	
	}
}
