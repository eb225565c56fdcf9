package in.co.torlevia.distributed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Runs a suite on a playback server, alone or distributed over nodes, and returns its final
 * status. Talks to the server the way DLoadRunner does: check browsers, start the run, poll the
 * status until a final one, remove the suite.
 */
public class DSahiRunner {
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DSahiRunner");
	private static final String MASTER = "/_s_/dyn/in.co.torlevia.command.Master_";
	private final SuiteInfo suiteInfo;

	public DSahiRunner(SuiteInfo suiteInfo) {
		this.suiteInfo = suiteInfo;
	}

	public String executeNonDistributed() {
		return run("runNonDistributed");
	}

	/**
	 * Syncs the suite's files from the scripts folder (origScriptsPath, else the initiator's or
	 * master's scripts path) to copiedScriptsPath (else the same path) on every node, then runs.
	 * No scripts folder means the nodes already have the scripts.
	 */
	public String execute() {
		String nodes = suiteInfo.nodes();
		if (Utils.isBlankOrNull(nodes)) return executeNonDistributed();
		String origin = suiteInfo.origScriptsPath();
		if (Utils.isBlankOrNull(origin)) origin = suiteInfo.isDifferentMaster() ? suiteInfo.scriptsPathInitiator() : suiteInfo.scriptsPathMaster();
		if (!Utils.isBlankOrNull(origin)) {
			String dest = Utils.isBlankOrNull(suiteInfo.copiedScriptsPath()) ? origin : suiteInfo.copiedScriptsPath();
			String configPath = suiteInfo.get("configPath");
			List<String> synced = new DSync().syncNodesSmartZip(",", null, null, nodes, dest, origin, suiteInfo.get("ignorePattern"),
					Utils.concatPaths(origin, suiteInfo.suitePath()), "java", "exposed_classes.txt", configPath,
					"true".equals(suiteInfo.isSyncConfig()) && configPath != null, suiteInfo.isAutohealEnabled(), suiteInfo.getFCKey());
			logger.info("Synced nodes: " + synced);
			if (synced.isEmpty()) return "FAILURE";
		}
		return run("runDistributed");
	}

	private String run(String command) {
		String base = "http://" + suiteInfo.host() + ":" + suiteInfo.port() + MASTER;
		byte[] browserStatus = Utils.readURL(base + "checkAvailableBrowsers?a=a" + suiteInfo.getQueryString());
		boolean browsersMissing = browserStatus != null && browserStatus.length > 0;
		String url = base + command + "?a=a" + suiteInfo.getQueryString() + (browsersMissing ? "&browserStatus=FAILURE" : "");
		logger.info(base + command + "?suiteId=" + suiteInfo.suiteId());
		byte[] started = Utils.readURL(url);
		if (started == null || started.length == 0) return "FAILURE";
		if (browsersMissing) {
			logger.info(new String(browserStatus));
			return "FAILURE";
		}
		String status;
		int retries = 0;
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			byte[] reply = Utils.readURL(base + "getStatus?suiteId=" + suiteInfo.suiteId());
			status = reply == null || reply.length == 0 ? "FAILURE" : new String(reply);
			if ("SUCCESS".equals(status) || "FAILURE".equals(status) || "USER_ABORTED".equals(status) || "ABORTED_TIMEOUT".equals(status)) break;
			if ("INTERNAL_RETRY".equals(status) && retries++ == 10) {
				status = "FAILURE";
				break;
			}
		}
		Utils.readURL(base + "remove?suiteId=" + suiteInfo.suiteId());
		return status;
	}

	/** tags "testcases:a,b" become testcases "a,b" and empty tags. */
	public static void addTestCasesFromTagsParam(Map<String, String> map) {
		String tags = map.get("tags");
		if (tags != null && tags.startsWith("testcases:")) {
			map.put("testcases", tags.substring("testcases:".length()));
			map.put("tags", "");
		}
	}

	/**
	 * One SuiteInfo per browser of browserDeviceParams, either positional
	 * "b1+b2__android:DEV__ios:SPEC;START" or keyed
	 * "Browser:b1+b2;AndroidDevice:DEV;iosDevice:SPEC;StartMode:START". Without it, one SuiteInfo.
	 */
	public static List<SuiteInfo> getSuiteInfos(Map<String, String> map) {
		List<SuiteInfo> suiteInfos = new ArrayList<SuiteInfo>();
		String params = map.get("browserDeviceParams");
		if (Utils.isBlankOrNull(params)) {
			suiteInfos.add(new SuiteInfo(map));
			return suiteInfos;
		}
		Map<String, String> values = new HashMap<String, String>();
		if (params.startsWith("Browser:")) {
			for (String part : params.split(";")) {
				int i = part.indexOf(':');
				if (i > 0) values.put(part.substring(0, i).trim().toLowerCase(), part.substring(i + 1));
			}
		} else {
			int i = params.lastIndexOf(';');
			if (i >= 0) {
				values.put("startmode", params.substring(i + 1));
				params = params.substring(0, i);
			}
			String[] parts = params.split("__");
			values.put("browser", parts[0]);
			for (int j = 1; j < parts.length; j++) {
				if (parts[j].startsWith("android:")) values.put("androiddevice", parts[j].substring("android:".length()));
				if (parts[j].startsWith("ios:")) values.put("iosdevice", parts[j].substring("ios:".length()));
			}
		}
		for (String browser : values.get("browser").split("\\+")) {
			SuiteInfo suiteInfo = new SuiteInfo(map);
			suiteInfo.setBrowserType(browser.trim());
			if (values.containsKey("androiddevice")) suiteInfo.setAndroidDevice(values.get("androiddevice"));
			if (values.containsKey("iosdevice")) suiteInfo.setIOSDevice(values.get("iosdevice"));
			if (values.containsKey("startmode")) suiteInfo.setStartWith(values.get("startmode"));
			suiteInfos.add(suiteInfo);
		}
		return suiteInfos;
	}

	/**
	 * Command-line runner, "-name value" arguments: host, port, suite, startURL, browserType or
	 * browserDeviceParams, nodes, scriptsPathMaster, ignorePattern, userDefinedId, tags, ...
	 * One run per browser; with nodes the runs are distributed.
	 */
	public static void main(String[] args) {
		HashMap<String, String> map = Utils.parseCLInput(args);
		addTestCasesFromTagsParam(map);
		if (map.containsKey("suite")) map.put("suitePath", map.get("suite"));
		if (map.containsKey("startURL")) map.put("baseURL", map.get("startURL"));
		if (map.containsKey("isDifferentMaster")) map.put("isDifferentMasterS", map.get("isDifferentMaster"));
		for (SuiteInfo suiteInfo : getSuiteInfos(map)) {
			DSahiRunner runner = new DSahiRunner(suiteInfo);
			String status = Utils.isBlankOrNull(suiteInfo.nodes()) ? runner.executeNonDistributed() : runner.execute();
			logger.info(suiteInfo.browserType() + ": " + status);
		}
	}
}
