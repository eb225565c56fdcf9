package net.sf.torlevia.test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.torlevia.util.CSV;

/**
 * Reads a suite for the files it needs: a ".suite" lists one script or suite per line (first
 * word; "//" and "#" lines are comments), a ".dd.csv" one per row (first column, CSV separator). Entries are
 * relative to the suite's folder; nested suites are read too. Any other file is a single script.
 */
public class SuiteLoaderForPaths {
	private static String[] scriptExtensions = {"sah", "sahi", "js", "s.csv", "ar.csv"};
	private final List<String> paths = new ArrayList<String>();

	public SuiteLoaderForPaths(String suitePath, String baseURL, Object unused) {
		load(new File(suitePath).toPath().normalize().toString().replace('\\', '/'));
	}

	public static void setScriptExtensions(String[] extensions) {
		scriptExtensions = extensions;
	}

	/** The suite itself, then every suite and script it names, in order; the list may be changed. */
	public List<String> getPathsWithSuite() {
		return paths;
	}

	private void load(String path) {
		if (paths.contains(path)) return;
		paths.add(path);
		boolean isDDCSV = path.endsWith(".dd.csv");
		if (!path.endsWith(".suite") && !isDDCSV) return;
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return;
		}
		File dir = new File(path).getParentFile();
		for (String line : lines) {
			line = line.trim();
			// generated data-driven suites quote their cells ("#script","tags",...)
			if (isDDCSV) line = line.replaceFirst("^\"([^\"]*)\"", "$1");
			if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;
			String entry = line.split(isDDCSV ? Pattern.quote(String.valueOf(CSV.getSeparator())) : "\\s+")[0].trim();
			if (entry.endsWith(".suite") || entry.endsWith(".dd.csv") || isScript(entry)) {
				File f = new File(entry).isAbsolute() ? new File(entry) : new File(dir, entry);
				load(f.toPath().normalize().toString().replace('\\', '/'));
			}
		}
	}

	private static boolean isScript(String name) {
		for (String ext : scriptExtensions) {
			ext = ext.startsWith(".") ? ext.substring(1) : ext;
			if (!ext.isEmpty() && name.endsWith("." + ext)) return true;
		}
		return false;
	}
}
