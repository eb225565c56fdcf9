/*
 * Ant task that syncs scripts to every nested node through DSync. It fails the build when fewer
 * nodes come back than were configured. The nodes are joined into one host:port list. A blank
 * suitePath selects a plain folder sync; otherwise only the files the suite needs are zipped,
 * guided by the extension, separator and Java class settings. The string flags count as on only
 * when exactly "true".
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.DSync;

import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.util.Utils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Syncs a scripts folder (or only the files a suite needs, when suitePath is set) into destFolder
 * on each nested node, with the config and autoheal files when asked.
 */
public class DAntSync extends Task {
	private String originFolder;
	private String destFolder;
	private String ignorePattern;
	private String suitePath;
	private String csvSeparator;
	private String scriptExtensions;
	private String scenarioExtensions;
	private String javaDir;
	private String exposedJavaClasses;
	private String isSyncConfig;
	private String configPath;
	private String isAutohealEnabled;
	private final List<DNode> nodes = new ArrayList<DNode>();

	@Override
	public void execute() throws BuildException {
		StringBuilder sb = new StringBuilder();
		// With nodes a:1 and b:2 the list is a:1,b:2; with no nodes it is empty and the size check
		// below passes.
		for (DNode node : nodes) sb.append(sb.length() > 0 ? "," : "").append(node.getHost()).append(":").append(node.getPort());
		boolean syncConfig = "true".equals(isSyncConfig);
		boolean autoheal = "true".equals(isAutohealEnabled);
		List<String> synced;
		if (Utils.isBlankOrNull(suitePath)) {
			synced = new DSync().syncNodes(sb.toString(), destFolder, originFolder, ignorePattern, configPath, syncConfig, autoheal);
		} else {
			// The suite path is joined onto originFolder, so it is given relative to the scripts
			// folder; the last argument is passed as null.
			synced = new DSync().syncNodesSmartZip(csvSeparator, scriptExtensions, scenarioExtensions, sb.toString(), destFolder, originFolder,
					ignorePattern, Utils.concatPaths(originFolder, suitePath), javaDir, exposedJavaClasses, configPath, syncConfig, autoheal, null);
		}
		// Only the size of DSync's returned list is compared with the number of nested nodes; its
		// contents go into the error message.
		if (synced.size() < nodes.size()) throw new BuildException("Sync failed; synced nodes: " + synced);
	}

	public void addConfiguredNode(DNode node) { nodes.add(node); }
	public void setOriginFolder(String value) { originFolder = value; }
	public void setDestFolder(String value) { destFolder = value; }
	public void setIgnorePattern(String value) { ignorePattern = value; }
	public void setSuitePath(String value) { suitePath = value; }
	public void setCSVSeparator(String value) { csvSeparator = value; }
	public void setScriptExtensions(String value) { scriptExtensions = value; }
	public void setScenarioExtensions(String value) { scenarioExtensions = value; }
	public void setJavaDir(String value) { javaDir = value; }
	public void setExposedJavaClasses(String value) { exposedJavaClasses = value; }
	public void setIsSyncConfig(String value) { isSyncConfig = value; }
	public void setConfigPath(String value) { configPath = value; }
	public void setIsAutohealEnabled(String value) { isAutohealEnabled = value; }
}
