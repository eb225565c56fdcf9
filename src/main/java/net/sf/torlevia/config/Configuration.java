package net.sf.torlevia.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Server settings, read from configuration.properties shipped next to this class. A system
 * property of the same name overrides each key. Relative paths are resolved against the base dir;
 * paths are returned absolute, with "/" separators.
 */
public class Configuration {
	private static Properties properties = null;

	public static synchronized void init() {
		if (properties != null) return;
		Properties p = new Properties();
		try (InputStream in = Configuration.class.getResourceAsStream("configuration.properties")) {
			if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		properties = p;
	}

	/** The setting for key, or null when neither a system property nor the file has it. */
	public static String getPropertyByKey(String key) {
		init();
		String value = System.getProperty(key);
		return value != null ? value : properties.getProperty(key);
	}

	private static int getInt(String key) {
		return Integer.parseInt(getPropertyByKey(key).trim());
	}

	public static String getBaseDir() {
		String baseDir = getPropertyByKey("base.dir");
		if (baseDir == null || baseDir.trim().isEmpty()) baseDir = System.getProperty("user.dir");
		return normalize(new File(baseDir.trim()));
	}

	/** rel under the base dir; a trailing "/" is kept ("config/db/"). */
	public static String getAbsolutePath(String rel) {
		String path = resolve(rel);
		return rel.endsWith("/") && !path.endsWith("/") ? path + "/" : path;
	}

	public static String getAbsoluteTestDataPath(String rel) {
		return normalize(new File(resolve(getPropertyByKey("testdata.dir")), rel));
	}

	/** Script roots; with osIndependent they use "/" as separator. */
	public static String[] getScriptRoots(boolean osIndependent) {
		List<String> roots = new ArrayList<String>();
		for (String dir : getPropertyByKey("scripts.dirs").split(";")) {
			if (dir.trim().isEmpty()) continue;
			String root = resolve(dir.trim());
			roots.add(osIndependent ? root : root.replace('/', File.separatorChar));
		}
		return roots.toArray(new String[0]);
	}

	/** The flowchartsdata folder of each script root, existing ones only. */
	public static List<String> getFlowchartDataDirs(boolean osIndependent) {
		List<String> dirs = new ArrayList<String>();
		for (String root : getScriptRoots(osIndependent)) {
			File dir = new File(root, "flowchartsdata");
			if (dir.isDirectory()) {
				dirs.add(osIndependent ? normalize(dir) : dir.getAbsolutePath());
			}
		}
		return dirs;
	}

	public static String getImagesDir() {
		return resolve(getPropertyByKey("images.dir"));
	}

	public static int getThreadCountForDRunScriptsZipCreation() {
		return getInt("threads.drun.zip");
	}

	public static int getThreadCountForMetadataLoading() {
		return getInt("threads.metadata.loading");
	}

	public static String getVersionTimeStamp() {
		return getPropertyByKey("version.timestamp");
	}

	public static int getMinDBPoolSize() {
		return getInt("db.pool.min");
	}

	public static int getMaxDBPoolSize() {
		return getInt("db.pool.max");
	}

	/** Seconds. */
	public static int getMaxDBConnectionIdleTime() {
		return getInt("db.pool.max_idle_time");
	}

	/** True when the server only plays scripts back, without the flowchart editor's services. */
	public static boolean isSahiPlaybackOnlyEnabled() {
		return "true".equalsIgnoreCase(getPropertyByKey("sahi.playback.only"));
	}

	private static String resolve(String path) {
		File f = new File(path);
		return normalize(f.isAbsolute() ? f : new File(getBaseDir(), path));
	}

	private static String normalize(File f) {
		return f.getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
	}
}
