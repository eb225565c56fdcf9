/*
 * Holds the string settings for one suite run in a single map, keyed by fixed key strings, and
 * fills them from request-style parameters or from another map. Each setter writes one key and the
 * matching getter reads that same key. Some getters fall back to "false" or "0" when their key is
 * absent, while the rest return null. Every value stays a plain string, so callers parse flags and
 * indexes themselves. getCopy gives a separate map, so the copy can change without touching the
 * source.
 */
package com.peldedex.testpaths.scripts;

import java.util.HashMap;
import java.util.Map;

public class SuiteInfo {
	
	/**
	 * Backing store for every setting; a HashMap accepts null values, which the plain getters and
	 * getValue then return as null.
	 */
	private Map<String, String> map = new HashMap<String, String> ();
	
	/**
	 * Keeps only the first value of each parameter and skips keys whose array is null or empty;
	 * e.g. {"mode": ["a","b"], "tags": []} yields mode "a" and no tags entry, while unknown keys
	 * are kept and readable through getValue.
	 */
	public static SuiteInfo load(Map<String, String[]> requestParameters) {
		SuiteInfo suiteInfo = new SuiteInfo ();
		for (String key : requestParameters.keySet()) {
			String[] value = requestParameters.get(key);
			if (value == null || value.length <=0) continue;
			suiteInfo.map.put(key, value[0]);
		}
		return suiteInfo;
	}
	
	/**
	 * Copies every entry as given, nulls included, unlike load; a key mapped to null then makes
	 * the getOrDefault getters return null instead of their fallback.
	 */
	public static SuiteInfo loadWithMap(Map<String, String> requestParameters) {
		SuiteInfo suiteInfo = new SuiteInfo ();
		for (String key : requestParameters.keySet()) {
			suiteInfo.map.put(key, requestParameters.get(key));
		}
		return suiteInfo;
	}
	
	/**
	 * The HashMap copy constructor gives the new instance its own entries, so puts on either side
	 * stay separate; sharing the String values is enough because strings are immutable.
	 */
	public SuiteInfo getCopy() {
		SuiteInfo suiteInfo = new SuiteInfo ();
		suiteInfo.map = new HashMap<String, String>(this.map);
		return suiteInfo;
	}
	
	/**
	 * Generic lookup for keys with no dedicated accessor, such as extra request parameters kept by
	 * load.
	 */
	public String getValue(String key) {
		return map.get(key);
	}
	
	public void setBaseURL(String value) {
		map.put("baseURL", value);
	}
	
	public String baseURL() {
		return map.get("baseURL");
	}

	/**
	 * Stored under the literal key "x-tfc-key", so a request parameter must carry that exact name
	 * to set what tfcKeyId returns.
	 */
	public void setTfcKeyId(String value) {
		map.put("x-tfc-key", value);
	}
	
	public String tfcKeyId() {
		return map.get("x-tfc-key");
	}
	
	public void setFlowchartId(String value) {
		map.put("flowChartId", value);
	}
	
	public String flowchartId() {
		return map.get("flowChartId");
	}
			
	public void setPathId(String value) {
		map.put("pathId", value);
	}
	
	public String pathId() {
		return map.get("pathId");
	}		

	public void setIsNormalFlow(String value) {
		map.put("isNormalFlow", value);
	}
	
	public String isNormalFlow() {
		// HashMap.getOrDefault falls back to "false" only when the key is absent; a key stored
		// with null returns null.
		return map.getOrDefault("isNormalFlow", "false");
	}		
	
	public void setIsValidation(String value) {
		map.put("isValidation", value);
	}
	
	public String isValidation() {
		return map.getOrDefault("isValidation", "false");
	}		

	public void setRunThis(String value) {
		map.put("runThis", value);
	}
	
	public String runThis() {
		return map.get("runThis");
	}		

	public void setIsValidValidation(String value) {
		map.put("isValidValidation", value);
	}
	
	public String isValidValidation() {
		return map.getOrDefault("isValidValidation", "false");
	}		

	public void setValidDataIndex(String value) {
		map.put("validDataIndex", value);
	}
	
	public String validDataIndex() {
		// The fallback index is the string "0", not a number; callers convert it.
		return map.getOrDefault("validDataIndex", "0");
	}		

	public void setRunTill(String value) {
		map.put("runTill", value);
	}
	
	public String runTill() {
		return map.get("runTill");
	}	
	
	public void setDataSetForRun(String value) {
		map.put("dataSetForRun", value);
	}
	
	public String dataSetForRun() {
		return map.get("dataSetForRun");
	}	
	
	public void setAddFocus(String value) {
		map.put("addFocus", value);
	}
	
	public String addFocus() {
		return map.getOrDefault("addFocus", "false");
	}		
	
	public void setTFCMode(String value) {
		map.put("tfcMode", value);
	}
	
	/**
	 * Reads the key "tfcMode" and returns "false" when it is unset.
	 */
	public String getTFCMode() {
		return map.getOrDefault("tfcMode", "false");
	}	
	
	public void setAddDataOverrides(String value) {
		map.put("addDataOverrides", value);
	}
	
	public String addDataOverrides() {
		return map.getOrDefault("addDataOverrides", "false");
	}	
	
	public void setProjectId(String value) {
		map.put("projectId", value);
	}
	
	public String projectId() {
		return map.get("projectId");
	}	
	
	public void setXTFCSecretKey(String value) {
		map.put("x-tfc-secret-key", value);
	}
	
	public String xTFCSecretKey() {
		return map.get("x-tfc-secret-key");
	}	
	
	public void setMode(String value) {
		map.put("mode", value);
	}
	
	public String mode() {
		return map.get("mode");
	}	
	
	public void setApplicationPath(String value) {
		map.put("applicationPath", value);
	}
	
	public String applicationPath() {
		return map.get("applicationPath");
	}	
	
	public void setApplicationTitle(String value) {
		map.put("applicationTitle", value);
	}
	
	public String applicationTitle() {
		return map.get("applicationTitle");
	}	
	
	/**
	 * The setter name and the key differ: the value goes under "closeApplication" and is read back
	 * by closeApplication().
	 */
	public void setApplicationClose(String value) {
		map.put("closeApplication", value);
	}
	
	public String closeApplication() {
		return map.get("closeApplication");
	}	
	
	public void setChangeTitle(String value) {
		map.put("changeTitle", value);
	}
	
	public String changeTitle() {
		return map.get("changeTitle");
	}	

	public void setProjectRun(String value) {
		map.put("projectRun", value);
	}
	
	/**
	 * Uses a plain get, so an unset run flag gives null rather than the "false" that the
	 * getOrDefault getters supply.
	 */
	public String isProjectRun() {
		return map.get("projectRun");
	}	
	
	public void setExtraParameters(String value) {
		map.put("extraParameters", value);
	}
	
	public String extraParameters() {
		return map.get("extraParameters");
	}	
	
	public void setName(String value) {
		map.put("name", value);
	}
	
	public String name() {
		return map.get("name");
	}	
	
	public void setTitle(String value) {
		map.put("title", value);
	}
	
	public String title() {
		return map.get("title");
	}	
	
	public void setIsNegativeValidation(String value) {
		map.put("isNegativeValidation", value);
	}
	
	public String isNegativeValidation() {
		return map.getOrDefault("isNegativeValidation", "false");
	}	
	
	public void setScriptDir(String value) {
		map.put("scriptDir", value);
	}
	
	public String scriptDir() {
		return map.get("scriptDir");
	}	
	
	public void setJavaApplicationLaunchCommand(String value) {
		map.put("javaApplicationLaunchCommand", value);
	}
	
	public String javaApplicationLaunchCommand() {
		return map.get("javaApplicationLaunchCommand");
	}			
	
	public void setJavaApplicationType(String value) {
		map.put("javaApplicationType", value);
	}
	
	public String javaApplicationType() {
		return map.get("javaApplicationType");
	}		
	
	public void setDataSetRowIndex(String value) {
		// The key is spelled "datasetRowIndex", and a loaded parameter must match that spelling.
		map.put("datasetRowIndex", value);
	}
	
	public String datasetRowIndex() {
		return map.get("datasetRowIndex");
	}		
	
	public void setNodeDataSetIndex(String value) {
		// This setter's key is "nodesDataSetRowIndex", which is also what nodesDataSetRowIndex()
		// reads.
		map.put("nodesDataSetRowIndex", value);
	}
	
	public String nodesDataSetRowIndex() {
		return map.get("nodesDataSetRowIndex");
	}		

	public void setCheckConflict(String value) {
		map.put("checkConflict", value);
	}
	
	public String checkConflict() {
		return map.get("checkConflict");
	}

	public void setRunFromNext(String value) {
		map.put("runFromNext", value);
	}

	public String runFromNext() {
		return map.get("runFromNext");
	}	

	public void setSelectedSteps(String value) {
		map.put("selectedSteps", value);
	}

	public String selectedSteps() {
		return map.get("selectedSteps");
	}		
	
	public void setRunAllDataRows(String value) {
		map.put("runAllDataRows", value);
	}

	public String runAllDataRows() {
		return map.get("runAllDataRows");
	}

	public void setKeyword(String value) {
		map.put("keyword", value);
	}

	public String keyword() {
		return map.get("keyword");
	}

	public void setScriptType(String value) {
		map.put("scriptType", value);
	}

	public String scriptType() {
		return map.get("scriptType");
	}

	public void setTags(String value) {
		map.put("tags", value);
	}

	public String tags() {
		return map.get("tags");
	}

	public void setIsAnt(String value) {
		map.put("isAnt", value);
	}

	public String isAnt() {
		// Like the other plain getters, returns null when the key was never set or loaded.
		return map.get("isAnt");
	}

}
