package in.co.torlevia.distributed;

import net.sf.torlevia.util.Utils;

/**
 * Where autoheal data of scripts is kept: "<scripts folder>/autoheal/<script path>.json".
 */
public class Autoheal {
	public static String getAutohealDirPath(String scriptsFolder) {
		return Utils.concatPaths(scriptsFolder, "autoheal");
	}

	public static String getAutohealFilePath(String scriptDir, String scriptRelPath) {
		return Utils.concatPaths(getAutohealDirPath(scriptDir), scriptRelPath + ".json");
	}
}
