package net.sf.torlevia.util;

import in.co.torlevia.command.TFCProjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.torlevia.config.Configuration;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

/**
 * Static helpers of the runner side. Where the engine's own Utils classes already have a helper
 * with the same behaviour, it is called instead of repeated here.
 */
public class Utils {

	/** Date format of time values handed to SQLUtils.sqlTime. */
	public static DateFormat COMMON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static boolean isBlankOrNull(String s) {
		return com.peldedex.valai.core.util.Utils.isBlankOrNull(s);
	}

	public static boolean isBlankOrNull(String s, boolean trim) {
		return com.peldedex.valai.core.util.Utils.isBlankOrNull(s, trim);
	}

	/** The part of s before the first delim, all of s when delim is absent; null stays null. */
	public static String substrUpto(String s, String delim) {
		if (s == null) return null;
		int ix = s.indexOf(delim);
		return ix == -1 ? s : s.substring(0, ix);
	}

	/**
	 * A JSON string literal escaping \ " newline, carriage return and tab. Written here rather than
	 * taken from com.peldedex.testpaths.Utils.quoted, whose cache is an unsynchronised map, because
	 * the metadata scan calls this from pool threads.
	 */
	public static String quoted(String s) {
		if (s == null) return null;
		return '"' + s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").replace("\"", "\\\"") + '"';
	}

	/** Like quoted, but null gives the JSON literal null. */
	public static String quote(String s) {
		return s == null ? "null" : quoted(s);
	}

	/** A value read from parsed JSON as a string; null and undefined give null, 3.0 gives "3". */
	public static String castToString(Object o) {
		if (o == null || o instanceof Undefined) return null;
		return Context.toString(o);
	}

	/** Maps, collections, arrays and Rhino objects in iteration order: {"k" : "v","n" : 1}. */
	public static String toJSON(Object obj) {
		return TFCProjectUtils.toJSON(obj);
	}

	/** pretty re-indents the text as TFCProjectUtils.getPrettyJSON does. */
	public static String toJSON(Map<?, ?> map, boolean pretty) {
		String json = TFCProjectUtils.toJSON(map);
		return pretty ? TFCProjectUtils.getPrettyJSON(json) : json;
	}

	public static String getStackTraceString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static String makePathOSIndependent(String path) {
		return com.peldedex.testpaths.Utils.makePathOSIndependent(path);
	}

	public static boolean isURL(String s) {
		return com.peldedex.testpaths.Utils.isURL(s);
	}

	/** Canonical path where it can be had, else the absolute one. */
	public static String getAbsolutePath(File file) {
		return com.peldedex.testpaths.Utils.getAbsolutePath(file);
	}

	public static String getAbsolutePath(String path) {
		return getAbsolutePath(new File(path));
	}

	/**
	 * Absolute path of path against base. A URL or absolute path wins; a base that is not an
	 * existing directory (such as a file) stands for its parent directory.
	 */
	public static String concatPaths(String base, String path) {
		return com.peldedex.testpaths.Utils.concatPaths(base, path);
	}

	/** Plain join of the parts; an absolute part or URL restarts the path. */
	public static String concatPaths(String... parts) {
		String result = "";
		for (String part : parts) {
			if (part == null) continue;
			if (result.isEmpty() || isURL(part) || new File(part).isAbsolute()) {
				result = part;
			} else {
				result = result.endsWith("/") || result.endsWith(File.separator) ? result + part : result + "/" + part;
			}
		}
		return result;
	}

	/** "/"-separated path of target relative to base, e.g. flowcharts/a.flowchart.json. */
	public static String getRelativePath(String targetPath, String basePath) {
		return com.peldedex.testpaths.Utils.getRelativePath(targetPath, basePath);
	}

	public static String sanitizeFileName(String fileName) {
		return com.peldedex.testpaths.Utils.sanitizeFileName(fileName);
	}

	/** Folder of a flowcharts project that holds its custom functions scripts. */
	public static String getFlowchartsCustomFnsDirName() {
		return "customfunctions";
	}

	/**
	 * Files may be read and written only under the base dir, the script roots and the test-data
	 * dir; anything else throws FileAccessException.
	 */
	public static void validateFileAccessForDirectoriesThrowException(File file) {
		String path = makePathOSIndependent(getAbsolutePath(file));
		List<String> allowed = new ArrayList<String>();
		allowed.add(Configuration.getBaseDir());
		allowed.add(Configuration.getAbsoluteTestDataPath(""));
		for (String root : Configuration.getScriptRoots(true)) {
			allowed.add(root);
		}
		for (String dir : allowed) {
			String d = makePathOSIndependent(getAbsolutePath(new File(dir)));
			if (path.equals(d) || path.startsWith(d.endsWith("/") ? d : d + "/")) {
				return;
			}
		}
		throw new FileAccessException("Access denied to " + path);
	}

	public static byte[] readFile(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			throw new FileAccessException("Unable to read " + path, e);
		}
	}

	/** UTF-8 text of the file, or null when it cannot be read. */
	public static String readFileAsString(String path) {
		return com.peldedex.testpaths.Utils.readFile(path);
	}

	public static String readFileAsString(File file) {
		return readFileAsString(file.getAbsolutePath());
	}

	/** Writes content as UTF-8, creating parent folders; appends when overwrite is false. */
	public static void writeFile(String content, String path, boolean overwrite) {
		try {
			File f = new File(path);
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			if (overwrite) {
				Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
			} else {
				Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		} catch (IOException e) {
			throw new FileAccessException("Unable to write " + path, e);
		}
	}

	/** Creates the file, and its parent folders, when it does not exist. */
	public static void createNewFile(String path) throws IOException {
		File f = new File(path);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		f.createNewFile();
	}

	/** Deletes the folder and everything in it; true when nothing is left. */
	public static boolean deleteDir(File dir) {
		File[] children = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete() || !dir.exists();
	}

	private static int urlConnectionConnectTimeout = 0;
	private static int urlConnectionReadTimeout = 0;

	/** Milliseconds; 0 waits without limit. */
	public static void setUrlConnectionConnectTimeout(int timeout) {
		urlConnectionConnectTimeout = timeout;
	}

	public static void setUrlConnectionReadTimeout(int timeout) {
		urlConnectionReadTimeout = timeout;
	}

	/** GET of the URL; the body, or null when the request fails. */
	public static byte[] readURL(String url) {
		try {
			return readURLThrowException(url);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readURLThrowException(String url) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(urlConnectionConnectTimeout);
		connection.setReadTimeout(urlConnectionReadTimeout);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** The body as UTF-8 text, or null when the request fails. */
	public static String readURLAsString(String url) {
		byte[] bytes = readURL(url);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** UTF-8 URL encoding; null gives "". */
	public static String encode(String s) {
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** "-name value" pairs to a map keyed by name without the dash; values stay as given. */
	public static HashMap<String, String> parseCLInput(String[] args) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].startsWith("-")) {
				map.put(args[i].substring(1), args[++i]);
			}
		}
		return map;
	}

	public static String generateId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static long currentTimeMillisUnique() {
		return com.peldedex.valai.core.util.Utils.currentTimeMillisUnique();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static Object invokeStaticMethod(Class<?> clazz, String methodName, Class<?>[] argClasses, Object[] argValues) throws Exception {
		return com.peldedex.valai.core.util.Utils.invokeStaticMethod(clazz, methodName, argClasses, argValues);
	}

	public static Object invokeMethodOnInstance(Class<?> clazz, String methodName, Object instance, Class<?>[] argClasses, Object[] argValues) throws Exception {
		return com.peldedex.valai.core.util.Utils.invokeMethodOnInstance(clazz, methodName, instance, argClasses, argValues);
	}

	/**
	 * Called once a flowchart suite run on a different master is final (no retry follows): the
	 * zip of its generated scripts, copyFile_<fcKey>.zip in the initiator's scriptDir, was kept for
	 * a retry and is removed.
	 */
	public static void updateScriptStatusForTFC(String suitePath, String scriptDir, String suiteFullPath, String fcKey, boolean flag) {
		if (!isBlankOrNull(fcKey)) {
			deleteFile(new File(scriptDir, "copyFile_" + fcKey + ".zip").getPath());
		}
	}
}
