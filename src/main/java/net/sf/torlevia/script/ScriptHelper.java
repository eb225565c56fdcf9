package net.sf.torlevia.script;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.torlevia.test.SuiteLoaderForPaths;

/**
 * Finds the files a script needs besides itself: _include/_includeOnce("file") scripts, read in
 * turn, and _resource("file or folder") resources, each relative to the including script.
 */
public class ScriptHelper {
	private static final Pattern INCLUDE = Pattern.compile("_(include|includeOnce|resource)\\s*\\(\\s*[\"']([^\"']+)[\"']");
	private static String[] sahiScriptExtensions;
	private static String[] sahiScenarioExtensions;

	public static void setSahiScriptExtensions(String[] extensions) {
		sahiScriptExtensions = extensions;
	}

	public static void setSahiScenarioExtensions(String[] extensions) {
		sahiScenarioExtensions = extensions;
	}

	/**
	 * Included scripts and resources of scriptPath (and, when recursive, of what it includes).
	 * visited has the keys "include" and "resource"; a file already in it is not listed again.
	 */
	public static ArrayList<String> getResourceFilesRecursive(String scriptPath, boolean recursive, Map<String, Set<String>> visited) {
		ArrayList<String> files = new ArrayList<String>();
		String text;
		try {
			text = new String(Files.readAllBytes(new File(scriptPath).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return files;
		}
		File dir = new File(scriptPath).getParentFile();
		Matcher m = INCLUDE.matcher(text);
		while (m.find()) {
			boolean isResource = "resource".equals(m.group(1));
			File f = new File(m.group(2)).isAbsolute() ? new File(m.group(2)) : new File(dir, m.group(2));
			String path = f.toPath().normalize().toString().replace('\\', '/');
			if (!visited.get(isResource ? "resource" : "include").add(path)) continue;
			if (isResource && f.isDirectory()) {
				files.addAll(listFiles(f));
			} else {
				files.add(path);
				if (!isResource && recursive) files.addAll(getResourceFilesRecursive(path, true, visited));
			}
		}
		return files;
	}

	/** Every file under <originFolder>/snippets. */
	public static ArrayList<String> getSnipsFiles(String originFolder) {
		return listFiles(new File(originFolder, "snippets"));
	}

	/** The suite, its scripts and everything they include, for the zip of a flowchart run. */
	public static ArrayList<String> getPathsForZipForFlowcharts(String scriptDir, String suiteFullPath, boolean recursive, String unused, String userDataDir) {
		List<String> scripts = new SuiteLoaderForPaths(suiteFullPath, null, null).getPathsWithSuite();
		ArrayList<String> paths = new ArrayList<String>(scripts);
		Map<String, Set<String>> visited = Map.of("include", new HashSet<String>(), "resource", new HashSet<String>());
		for (String script : scripts) {
			paths.addAll(getResourceFilesRecursive(script, true, visited));
		}
		return paths;
	}

	private static ArrayList<String> listFiles(File dir) {
		if (!dir.isDirectory()) return new ArrayList<String>();
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			return walk.filter(Files::isRegularFile).map(p -> p.normalize().toString().replace('\\', '/')).collect(Collectors.toCollection(ArrayList::new));
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}
}
