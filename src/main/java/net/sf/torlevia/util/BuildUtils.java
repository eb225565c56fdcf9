/*
 * Turns a flat string-to-string argument map into one shared SuiteInfo and runs the suite it
 * describes through DSahiRunner, either locally or distributed, returning the run status. For
 * flowchart runs it first prepares an embedded metadata database, builds the suite through
 * reflectively loaded classes, and zips and syncs it when nodes or a separate master are involved.
 * retry() reuses the SuiteInfo left by an earlier execute(), so the two must be called on the same
 * instance in that order. The static helpers configure and run single tasks against a master host
 * and port: syncing, pulling logs, deleting staging files, registering nodes and killing runs.
 */
package net.sf.torlevia.util;

import in.co.torlevia.ant.DAntDelete;
import in.co.torlevia.ant.DAntNodeClient;
import in.co.torlevia.ant.DAntPull;
import in.co.torlevia.ant.DAntSync;
import in.co.torlevia.ant.DKillTask;
import in.co.torlevia.command.TFCProjectUtils;
import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.DSahiRunner;
import in.co.torlevia.distributed.DSync;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.metadata.FlowchartsMetadataDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BuildUtils {
	/**
	 * Shared run state: getSuiteInfoFromArgs writes into this one instance and returns it, so
	 * values from an earlier execute() stay in place for retry() unless the new map overrides
	 * them.
	 */
	private SuiteInfo suiteInfo = new SuiteInfo();

	/**
	 * Non-retry form: with isRetry false, failedSuiteName and retriedSuiteReportId are read from
	 * the map, and firstRunSuiteReportId is not.
	 */
	private SuiteInfo getSuiteInfoFromArgs(Map<String, String> map, boolean isDRun, boolean isFlowchartRun) {
		return getSuiteInfoFromArgs(map, isDRun, isFlowchartRun, false);
	}

	/**
	 * Each recognized key is copied only when present, so an absent key leaves the earlier value
	 * untouched. Values are passed on as raw strings and parsed by the SuiteInfo setters.
	 */
	private SuiteInfo getSuiteInfoFromArgs(Map<String, String> map, boolean isDRun, boolean isFlowchartRun, boolean isRetry) {
		if (map.containsKey("host"))  suiteInfo.setHost(map.get("host"));
		if (map.containsKey("port")) suiteInfo.setPort(map.get("port"));
		if (map.containsKey("suite")) suiteInfo.setSuitePath(map.get("suite"));
		if (map.containsKey("baseurl")) suiteInfo.setBaseURL(map.get("baseurl"));
		if (map.containsKey("browser")) suiteInfo.setBrowserType(map.get("browser"));
		if (map.containsKey("startWith")) suiteInfo.setStartWith(map.get("startWith"));
		if (map.containsKey("singlesession")) suiteInfo.setIsSingleSessionS(map.get("singlesession"));
		if (map.containsKey("threads")) suiteInfo.setThreads(map.get("threads"));
		if (map.containsKey("abortedRetryCount")) suiteInfo.setAbortedRetryCount(map.get("abortedRetryCount"));
		if (map.containsKey("failureRetryCount")) suiteInfo.setFailureRetryCount(map.get("failureRetryCount"));
		if (map.containsKey("isAvoidSkipping")) suiteInfo.setIsAvoidSkipping(map.get("isAvoidSkipping"));
		if (map.containsKey("autoThread")) suiteInfo.setAutoThread(map.get("autoThread"));
		if (map.containsKey("suiteTimeOut")) suiteInfo.setSuiteTimeOut(map.get("suiteTimeOut"));
		if (map.containsKey("showPeriodicSummary")) suiteInfo.setShowPeriodicSummary(map.get("showPeriodicSummary"));
		if (map.containsKey("isAutohealEnabled")) suiteInfo.setAutohealEnabled(map.get("isAutohealEnabled"));
		// Email keys are read only when the parsed sendemail flag is true; with sendemail=false
		// the other email settings in the map are ignored.
		if (map.containsKey("sendemail")) {
			suiteInfo.setIsSendEmailS(map.get("sendemail"));
			if (suiteInfo.isSendEmail()) {
				if (map.containsKey("emailtrigger")) suiteInfo.setEmailTrigger(map.get("emailtrigger"));
				if (map.containsKey("emailattachment")) suiteInfo.setEmailAttachment(map.get("emailattachment"));
				if (map.containsKey("emailproperties")) suiteInfo.setEmailProperties(map.get("emailproperties"));
				if (map.containsKey("emailPasswordHidden")) suiteInfo.setEmailPasswordHidden(map.get("emailPasswordHidden"));
				if (map.containsKey("sendemailperiodically")) suiteInfo.setSendEmailPeriodicallyS(map.get("sendemailperiodically"));
				if (map.containsKey("sendemailperiodicallytime")) suiteInfo.setSendEmailPeriodicallyTime(map.get("sendemailperiodicallytime"));
				if (map.containsKey("sendemailForSubSuite")) suiteInfo.setIsSendEmailForSubSuiteS(map.get("sendemailForSubSuite"));
				// Must come after the emailproperties key is applied, because setEmailProp reads
				// its file path from suiteInfo.
				setEmailProp();
			}
		}
		// On a retry the map's failedSuiteName is skipped, so the name recorded by the first run
		// is kept.
		if (map.containsKey("failedSuiteName") && !isRetry) suiteInfo.setFailedSuiteName(map.get("failedSuiteName"));
		if (map.containsKey("userDefinedId")) suiteInfo.setUserDefinedId(map.get("userDefinedId"));
		if (map.containsKey("tags")) suiteInfo.setTags(map.get("tags"));
		if (map.containsKey("isSyncConfig")) suiteInfo.setIsSyncConfig(map.get("isSyncConfig"));
		if (map.containsKey("jsCodeCoverage")) suiteInfo.setIsJSCodeCoverageEnabled(map.get("jsCodeCoverage"));
		
		if (map.containsKey("firstRunSuiteReportId") && isRetry) suiteInfo.setFirstRunSuiteReportId(map.get("firstRunSuiteReportId"));
		if (map.containsKey("retriedSuiteReportId") && !isRetry) suiteInfo.setRetriedSuiteReportId(map.get("retriedSuiteReportId"));
		
		// Flowchart runs are always marked as ant runs, whatever the map says.
		if (isFlowchartRun) {
			suiteInfo.setIsAnt("true");
			if (map.containsKey("fcProjectName")) suiteInfo.setFCProjectName(map.get("fcProjectName"));
			if (map.containsKey("fcFlowchartName")) suiteInfo.setFCFlowchartName(map.get("fcFlowchartName"));
			if (map.containsKey("fcRetryFailuresEnabled")) suiteInfo.setIsTFCRetryFailuresEnabledS(map.get("fcRetryFailuresEnabled"));
		}
		if (!isDRun) {
			// Read without a containsKey check, so a missing key sets the master scripts path to
			// null.
			suiteInfo.setScriptsPathMaster(map.get("scriptsPathMaster"));
		} else {
			suiteInfo.setScriptsPathMaster(map.get("scriptsPathMaster"));
			if (map.containsKey("ignorePattern")) suiteInfo.setIgnorePattern(map.get("ignorePattern"));
			if (map.containsKey("isDifferentMaster")) {
				suiteInfo.setIsDifferentMasterS(map.get("isDifferentMaster"));
				// For a separate master, host and port are replaced by the sahihost and sahiport
				// values, overriding the host and port set at the top of this method.
				if (suiteInfo.isDifferentMaster()) {
					suiteInfo.setScriptsPathInitiator(map.get("scriptsPathInitiator"));
					suiteInfo.setHost(map.get("sahihost"));
					suiteInfo.setPort(map.get("sahiport"));
				}
			}
			
			if (map.containsKey("nodes")) suiteInfo.addNodes(map.get("nodes"));
		}
		
		if (map.containsKey("customfields")) addCustomFieldsToSuiteInfo(suiteInfo, map.get("customfields"), isFlowchartRun);
		// Must run after sendemail is applied, because addOfflineReportsToSuiteInfo checks the
		// stored email flag to decide whether to append the email report.
		if (map.containsKey("reports")) addOfflineReportsToSuiteInfo(suiteInfo, map.get("reports"));

		if(map.containsKey("androidDevice")) suiteInfo.setAndroidDevice(map.get("androidDevice"));
		if(map.containsKey("iOSDevice")) suiteInfo.setIOSDevice(map.get("iOSDevice"));
		return suiteInfo;
	}

	/**
	 * Flattens the email properties file into "key=value\r\n" lines, in the order Properties
	 * enumerates its keys rather than file order. Any failure, such as a null or missing path, is
	 * swallowed and leaves the stored value as the empty string it started with.
	 */
	private void setEmailProp () {
		String emailProp = "";
		try {
			File emailPropFile = new File(suiteInfo.emailProperties());
			Properties prop = new Properties();
			try (FileInputStream fis = new FileInputStream(emailPropFile)) {
				prop.load(fis);
			}
			Enumeration<?> e = prop.propertyNames();
			while (e.hasMoreElements()) {
				String key = e.nextElement().toString();
				emailProp += key  + "=" + prop.getProperty(key) + "\r\n";
			}
		} catch (Exception e) {}
		suiteInfo.setEmailProp(emailProp);
	}
	
	/**
	 * Loads a class by name at run time and calls its no-argument static generateTFCKey. On any
	 * failure it prints the stack trace and returns "", so callers get a blank key rather than an
	 * exception.
	 */
	public static String createFlowchartsKey() {
		String fcKey = "";
		try {
			Class<?> clazz = Class.forName("com.peldedex.valai.core.util.Utils");
			fcKey = (String) Utils.invokeStaticMethod(clazz, "generateTFCKey", new Class[] {}, new Object[] {});
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return fcKey;
	}
	
	/**
	 * Sets up an embedded H2 database under projectPath/temp/flowcharts_metadata_db. The table
	 * script is copied from the classpath into temp, handed to FlowchartsMetadataDB.init, and
	 * deleted once the project metadata is written. Any failure is rethrown as a RuntimeException,
	 * which aborts execute().
	 */
	private void initFlowchartsMetadataDB(String projectPath) {
		// Normalized first, because the database and temp paths are built by appending "/"
		// segments.
		projectPath = Utils.makePathOSIndependent(projectPath);
		String dbPath = projectPath + "/temp/flowcharts_metadata_db";
		String dbType = "h2";
		String dbDriverName = "org.h2.Driver";
		// DB_CLOSE_DELAY=1 keeps the H2 database open for one second after its last connection
		// closes, and IGNORECASE=TRUE makes text comparisons case-insensitive.
		String dbUrl = "jdbc:h2:" + dbPath + ";DB_CLOSE_DELAY=1;IGNORECASE=TRUE;";
		String dbUserName = "sa";
		String dbPassword = "";

		try {
			File dbScriptFile = copyFileFromJar("create_fc_metadata_tables_h2.sql", projectPath + "/temp/");
			FlowchartsMetadataDB.init(dbUrl, dbDriverName, dbUserName, dbPassword, dbType, dbScriptFile.getAbsolutePath(), "2025-06-01 00:00:00");
			System.out.println("Creating metadata for project...");
			TFCProjectUtils.createFileMetadata(projectPath, null);
			dbScriptFile.delete();
			System.out.println("Metadata created");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	
		try {
			File dbScriptFile = copyFileFromJar("create_fc_metadata_tables_h2.sql", projectPath + "/temp/");
			FlowchartsMetadataDB.init(dbUrl, dbDriverName, dbUserName, dbPassword, dbType, dbScriptFile.getAbsolutePath(), "2025-06-01 00:00:00");
			TFCProjectUtils.createFileMetadata(projectPath, null);
			dbScriptFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Writes the classpath resource to copyTo + "/" + fileToCopyFromJar and returns that File,
	 * deleting any existing file there first. The resource is found through FileUtils' class
	 * loader, so the name is resolved from the classpath root. I/O errors are wrapped in
	 * RuntimeException; a missing resource gives a null stream, which Files.copy rejects with
	 * NullPointerException.
	 */
	public static File copyFileFromJar(String fileToCopyFromJar, String copyTo) {
		InputStream is;
		try {
			File file = new File(copyTo + "/" + fileToCopyFromJar);
			System.out.println(file.getAbsolutePath());
			if (file.exists()) file.delete();
			file.mkdirs();
			file.createNewFile();
			is = FileUtils.class.getClassLoader().getResourceAsStream(fileToCopyFromJar);
			try (InputStream in = is) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * For example, scriptDir "/work/scripts" and projectName "shop" give
	 * "/work/scripts/flowchartsdata/shop". A null projectName is concatenated as the text "null".
	 */
	private String getProjectPath(String scriptDir, String projectName) { 
		String projectPath = scriptDir + "/flowchartsdata/" + projectName;	
		return Utils.makePathOSIndependent(projectPath);
	}

	/**
	 * Both flags are matched case-insensitively against "true". A distributed run uses the
	 * initiator path when isDifferentMaster is true and the master path otherwise; e.g.
	 * isDRun=TRUE with isDifferentMaster absent picks scriptsPathMaster. A local run uses
	 * scriptDir.
	 */
	private static String getScriptDir(Map<String, String> map) {
		boolean isDRun = "true".equalsIgnoreCase(map.get("isDRun"));
		String scriptDir = map.get("scriptDir");
		if (isDRun) {
			boolean isDifferentMaster = "true".equalsIgnoreCase(map.get("isDifferentMaster"));
			String scriptsPathInitiator = map.get("scriptsPathInitiator");
			String scriptsPathMaster = map.get("scriptsPathMaster");
			scriptDir = isDifferentMaster ? scriptsPathInitiator : scriptsPathMaster;
		} 
		return Utils.makePathOSIndependent(scriptDir);
	}
	
	/**
	 * Returns the stored suite path as is when one is already set. Otherwise it generates a key,
	 * builds a request map whose values are one-element String arrays, picks a generator command
	 * and calls it reflectively. It returns null if that call fails.
	 */
	private String getSuitePathForFlowcharts(Map<String, String> map, boolean isDRun) {
		if (!Utils.isBlankOrNull(suiteInfo.suitePath())) return suiteInfo.suitePath();//an already set suite path wins
		// This local SuiteInfo shadows the field, which is why the next lines go through
		// this.suiteInfo to reach the shared instance.
		SuiteInfo suiteInfo = SuiteInfo.load(map);
		
		String fcKey = createFlowchartsKey();
		suiteInfo.setFCKey(fcKey);
		// The key is stored on the shared instance because execute() later reads it back with
		// getFCKey() for zipping, syncing and the status update.
		this.suiteInfo.setFCKey(fcKey);
		
		String fcProjectId = map.get("fcProjectName");
		String fcFlowChartId = map.get("fcFlowchartName");
		String fcPathId = map.get("fcPathId");

		String suitePath = null;			
		String scriptDir = getScriptDir(map);
		String projectPath = getProjectPath(scriptDir, fcProjectId);
		initFlowchartsMetadataDB(projectPath);
		
		Map<String, String[]> suiteInfoMap = new HashMap<String, String[]>();
		suiteInfoMap.put("isAnt", new String[] {String.valueOf(true)});
		suiteInfoMap.put("x-tfc-key", new String[] {fcKey});
		suiteInfoMap.put("pid", new String[] {fcProjectId});
		suiteInfoMap.put("pName", new String[] {fcProjectId});
		suiteInfoMap.put("isDRun", new String[] {String.valueOf(isDRun)});
		
		// With both a flowchart id and a path id the path command is used; with only a flowchart
		// id the flowchart command; otherwise the whole project. A path id without a flowchart id
		// falls back to the project command.
		String suiteCommand = "getProjectSuiteURL";			
		if (!Utils.isBlankOrNull(fcPathId) && !Utils.isBlankOrNull(fcFlowChartId)) {
			suiteInfoMap.put("flowChartId", new String[] {fcFlowChartId});
			suiteInfoMap.put("pathId", new String[] {fcPathId});	
			suiteCommand = "getPathSuiteURL";
			this.suiteInfo.setFCRunType("path");
		} else if (!Utils.isBlankOrNull(fcFlowChartId)) {
			suiteInfoMap.put("flowChartId", new String[] {fcFlowChartId});
			suiteCommand = "getFlowChartSuiteURL";
		}
		
		// Must run before the checks below, which index these three keys with [0]; the helper
		// always puts all three, so those lookups find a value.
		setNormalPositiveNegativeFlowValuesForTFC(map, suiteInfoMap);
		
		if (map.containsKey("customfields")) {
			// The regex is a character class, so each single ';', '|', CR or LF splits; e.g.
			// "a=1;extraParameters=/p/x.properties" gives two fields. Only extraParameters is used
			// here, and a later one replaces an earlier one.
			String [] customFields = map.get("customfields").split("[;|\r\n]");
			for (String field : customFields) {
				if (field.contains("=")) {
					String key = field.substring(0, field.indexOf("=")).trim();
					String value = field.substring(field.indexOf("=") + 1).trim();
					if ("extraParameters".equals(key)) {
						suiteInfoMap.put("extraParameters", new String[] {addExtraParametersToTFCSuiteRequest(value)});
					}
				}
			}
		}

		suiteInfoMap.put("scriptDir", new String[] {scriptDir});
		
		// A path run switches to a validation-only command only when exactly one validation flag
		// is true and normal flow is false. For example negative=true, valid=false, normal=false
		// gives getInvalidValidationPathSuiteURL, while both validation flags true keeps
		// getPathSuiteURL.
		if ("getPathSuiteURL".equals(suiteCommand)) {
			if ("true".equals(suiteInfoMap.get("isNegativeValidation")[0]) && !"true".equals(suiteInfoMap.get("isValidValidation")[0]) && !"true".equals(suiteInfoMap.get("isNormalFlow")[0])) {
				suiteCommand = "getInvalidValidationPathSuiteURL";
			} else if ("true".equals(suiteInfoMap.get("isValidValidation")[0])&& !"true".equals(suiteInfoMap.get("isNegativeValidation")[0]) && !"true".equals(suiteInfoMap.get("isNormalFlow")[0])) {
				suiteCommand = "getValidValidationPathSuiteURL";
			}
		} else {
			// Tags are sent only for project and flowchart commands, and are null when the map has
			// no tags key.
			suiteInfoMap.put("tags", new String[] {map.get("tags")});	
		}
		
		
		Map<String, String> args = new HashMap<>();
		// Generator settings default to 5 project threads, 25 flowchart threads and English steps
		// enabled.
		args.put("projectSuiteThreadCount", map.getOrDefault("projectSuiteGenerationThreadCount", "5"));
		args.put("flowChartSuiteThreadCount", map.getOrDefault("flowChartSuiteGenerationThreadCount", "25"));
		args.put("isEnglishStepEnabled", map.getOrDefault("fcIsEnglishStepEnabled", "true"));
		
		try {
			// Gets an instance through the static getInstance(Map) and then calls the chosen
			// command on it. A failure only prints the trace, so suitePath stays null.
			Class<?> clazz = Class.forName("com.peldedex.testpaths.scripts.TFCSuiteUtils");
			Object obj = Utils.invokeStaticMethod(clazz, "getInstance", new Class[] {Map.class}, new Object[] {args});
			suitePath = (String) Utils.invokeMethodOnInstance(clazz, suiteCommand, obj, new Class[] {Map.class}, new Object[] {suiteInfoMap});
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return suitePath;
	}

	/**
	 * Each flag counts only for the exact, case-sensitive string "true". If none of the three keys
	 * is present, normal flow defaults on. For example, with only
	 * fcIsNegativeValidationRun="true", isNormalFlow, isNegativeValidation and isValidValidation
	 * become false, true and false.
	 */
	private void setNormalPositiveNegativeFlowValuesForTFC(Map<String, String> map, Map<String, String[]> suiteInfoMap) {
		String fcIsNormalRun = map.get("fcIsNormalRun");
		String fcIsPositiveValidationRun = map.get("fcIsPositiveValidationRun");
		String fcIsNegativeValidationRun = map.get("fcIsNegativeValidationRun");
		
		// if none of the flags is set, run only the normal flow
		if (fcIsNormalRun == null && fcIsNegativeValidationRun == null && fcIsPositiveValidationRun == null) {
			suiteInfoMap.put("isNormalFlow", new String[] {String.valueOf(true)});
		} else {
			suiteInfoMap.put("isNormalFlow", new String[] {String.valueOf("true".equals(fcIsNormalRun))});
		}
		
		suiteInfoMap.put("isNegativeValidation", new String[] {String.valueOf("true".equals(fcIsNegativeValidationRun))});
		suiteInfoMap.put("isValidValidation", new String[] {String.valueOf("true".equals(fcIsPositiveValidationRun))});
		
	}
	
	/**
	 * Reads the file as UTF-8 properties and flattens it into "key=value\r\n" lines. A null path
	 * or any read error gives "", with the error message printed.
	 */
	private String addExtraParametersToTFCSuiteRequest(String extraParamFilePath) {
		if (extraParamFilePath != null) {
			StringBuilder extraParameters = new StringBuilder();
			try {
				File extraParamFile = new File(extraParamFilePath);
				Properties prop = new Properties();
				try (FileInputStream fis = new FileInputStream(extraParamFile);
						InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
					prop.load(isr);
				}
				Enumeration<?> e = prop.propertyNames();
				while (e.hasMoreElements()) {
					String key = e.nextElement().toString();
					String val = prop.getProperty(key);
					extraParameters.append(key).append("=").append(val).append("\r\n");
				}
				return extraParameters.toString();
			} catch (Exception e) {
				System.out.println("Extra Parameters File : " + e.getMessage());
				return "";
			} 
		} else {
			return "";
		}
	}
	
	/**
	 * Uses the same separators as the flowchart request. Entries without '=' or with a blank key
	 * are skipped, and the value runs from the first '=', so "url=a=b" stores url as "a=b". In
	 * flowchart runs an extraParameters value is a file path: its properties are flattened and fed
	 * back with isFlowchartRun false, so each one becomes a field and a nested extraParameters
	 * entry is stored as plain text.
	 */
	private void addCustomFieldsToSuiteInfo(SuiteInfo suiteInfo, String customFieldsStr, boolean isFlowchartRun) {
		String [] customFields = customFieldsStr.split("[;|\r\n]");
		for (String customField : customFields) {
			if (customField.contains("=")) {
				String key = customField.substring(0, customField.indexOf("=")).trim();
				String value = customField.substring(customField.indexOf("=") + 1).trim();
				if (!key.isEmpty()) {
					if (isFlowchartRun && "extraParameters".equals(key)) {
						value = addExtraParametersToTFCSuiteRequest(value);
						addCustomFieldsToSuiteInfo(suiteInfo, value, false);
					} else {
						suiteInfo.put(key, value);
					}
				}
			}
		}
	}
	
	/**
	 * Appends "email" when the stored send-email string is exactly "true": "html,junit" becomes
	 * "html,junit,email", and "" becomes "email".
	 */
	private void addOfflineReportsToSuiteInfo(SuiteInfo suiteInfo, String reportsStr) {
		if ("true".equals(suiteInfo.isSendEmailS())) {
			if (reportsStr.isEmpty()) {
				reportsStr = "email";
			} else {
				reportsStr += ",email";
			}
		}
		suiteInfo.setLogsInfo(reportsStr);
	}
	
	public String execute(Map<String, String> props) throws Exception {
		return execute(props, false);
	}
	
	/**
	 * Order: parse the arguments into suiteInfo, prepare the flowchart suite, resolve the retry
	 * report id, run, update flowchart script status, then apply haltonfailure.
	 */
	public String execute(Map<String, String> props, boolean isRetryEnabled) throws Exception {
		boolean isDRun = "true".equalsIgnoreCase(props.get("isDRun"));
		boolean isFlowchartRun = "true".equalsIgnoreCase(props.get("isFlowchartRun"));
		suiteInfo = getSuiteInfoFromArgs(props, isDRun, isFlowchartRun);
		if (isFlowchartRun) {
			// Autoheal is forced off for flowchart runs, overriding any isAutohealEnabled value in
			// the map.
			suiteInfo.setAutohealEnabled("false");
			//init flowcharts metadata db
			String scriptDir = getScriptDir(props);
			String projectPath = getProjectPath(scriptDir, props.get("fcProjectName"));
			initFlowchartsMetadataDB(projectPath);
			// This path is the suite given in the map if there is one; otherwise it is the
			// generated path, which may be null if generation failed.
			String suitePath = getSuitePathForFlowcharts(props, isDRun);
			suiteInfo.setSuitePath(suitePath);
			// Zip properties are set before zipping. Only the first character of csvSeparator is
			// used, and ',' is the default.
			if (isDRun || suiteInfo.isDifferentMaster()) {
				DSync.setSmartZipProperties((props.getOrDefault("csvSeparator", ",").charAt(0)), 
				props.getOrDefault("scriptExtensions", "sah;sahi;js;s.csv;ar.csv"), 
				props.getOrDefault("scenarioExtensions", ".s.csv;xls;xlsx"));
				ZipUtils.zipFlowcharts(suitePath, suiteInfo.getFCKey(), scriptDir, "", suiteInfo.getZipThreads(true));
			}
			if (suiteInfo.isDifferentMaster()) {
				// Pushes the zipped suite to the separate master, giving the suite as a full path
				// under the initiator scripts directory.
				new DSync().syncNodesSmartZip(props.get("csvSeparator"), props.get("scriptExtensions"), props.get("scenarioExtensions"), 
				suiteInfo.host() + ":" + suiteInfo.port(), suiteInfo.scriptsPathMaster(), suiteInfo.scriptsPathInitiator(), suiteInfo.get("ignorePattern"), 
				Utils.concatPaths(suiteInfo.scriptsPathInitiator(), suiteInfo.suitePath()), props.get("javaDir"), props.get("exposedJavaClasses"), 
				props.get("configPath"), "true".equals(suiteInfo.isSyncConfig()), suiteInfo.isAutohealEnabled(), suiteInfo.getFCKey());
			}
		}
		
		suiteInfo.suiteReportId();
		if (isRetryEnabled) {
			// Keeps only the last path segment of the normalized failed-suite path, e.g.
			// "runs/a/failed.suite" gives "failed.suite". Its report id, when found, is stored so
			// retry() can later make it the report id of the retry run.
			String failedSuiteName = suiteInfo.formFailedSuitePath();
			if (failedSuiteName != null) {
				failedSuiteName = Utils.makePathOSIndependent(failedSuiteName);
				int lastIndexOfSlash = failedSuiteName.lastIndexOf("/");
				if (lastIndexOfSlash != -1) {
					failedSuiteName = failedSuiteName.substring(lastIndexOfSlash + 1);
				}
				String failureSuiteReportId = suiteInfo.failedSuiteReportId(failedSuiteName);
				if (failureSuiteReportId != null) {
					suiteInfo.setRetriedSuiteReportId(failureSuiteReportId);
				}
			}
		}
		
		String status = "";
		if (isDRun) {
			status = executeDistributed(suiteInfo);
		} else {
			status = executeNonDistributed(suiteInfo);
		}
		
		// Only first runs update here; retry() makes the same status update after its own run.
		if (isFlowchartRun && suiteInfo.isDifferentMaster() && !isRetryEnabled) {
			String scriptDir = suiteInfo.scriptsPathInitiator();
			String suiteFullPath = Utils.concatPaths(scriptDir, suiteInfo.suitePath());
			Utils.updateScriptStatusForTFC(suiteInfo.suitePath(), scriptDir, suiteFullPath, suiteInfo.getFCKey(), false);
		}
		
		//throw if haltonfailure is set and the run was not successful
		if ("true".equalsIgnoreCase(props.get("haltonfailure")) && !"success".equalsIgnoreCase(status)) {
			// The status becomes the exception message; the check against "success" ignores case.
			throw new Exception(status);
		}
		return status;
	}
	
	/**
	 * Retry reuses the field filled by a prior execute(). setFirstRunSuiteReportId must read
	 * suiteReportId before setSuiteReportId overwrites it. Retry failures are then disabled and the
	 * retried id is cleared, so the retry run does not chain into another retry.
	 */
	public String retry(Map<String, String> props) throws Exception {
		boolean isDRun = "true".equalsIgnoreCase(props.get("isDRun"));
		boolean isFlowchartRun = "true".equalsIgnoreCase(props.get("isFlowchartRun"));
		
		// The return value is not needed because the shared field is updated in place. isRetry
		// true keeps the first run's failedSuiteName and retriedSuiteReportId.
		getSuiteInfoFromArgs(props, isDRun, isFlowchartRun, true);
		// reset stuff for the retry run
		suiteInfo.setFirstRunSuiteReportId(suiteInfo.suiteReportId());
		suiteInfo.setSuiteReportId(suiteInfo.retriedSuiteReportId());
		suiteInfo.setSuitePath(suiteInfo.formFailedSuitePath());
		suiteInfo.setRetriedSuiteReportId(null);
		suiteInfo.setIsTFCRetryFailuresEnabledS("false");
		
		// Unlike execute(), zipping happens here only when the run is both flowchart and
		// distributed. It works on the failed-suite path just set above.
		if (isFlowchartRun && isDRun) {
			DSync.setSmartZipProperties((props.getOrDefault("csvSeparator", ",").charAt(0)), 
			props.getOrDefault("scriptExtensions", "sah;sahi;js;s.csv;ar.csv"), 
			props.getOrDefault("scenarioExtensions", ".s.csv;xls;xlsx"));
			ZipUtils.zipFlowcharts(suiteInfo.suitePath(), suiteInfo.getFCKey(), getScriptDir(props), "", suiteInfo.getZipThreads(true));
			if (suiteInfo.isDifferentMaster()) {
				new DSync().syncNodesSmartZip(props.get("csvSeparator"), props.get("scriptExtensions"), props.get("scenarioExtensions"), 
				suiteInfo.host() + ":" + suiteInfo.port(), props.get("scriptsPathMaster"), suiteInfo.scriptsPathInitiator(), suiteInfo.get("ignorePattern"), 
				Utils.concatPaths(suiteInfo.scriptsPathInitiator(), props.get("suite")), props.get("javaDir"), props.get("exposedJavaClasses"), 
				props.get("configPath"), "true".equals(suiteInfo.isSyncConfig()), suiteInfo.isAutohealEnabled(), suiteInfo.getFCKey());
			}
		}
		
		String status = "";
		if (isDRun) {
			status = executeDistributed(suiteInfo);
		} else {
			status = executeNonDistributed(suiteInfo);
		}
		
		// This update has no retry guard, so it always follows a flowchart retry on a separate
		// master.
		if (isFlowchartRun && suiteInfo.isDifferentMaster()) {
			String scriptDir = suiteInfo.scriptsPathInitiator();
			String suiteFullPath = Utils.concatPaths(scriptDir, suiteInfo.suitePath());
			Utils.updateScriptStatusForTFC(suiteInfo.suitePath(), scriptDir, suiteFullPath, suiteInfo.getFCKey(), false);
		}
		if ("true".equalsIgnoreCase(props.get("haltonfailure")) && !"success".equalsIgnoreCase(status)) {
			throw new Exception(status);
		}
		
		return status;
	}
	
	/**
	 * Each call wraps the shared SuiteInfo in a new DSahiRunner; executeDistributed below uses the
	 * runner's execute() instead.
	 */
	private String executeNonDistributed(SuiteInfo suiteInfo) {
		return new DSahiRunner(suiteInfo).executeNonDistributed();
	}
	
	private String executeDistributed(SuiteInfo suiteInfo) {
		return new DSahiRunner(suiteInfo).execute();
	}
	
	/**
	 * Copies the sync parameters onto one DAntSync task aimed at a single master node and runs it.
	 * A non-numeric masterport throws NumberFormatException from Integer.parseInt.
	 */
	public static void syncSuiteToMaster(boolean isFlowchartRun, String masterhost, String masterport, Map<String, String> syncParams) {
		System.out.println("Syncing suite to master");
		DAntSync dAntSync = new DAntSync();
		dAntSync.setOriginFolder(syncParams.get("originFolder"));
		dAntSync.setDestFolder(syncParams.get("destFolder"));
		dAntSync.setIgnorePattern(syncParams.get("ignorePattern"));
		dAntSync.setSuitePath(syncParams.get("suitePath"));
		dAntSync.setCSVSeparator(syncParams.get("csvSeparator"));
		dAntSync.setScriptExtensions(syncParams.get("scriptExtensions"));
		dAntSync.setScenarioExtensions(syncParams.get("scenarioExtensions"));
		dAntSync.setJavaDir(syncParams.get("javaDir"));
		dAntSync.setExposedJavaClasses(syncParams.get("exposedJavaClasses"));
		dAntSync.setIsSyncConfig(syncParams.get("isSyncConfig"));
		dAntSync.setConfigPath(syncParams.get("configPath"));
		dAntSync.setIsAutohealEnabled(syncParams.get("isAutohealEnabled"));
		DNode node = new DNode(masterhost, Integer.parseInt(masterport));
		dAntSync.addConfiguredNode(node);
		dAntSync.execute();
	}
	
	public static void pullOfflineLogsFromMaster(String masterhost, String masterport, String ignorePattern, List<String> destFolders, String tempLogsStr) {
		// Nothing is pulled when there are no destination folders or the report list is empty.
		if (destFolders.isEmpty() || tempLogsStr.isEmpty()) return;
		
		System.out.println("Pulling offline logs from master");
		String [] tempLogs = tempLogsStr.split(",");
		DAntPull dAntPull = new DAntPull();
		dAntPull.setSourceHost(masterhost);
		dAntPull.setSourcePort(masterport);
		dAntPull.setIgnorePattern(ignorePattern);
		
		int i = 0;
		// Reports pair with destination folders by index; reports beyond the folder list are
		// skipped. An entry like "html:/logs/html" pulls from "/logs/html", and entries without
		// ':' are used as they are. One DAntPull task is reused, with its origin and destination
		// reset on each pass.
		for (String report : tempLogs) {
			if (i >= destFolders.size()) {
				i++;
				continue;//more reports than destination folders
			}
			String reportDir = report;
			if (report.contains(":")) reportDir = report.substring(report.indexOf(":") + 1).trim(); 
			dAntPull.setDestFolder(destFolders.get(i));
			dAntPull.setOriginFolder(reportDir);
			dAntPull.execute();
			i++;
		}
	}
	
	/**
	 * Sets host, port and the delete parameters on one DAntDelete task and runs it once.
	 */
	public static void deleteSuiteFromMasterStaging(String host, String port, Map<String, String> deleteParams) {
		System.out.println("Deleting staging suite from master");
		DAntDelete dAntDelete = new DAntDelete();
		dAntDelete.setHost(host);
		dAntDelete.setPort(port);
		dAntDelete.setScriptDir(deleteParams.get("scriptDir"));
		dAntDelete.setFilePath(deleteParams.get("filePath"));
		dAntDelete.setIsAutohealEnabled(deleteParams.get("isAutohealEnabled"));
		dAntDelete.setIsSyncConfig(deleteParams.get("isSyncConfig"));
		dAntDelete.execute();
	}
	
	
	/**
	 * Missing master host or port stops the method; missing ids only print a message and
	 * registration goes on. nodes must be present, since a null value throws on split.
	 */
	public static void registerNodes(Map<String, String> argsMap) {
		String masterhost = argsMap.get("masterhost");
		String masterport = argsMap.get("masterport");
		String suiteId = argsMap.get("suiteId");
		String userDefinedId = argsMap.get("userDefinedId");
		String nodes = argsMap.get("nodes");
		
		if (Utils.isBlankOrNull(masterhost) || Utils.isBlankOrNull(masterport)) {
			System.out.println("Master host and port are needed to register nodes for distributed run");
			return;
		}
		if (Utils.isBlankOrNull(userDefinedId) && Utils.isBlankOrNull(suiteId)) {
			System.out.println("Either suiteId or usedDefinedId needs is required to register nodes for distributed run");
		}
		
		DAntNodeClient nodeClient = new DAntNodeClient();
		nodeClient.setSahiHost(masterhost);
		nodeClient.setSahiPort(masterport);
		nodeClient.setSuiteId(suiteId);
		nodeClient.setUserDefinedId(userDefinedId);
		String [] nodesAr = nodes.split(",");
		// A single entry without ':' stops the method before execute(), so no nodes are registered
		// even if earlier entries were valid. For example "machine1:9999" gives host "machine1"
		// and port 9999.
		for (String node : nodesAr) {
			if (!node.contains(":")) {
				System.out.println("Nodes must be provided as a comma separated list of host:port combos, eg, machine1:9999, machine2:9999");
				return;
			}
			String host = node.substring(0, node.indexOf(":"));
			String port = node.substring(node.indexOf(":")+1);
			DNode dNode = new DNode(host, Integer.parseInt(port));
			nodeClient.addConfiguredNode(dNode);
		}
		nodeClient.execute();
		
	}
	
	/**
	 * Requires master host and port. The suite id and user-defined id are set only when not blank,
	 * so the task receives either one, both or neither.
	 */
	public static void kill(Map<String, String> argsMap) {
		String masterhost = argsMap.get("masterhost");
		String masterport = argsMap.get("masterport");
		String suiteId = argsMap.get("suiteId");
		String userDefinedId = argsMap.get("userDefinedId");
		
		if (Utils.isBlankOrNull(masterhost) || Utils.isBlankOrNull(masterport)) {
			System.out.println("Master host and port are needed to register nodes for distributed run");
			return;
		}
		
		DKillTask killTask = new DKillTask();
		killTask.setSahiHost(masterhost);
		killTask.setSahiPort(masterport);
		if (!Utils.isBlankOrNull(suiteId)) killTask.setSuiteId(suiteId);
		if (!Utils.isBlankOrNull(userDefinedId)) killTask.setUserDefinedId(userDefinedId);
		
		killTask.execute();
	}
}
