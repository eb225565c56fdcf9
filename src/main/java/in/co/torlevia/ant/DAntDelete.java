package in.co.torlevia.ant;

import in.co.torlevia.distributed.Autoheal;
import in.co.torlevia.distributed.DSync;

import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.util.Utils;

import org.apache.tools.ant.Task;

/**
 * Deletes a staged copy (filePath under scriptDir) on the master, with the config and autoheal
 * copies that a sync to it made.
 */
public class DAntDelete extends Task {
	private String host;
	private String port;
	private String scriptDir;
	private String filePath;
	private String isAutohealEnabled;
	private String isSyncConfig;

	@Override
	public void execute() {
		// Paths on the master are joined as given, not resolved here.
		String target = Utils.isBlankOrNull(filePath) ? scriptDir : scriptDir + "/" + filePath;
		List<String> paths = new ArrayList<String>();
		paths.add(target);
		if ("true".equals(isSyncConfig)) paths.add(DSync.getConfigDestFolder(target));
		if ("true".equals(isAutohealEnabled)) paths.add(Autoheal.getAutohealDirPath(target));
		for (String path : paths) {
			Utils.readURL("http://" + host + ":" + port + "/_s_/dyn/pro/Synchronizer_delete?path=" + Utils.encode(path));
		}
	}

	public void setHost(String value) { host = value; }
	public void setPort(String value) { port = value; }
	public void setScriptDir(String value) { scriptDir = value; }
	public void setFilePath(String value) { filePath = value; }
	public void setIsAutohealEnabled(String value) { isAutohealEnabled = value; }
	public void setIsSyncConfig(String value) { isSyncConfig = value; }
}
