package in.co.torlevia.distributed;

/**
 * Where autoheal data of scripts is kept: "<scripts folder>/autoheal/<script path>.json". The
 * scripts folder may be a node's, so it is joined as given, not resolved here.
 */
public class Autoheal {
	public static String getAutohealDirPath(String scriptsFolder) {
		return (scriptsFolder.endsWith("/") ? scriptsFolder : scriptsFolder + "/") + "autoheal";
	}

	public static String getAutohealFilePath(String scriptDir, String scriptRelPath) {
		return getAutohealDirPath(scriptDir) + "/" + scriptRelPath + ".json";
	}
}
