package net.sf.torlevia.util;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Git merge conflicts in project files. A file holding conflict markers
 * ("<<<<<<< ours", "=======", ">>>>>>> theirs", with an optional "||||||| base" part) is UNMERGED.
 * A file without markers that git still lists as unmerged (resolved but not yet added) is MERGED.
 * Anything else is RESOLVED.
 */
public class FlowchartsGitUtils {
	private static final Logger logger = Logger.getLogger(FlowchartsGitUtils.class.getName());

	private static final String OURS = "<<<<<<<";
	private static final String BASE = "|||||||";
	private static final String SEPARATOR = "=======";
	private static final String THEIRS = ">>>>>>>";

	public static boolean checkForMergeConflictPattern(String filePath) {
		return checkForMergeConflictPattern(filePath, true);
	}

	/** With isFile the first argument is a file path, otherwise the text itself. */
	public static boolean checkForMergeConflictPattern(String pathOrContent, boolean isFile) {
		String content = isFile ? Utils.readFileAsString(pathOrContent) : pathOrContent;
		if (content == null) return false;
		boolean inOurs = false;
		boolean inTheirs = false;
		for (String line : content.split("\r\n|\r|\n")) {
			if (line.startsWith(OURS)) {
				inOurs = true;
			} else if (inOurs && line.startsWith(SEPARATOR)) {
				inOurs = false;
				inTheirs = true;
			} else if (inTheirs && line.startsWith(THEIRS)) {
				return true;
			}
		}
		return false;
	}

	/** True when the directory lies in a git work tree. */
	public static boolean checkIfDirecorytPresentInGit(String dir) {
		File f = new File(dir).getAbsoluteFile();
		while (f != null) {
			if (new File(f, ".git").exists()) return true;
			f = f.getParentFile();
		}
		return false;
	}

	public static String getConflictType(String path) {
		return getConflictType(path, null, true);
	}

	/**
	 * Markers always make a file UNMERGED. Only with checkConflict is git asked whether a file
	 * without markers is still unmerged; isProjectInGit, when known, saves looking for the work tree.
	 */
	public static String getConflictType(String path, Boolean isProjectInGit, boolean checkConflict) {
		if (checkForMergeConflictPattern(path)) {
			return "UNMERGED";
		}
		if (!checkConflict) {
			return "RESOLVED";
		}
		boolean inGit = isProjectInGit != null ? isProjectInGit : checkIfDirecorytPresentInGit(new File(path).getAbsoluteFile().getParent());
		return inGit && isUnmergedInGit(path) ? "MERGED" : "RESOLVED";
	}

	private static boolean isUnmergedInGit(String path) {
		File file = new File(path).getAbsoluteFile();
		try {
			Process p = new ProcessBuilder("git", "ls-files", "-u", "--", file.getName()).directory(file.getParentFile()).redirectErrorStream(true).start();
			String out;
			try (InputStream in = p.getInputStream()) {
				out = new String(in.readAllBytes());
			}
			if (!p.waitFor(10, TimeUnit.SECONDS)) {
				p.destroy();
				return false;
			}
			return p.exitValue() == 0 && !out.trim().isEmpty();
		} catch (Exception e) {
			logger.fine("git not available: " + e.getMessage());
			return false;
		}
	}

	/** The file as it is on our side of each conflict. */
	public static String getLocalConflictedFile(String path) {
		return getSide(Utils.readFileAsString(path), true);
	}

	/**
	 * isContent: the first argument is the text rather than a file path. The side comes from the
	 * markers alone, so checkConflict does not change it.
	 */
	public static String getLocalConflictedFile(String pathOrContent, boolean isContent, boolean checkConflict) {
		return getSide(isContent ? pathOrContent : Utils.readFileAsString(pathOrContent), true);
	}

	/** The file as it is on their side of each conflict. */
	public static String getRemoteConflictedFile(String path) {
		return getSide(Utils.readFileAsString(path), false);
	}

	private static String getSide(String content, boolean ours) {
		if (content == null) return null;
		String nl = content.contains("\r\n") ? "\r\n" : "\n";
		StringBuilder sb = new StringBuilder();
		// 0 outside a conflict, 1 ours, 2 base, 3 theirs
		int part = 0;
		for (String line : content.split("\r\n|\r|\n", -1)) {
			if (line.startsWith(OURS)) {
				part = 1;
				continue;
			} else if (part == 1 && line.startsWith(BASE)) {
				part = 2;
				continue;
			} else if ((part == 1 || part == 2) && line.startsWith(SEPARATOR)) {
				part = 3;
				continue;
			} else if (part == 3 && line.startsWith(THEIRS)) {
				part = 0;
				continue;
			}
			if (part == 0 || (ours && part == 1) || (!ours && part == 3)) {
				sb.append(line).append(nl);
			}
		}
		// split with -1 leaves one empty piece after a final newline, and so one newline too many
		if (sb.length() >= nl.length()) sb.setLength(sb.length() - nl.length());
		return sb.toString();
	}
}
