package in.co.torlevia.command;

import in.co.torlevia.metadata.FlowchartsMetadata;
import in.co.torlevia.metadata.FlowchartsVisitor;

import java.io.File;
import java.io.IOException;

import net.sf.torlevia.util.Utils;

/**
 * Changes to a whole flowcharts project on disk.
 */
public class TFCProject extends TFCProjectUtils {
	private static TFCProject instance = null;

	public static synchronized TFCProject getInstance() {
		if (instance == null) {
			instance = new TFCProject();
			instance.initialize();
		}
		return instance;
	}

	/**
	 * Writes newJson to the project file and renames the project folder to newName (sanitised),
	 * moving its metadata rows along. Returns "success: <new folder>" or an error text.
	 */
	public String updateProject(File projectDir, File projectJson, String newName, String newJson) throws IOException {
		File renamedDir = new File(projectDir.getParentFile(), sanitizeFileName(newName));
		boolean rename = !renamedDir.getAbsolutePath().equals(projectDir.getAbsolutePath());
		if (rename && renamedDir.exists()) {
			return "Error: a project folder named " + renamedDir.getName() + " already exists";
		}
		Utils.writeFile(newJson, projectJson.getAbsolutePath(), true);
		if (rename) {
			FlowchartsVisitor.removeProjectWatches(projectDir.getAbsolutePath());
			if (!projectDir.renameTo(renamedDir)) {
				return "Error: unable to rename " + projectDir.getAbsolutePath() + " to " + renamedDir.getName();
			}
			String error = new FlowchartsMetadata(projectDir.getAbsolutePath()).renameProject(renamedDir.getName());
			if (!Utils.isBlankOrNull(error)) {
				return "Error: " + error;
			}
			projectNamesMap.remove(projectDir.getName());
			projectNamesMap.put(renamedDir.getName(), renamedDir);
		}
		return "success: " + Utils.makePathOSIndependent(renamedDir.getAbsolutePath());
	}
}
