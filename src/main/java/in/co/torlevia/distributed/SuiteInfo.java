/*
 * Keeps every setting of one run as text in an insertion-ordered map that the runner, the node
 * sync and the playback server read through fixed keys. Flags are stored as strings and become
 * booleans only where an is... method compares them with exactly "true". suiteId and the other ids
 * are generated on first read and then kept. getQueryString forces suiteId into the map before
 * turning all entries, plus a derived failedSuitePath, into URL parameters.
 */
package in.co.torlevia.distributed;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.torlevia.util.Utils;

/**
 * String-to-string descriptor of one playback run. Each accessor reads or writes one fixed key;
 * getQueryString sends every key to the playback server. Not the scripts-package SuiteInfo, which
 * generates suites.
 */
public class SuiteInfo {
	/**
	 * LinkedHashMap keeps keys in the order they were first put, so getQueryString lists them in
	 * that order; replacing a value keeps its place.
	 */
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public SuiteInfo() {
	}

	/**
	 * Entries are copied, so DSahiRunner.getSuiteInfos can build several instances from one map
	 * and set a different browser on each.
	 */
	public SuiteInfo(Map<String, String> values) {
		map.putAll(values);
	}

	public static SuiteInfo load(Map<String, String> values) {
		return new SuiteInfo(values);
	}

	/**
	 * Flattens the properties file named by the "emailProperties" entry into "key=value\r\n" lines.
	 */
	public static void setEmailProperties(Map<String, String> values, SuiteInfo suiteInfo) {
		String path = values.get("emailProperties");
		if (Utils.isBlankOrNull(path)) return;
		// The path is stored before reading, so it is kept even when the file cannot be read.
		suiteInfo.setEmailProperties(path);
		StringBuilder emailProp = new StringBuilder();
		try (FileInputStream in = new FileInputStream(path)) {
			Properties prop = new Properties();
			prop.load(in);
			for (Enumeration<?> e = prop.propertyNames(); e.hasMoreElements();) {
				String key = e.nextElement().toString();
				// Lines follow the Properties enumeration, which has no fixed order.
				emailProp.append(key).append("=").append(prop.getProperty(key)).append("\r\n");
			}
		} catch (Exception e) {
			// A failure is only printed. Lines already appended stay, so emailProp gets partial
			// text, or "" when the file cannot be opened.
			System.err.println("Could not read email properties from " + path + ": " + e);
		}
		suiteInfo.setEmailProp(emailProp.toString());
	}

	public static boolean isSuite(String name) {
		// Matches by suffix only and is case-sensitive: "a.suite" and "b.dd.csv" count, "a.SUITE"
		// does not.
		return name != null && (name.endsWith(".suite") || name.endsWith(".dd.csv"));
	}

	public void put(String key, String value) { map.put(key, value); }
	public String get(String key) { return map.get(key); }

	/** Last path segment of the suite path, "" when there is none. */
	public String suiteName() {
		String path = suitePath();
		if (path == null) return "";
		// Backslashes become slashes so Windows paths split too; the length is unchanged, which
		// formFailedSuitePath relies on.
		path = path.replace('\\', '/');
		// With no slash, lastIndexOf gives -1 and the whole path is returned: "C:\s\a.suite" gives
		// "a.suite", and "a.suite" stays "a.suite".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Generated on first use and kept, so the runner and the server share it. */
	public String suiteId() { return idOf("suiteId"); }
	public String suiteReportId() { return idOf("suiteReportId"); }

	private String idOf(String key) {
		// Blank counts as unset, so an empty id set from outside is replaced by a new one. A
		// non-blank value, for example one from setSuiteReportId, is kept.
		if (Utils.isBlankOrNull(map.get(key))) map.put(key, Utils.generateId());
		return map.get(key);
	}

	public String getFCKey() { return map.get("fcKey"); }
	/**
	 * Exact, case-sensitive match: "TRUE" or null give false.
	 */
	public boolean isDifferentMaster() { return "true".equals(map.get("isDifferentMasterS")); }
	public boolean isSendEmail() { return "true".equals(map.get("isSendEmailS")); }
	public boolean isAutohealEnabled() { return "true".equals(map.get("isAutohealEnabled")); }
	public void setAutohealEnabled(String value) { map.put("isAutohealEnabled", value); }

	public boolean isFlowchartsSuite() {
		String path = suitePath();
		return path != null && (path.contains(".flowcharts.") || path.contains(".project."));
	}

	/** -1 lets the zip code take its thread count from the configuration. */
	public int getZipThreads(boolean isDRun) {
		String threads = map.get("zipThreads");
		// The value is trimmed; text that is not an integer makes Integer.parseInt throw
		// NumberFormatException.
		return Utils.isBlankOrNull(threads) ? -1 : Integer.parseInt(threads.trim());
	}

	/** Comma-separated "host:port" list of the nodes of a distributed run. */
	public String nodes() { return map.get("nodes"); }

	public void addNodes(String nodes) {
		if (Utils.isBlankOrNull(nodes)) return;
		// Appends with a comma: "h1:9999" followed by addNodes("h2:9999") gives "h1:9999,h2:9999".
		// Duplicates are not removed, and blank input changes nothing.
		map.put("nodes", Utils.isBlankOrNull(nodes()) ? nodes : nodes() + "," + nodes);
	}

	public void addNode(String host, String port) {
		addNodes(host + ":" + port);
	}

	/**
	 * Where the server writes the scripts that failed: failedSuiteName, else
	 * "<name>_failed_.suite", next to the suite. Null for no suite or a URL.
	 */
	public String formFailedSuitePath() {
		String path = suitePath();
		if (Utils.isBlankOrNull(path) || Utils.isURL(path)) return null;
		String name = suiteName();
		// Cuts the name off the original path, which works because suiteName keeps the length:
		// "/s/a.suite" gives dir "/s/".
		String dir = path.substring(0, path.length() - name.length());
		if (!Utils.isBlankOrNull(map.get("failedSuiteName"))) return dir + map.get("failedSuiteName");
		// ".dd.csv" is seven characters, so "a.dd.csv" gives dot 1 and "/s/a_failed_.suite".
		// Otherwise the last dot is used, so "x.suite" becomes "x_failed_.suite". A name without a
		// dot, or one starting with a dot, is kept whole, as in ".suite_failed_.suite".
		int dot = name.endsWith(".dd.csv") ? name.length() - 7 : name.lastIndexOf('.');
		return dir + (dot > 0 ? name.substring(0, dot) : name) + "_failed_.suite";
	}

	/** Report id kept for the later retry run of the failed suite of that file name. */
	public String failedSuiteReportId(String failedSuiteFileName) {
		// Uses idOf under one fixed key, so the id is generated on the first call and the same one
		// is returned on every later call.
		return idOf("failedSuiteReportId");
	}

	/**
	 * Each call returns a new inner object, but every one of them writes into this SuiteInfo's
	 * map.
	 */
	public NoiseInfo noiseInfo() { return new NoiseInfo(); }

	/** The noise script of a load run. */
	public class NoiseInfo {
		public void setNoisePath(String value) { map.put("noisePath", value); }
	}

	/** "&k=v" for every set key, values URL-encoded, with failedSuitePath added. */
	public String getQueryString() {
		// Called for its side effect: the id is put in the map now, so it appears in the
		// parameters below and matches the suiteId the runner polls with.
		suiteId();
		StringBuilder sb = new StringBuilder();
		String failed = formFailedSuitePath();
		// Derived each time and not stored, so it appears once, ahead of the map entries, and
		// follows later changes to suitePath.
		if (failed != null) sb.append("&failedSuitePath=").append(Utils.encode(failed));
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Keys whose value is null, which put, the constructor or the setters can store, are
			// skipped; empty strings are still sent as "&k=".
			if (e.getValue() != null) sb.append("&").append(Utils.encode(e.getKey())).append("=").append(Utils.encode(e.getValue()));
		}
		return sb.toString();
	}

	/**
	 * The setters and getters below each bind one fixed key; setters accept null, which
	 * getQueryString then omits.
	 */
	public void setAbortedRetryCount(String value) { map.put("abortedRetryCount", value); }
	public void setAndroidDevice(String value) { map.put("androidDevice", value); }
	public String androidDevice() { return map.get("androidDevice"); }
	public void setAutoThread(String value) { map.put("autoThread", value); }
	public void setBaseURL(String value) { map.put("baseURL", value); }
	public void setBrowserOption(String value) { map.put("browserOption", value); }
	public void setBrowserPath(String value) { map.put("browserPath", value); }
	public void setBrowserProcessName(String value) { map.put("browserProcessName", value); }
	public void setBrowserType(String value) { map.put("browserType", value); }
	public String browserType() { return map.get("browserType"); }
	public void setCommonNode(String value) { map.put("commonNode", value); }
	public void setCopiedScriptsPath(String value) { map.put("copiedScriptsPath", value); }
	public String copiedScriptsPath() { return map.get("copiedScriptsPath"); }
	public void setEmailAttachment(String value) { map.put("emailAttachment", value); }
	public String emailAttachment() { return map.get("emailAttachment"); }
	public void setEmailPasswordHidden(String value) { map.put("emailPasswordHidden", value); }
	public String emailPasswordHidden() { return map.get("emailPasswordHidden"); }
	public void setEmailProp(String value) { map.put("emailProp", value); }
	public String emailProp() { return map.get("emailProp"); }
	public void setEmailProperties(String value) { map.put("emailProperties", value); }
	public String emailProperties() { return map.get("emailProperties"); }
	public void setEmailTrigger(String value) { map.put("emailTrigger", value); }
	public String emailTrigger() { return map.get("emailTrigger"); }
	public void setFCFlowchartName(String value) { map.put("fcFlowchartName", value); }
	public void setFCKey(String value) { map.put("fcKey", value); }
	public void setFCProjectName(String value) { map.put("fcProjectName", value); }
	public void setFCRunType(String value) { map.put("fcRunType", value); }
	public void setFailedSuiteName(String value) { map.put("failedSuiteName", value); }
	public void setFailureRetryCount(String value) { map.put("failureRetryCount", value); }
	public void setFirstRunSuiteReportId(String value) { map.put("firstRunSuiteReportId", value); }
	public String firstRunSuiteReportId() { return map.get("firstRunSuiteReportId"); }
	public void setHost(String value) { map.put("host", value); }
	public String host() { return map.get("host"); }
	/**
	 * The key is "iOSDevice", not the lower-case "iosdevice" used inside the parsing in
	 * getSuiteInfos.
	 */
	public void setIOSDevice(String value) { map.put("iOSDevice", value); }
	public String iOSDevice() { return map.get("iOSDevice"); }
	public void setIgnorePattern(String value) { map.put("ignorePattern", value); }
	public void setIsAnt(String value) { map.put("isAnt", value); }
	public void setIsAvoidSkipping(String value) { map.put("isAvoidSkipping", value); }
	public void setIsDifferentMasterS(String value) { map.put("isDifferentMasterS", value); }
	public void setIsGitLogIntegrationEnabled(String value) { map.put("isGitLogIntegrationEnabled", value); }
	public void setIsJSCodeCoverageEnabled(String value) { map.put("isJSCodeCoverageEnabled", value); }
	public void setIsSahiCodeCoverageEnabled(String value) { map.put("isSahiCodeCoverageEnabled", value); }
	public void setIsSendEmailForSubSuiteS(String value) { map.put("isSendEmailForSubSuiteS", value); }
	public void setIsSendEmailS(String value) { map.put("isSendEmailS", value); }
	/**
	 * Raw text; isSendEmail() is the boolean view of the same key.
	 */
	public String isSendEmailS() { return map.get("isSendEmailS"); }
	public void setIsSingleSessionS(String value) { map.put("isSingleSessionS", value); }
	public String isSingleSessionS() { return map.get("isSingleSessionS"); }
	public void setIsSyncConfig(String value) { map.put("isSyncConfig", value); }
	/**
	 * Raw text; DSahiRunner syncs the config folder only when this equals "true" and configPath is
	 * set.
	 */
	public String isSyncConfig() { return map.get("isSyncConfig"); }
	public void setIsTFCRetryFailuresEnabledS(String value) { map.put("isTFCRetryFailuresEnabledS", value); }
	public String isTFCRetryFailuresEnabledS() { return map.get("isTFCRetryFailuresEnabledS"); }
	public void setLogsInfo(String value) { map.put("logsInfo", value); }
	public void setOrigScriptsPath(String value) { map.put("origScriptsPath", value); }
	/**
	 * First choice of source folder in DSahiRunner.execute, ahead of the initiator's or master's
	 * scripts path.
	 */
	public String origScriptsPath() { return map.get("origScriptsPath"); }
	public void setOriginalSuitePath(String value) { map.put("originalSuitePath", value); }
	public void setPort(String value) { map.put("port", value); }
	public String port() { return map.get("port"); }
	public void setRetriedSuiteReportId(String value) { map.put("retriedSuiteReportId", value); }
	public String retriedSuiteReportId() { return map.get("retriedSuiteReportId"); }
	public void setRunId(String value) { map.put("runId", value); }
	public void setScriptsPathInitiator(String value) { map.put("scriptsPathInitiator", value); }
	public String scriptsPathInitiator() { return map.get("scriptsPathInitiator"); }
	public void setScriptsPathMaster(String value) { map.put("scriptsPathMaster", value); }
	public String scriptsPathMaster() { return map.get("scriptsPathMaster"); }
	public void setSendEmailPeriodicallyS(String value) { map.put("sendEmailPeriodicallyS", value); }
	public void setSendEmailPeriodicallyTime(String value) { map.put("sendEmailPeriodicallyTime", value); }
	public void setShowPeriodicSummary(String value) { map.put("showPeriodicSummary", value); }
	public void setStartWith(String value) { map.put("startWith", value); }
	public String startWith() { return map.get("startWith"); }
	/**
	 * suiteName, formFailedSuitePath, isFlowchartsSuite and getQueryString all derive from this
	 * value.
	 */
	public void setSuitePath(String value) { map.put("suitePath", value); }
	public String suitePath() { return map.get("suitePath"); }
	/**
	 * A non-blank value here is what suiteReportId() then returns instead of generating one.
	 */
	public void setSuiteReportId(String value) { map.put("suiteReportId", value); }
	public void setSuiteTimeOut(String value) { map.put("suiteTimeOut", value); }
	public void setTags(String value) { map.put("tags", value); }
	public String tags() { return map.get("tags"); }
	public void setTcAbortedRetryCount(String value) { map.put("tcAbortedRetryCount", value); }
	public void setTcFailureRetryCount(String value) { map.put("tcFailureRetryCount", value); }
	/**
	 * Lower-case "testcases", the key that DSahiRunner.addTestCasesFromTagsParam fills from tags.
	 */
	public void setTestCases(String value) { map.put("testcases", value); }
	public String testCases() { return map.get("testcases"); }
	public void setThreads(String value) { map.put("threads", value); }
	public void setUserDefinedId(String value) { map.put("userDefinedId", value); }
	public String userDefinedId() { return map.get("userDefinedId"); }
	/**
	 * Read back by getZipThreads, which parses it as an int.
	 */
	public void setZipThreads(String value) { map.put("zipThreads", value); }
}
