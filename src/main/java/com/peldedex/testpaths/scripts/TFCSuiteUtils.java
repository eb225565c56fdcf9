/*
 * Builds test scripts and the suites that group them for a whole project, one flowchart or one
 * path, saves each as a Script, and returns its file path, or its database id when
 * TFCConfig.isTFCWeb() is set. Request entry points turn parameters into a SuiteInfo, resolve the
 * project and TFCKey, then work downward: a project suite collects flowchart suites, a flowchart
 * suite collects path suites, and a path suite collects one script per combo path, each produced
 * by getScript. Project-level and flowchart-level work is spread over two thread pools and joined
 * with CountDownLatch; the results are then put into the project's or flowchart's execution order.
 * Shared helper scripts are written by storeCommonScriptsInFS, and most entry points finish by
 * calling ScriptGenerator.clearSuiteDetails for the key.
 */
package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.CSVUtils;
import com.peldedex.testpaths.ComboPath;
import com.peldedex.testpaths.DataSetLoader;
import com.peldedex.testpaths.Entity;
import com.peldedex.testpaths.FlowChart;
import com.peldedex.testpaths.FlowChartLoader;
import com.peldedex.testpaths.FlowchartsAndExternalDdcsvInfo;
import com.peldedex.testpaths.ProjectSuiteInfo;
import com.peldedex.testpaths.ScriptUtils;
import com.peldedex.testpaths.SimplePath;
import com.peldedex.testpaths.TFCConfig;
import com.peldedex.testpaths.Utils;
import com.peldedex.thread.ThreadPoolUtils;
import com.veltenia.webapp.model.Artifact;
import com.veltenia.webapp.model.Project;
import com.veltenia.webapp.model.Script;
import com.veltenia.webapp.model.TFCKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class TFCSuiteUtils {
	private final static Logger logger = Logger.getLogger("com.peldedex.testpaths.scripts");
	/**
	 * When false, project and flowchart generation run one after another on the calling thread
	 * instead of in the pools. The field is public and is read on every call, so changing it
	 * affects only later calls.
	 */
	public boolean MULTI_THREADED = true;
	/**
	 * Both pools are created only inside getInstance. Every multithreaded branch submits to them,
	 * so an instance made directly with new has none and can only run with MULTI_THREADED set to
	 * false.
	 */
	private ExecutorService projectSuiteGenerationPool = null;
    /**
     * Takes per-path script tasks. Project-pool tasks block while they wait for these tasks, which
     * is why they run in a separate pool from projectSuiteGenerationPool.
     */
    private ExecutorService flowChartSuiteGenerationPool = null;

	/**
	 * Combos data keyed by flowchart artifact id, kept between run-till, run-this and
	 * run-from-next calls. Checking for and storing a key, then reading it, is done under the
	 * map's own lock.
	 */
	private Map<String, String> runDataMap = Collections.synchronizedMap(new HashMap<>());
    
	/**
	 * Singleton created lazily by the synchronized getInstance overloads; whichever overload runs
	 * first decides the pool sizes for the rest of the process.
	 */
	private static TFCSuiteUtils instance = null;
	/**
	 * Stays true unless the args overload of getInstance sets it. getScript passes it to every
	 * ScriptGenerator it creates.
	 */
	private boolean isEnglishStepEnabled = true;
	
	/**
	 * Reads both thread counts from TFCConfig, but they take effect only if this call is the one
	 * that creates the instance.
	 */
	public static TFCSuiteUtils getInstance() {
		return getInstance(TFCConfig.getProjectSuiteGenerationThreadCount(), TFCConfig.getFlowchartSuiteGenerationThreadCount());
	}

	/**
	 * Only the first call builds the instance and its pools; any counts passed later are ignored
	 * and the existing instance is returned.
	 */
	public static synchronized TFCSuiteUtils getInstance(int projectSuiteThreadCount, int flowChartSuiteThreadCount) {
		if (instance == null) {
			instance = new TFCSuiteUtils();
			instance.projectSuiteGenerationPool = ThreadPoolUtils.limitedCachedThreadPool(projectSuiteThreadCount, 10, "ProjectSuiteGenerationPool");
			instance.flowChartSuiteGenerationPool = ThreadPoolUtils.limitedCachedThreadPool(flowChartSuiteThreadCount, 10, "FlowChartSuiteGenerationPool");
		}
		return instance;
	}
	
	/**
	 * Both thread-count entries must be present and numeric, or Integer.parseInt throws; this also
	 * applies to a missing key, which gives null. English steps stay on unless the entry is
	 * present and not exactly "true", so "TRUE" or "false" turns them off. None of this applies
	 * once the instance exists.
	 */
	public static synchronized TFCSuiteUtils getInstance(Map<String, String> args) {
		if (instance == null) {
			instance = new TFCSuiteUtils();
			int projectSuiteThreadCount = Integer.parseInt(args.get("projectSuiteThreadCount"));
			int flowChartSuiteThreadCount = Integer.parseInt(args.get("flowChartSuiteThreadCount"));
			instance.projectSuiteGenerationPool = ThreadPoolUtils.limitedCachedThreadPool(projectSuiteThreadCount, 10, "ProjectSuiteGenerationPool");
			instance.flowChartSuiteGenerationPool = ThreadPoolUtils.limitedCachedThreadPool(flowChartSuiteThreadCount, 10, "FlowChartSuiteGenerationPool");
			instance.isEnglishStepEnabled = "true".equals(args.getOrDefault("isEnglishStepEnabled", "true"));
		}
		return instance;
	}
	
	/**
	 * Every parameter value is an array and only element 0 is read, so pid, x-tfc-key and isAnt
	 * must all be present. A blank key is replaced by a newly generated one. Returns null when the
	 * project cannot be resolved; otherwise returns the saved project suite's path or id.
	 */
	public String getProjectSuiteURL(Map<String, String[]> map){
		SuiteInfo suiteInfo = SuiteInfo.load(map);
		suiteInfo.setProjectId(map.get("pid")[0]);
		
		String tfcKey = map.get("x-tfc-key")[0];
		if(Utils.isBlankOrNull(tfcKey)){
			tfcKey = Utils.generateTFCKey();
		}
		
		TFCKey tKey = Utils.getTFCKey(tfcKey);
		suiteInfo.setTfcKeyId(tfcKey + "");
		
		Project project = Utils.getProject(suiteInfo);
		if(project == null){
			return null;
		}
		project.loadContent();

		String projectSuiteId;
		// An Ant run against a project with merge conflicts gets one wrapper script from
		// ScriptUtils instead of generated flowchart suites. Every other case uses offline
		// generation here, whatever the TFCConfig offline-mode setting is.
		boolean isAnt = "true".equals(map.get("isAnt")[0]);
		if(isAnt && project.isMergedConflictPresent()){
			projectSuiteId = createSuiteScriptsForMergeConflictedProjectForAnt(tKey, suiteInfo, project, null, null);
		} else{
			projectSuiteId = createOfflineProjectSuiteScripts(tKey, suiteInfo, project);
		}
		
		// storeCommonScriptsInFS, which the generation calls, reads per-key ScriptGenerator data,
		// so this clear has to come after all generation for the key.
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		return projectSuiteId;
	};
	
	/**
	 * Here the SuiteInfo flowchart id holds a flowchart name. Returns null when the project is
	 * missing, "" when no flowchart artifact has that name, and otherwise the suite's path or id.
	 * If no path produced content, an empty suite is saved so the caller still gets a suite
	 * location.
	 */
	public String getFlowChartSuiteURL(Map<String, String[]> map){
		SuiteInfo suiteInfo = SuiteInfo.load(map);
		suiteInfo.setProjectId(map.get("pid")[0]);
		
		Project project = Utils.getProject(suiteInfo);
		
		String tfcKey = map.get("x-tfc-key")[0];
		if(Utils.isBlankOrNull(tfcKey)){
			tfcKey = Utils.generateTFCKey();
		}
		
		TFCKey tKey = Utils.getTFCKey(tfcKey);
		String flowchartName = suiteInfo.flowchartId();
		
		
		if(project == null){
			return null;
		}
		
		String flowChartSuiteId;
		boolean isAnt = "true".equals(map.get("isAnt")[0]);
		if(isAnt && project.isMergedConflictPresent()){
			flowChartSuiteId = createSuiteScriptsForMergeConflictedProjectForAnt(tKey, suiteInfo, project, flowchartName, null);
		} else{
			Artifact fcArtifact = project.getArtifactsByTypeAndName(ArtifactType.FLOWCHART, flowchartName, null);
			if(fcArtifact == null){
				return "";
			}
			
			suiteInfo.setTfcKeyId(tfcKey + "");
			flowChartSuiteId = createFlowchartSuiteScripts(tKey, suiteInfo, project);
			if(flowChartSuiteId == null){
				flowChartSuiteId = createEmptyFlowchartSuiteScript(tKey, suiteInfo, project);
			}
		}
		
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		return flowChartSuiteId;
	};
	
	
	/**
	 * The flowchart name comes from the flowChartId parameter, while the path id comes from
	 * SuiteInfo. Returns null when either the project or the flowchart artifact is missing.
	 */
	public String getPathSuiteURL(Map<String, String[]> map){
		SuiteInfo suiteInfo = SuiteInfo.load(map);
		suiteInfo.setProjectId(map.get("pid")[0]);
		Project project = Utils.getProject(suiteInfo);
		
		String tfcKey = map.get("x-tfc-key")[0];
		if(Utils.isBlankOrNull(tfcKey)){
			tfcKey = Utils.generateTFCKey();
		}
		
		String flowchartName = map.get("flowChartId")[0];
		
		if(project == null){
			return null;
		}
		
		TFCKey tKey = Utils.getTFCKey(tfcKey);
		String pathSuiteId;
		
		boolean isAnt = "true".equals(map.get("isAnt")[0]);
		if(isAnt && project.isMergedConflictPresent()){
			pathSuiteId = createSuiteScriptsForMergeConflictedProjectForAnt(tKey, suiteInfo, project, flowchartName, suiteInfo.pathId());
		} else{
			Artifact fcArtifact = project.getArtifactsByTypeAndName(ArtifactType.FLOWCHART, flowchartName, null);
			if(fcArtifact == null){
				return null;
			}
		
			suiteInfo.setTfcKeyId(tfcKey + "");
			pathSuiteId = createPathSuiteScripts(tKey, suiteInfo);
			// createPathSuiteScripts returns null when the path is not found or the generated
			// suite content is null; an empty suite is then saved under the same naming rule.
			if(pathSuiteId == null){
				pathSuiteId = createEmptyPathSuiteScripts(tKey, suiteInfo);
			}
		}
	
   		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		return pathSuiteId;
	}
	
	/**
	 * Values are single strings here. A pid of "-1" means the project is identified by its
	 * directory name pName. Returns "failure" when no project is found, otherwise JSON such as
	 * {"title":"Shop", "suiteId":"..."}, where suiteId stays "0" if the key is absent or does not
	 * resolve.
	 */
	public String createProjectSuite(Map<String, String> map) {
		String sProjectId = map.get("pid");
		String dirName = map.get("pName");
		
		SuiteInfo suiteInfo = SuiteInfo.loadWithMap(map);
		suiteInfo.setProjectId(sProjectId);
		
		if(sProjectId.equals("-1")){
			suiteInfo.setProjectId(dirName);
		}
		
		Project project = Utils.getProject(suiteInfo);
		if(project == null){
			return "failure";
		}
			
		String key = map.get("x-tfc-key");
		String projectSuiteId = "0";
		
		if(key != null){
			TFCKey tfcKey = Utils.getTFCKey(key);
			if(tfcKey != null){
				// Online mode builds suites from the project's enabled flowcharts keyed by id;
				// offline mode loads flowcharts through FlowChartLoader and also writes the common
				// scripts.
				if(!TFCConfig.isOfflineModeEnabled()){
					projectSuiteId = createProjectSuiteScripts(tfcKey, suiteInfo);
				}
				else{
					projectSuiteId = createOfflineProjectSuiteScripts(tfcKey, suiteInfo, project);
				}
			}
		}
		
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		return "{\"title\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(project.getTitle()) + "\", \"suiteId\":\"" + projectSuiteId + "\"}";
	}
	
	/**
	 * With pid "-1", the project and the flowchart are both identified by name (pName and
	 * artifactName) rather than by id. Each failed lookup returns the plain string "failure";
	 * otherwise the result is JSON carrying the flowchart name and the suite id.
	 */
	public String createFlowChartSuite(Map<String, String> map) {
		String sProjectId = map.get("pid");
		String sFlowchartId = map.get("id");
		String dirName = map.get("pName");
		String artifactName = map.get("artifactName");
		
		SuiteInfo suiteInfo = SuiteInfo.loadWithMap(map);
		suiteInfo.setFlowchartId(sFlowchartId);
		suiteInfo.setProjectId(sProjectId);
		
		if(sProjectId.equals("-1")){
			suiteInfo.setProjectId(dirName);
			suiteInfo.setFlowchartId(artifactName);
		}
		
		Artifact fcArtifact;
		// The id must parse as a long. For example, "42" loads artifact 42 directly, while "0" or
		// "-1" search the project for a flowchart named artifactName.
		Long flowChartId = Long.valueOf(sFlowchartId);
		Project project = Utils.getProject(suiteInfo);
		
		if (flowChartId > 0)
			fcArtifact = Artifact.find.byId(flowChartId);
		else {
			if(project == null)
				return "failure";
			fcArtifact = project.getArtifactsByTypeAndName(ArtifactType.FLOWCHART, artifactName, null);
			if(fcArtifact == null)
				return "failure";
		}
			
		String key = map.get("x-tfc-key");
		String flowChartSuiteId = "0";
		
		if(key != null){
			TFCKey tfcKey = Utils.getTFCKey(key);
			if(tfcKey != null){
				flowChartSuiteId = createFlowchartSuiteScripts(tfcKey, suiteInfo, project);
				// A null result means no path produced suite content, so an empty flowchart suite
				// is saved in its place.
				if(flowChartSuiteId == null){
					flowChartSuiteId = createEmptyFlowchartSuiteScript(tfcKey, suiteInfo, project);
				}
			}
		}
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		
		return "{\"title\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(fcArtifact.getName()) + "\", \"suiteId\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(flowChartSuiteId) + "\"}";
	}

	/**
	 * The path id must parse as a long, because it is echoed back as the JSON title. The key is
	 * taken from SuiteInfo, not read separately from the map, and suiteId stays "0" when the key
	 * is absent or does not resolve.
	 */
	public String createPathSuite(Map<String, String> map) {
		String sProjectId = map.get("pid");
		String sFlowchartId = map.get("id");
		String dirName = map.get("pName");
		String artifactName = map.get("artifactName");
		
		SuiteInfo suiteInfo = SuiteInfo.loadWithMap(map);
		suiteInfo.setProjectId(sProjectId);
		suiteInfo.setFlowchartId(sFlowchartId);
		
		if(sProjectId.equals("-1")){
			suiteInfo.setProjectId(dirName);
			suiteInfo.setFlowchartId(artifactName);
		}
		
		Long pathId = Long.valueOf(suiteInfo.pathId());
		String key = suiteInfo.tfcKeyId();
		String pathSuiteId = "0";
	
		if(key != null){
			TFCKey tfcKey = Utils.getTFCKey(key);
			if(tfcKey != null){
				pathSuiteId = getInstance().createPathSuiteScripts(tfcKey, suiteInfo);
			}
		}
		
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		
		return "{\"title\":\"" + pathId + "\", \"suiteId\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(pathSuiteId) + "\"}";
	}

	/**
	 * Builds a launcher script only, with no flowchart involved. The mode is compared
	 * case-insensitively against browser, windows, java and SAP; any other mode saves an empty
	 * script. Returns "failure" when the key is missing or does not resolve.
	 */
	public String createLaunchScript(Map<String, String> map) {
		SuiteInfo suiteInfo = SuiteInfo.loadWithMap(map);
		String mode = suiteInfo.mode();

		String key = suiteInfo.tfcKeyId();
		if(key == null){
			return "failure";
		}
		
		TFCKey tfcKey = Utils.getTFCKey(key);
		if(tfcKey == null){
			return "failure";
		}
		
		Project project = Utils.getProject(suiteInfo);
		String scriptContent = "";
		
		if(mode.equalsIgnoreCase("browser")){
			scriptContent = ScriptUtils.getBlankScript(map.get("tfcMode"), map.get("addFocus"));
		}else if(mode.equalsIgnoreCase("windows")){
			scriptContent = ScriptUtils.getWindowsApplicationLaunchScript(suiteInfo.mode(), suiteInfo.applicationPath());
		}else if(mode.equalsIgnoreCase("java")){
			scriptContent = ScriptUtils.getJavaApplicationLaunchScript(suiteInfo.mode(), suiteInfo.applicationPath(), suiteInfo.javaApplicationLaunchCommand(), suiteInfo.javaApplicationType());
		}else if(mode.equalsIgnoreCase("SAP")) {
			scriptContent = ScriptUtils.getSAPGuiLaunchScript(suiteInfo.mode());
		}
		
		String scriptName = suiteInfo.name();
		Script script = save(scriptName, tfcKey, scriptContent, project);
		// On the desktop the caller gets the script's file path; on the web it gets the database
		// id.
		String scriptId = !TFCConfig.isTFCWeb()? script.getFilePath(): Long.toString(script.getId());
			
		return "{\"scriptId\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(scriptId) + "\", \"scriptName\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(scriptName) + "\"}";

	}

	/**
	 * Produces a single script rather than a suite. Only the first combo path calculated for the
	 * path id is used, so the path must yield at least one combo path, or get(0) throws. The
	 * script is named after the SuiteInfo title if one is given, otherwise after the path's own
	 * name, and then passed through getSuiteScriptName with an empty suffix.
	 */
	public String createPathScript(Map<String, String> map) {
		
		SuiteInfo suiteInfo = SuiteInfo.loadWithMap(map);
		Artifact flowChartArtifact = getArtifactsByTypeAndName(suiteInfo);
		
		if(flowChartArtifact == null || suiteInfo.pathId() == null){
			return "failure";
		}
		
		String key = suiteInfo.tfcKeyId();
		if(key == null){
			return "failure";
		}
		
		TFCKey tfcKey = Utils.getTFCKey(key);
		if(tfcKey == null){
			return "failure";
		}
		Project project = flowChartArtifact.getProject();
		List<Artifact> datasets = project.getArtifacts(ArtifactType.DATASETS);
		DataSetLoader dataSetLoader = new DataSetLoader();
		dataSetLoader.setEnvToLoad(Utils.getEnvFromSuiteInfo(suiteInfo));
		FlowChart flowChart = new FlowChart(flowChartArtifact, datasets, dataSetLoader, null);
		// A flowchart with conditions or call paths needs its primary flowcharts attached before
		// its paths are computed. Paths are computed only if they are not already present.
		if (flowChart.isHasConditions() || flowChart.isHasCallPaths()) {
			flowChart.addPrimaryFlowCharts(project.getPrimaryFlowChartsForOffline(flowChartArtifact.getName(), datasets, dataSetLoader));
		}
		if (flowChart.getAllPaths() == null)
			flowChart.setPaths();
		List<ComboPath> comboPaths = flowChart.calculateAllComboPaths(Integer.parseInt(suiteInfo.pathId()));
		ComboPath comboPath = comboPaths.get(0);
		SimplePath path = comboPath.getPath();
		String scriptName = suiteInfo.title();
		if(scriptName == null){
			scriptName = flowChart.getPathName(path);
		}
		scriptName = path.getSuiteScriptName(scriptName, "", false);
		Script script = storeScriptInDb(flowChart, comboPath, suiteInfo, scriptName, tfcKey);
		String scriptId = !TFCConfig.isTFCWeb()? script.getFilePath(): Long.toString(script.getId());

		storeCommonScriptsInFS(project, tfcKey);
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		return "{\"scriptId\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(scriptId) + "\", \"scriptName\":\"" + Utils.escapeDoubleQuotesAndBackSlashes(scriptName) + "\"}";

	}

	/**
	 * Finds the path by a linear scan comparing numeric ids, so pathId must parse as an int.
	 * Returns null when the path is absent, validations are disabled for it, or no
	 * negative-validation suite was saved.
	 */
	public Script createInvalidValidationPathSuiteScripts(TFCKey tfcKey, SuiteInfo suiteInfo) {
		Project project = Utils.getProject(suiteInfo);
		FlowChart flowChart = getFlowChart(suiteInfo, project);
		List<SimplePath> allPaths = flowChart.getAllPaths();
		SimplePath path = null;
		for(SimplePath simplePath: allPaths) {
			if(simplePath.pathId() == Integer.parseInt(suiteInfo.pathId())) {
				path = simplePath;
				break;
			}
		}
		if(path != null && path.isValidationsEnabled()) {
			List<ComboPath> comboPaths = flowChart.calculateAllComboPaths(path.pathId());
			Script pathSuite = storeInValidValidationPathSuiteInDb(flowChart, path, comboPaths, tfcKey, project, suiteInfo);
			if(pathSuite != null) {
				return pathSuite;
			}
			
		}
		return null;
	}
	
	/**
	 * A new key is always generated here, and any x-tfc-key parameter is not read. When no
	 * negative-validation suite comes back, an empty path suite is saved instead so the caller
	 * still receives a location.
	 */
	public String getInvalidValidationPathSuiteURL(Map<String, String[]> map){
		SuiteInfo suiteInfo = SuiteInfo.load(map);
		suiteInfo.setProjectId(map.get("pid")[0]);
		Project project = Utils.getProject(suiteInfo);
		String tfcKey = Utils.generateTFCKey();
		
		String flowchartName = map.get("flowChartId")[0];
		
		if(project == null){
			return null;
		}
		
		Artifact fcArtifact = project.getArtifactsByTypeAndName(ArtifactType.FLOWCHART, flowchartName, null);
		if(fcArtifact == null){
			return null;
		}
		
		TFCKey tKey = Utils.getTFCKey(tfcKey);
		
		suiteInfo.setTfcKeyId(tfcKey + "");
		String pathSuiteId = "0";
		
		Script pathSuite = createInvalidValidationPathSuiteScripts(tKey, suiteInfo);
		
		if(pathSuite != null){
			pathSuiteId = !TFCConfig.isTFCWeb()? pathSuite.getFilePath(): String.valueOf(pathSuite.getId());
		}
		else{
			pathSuiteId = createEmptyPathSuiteScripts(tKey, suiteInfo);
		}

		storeCommonScriptsInFS(project, tKey);
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		
		return pathSuiteId;
	}
	
	/**
	 * Works like the negative variant but builds the positive suite. It also always generates its
	 * own key and falls back to an empty path suite.
	 */
	public String getValidValidationPathSuiteURL(Map<String, String[]> map){
		SuiteInfo suiteInfo = SuiteInfo.load(map);
		suiteInfo.setProjectId(map.get("pid")[0]);
		Project project = Utils.getProject(suiteInfo);
		String tfcKey = Utils.generateTFCKey();
		
		String flowchartName = map.get("flowChartId")[0];
		
		if(project == null){
			return null;
		}
		
		Artifact fcArtifact = project.getArtifactsByTypeAndName(ArtifactType.FLOWCHART, flowchartName, null);
		if(fcArtifact == null){
			return null;
		}
		
		TFCKey tKey = Utils.getTFCKey(tfcKey);
		
		suiteInfo.setTfcKeyId(tfcKey + "");
		String pathSuiteId = "0";
		
		Script pathSuite = createValidValidationPathSuiteScripts(tKey, suiteInfo);
		
		if(pathSuite != null){
			pathSuiteId = !TFCConfig.isTFCWeb()? pathSuite.getFilePath(): String.valueOf(pathSuite.getId());
		}
		else{
			pathSuiteId = createEmptyPathSuiteScripts(tKey, suiteInfo);
		}
		
		storeCommonScriptsInFS(project, tKey);
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		
		return pathSuiteId;
	}

	/**
	 * Returns "{}" when the project is missing. The common scripts are written whenever the key
	 * resolves, even if no positive suite was created, in which case suiteId stays "0".
	 */
	public String createValidValidationPathSuite(Map<String, String> map) {
		String sProjectId = map.get("pid");
		String sFlowchartId = map.get("id");
		String dirName = map.get("pName");
		String artifactName = map.get("artifactName");
		
		SuiteInfo suiteInfo = SuiteInfo.loadWithMap(map);
		suiteInfo.setProjectId(sProjectId);
		suiteInfo.setFlowchartId(sFlowchartId);
		
		if(sProjectId.equals("-1")){
			suiteInfo.setProjectId(dirName);
			suiteInfo.setFlowchartId(artifactName);
		}
		
		Project project = Utils.getProject(suiteInfo);
		if(project == null){
			return "{}";
		}
		
		Long pathId = Long.valueOf(suiteInfo.pathId());
		String key = suiteInfo.tfcKeyId();
		String pathSuiteId = "0";
	
		if(key != null){
			TFCKey tfcKey = Utils.getTFCKey(key);
			if(tfcKey != null){
				Script pathSuite = createValidValidationPathSuiteScripts(tfcKey, suiteInfo);
				storeCommonScriptsInFS(project, tfcKey);
				if(pathSuite != null) {
					pathSuiteId = !TFCConfig.isTFCWeb()? pathSuite.getFilePath(): String.valueOf(pathSuite.getId());
				}
			}
		}
		
		ScriptGenerator.clearSuiteDetails(suiteInfo.tfcKeyId());
		
		return "{\"title\":\"" + pathId + "\", \"suiteId\":\"" + pathSuiteId + "\"}";
	}
	

	
	/**
	 * flowchartId must parse as a long in both branches. On the web it is used directly as the
	 * artifact id; on the desktop it is passed to the project lookup together with the type
	 * parameter and artifactName.
	 */
	public Artifact getArtifactsByTypeAndName(SuiteInfo suiteInfo){
		if(TFCConfig.isTFCWeb()){
			return Artifact.find.byId(Long.parseLong(suiteInfo.flowchartId()));
		}
		
		String type = suiteInfo.getValue("type");
		String artifactName = suiteInfo.getValue("artifactName");
		
		Artifact artifact = null;
		Project project = Utils.getProject(suiteInfo);
		if(project != null){
			ArtifactType artifactType = Utils.getArtifactTypeFromTypeParam(type);
			artifact =  project.getArtifactsByTypeAndName(artifactType, artifactName, Long.parseLong(suiteInfo.flowchartId()));
		}
		return artifact;
	}
	
	/**
	 * For a project that is not offline, an id made only of digits selects an entry from
	 * project.getFlowCharts(true), and the result is null if that entry is absent. Any other
	 * value, including "-1", which the digit-only pattern rejects, is treated as a flowchart name.
	 * Returns null when no artifact has that name.
	 */
	private FlowChart getFlowChart(SuiteInfo suiteInfo, Project project) {
		String flowchartId = suiteInfo.flowchartId();
		if (!project.isOffline() && flowchartId.matches("^[\\d]+$")) {
				Map<Long, FlowChart> flowcharts = project.getFlowCharts(true);
				return flowcharts.get(Long.parseLong(flowchartId));
		}
		Artifact artifact = project
				.getArtifactsByTypeAndName(ArtifactType.FLOWCHART, flowchartId, null);
		List<Artifact> datasets = Utils.getArtifactsByType(project, ArtifactType.DATASETS);
		if(artifact == null){
			return null;
		}
		DataSetLoader dataSetLoader = new DataSetLoader();
		dataSetLoader.setEnvToLoad(Utils.getEnvFromSuiteInfo(suiteInfo));
		FlowChart flowChart = new FlowChart(artifact, datasets, dataSetLoader, null);

		
		// Conditions and call paths depend on primary flowcharts, which are loaded for the active
		// environment before paths are computed.
		if (flowChart.isHasConditions() || flowChart.isHasCallPaths()) {
			flowChart.addPrimaryFlowCharts(project.getPrimaryFlowChartsForOffline(artifact.getName(), datasets, dataSetLoader));
		}
		if (flowChart.getAllPaths() == null)
			flowChart.setPaths();
		
		return flowChart;
	}

	public String getScript(FlowChart flowChart, ComboPath comboPath, SuiteInfo suiteInfo, String scriptName){
		return getScript(flowChart, comboPath, suiteInfo, scriptName, false);
	}
	
	/**
	 * Produces the text of one script for one combo path. SuiteInfo flags choose which form it
	 * takes: validation, run-this, run-till, run-from-next or a full run. With isViewScript set,
	 * the function definitions are inlined at the top of the script.
	 */
	public String getScript(FlowChart flowChart, ComboPath comboPath, SuiteInfo suiteInfo, String scriptName, boolean isViewScript){
		Artifact flowChartArtifact = flowChart.getArtifact();
		List<String> dataSetForRun = new ArrayList<String>();
		if (suiteInfo.dataSetForRun() != null) {
			// Only the first CSV row is used; it supplies the data values the non-validation
			// ScriptGenerator runs with.
			dataSetForRun = CSVUtils.readCSVDataAs2DList(suiteInfo.dataSetForRun(), true).get(0);
		}
		
		boolean isValidation = "true".equals(suiteInfo.isValidation());
		String runThis = suiteInfo.runThis();
		boolean isRunThis = (runThis != null) ? true : false;
		boolean isValidValidation = "true".equals(suiteInfo.isValidValidation());
		String runTill = suiteInfo.runTill();
		boolean isRunTill = (runTill != null) ? true : false;
		
		// getInt returns 0 for a null or non-numeric value. For example, runThis "3" gives index
		// 3, while a missing runThis gives 0 and also leaves isRunThis false.
		int runThisIndex = getInt(runThis, 0);
		String runFromNext = suiteInfo.runFromNext();
		boolean isRunFromNext = (runFromNext != null) ? true : false;
		int runFromNextIndex = getInt(runFromNext, 0);
		
		String selectedSteps = suiteInfo.selectedSteps();
		int[] selectedStepsIndex = getArrayFromIndex(selectedSteps);
		
		String scriptType = suiteInfo.scriptType();
		// When both are given, the run-from-next index wins. For example, runThis "2" with
		// runFromNext "5" gives a start index of 5.
		int keywordStartIndex = runThisIndex;
		if (isRunFromNext)
			keywordStartIndex = runFromNextIndex;
		
		ScriptGenerator scriptGenerator = null;
		if (isValidValidation) {
			// validDataIndex must be numeric. The positive-validation generator is seeded with it
			// instead of with a data row.
			int validDataIndex = Integer.parseInt(suiteInfo.validDataIndex());
			scriptGenerator = new ScriptGenerator(comboPath, true, validDataIndex);
		} else {
			scriptGenerator = new ScriptGenerator(comboPath, dataSetForRun);
		}
		scriptGenerator.setEnglishStepEnabled(isEnglishStepEnabled());
		scriptGenerator.setKeywordName(suiteInfo.keyword());
		scriptGenerator.setProject(flowChart.getArtifact().getProject());
		scriptGenerator.setScriptType(scriptType);
		scriptGenerator.updateExtraParameters(suiteInfo);
		Project project = flowChartArtifact.getProject();
		project.setNodesDataSetIndex(suiteInfo.nodesDataSetRowIndex());
		// Only the exact string "true" turns this on; the value is passed to getScriptInfo and
		// also recorded on scriptInfo.
		boolean runAllDataRows="true".equals(suiteInfo.runAllDataRows())?true:false;
		
		ScriptInfo scriptInfo = scriptGenerator.getScriptInfo(flowChart,flowChartArtifact.getProject(), isValidation, isRunThis, 
				keywordStartIndex, isRunTill, isRunFromNext, selectedStepsIndex, suiteInfo.tfcKeyId(),runAllDataRows);
		scriptInfo.setScriptName(scriptName);
		scriptInfo.setMode(suiteInfo.mode());
		scriptInfo.setApplicationPath(suiteInfo.applicationPath());
		scriptInfo.setRunAllRows(runAllDataRows);
				String script = null;
				// The cached combos are keyed by the flowchart artifact id, so every path and
				// combo of one flowchart shares one entry.
				String runDataKey = Long.toString(flowChartArtifact.getId());
				// The branches are checked in a fixed order: validation, run-this, run-till,
				// run-from-next, then full run. A validation or full run drops the cached combos.
				// A run-till run stores the combos its script used, so a following run-this or
				// run-from-next on the same flowchart continues with the same data.
				if (isValidation) {
					script = scriptInfo.getScript();
					runDataMap.remove(runDataKey);
				} else if (isRunThis) {
					// Holding the map's own lock makes the check, the fill and the read one atomic
					// step, so two concurrent requests for the same flowchart cannot both populate
					// the entry.
					synchronized (runDataMap) {
						storeCombosDataIfNotExist(comboPath, project, scriptInfo, runDataKey);
						scriptInfo.setCombosWithData(runDataMap.get(runDataKey));
					}
					// The callback variant takes no index, so runThisIndex is not used for
					// callback-type scripts.
					if ("callback".equalsIgnoreCase(scriptType))
						script = scriptInfo.getRunThisScriptForCallback();
					else	
						script = scriptInfo.getRunThisScript(runThisIndex);
				} else if (isRunTill) {
					int runTillIndex = getInt(runTill, 0);
					script = scriptInfo.getRunTillScript(runTillIndex);
					runDataMap.put(runDataKey, scriptInfo.getCombosWithData());
				} else if (isRunFromNext) {
					synchronized (runDataMap) {
						storeCombosDataIfNotExist(comboPath, project, scriptInfo, runDataKey);
						scriptInfo.setCombosWithData(runDataMap.get(runDataKey));
					}
					script = scriptInfo.getRunFromNextScript(runFromNextIndex);
				} else {
					script = scriptInfo.getScript();
					runDataMap.remove(runDataKey);
				}
				// Each step puts its text in front of what is already there. The finished script
				// therefore starts with the sublabel log, then the inlined definitions (view
				// only), then _focusWindow(), then _sahi.setTFCModeEnabled(), and then the body.
				if ("true".equals(suiteInfo.getTFCMode())) {
					script = "_sahi.setTFCModeEnabled();\n" + script;
				}
				if ("true".equals(suiteInfo.addFocus())) {
					script = "_focusWindow();\n" + script;
				}
				if (isViewScript)
					script = scriptInfo.getAllFunctionsDefinitions() + "\n" + script;
				if (!scriptInfo.getPathSubLabels().isEmpty()) {
					// The path's sublabels are joined with ", " and logged once, as a RAW HTML
					// div, before anything else in the script runs.
					script = "_tfcLog(\"<div style='font-weight:bolder; font-size:15px;'>SubLabels : " + scriptInfo.getPathSubLabels().stream().collect(Collectors.joining(", ")) + "</div>\", \"RAW\")\n\n" + script;
				}
				
				// The definitions are also saved as a separate "<scriptName>.override" script;
				// this step does nothing when there are no definitions.
				storeFunctionDefinitionsInFS(project, suiteInfo.tfcKeyId(), scriptInfo.getAllFunctionsDefinitions(), scriptInfo.getScriptName());
				
				return script;    
	}
	
	/**
	 * The caller must hold the runDataMap lock. The first time a flowchart key is seen, data is
	 * filled in from the entity artifacts of every entity named in the combo path, and the result
	 * is cached; later calls leave both the cache and scriptInfo unchanged.
	 */
	private void storeCombosDataIfNotExist(ComboPath comboPath, Project project, ScriptInfo scriptInfo, String flowChartId) {
		if (!runDataMap.containsKey(flowChartId)) {
			List<String> entityNames = comboPath.getAllEntityNames();
			scriptInfo.populateData(project.getEntityArtifacts(entityNames));
			runDataMap.put(flowChartId, scriptInfo.getCombosWithData());   
		}
	}
	
	/**
	 * Resolves the key from its id and saves the content as a script attached to the project. A
	 * null or empty content, or a null name, saves nothing.
	 */
	public void storeFunctionDefinitionsInFS(Project project, String tfcKeyId, String content, String scriptName) {
		if(content == null || content.isEmpty() || scriptName == null) {
			return;
		}
		TFCKey tfcKey = Utils.getTFCKey(tfcKeyId);
		Script script = new Script(scriptName + ".override", tfcKey, content);
		script.setProject(project);
		script.save();
	}
	
	/**
	 * Any parse failure, null included, falls back to defaultValue instead of throwing.
	 */
	private int getInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {}
		return defaultValue;
	}
	
	/**
	 * Splits on commas only and parses each piece. For example, "1,3,5" gives [1, 3, 5] and null
	 * gives null, while a piece with spaces or letters, such as " 3", makes Integer.parseInt
	 * throw.
	 */
	private int[] getArrayFromIndex(String s) {
		if (s == null)
			return null;
		String[] strArr = s.split(",");
		int[] indexArr = new int[strArr.length];
		for (int i = 0; i < strArr.length; i++) {
			indexArr[i] = Integer.parseInt(strArr[i]);
		}
		return indexArr;
	}
	
	/**
	 * Builds every offline-enabled flowchart's suite, in the pool or one after another, then joins
	 * them into one project suite. Entries follow the project's execution order, external
	 * data-driven CSV suites are mixed in where the order names them, and any leftover flowcharts
	 * are appended in flowchart-name order.
	 */
	public String createOfflineProjectSuiteScripts(TFCKey tfcKey, SuiteInfo suiteInfo, Project project){
		
		DataSetLoader dataSetLoader = new DataSetLoader();
		dataSetLoader.setEnvToLoad(Utils.getEnvFromSuiteInfo(suiteInfo));
		FlowChartLoader flowChartLoader = new FlowChartLoader();
		Map<String, FlowChart> flowCharts = project.getOfflineEnabledFlowCharts(dataSetLoader, flowChartLoader);
		
		Set<String> flowchartNames = flowCharts.keySet();

		// Pool threads add to this list concurrently. The ordering loop below removes entries
		// while iterating, which works because the iterator walks a snapshot.
		List<Map<String, String>> flowChartSuites = new CopyOnWriteArrayList<>();
		// The project-run flag is set on the shared SuiteInfo before any flowchart task starts, so
		// every task sees it.
		suiteInfo.setProjectRun("true");
		
		project.loadContent();
		
		if (!MULTI_THREADED) {
			for (String flowchartName : flowchartNames) {
				FlowChart flowChart = flowCharts.get(flowchartName);
				setFlowChartSuites(project, flowChart, tfcKey, suiteInfo, flowChartSuites);
			}
		} else {
			// One count per flowchart. countDown runs in finally, so a task that throws still
			// releases await; that flowchart just contributes no entry.
			CountDownLatch projectSuiteExitBarrier = new CountDownLatch(flowchartNames.size());
			
			for (String flowchartName : flowchartNames) {
				FlowChart flowChart = flowCharts.get(flowchartName);
				projectSuiteGenerationPool.execute(() -> {
					try {
						setFlowChartSuites(project, flowChart, tfcKey, suiteInfo, flowChartSuites);
					} catch(Exception ex) {
						System.out.println(ex.getMessage());
					} finally {
						projectSuiteExitBarrier.countDown();
					}
				});
			}
			
			try {
				// If the wait is interrupted, the message is printed and the method goes on with
				// whatever suites have finished.
				projectSuiteExitBarrier.await();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());      
			}
		}
		
		List<String> executionOrderList = project.getExecutionOrderList();
		Map<String, ProjectSuiteInfo> projectSuiteInfoMap = project.getProjectSuiteInfoMap();
		List<Map<String, String>> fcSuites = new ArrayList<>();
		
		Map<String, FlowchartsAndExternalDdcsvInfo> flowchartsAndExternalDdcsvInfoMap = project.getFlowchartsAndExternalDdcsvInfo();
		
		for(String id : executionOrderList){
			// Ids are sanitized the same way storeFlowChartSuiteInDb sanitizes fcName, so the
			// comparison can match. Each matched suite is taken out of flowChartSuites so it is
			// not appended a second time below.
			id = Utils.sanitizeFileName(id);
			if(!id.startsWith("ddcsvUID_")) {
				for(Map<String, String> suite : flowChartSuites) {
					if(id.equals(suite.get("fcName"))){
						fcSuites.add(suite);
						flowChartSuites.remove(suite);
						break;
					}
					
				}
			} else {
				ProjectSuiteInfo projectSuiteInfo = projectSuiteInfoMap.get(id);
				if(projectSuiteInfo != null) {
					Map<String, String> suite = new HashMap<>();
					String ddcsvPath = projectSuiteInfo.getDdcsvPath();
					// For example, a ddcsvPath of "data/login.dd.csv" becomes the scriptId
					// "../../../../../data/login.dd.csv".
					String ddcsvFilePath = "../../../../../" + ddcsvPath;
					suite.put("scriptId", ddcsvFilePath);
					// The CSV is registered with ScriptGenerator under this key id before
					// storeCommonScriptsInFS runs at the end of this method.
					ScriptGenerator.addIncludeResourceFiles(tfcKey.getId(), "scripts", ddcsvFilePath, true);
					String tags = projectSuiteInfo.getTags();
					suite.put("tags", tags);
					FlowchartsAndExternalDdcsvInfo flowchartsAndExternalDdcsvInfoObj = flowchartsAndExternalDdcsvInfoMap.get(id);
					if(flowchartsAndExternalDdcsvInfoObj != null) {
						List<String> dependsNameList = getFlowchartsDependsList(flowchartsAndExternalDdcsvInfoObj, projectSuiteInfoMap, project.getUidNameMap());
						suite.put("dependsOn", String.join(",", dependsNameList));
						String prerequisites = flowchartsAndExternalDdcsvInfoObj.getPrerequisites();
						if(prerequisites != null) {
							suite.put("prerequisites", prerequisites);
						}
					}
					fcSuites.add(suite);
				}
			}
		}
		List<String> flowchartNamesList = new ArrayList<String>(flowchartNames);
		// Leftover suites are sorted by where their scriptName falls in the loaded flowchart-name
		// order, then placed after every suite that the execution order placed.
		reOrderFlowchartSuites(flowChartSuites, flowchartNamesList);
		fcSuites.addAll(flowChartSuites);
			
		String projectSuiteContent = new SuiteGenerator().getProjectSuite(fcSuites, suiteInfo);
		// The project suite is named after the project title. On the desktop it is also linked to
		// the project and marked as both a suite and a project suite before saving.
		Script projectSuite = new Script(project.getTitle(), tfcKey, projectSuiteContent);
		if(!TFCConfig.isTFCWeb()){
			projectSuite.setProject(project);
			projectSuite.setIsSuite(true);
			projectSuite.setProjectSuite(true);
		}
		projectSuite.save();
		
		storeCommonScriptsInFS(project, tfcKey);
		return !TFCConfig.isTFCWeb()? projectSuite.getFilePath(): Long.toString(projectSuite.getId());
	}
	
	/**
	 * Wraps one ScriptUtils-generated script, scoped by the optional flowchart and path, in a
	 * one-entry project suite. The entry maps the script name to its id as well as holding the
	 * usual scriptId and scriptName keys.
	 */
	public String createSuiteScriptsForMergeConflictedProjectForAnt(TFCKey tfcKey, SuiteInfo suiteInfo, Project project, String flowchart, String pathId){
		String scriptContent = ScriptUtils.getScriptForMergeConflictedProjectInAnt(project.getTitle(), flowchart, pathId);
		String scriptName = project.getTitle();
		
		Script script = save(scriptName, tfcKey, scriptContent, project);
		String scriptId = !TFCConfig.isTFCWeb()? script.getFilePath(): Long.toString(script.getId());
		
		List<Map<String, String>> fcSuites = new ArrayList<>();
		
		Map<String, String> fcSuite = new HashMap<>();
		// The same five-level relative prefix used for external CSV entries is placed in front of
		// the script id.
		fcSuite.put("scriptId", "../../../../../" +  scriptId);
		fcSuite.put("scriptName", scriptName);
		fcSuite.put(scriptName, scriptId);
		
		fcSuites.add(fcSuite);
		
		String projectSuiteContent = new SuiteGenerator().getProjectSuite(fcSuites, suiteInfo);
		
		Script projectSuite = new Script(project.getTitle(), tfcKey, projectSuiteContent);
		if(!TFCConfig.isTFCWeb()){
			projectSuite.setProject(project);
			projectSuite.setIsSuite(true);
			projectSuite.setProjectSuite(true);
		}
		projectSuite.save();
		
		storeCommonScriptsInFS(project, tfcKey);
		return !TFCConfig.isTFCWeb()? projectSuite.getFilePath(): Long.toString(projectSuite.getId());
	}
	
	/**
	 * If any entry is null, the list is left unsorted. Otherwise each entry is ranked by the
	 * position of its scriptName in names; a name that is not in the list gets -1 and so sorts
	 * before every listed name.
	 */
	private void reOrderFlowchartSuites(List<Map<String, String>> flowChartSuites, final List<String> names) {
		for(Map<String, String> flowChartSuite: flowChartSuites) {
			if(flowChartSuite == null) {
				return;
			}
		}
		
		flowChartSuites.sort(Comparator.comparing(suite -> {
			String flowchartName = suite.get("scriptName");
			return names.indexOf(flowchartName);
		}));
	}
	
	/**
	 * Online counterpart of the offline builder. Flowcharts come from the project's enabled map
	 * keyed by id, and execution-order ids are compared unsanitized against each suite's fcKey,
	 * which is the UID on the desktop and the id on the web. This path does not write the common
	 * scripts.
	 */
	public String createProjectSuiteScripts(TFCKey tfcKey, SuiteInfo suiteInfo){
		Project project = Utils.getProject(suiteInfo);
		Map<Long, FlowChart> flowCharts = project.getEnabledFlowCharts();
		Set<Long> flowchartKeys = flowCharts.keySet();

		List<Map<String, String>> flowChartSuites = new CopyOnWriteArrayList<>();
		suiteInfo.setProjectRun("true");
		
		if (!MULTI_THREADED) {
			for (Long flowchartKey : flowchartKeys) {
				FlowChart flowChart = flowCharts.get(flowchartKey);
				setFlowChartSuites(project, flowChart, tfcKey, suiteInfo, flowChartSuites);
			}
			
		} else {
			CountDownLatch projectSuiteExitBarrier = new CountDownLatch(flowchartKeys.size());
			
			for (Long flowchartKey : flowchartKeys) {
				FlowChart flowChart = flowCharts.get(flowchartKey);
				projectSuiteGenerationPool.execute(() -> {
					try {
						setFlowChartSuites(project, flowChart, tfcKey, suiteInfo, flowChartSuites);
					} catch(Exception ex) {
						System.out.println(ex.getMessage());
					} finally {
						projectSuiteExitBarrier.countDown();
					}
				});
			}
			
			try {
				projectSuiteExitBarrier.await();
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
				// Unlike the offline builder, this restores the thread's interrupt flag before
				// going on with whatever suites have finished.
				Thread.currentThread().interrupt();
			}
		}
		
		// The project content is loaded only after every flowchart task has finished, and before
		// the execution order is read.
		project.loadContent();
		
		List<String> executionOrderList = project.getExecutionOrderList();
		List<Map<String, String>> fcSuites = new ArrayList<>();
		for(String id : executionOrderList){
			for(Map<String, String> suite : flowChartSuites) {
				if(id.equals(suite.get("fcKey"))){
					fcSuites.add(suite);
					flowChartSuites.remove(suite);
					break;
				}
			}
		}
		List<String> flowchartNamesList = new ArrayList<String>();
		// The fallback order follows the map's iteration order of flowchart names.
		for (Map.Entry<Long, FlowChart> flowChart : flowCharts.entrySet()) {
				flowchartNamesList.add(flowChart.getValue().getFlowChartName());
		}
		reOrderFlowchartSuites(flowChartSuites, flowchartNamesList);
		fcSuites.addAll(flowChartSuites);
		
		String projectSuiteContent = new SuiteGenerator().getProjectSuite(fcSuites, suiteInfo);
		Script projectSuite = new Script(project.getTitle(), tfcKey, projectSuiteContent);
		if(!TFCConfig.isTFCWeb()){
			projectSuite.setProject(project);
			projectSuite.setIsSuite(true);
			projectSuite.setProjectSuite(true);
		}
		projectSuite.save();
		
		return !TFCConfig.isTFCWeb()? projectSuite.getFilePath(): Long.toString(projectSuite.getId());
	}
	
	/**
	 * Writes this flowchart's id into the SuiteInfo passed in before generating. In the project
	 * loops every task receives the same SuiteInfo instance. A null suite, meaning no content, is
	 * not added.
	 */
	private void setFlowChartSuites(Project project, FlowChart flowChart, TFCKey tfcKey, SuiteInfo suiteInfo, List<Map<String, String>> flowChartSuitesMap) {
		suiteInfo.setFlowchartId(String.valueOf(flowChart.getFlowChartId()));
		Map<String, String> flowChartSuite = storeFlowChartSuiteInDb(project, flowChart, tfcKey, suiteInfo);

		if(flowChartSuite != null)
			flowChartSuitesMap.add(flowChartSuite);
	}
	
	/**
	 * Returns scriptPath on the desktop or scriptId on the web, or "-1" if that key is absent.
	 * Returns null when the flowchart produced no suite content, so callers can save an empty
	 * suite instead. The common scripts are written in either case.
	 */
	public String createFlowchartSuiteScripts(TFCKey tfcKey, SuiteInfo suiteInfo, Project project){		
		
		FlowChart flowChart = getFlowChart(suiteInfo, project);
		Map<String, String> flowChartSuite = storeFlowChartSuiteInDb(project, flowChart, tfcKey, suiteInfo);
		
		storeCommonScriptsInFS(project, tfcKey);
		if(flowChartSuite != null){
			return !TFCConfig.isTFCWeb()? flowChartSuite.getOrDefault("scriptPath", "-1"): flowChartSuite.getOrDefault("scriptId", "-1");
		}
		return null;
	}
	
	/**
	 * Builds a suite for one path, found by numeric id, from all of its combo paths. Its dependsOn
	 * is empty because a single-path suite has no sibling paths. Returns null when the path is
	 * absent or SuiteGenerator returns no content.
	 */
	public String createPathSuiteScripts(TFCKey tfcKey, SuiteInfo suiteInfo){
		Project project = Utils.getProject(suiteInfo);
		FlowChart flowChart = getFlowChart(suiteInfo, project);
		List<SimplePath> allPaths = flowChart.getAllPaths();
		SimplePath path = null;
		for(SimplePath simplePath: allPaths) {
			if(simplePath.pathId() == Integer.parseInt(suiteInfo.pathId())) {
				path = simplePath;
				break;
			}
		}
		if(path != null) {
			List<ComboPath> comboPaths = flowChart.calculateAllComboPaths(path.pathId());
			List<Map<String, String>> pathSuites = new ArrayList<>();
			String pathTags = flowChart.getPathTags(path);
			
			String pathPrerequisites = flowChart.getPathPrerequisites(path);
			pathPrerequisites = pathPrerequisites == null ? "" : pathPrerequisites;
			
			setPathScripts(flowChart, suiteInfo, path, comboPaths, project, tfcKey, pathSuites, pathTags, "", pathPrerequisites);
			String pathSuiteContent = new SuiteGenerator().getSuite(pathSuites, suiteInfo);
			if(pathSuiteContent == null){
				return null;
			}
			// The suite is named after the path with a " Run" suffix, through getSuiteScriptName.
			String pathSuiteName = path.getSuiteScriptName(flowChart.getPathName(path), " Run");
			Script pathSuite = new Script(pathSuiteName, tfcKey, pathSuiteContent);
			if(!TFCConfig.isTFCWeb()){
				pathSuite.setProject(project);
				pathSuite.setIsSuite(true);
			}
			pathSuite.save();
			storeCommonScriptsInFS(project, tfcKey);
			
			if(pathSuite != null){
				return !TFCConfig.isTFCWeb()? pathSuite.getFilePath(): Long.toString(pathSuite.getId());
			}
		}
		return null;
	}
	
	/**
	 * Same path lookup as the negative variant, but it builds the positive-validation suite.
	 * Returns null when the path is absent, has validations disabled, or yields no scripts.
	 */
	public Script createValidValidationPathSuiteScripts(TFCKey tfcKey, SuiteInfo suiteInfo) {
		Project project = Utils.getProject(suiteInfo);
		FlowChart flowChart = getFlowChart(suiteInfo, project);
		List<SimplePath> allPaths = flowChart.getAllPaths();
		SimplePath path = null;
		for(SimplePath simplePath: allPaths) {
			if(simplePath.pathId() == Integer.parseInt(suiteInfo.pathId())) {
				path = simplePath;
				break;
			}
		}
		if(path != null && path.isValidationsEnabled()) {
			List<ComboPath> comboPaths = flowChart.calculateAllComboPaths(path.pathId());
			Script pathSuite = storeValidValidationPathSuiteInDb(flowChart, path, comboPaths, tfcKey, project, suiteInfo);
			if(pathSuite != null) {
				return pathSuite;
			}
		}
		return null;
	}

	/**
	 * Collects the path suites, turns them into one flowchart suite, and returns a description map
	 * for the project suite. The map holds scriptId, scriptName, tags, fcKey and fcName, plus
	 * scriptPath on the desktop and, when the project has an entry for this flowchart's UID,
	 * dependsOn and prerequisites. Returns null when the suite content is null or empty.
	 */
	private Map<String, String> storeFlowChartSuiteInDb(Project project, FlowChart flowChart, TFCKey tfcKey, SuiteInfo suiteInfo) {
		List<Map<String, String>> pathSuites = getAllPathSuites(flowChart, tfcKey, project, suiteInfo);
		
		String flowChartSuiteContent = new SuiteGenerator().getSuite(pathSuites, suiteInfo);
		
		if(flowChartSuiteContent == null || flowChartSuiteContent.length() == 0){
			return null;
		}
		
		String flowChartName = "";
		String flowChartTags = flowChart.getTags() == null ? "" : flowChart.getTags();
		if (flowChart.getArtifact() != null) {
			// The suite is named after the sanitized artifact name, or after the numeric flowchart
			// id when there is no artifact. The offline project builder matches execution order
			// against this same name through fcName.
			flowChartName = flowChart.getArtifact().getName();
			flowChartName = Utils.sanitizeFileName(flowChartName);
		} else {
			flowChartName = flowChart.getFlowChartId() + "";
		}
		
		Script flowChartSuite = new Script(flowChartName, tfcKey, flowChartSuiteContent);
		// The web keeps the numeric id here, while the desktop switches to the UID;
		// createProjectSuiteScripts matches execution order against this value.
		String fcKey = "" + flowChart.getFlowChartId();
		if(!TFCConfig.isTFCWeb()) {
			flowChartSuite.setProject(project);
			flowChartSuite.setIsSuite(true);
			fcKey = flowChart.getFlowChartUID();
		}
		flowChartSuite.save();
		
		Map<String, String> flowChartSuiteMap = new HashMap<>();
		String scriptId;
		if(!TFCConfig.isTFCWeb()) {
			scriptId = flowChartSuite.getFileName();
			flowChartSuiteMap.put("scriptPath", flowChartSuite.getFilePath());
		} else {
			scriptId = Long.toString(flowChartSuite.getId());
		}
		
		flowChartSuiteMap.put("scriptId", scriptId);
		flowChartSuiteMap.put("scriptName", flowChartSuite.getName());
		flowChartSuiteMap.put("tags", flowChartTags);
		flowChartSuiteMap.put("fcKey", fcKey);
		
		flowChartSuiteMap.put("fcName", flowChartName);
		
		Map<String, FlowchartsAndExternalDdcsvInfo> flowchartsAndExternalDdcsvInfoMap = project.getFlowchartsAndExternalDdcsvInfo();
		FlowchartsAndExternalDdcsvInfo flowchartsAndExternalDdcsvInfoObj = flowchartsAndExternalDdcsvInfoMap.get(flowChart.getFlowChartUID());
		
		if(flowchartsAndExternalDdcsvInfoObj != null) {
			List<String> dependsNameList = getFlowchartsDependsList(flowchartsAndExternalDdcsvInfoObj, project.getProjectSuiteInfoMap(), project.getUidNameMap());
			// Dependencies become a comma-separated list of suite file names or CSV paths built by
			// getFlowchartsDependsList.
			flowChartSuiteMap.put("dependsOn", String.join(",", dependsNameList));
			String prerequisites = flowchartsAndExternalDdcsvInfoObj.getPrerequisites();
			if(prerequisites != null) {
				flowChartSuiteMap.put("prerequisites", prerequisites);
			}
		}
				
		return flowChartSuiteMap;
	}
	
	/**
	 * Generates the script suites for each main path whose combined tags pass the SuiteInfo
	 * filter, grouping them by each path's depends UID. Groups named in the flowchart's path
	 * execution order come first, in that order; all other groups are merged and sorted by pathId.
	 */
	private List<Map<String, String>> getAllPathSuites(FlowChart flowChart, TFCKey tfcKey, Project project,
			SuiteInfo suiteInfo) {
		if(flowChart.getAllPaths() == null){
			flowChart.setPaths();
		}
		
		List<SimplePath> paths = flowChart.getAllPaths();
		
		Map<String, List<Map<String, String>>> pathSuitesMappedWithPathUID = new ConcurrentHashMap<>();
		
		if (!MULTI_THREADED) {
			
			int i = 0;
			
			for (SimplePath path : paths) {
				// Only main paths are used. A path's own tags are combined with the flowchart's
				// tags before filtering; for example, path "login" on flowchart "smoke" is tested
				// as "login,smoke".
				if (!path.isMain())
					continue;
				String pathTags = flowChart.getPathTags(path);
				if (!areTagsMatching(suiteInfo.tags(), addTags(flowChart.getTags(), pathTags))) {
					continue;
				}
                
                pathTags = pathTags == null ? "" : pathTags;
				final String finalPathTags = pathTags;
				String pathDependsOn = flowChart.getPathDependsOn(path);
				final String finalPathDependsOn = processPathDependsOn(flowChart, pathDependsOn);
				
				List<ComboPath> comboPaths = flowChart.calculateAllComboPaths(path.pathId());
				String dependsPathUID = flowChart.getDependsPathUID(path);
				if(Utils.isBlankOrNull(dependsPathUID)) {
					// A path without a depends UID gets its own key, such as
					// "pathUIDNotGenerated2". i counts only the paths that reach this point, so
					// each such key is unique.
					dependsPathUID = "pathUIDNotGenerated" + i;
				}
				// Paths that share a depends UID add to one list, and path tasks may add to it
				// concurrently, hence CopyOnWriteArrayList. In the multithreaded branch, entries
				// within a list appear in the order the tasks finish.
				pathSuitesMappedWithPathUID.computeIfAbsent(dependsPathUID, k -> new CopyOnWriteArrayList<Map<String, String>>());
				List<Map<String, String>> pathSuiteList = pathSuitesMappedWithPathUID.get(dependsPathUID);
				
				String pathPrerequisites = flowChart.getPathPrerequisites(path);
				pathPrerequisites = pathPrerequisites == null ? "" : pathPrerequisites;
				final String finalPathPrerequisites = pathPrerequisites;
				
				// Unlike the pool branch, an exception here is not caught and stops the whole
				// flowchart.
				setPathScripts(flowChart, suiteInfo, path, comboPaths, project, tfcKey, pathSuiteList, finalPathTags, finalPathDependsOn, finalPathPrerequisites);

				i++;
			}

		} else {
			CountDownLatch allPathExitBarrier = new CountDownLatch(paths.size()); //this barrier to ensure that all calculations are completed
			int i = 0;
			
			for (SimplePath path : paths) {
				if (!path.isMain()) {
					allPathExitBarrier.countDown(); //counting down because this path is skipped because path is not main
					continue;
				}
				
				String pathTags = flowChart.getPathTags(path);
				if (!areTagsMatching(suiteInfo.tags(), addTags(flowChart.getTags(), pathTags))) {
					allPathExitBarrier.countDown(); //counting down because this path is skipped because tags are not matching
					continue;
				}
				
                pathTags = pathTags == null ? "" : pathTags;
				final String finalPathTags = pathTags;
				String pathDependsOn = flowChart.getPathDependsOn(path);
				final String finalPathDependsOn = processPathDependsOn(flowChart, pathDependsOn);
				
				List<ComboPath> comboPaths = flowChart.calculateAllComboPaths(path.pathId());
				String dependsPathUID = flowChart.getDependsPathUID(path);
				if(Utils.isBlankOrNull(dependsPathUID)) {
					dependsPathUID = "pathUIDNotGenerated" + i;
				}
				pathSuitesMappedWithPathUID.computeIfAbsent(dependsPathUID, k -> new CopyOnWriteArrayList<Map<String, String>>());
				// The list is created on this thread before the task is submitted, so the worker
				// only appends to a list that already exists.
				List<Map<String, String>> pathSuiteList = pathSuitesMappedWithPathUID.get(dependsPathUID);
				
				String pathPrerequisites = flowChart.getPathPrerequisites(path);
				pathPrerequisites = pathPrerequisites == null ? "" : pathPrerequisites;
				final String finalPathPrerequisites = pathPrerequisites;
				
				flowChartSuiteGenerationPool.execute(() -> {
					try {
						setPathScripts(flowChart, suiteInfo, path, comboPaths, project, tfcKey, pathSuiteList, finalPathTags, finalPathDependsOn, finalPathPrerequisites);
					} catch (Exception ex) {
						// A failing path is reported only by its message; its suites are simply
						// missing from the result.
						System.out.println(ex.getMessage());
					} finally {
						allPathExitBarrier.countDown(); //counting down one path is completed
					}
				});

				i++;
			}
			
			try {
				allPathExitBarrier.await(); //returns when count down becomes zero
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}
		
		List<Map<String, String>> pathSuites = new ArrayList<>();
		
		List<String> pathExecutionOrder = flowChart.getPathExecutionOrder();
		
		// Each group is removed once it has been placed, so the leftover loop below sees only the
		// groups the execution order does not mention.
		for(String pathDependsUID : pathExecutionOrder) {
			List<Map<String, String>> suites = pathSuitesMappedWithPathUID.getOrDefault(pathDependsUID, new ArrayList<Map<String, String>>());
			pathSuites.addAll(suites);
			pathSuitesMappedWithPathUID.remove(pathDependsUID);
		}
		
		List<Map<String, String>> pathSuitesToBeOrdered = new ArrayList<>();
		
		// Leftover groups come out of a ConcurrentHashMap in no fixed order, which is why they are
		// sorted afterwards.
		for (Map.Entry<String, List<Map<String, String>>> entry : pathSuitesMappedWithPathUID.entrySet()) {
			List<Map<String, String>> suites = entry.getValue();
			pathSuitesToBeOrdered.addAll(suites);
		}
		
		orderPathSuitesBasedOnPathId(pathSuitesToBeOrdered);
		pathSuites.addAll(pathSuitesToBeOrdered);
		
		return pathSuites;
	}
	
	/**
	 * pathId is stored as a string, so the order is lexicographic: "10" sorts before "2".
	 */
	private void orderPathSuitesBasedOnPathId(List<Map<String, String>> pathSuites) {
		pathSuites.sort(Comparator.comparing(map -> map.get("pathId")));
	}
	
	/**
	 * Works on one copy of SuiteInfo, so flag changes do not reach the caller's object. It saves
	 * up to three suites for the path: normal flow, negative validations and positive validations.
	 * Each block first sets all three flags on the copy, so a block never inherits the previous
	 * block's settings. The validation suites are built only for paths with validations enabled.
	 */
	private void setPathScripts(FlowChart flowChart, SuiteInfo suiteInfo, SimplePath path, List<ComboPath> comboPaths,
			Project project, TFCKey tfcKey, List<Map<String, String>> pathSuites, String pathTags, String pathDependsOn, String pathPrerequisites) {
		
		SuiteInfo copiedSuiteInfo = suiteInfo.getCopy();
		
		if (suiteInfo.isNormalFlow().equals("true")) {
			copiedSuiteInfo.setIsNormalFlow("true");
			copiedSuiteInfo.setIsValidation("false");
			copiedSuiteInfo.setIsValidValidation("false");
			
			Script pathSuite = storePathSuiteInDb(flowChart, path, comboPaths, tfcKey, project,
					copiedSuiteInfo);
			
			if (pathSuite != null) {
				Map<String, String> suiteData = new HashMap<>();
				// Suite entries use the script's file name on the desktop and its database id on
				// the web.
				String scriptId = !TFCConfig.isTFCWeb() ? pathSuite.getFileName() : Long.toString(pathSuite.getId());
				suiteData.put("scriptId", scriptId);
				suiteData.put("scriptName", pathSuite.getName());
				suiteData.put("tags", pathTags);
				suiteData.put("dependsOn", pathDependsOn);
				suiteData.put("pathId", "" + path.pathId());
				suiteData.put("prerequisites", pathPrerequisites);
				pathSuites.add(suiteData);
			}
		}

		if (suiteInfo.isNegativeValidation().equals("true") && path.isValidationsEnabled()) {
			copiedSuiteInfo.setIsNormalFlow("false");
			copiedSuiteInfo.setIsValidation("true");
			copiedSuiteInfo.setIsValidValidation("false");
			Script inValidValidationScript = storeInValidValidationPathSuiteInDb(flowChart, path, comboPaths, tfcKey,
					project, copiedSuiteInfo);
			if (inValidValidationScript != null) {
				Map<String, String> invalidValidationSuiteData = new HashMap<String, String>();
				String scriptId = !TFCConfig.isTFCWeb() ? inValidValidationScript.getFileName()
						: Long.toString(inValidValidationScript.getId());
				
				invalidValidationSuiteData.put("scriptId", scriptId);
				// The negative entry's name gets a " VALIDATIONS NEGATIVE" suffix on top of the
				// saved script's own name.
				invalidValidationSuiteData.put("scriptName", inValidValidationScript.getName() + " VALIDATIONS NEGATIVE");
				invalidValidationSuiteData.put("tags", pathTags);
				invalidValidationSuiteData.put("dependsOn", pathDependsOn);
				invalidValidationSuiteData.put("pathId", ""+path.pathId());
				invalidValidationSuiteData.put("prerequisites", pathPrerequisites);
				pathSuites.add(invalidValidationSuiteData);
			}
		}
		if (suiteInfo.isValidValidation().equals("true") && path.isValidationsEnabled()) {
			copiedSuiteInfo.setIsNormalFlow("false");
			copiedSuiteInfo.setIsValidation("false");
			copiedSuiteInfo.setIsValidValidation("true");
			Script validValidationScript = storeValidValidationPathSuiteInDb(flowChart, path, comboPaths, tfcKey,
					project, copiedSuiteInfo);
			if (validValidationScript != null) {
				Map<String, String> validValidationSuiteData = new HashMap<String, String>();
				String scriptId = !TFCConfig.isTFCWeb() ? validValidationScript.getFileName()
						: Long.toString(validValidationScript.getId());
				
				validValidationSuiteData.put("scriptId", scriptId);
				validValidationSuiteData.put("scriptName", validValidationScript.getName());
				validValidationSuiteData.put("tags", pathTags);
				validValidationSuiteData.put("dependsOn", pathDependsOn);
				validValidationSuiteData.put("pathId", ""+path.pathId());
				validValidationSuiteData.put("prerequisites", pathPrerequisites);
				pathSuites.add(validValidationSuiteData);
			}
		}
	}
	
	/**
	 * Saves one script per combo path, then one suite that runs them against the path's data and
	 * the gathered combos. Returns null when no scripts were produced. The suite name gets "
	 * VALIDATIONS NEGATIVE" when isValidation is "true".
	 */
	private Script storePathSuiteInDb(FlowChart flowChart, SimplePath path, List<ComboPath> comboPaths, TFCKey tfcKey, Project project, SuiteInfo suiteInfo) {
		List<Map<String, List<Entity>>> combos = new ArrayList<>();
		List<Script> scripts = new ArrayList<>();
		storePathScriptsInDb(flowChart, path, comboPaths, tfcKey, project, combos, suiteInfo, scripts);
		
		if(scripts.isEmpty()){
			return null;
		}
		
		String tags =  flowChart.getPathTags(path);
		String suite = new SuiteGenerator().getSuite(scripts, path.getData(), combos, suiteInfo, tags);
		String suffix = "";
		if("true".equals(suiteInfo.isValidation())) {
			suffix = " VALIDATIONS NEGATIVE";
		}
		String pathSuiteName = path.getSuiteScriptName(flowChart.getPathName(path), suffix);
		pathSuiteName = Utils.sanitizeFileName(pathSuiteName);
		Script script = new Script(pathSuiteName, tfcKey, suite);
		
		if (!TFCConfig.isTFCWeb()) {
			script.setProject(flowChart.getArtifact().getProject());
			script.setIsSuite(true);
		}
		script.save();
		return script;
	}
	
	/**
	 * Sets isValidation to "true" for the duration of the save, then puts back the earlier value,
	 * which may be null.
	 */
	private Script storeInValidValidationPathSuiteInDb(FlowChart flowChart, SimplePath path, List<ComboPath> comboPaths, TFCKey tfcKey, Project project, SuiteInfo suiteInfo) {
		String isValidation = suiteInfo.isValidation();
		suiteInfo.setIsValidation("true");
		Script script = storePathSuiteInDb(flowChart, path, comboPaths, tfcKey, project, suiteInfo);
		suiteInfo.setIsValidation(isValidation);
		return script;
	}

	/**
	 * Sets isValidValidation to "true" on the SuiteInfo passed in and does not restore it, so the
	 * " VALIDATIONS POSITIVE" suffix is always applied. When comboPaths is empty, no scripts are
	 * made and the method returns before get(0) is reached.
	 */
	public Script storeValidValidationPathSuiteInDb(FlowChart flowChart, SimplePath path, List<ComboPath> comboPaths, TFCKey tfcKey, Project project, SuiteInfo suiteInfo) {
		suiteInfo.setIsValidValidation("true");
		List<Map<String, List<Entity>>> combos = new ArrayList<>();
		Map<Integer, Script> scripts = storeValidValidationPathScriptsInDb(flowChart, path, comboPaths, tfcKey, project, combos, suiteInfo);
		
		if(scripts.isEmpty()) {
			return null;
		}
		
		// The suite's valid data set is read from the first combo path's path object, which
		// setValidValidationScript filled in.
		SimplePath simplePath = comboPaths.get(0).getPath();
		String suite = new SuiteGenerator().getSuite(scripts, simplePath.getValidDataSet(), combos, suiteInfo);
		String suffix = "";
		if("true".equals(suiteInfo.isValidValidation())) {
			suffix = " VALIDATIONS POSITIVE";
		}
		String pathSuiteName = path.getSuiteScriptName(flowChart.getPathName(path), suffix);
		Script script = new Script(pathSuiteName, tfcKey, suite);
		
		if (!TFCConfig.isTFCWeb()) {
			script.setProject(flowChart.getArtifact().getProject());
			script.setIsSuite(true);
		}
		script.save();
		return script;
	}
	
	/**
	 * One script per combo path. Each call also adds that combo path's data combos to the shared
	 * combos list, so the suite later receives scripts and combos built in the same order.
	 */
	private void storePathScriptsInDb(FlowChart flowChart, SimplePath path, List<ComboPath> allfcComboPaths, TFCKey tfcKey, Project project, List<Map<String, List<Entity>>> combos, SuiteInfo suiteInfo, List<Script> scripts) {
		List<List<String>> dataset = path.getData();
		for (ComboPath comboPath : allfcComboPaths) {
			setScript(scripts, flowChart, project, path, comboPath, combos, suiteInfo, dataset, tfcKey);
		}
	}
	
	private void setScript(List<Script> scripts, FlowChart flowChart, Project project, SimplePath path, ComboPath comboPath, List<Map<String, List<Entity>>> combos, SuiteInfo suiteInfo, List<List<String>> dataset, TFCKey tfcKey) {
		// A non-validation run over a dataset with more than one row adds one combo per row after
		// the first; for example, 4 rows add 3 combos. Validation runs, missing or one-row
		// datasets, and a null isValidation add a single combo.
		if ("false".equals(suiteInfo.isValidation()) && dataset != null && dataset.size() > 1) {
			for (int i = 1; i < dataset.size(); i++) {
				combos.add(populateDataForCombo(comboPath, flowChart, project));
			}
		} else {
			combos.add(populateDataForCombo(comboPath, flowChart, project));
		}
		// These fields are written on the SuiteInfo passed in before getScript reads them, so they
		// carry over to later combo paths that use the same object.
		suiteInfo.setAddDataOverrides("true");
		suiteInfo.setPathId(path.pathId() +"");
		String suffix = "";
		if("true".equals(suiteInfo.isValidation())){
			suffix = " VALIDATIONS NEGATIVE";
		}
		String scriptName = path.getSuiteScriptName(flowChart.getPathName(path), suffix);
		scriptName = Utils.sanitizeFileName(scriptName);
		scripts.add(storeScriptInDb(flowChart, comboPath, suiteInfo, scriptName, tfcKey));
	}

	/**
	 * On the web the script is saved without a project.
	 */
	public Script storeScriptInDb(FlowChart flowChart, ComboPath comboPath, SuiteInfo suiteInfo, String scriptName, TFCKey tfcKey) {
		String scriptContent = getScript(flowChart, comboPath, suiteInfo, scriptName);
		
		Project project = null;
		if (!TFCConfig.isTFCWeb()) {
			project = flowChart.getArtifact().getProject();
		}

		return save(scriptName, tfcKey, scriptContent, project);
	}

	/**
	 * Attaches the given project, which may be null, and saves immediately.
	 */
	public Script save(String scriptName, TFCKey tfcKey, String scriptContent, Project project){
		Script script = new Script(scriptName, tfcKey, scriptContent);
		script.setProject(project);
		script.save();
		return script;

	}
	
	/**
	 * Does nothing on the web. On the desktop it writes the common helper script, one
	 * function-definition script per flowchart group, the external-variables script and the
	 * include-resource script, all read from ScriptGenerator state stored under this key id.
	 */
	public void storeCommonScriptsInFS(Project project, TFCKey tfcKey) {
		if (TFCConfig.isTFCWeb()) {
			return;
		}
		String scriptContent = ScriptGenerator.getCommonJS();
		Script script = new Script("sahi_tfc_common", tfcKey, scriptContent);
		script.setProject(project);
		script.save();
		
		Map<String, String> suiteFunctionDefMap = ScriptGenerator.getDefaultFunctionDefMap(tfcKey.getId());
		Map<String, Map<String, String>> suiteFlowChartFunctionDefNames = ScriptGenerator.getFlowChartFunctionDefMap(tfcKey.getId());
		
		if(suiteFlowChartFunctionDefNames != null) {
			for(Map.Entry<String, Map<String, String>> entry : suiteFlowChartFunctionDefNames.entrySet()) {
				Set<String> functionDefNames = entry.getValue().keySet();
				StringBuilder sb = new StringBuilder();
				if(suiteFunctionDefMap != null) {
					// Each group's script joins the default definitions named in the group, one
					// per line. A name with no default definition adds an empty line.
					for(String functionDefName : functionDefNames) {
						sb.append(suiteFunctionDefMap.getOrDefault(functionDefName, "")).append("\n");
					}
				}
				script = new Script(Utils.sanitizeFileName(entry.getKey()), tfcKey, sb.toString());
				script.setProject(project);
				script.save();
			}
		}
		
		script = new Script("sahi_tfc_external_variables", tfcKey, ScriptGenerator.getExternalVariables(tfcKey.getId()));
		script.setProject(project);
		script.save();
		
		script = new Script("sahi_tfc_include_resource_files", tfcKey, ScriptGenerator.getDefaultIncludeResourceFiles(tfcKey.getId()));
		script.setProject(project);
		script.save();
	}

	private Map<Integer, Script> storeValidValidationPathScriptsInDb(FlowChart flowChart, SimplePath path, List<ComboPath> allfcComboPaths, TFCKey tfcKey, Project project, List<Map<String, List<Entity>>> combos, SuiteInfo suiteInfo) {
		// TreeMap keeps the scripts in ascending combo-path id order. Each combo path gets its own
		// SuiteInfo copy, so the pathId and validDataIndex writes do not leak between them.
		Map<Integer, Script> scriptsMap = new TreeMap<>();
		for (ComboPath comboPath : allfcComboPaths) {
			setValidValidationScript(scriptsMap, flowChart, project, path, comboPath, combos, suiteInfo.getCopy(), tfcKey);
		}
		return scriptsMap;
	}
	
	private void setValidValidationScript(Map<Integer, Script> scripts, FlowChart flowChart, Project project, SimplePath path, ComboPath comboPath, List<Map<String, List<Entity>>> combos, SuiteInfo suiteInfo, TFCKey tfcKey) {
		// The path's valid data set always comes from the first combo in the shared list. The
		// longest column decides how many combos to add; for example, columns holding 3 and 2
		// values give 3 combos in total for this combo path.
		combos.add(populateDataForCombo(comboPath, flowChart, project));
		path.setValidDataSet(combos.get(0));
		Map<String, List<String>> validDataSets = path.getValidDataSet();
		int maxValidData = 0;
		for(String column: validDataSets.keySet()) {
			if(maxValidData < validDataSets.get(column).size()) {
				maxValidData = validDataSets.get(column).size();
			}
		}
		for (int i = 1; i < maxValidData; i++) {
			combos.add(populateDataForCombo(comboPath, flowChart, project));
		}
		suiteInfo.setAddDataOverrides("true");
		suiteInfo.setPathId(path.pathId() +"");
		// Every positive script starts at valid-data index 0, which getScript parses.
		suiteInfo.setValidDataIndex("0");
		String suffix = "";
		if("true".equals(suiteInfo.isValidValidation())){
			suffix = " VALIDATIONS POSITIVE";
		}
		String scriptName = path.getSuiteScriptName(flowChart.getPathName(path), suffix);
		Script script = storeScriptInDb(flowChart, comboPath, suiteInfo, scriptName, tfcKey);
		scripts.put(comboPath.getComboPathId(), script);
	}

	/**
	 * Builds the entity combos for the flowchart's entity definitions and runs populateData on a
	 * throwaway ScriptInfo holding them. The same map object is returned, so any filling done by
	 * populateData can be seen by the caller.
	 */
	private Map<String, List<Entity>> populateDataForCombo(ComboPath comboPath, FlowChart flowChart, Project project) {
		ScriptGenerator scriptGenerator = new ScriptGenerator(comboPath);
		scriptGenerator.setProject(project);
		List<String> entityNames = comboPath.getAllEntityNames();
		Map<String, List<Entity>> combo = scriptGenerator.getEntityImmutableCombos(flowChart.getEntityDefs(),project.getEntityFields(entityNames));
		ScriptInfo scriptInfo = new ScriptInfo();
		scriptInfo.setCombos(combo);
		scriptInfo.populateData(project.getEntityArtifacts(entityNames));
		return combo;
	}
	
	/**
	 * Turns a JSON object that maps a flowchart id or UID to an array of depends UIDs into a
	 * comma-separated list of path names. For example, a map whose UIDs resolve to Login and Pay
	 * gives "Login,Pay". Returns "" for blank or empty input, and also when any referenced
	 * flowchart cannot be found.
	 */
	private String processPathDependsOn(FlowChart flowChart, String pathDependsOn) {
		if(flowChart == null || Utils.isBlankOrNull(pathDependsOn, true)) {
			return "";
		}
		
		List<String> pathNamesForDepends = new ArrayList<String>();
		StringBuilder finalPathDependsOn = new StringBuilder();
		NativeObject pathDependsObject = (NativeObject) Utils.parseJSON(pathDependsOn);
		
		if(pathDependsObject == null || pathDependsObject.isEmpty()) {
			return "";
		}
		
		for(Object id : pathDependsObject.keySet()) {
			Long flowchartId = null;
			String flowchartUID = null;
			
			// Keys that parse as a long are treated as flowchart ids; every other key is treated
			// as a UID.
			try {
				flowchartId = Long.parseLong(id.toString());
			} catch(NumberFormatException e) {
				flowchartUID = id.toString();
			}
			
			FlowChart fc = null;
			
			// A reference to this same flowchart's UID reuses the loaded object instead of
			// building it again.
			if(!Utils.isBlankOrNull(flowchartUID, true) && flowchartUID.equals(flowChart.getFlowChartUID())) {
				fc = flowChart;
			} else {
				Artifact fcArtifact = null;
				
				if (flowchartId != null) {
					fcArtifact = flowChart.getArtifact().getProject().getArtifactsByTypeAndName(ArtifactType.FLOWCHART, flowchartUID, flowchartId);
				} else {
					fcArtifact = flowChart.getArtifact().getProject().getFlowChartByUID(flowchartUID);
				}
				
				if(fcArtifact == null) {
					return "";
				}
				
				// Only the depends-UID map is needed here, so the flowchart is built without
				// datasets.
				fc = new FlowChart(fcArtifact, new ArrayList<Artifact>());
			}

			NativeArray pathDependsUIDs = null;
			
			if(flowchartId != null) {
				pathDependsUIDs = (NativeArray) pathDependsObject.get(flowchartId);
			} else {
				pathDependsUIDs = (NativeArray) pathDependsObject.get(flowchartUID);
			}	
			
			Map<String, String> dependsPathUIDMap = fc.getDependsPathUIDMap();
			
			for(Object pathDependsUID : pathDependsUIDs) {
				// Depends UIDs with no matching path name are skipped without notice.
				String pathName = dependsPathUIDMap.get((String) pathDependsUID);
				if(!Utils.isBlankOrNull(pathName)) {
					pathNamesForDepends.add(pathName);
				}
			}
		}
		
		for(int i = 0; i < pathNamesForDepends.size(); i++) {
			finalPathDependsOn.append(pathNamesForDepends.get(i));
			if(i < pathNamesForDepends.size() - 1) {
				finalPathDependsOn.append(",");
			}
		}
	
		return finalPathDependsOn.toString();
	}
	
	/**
	 * Saves an empty suite for the flowchart so that callers always receive a location. Returns
	 * scriptPath on the desktop or scriptId on the web, or "-1" if that key is absent.
	 */
	public String createEmptyFlowchartSuiteScript(TFCKey tfcKey, SuiteInfo suiteInfo, Project project) { 
		
		FlowChart flowChart = getFlowChart(suiteInfo, project);
		Map<String, String> flowChartSuite = storeEmptyFlowChartSuiteInDb(project, flowChart, tfcKey, suiteInfo);

		return !TFCConfig.isTFCWeb()? flowChartSuite.getOrDefault("scriptPath", "-1"): flowChartSuite.getOrDefault("scriptId", "-1");
	}
	
	/**
	 * Uses the same naming and keys as storeFlowChartSuiteInDb, but the content is
	 * SuiteGenerator's empty suite, and the map has no fcName, dependsOn or prerequisites.
	 */
	private Map<String, String> storeEmptyFlowChartSuiteInDb(Project project, FlowChart flowChart, TFCKey tfcKey, SuiteInfo suiteInfo) {
		String flowChartSuiteContent = new SuiteGenerator().getEmptySuite();
		
		String flowChartName = "";
		String flowChartTags = flowChart.getTags() == null ? "" : flowChart.getTags();
		if (flowChart.getArtifact() != null) {
			flowChartName = flowChart.getArtifact().getName();
			flowChartName = Utils.sanitizeFileName(flowChartName);
		} else {
			flowChartName = flowChart.getFlowChartId() + "";
		}
		Script flowChartSuite = new Script(flowChartName, tfcKey,
				flowChartSuiteContent);
		
		String fcKey = "" + flowChart.getFlowChartId();
		if (!TFCConfig.isTFCWeb()) {
			flowChartSuite.setProject(project);
			flowChartSuite.setIsSuite(true);
			fcKey = flowChart.getFlowChartUID();
		}
		flowChartSuite.save();
		Map<String, String> flowChartSuiteMap = new HashMap<>();
		String scriptId;
		if(!TFCConfig.isTFCWeb()) {
			scriptId = flowChartSuite.getFileName();
			flowChartSuiteMap.put("scriptPath", flowChartSuite.getFilePath());
		} else {
			scriptId = Long.toString(flowChartSuite.getId());
		}
		
		flowChartSuiteMap.put("scriptId", scriptId);
		flowChartSuiteMap.put("scriptName", flowChartSuite.getName());
		flowChartSuiteMap.put("tags", flowChartTags);
		flowChartSuiteMap.put("fcKey", fcKey);
		
		return flowChartSuiteMap;
	}
	
	/**
	 * Saves an empty " Run" suite for the path. Returns null when no path matches the numeric
	 * pathId.
	 */
	public String createEmptyPathSuiteScripts(TFCKey tfcKey, SuiteInfo suiteInfo){
		Project project = Utils.getProject(suiteInfo);
		FlowChart flowChart = getFlowChart(suiteInfo, project);
		List<SimplePath> allPaths = flowChart.getAllPaths();
		SimplePath path = null;
		for(SimplePath simplePath: allPaths) {
			if(simplePath.pathId() == Integer.parseInt(suiteInfo.pathId())) {
				path = simplePath;
				break;
			}
		}
		if(path != null) {
			String pathSuiteContent = new SuiteGenerator().getEmptySuite();
			String pathSuiteName = path.getSuiteScriptName(flowChart.getPathName(path), " Run");
			Script pathSuite = new Script(pathSuiteName, tfcKey, pathSuiteContent);
			if(!TFCConfig.isTFCWeb()){
				pathSuite.setProject(project);
				pathSuite.setIsSuite(true);
			}
			pathSuite.save();
			
			if(pathSuite != null){
				return !TFCConfig.isTFCWeb()? pathSuite.getFilePath(): Long.toString(pathSuite.getId());
			}
		}
		return null;
	}
	
	/**
	 * UIDs starting with "ddcsvUID_" become the relative CSV path; an unknown CSV UID is skipped.
	 * Other UIDs are resolved to flowchart names and turned into suite file names; for example, a
	 * flowchart named Login gives "Login.flowcharts.dd.csv". Blank names are skipped.
	 */
	private List<String> getFlowchartsDependsList(FlowchartsAndExternalDdcsvInfo flowchartsAndExternalDdcsvInfo, Map<String, ProjectSuiteInfo> projectSuiteInfoMap, Map<String,String> uidNameMap) {

		List<String> dependsNameList = new ArrayList<String>();
		if(flowchartsAndExternalDdcsvInfo != null) {
			List<String> dependsList = flowchartsAndExternalDdcsvInfo.getDependsOn();
			for(String uid : dependsList) {
				
				if(uid.startsWith("ddcsvUID_")) {
					ProjectSuiteInfo projectSuiteInfo = projectSuiteInfoMap.get(uid);
					if(projectSuiteInfo != null) {
						String name = projectSuiteInfo.getDdcsvPath();
						dependsNameList.add("../../../../../" + name);
					}
				} else {
					String name = uidNameMap.get(uid);
					name = Utils.sanitizeFileName(name);
					if(Utils.isBlankOrNull(name)) {
						continue;
					}
					dependsNameList.add(name + ".flowcharts.dd.csv");
				}
			}
		}
		return dependsNameList;
	}
	
	/**
	 * tags is appended after finalTags. For example, addTags("smoke", "login") gives
	 * "login,smoke", addTags("smoke", null) gives "smoke", and a blank tags value returns
	 * finalTags unchanged.
	 */
	public String addTags(String tags, String finalTags) {
		if (Utils.isBlankOrNull(tags)) {
			return finalTags;
		}
		if (finalTags == null) {
			finalTags = tags;
		} else {
			finalTags += "," + tags;
		}
		return finalTags;
	}
	
	/**
	 * A null or empty filter matches everything. Otherwise the tags are split on commas, using a
	 * single quote as the quoting character, before Utils compares them with the filter.
	 */
	private boolean areTagsMatching(String tagsFilter, String tags) {
		tags = tags == null ? "" : tags;
		return tagsFilter == null || "".equals(tagsFilter)
				|| Utils.areMatchingTags(tagsFilter, Utils.getCommaSeparatedTokens(tags, '\''));
	}

	public boolean isEnglishStepEnabled() {
		return isEnglishStepEnabled;
	}
}
