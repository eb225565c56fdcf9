/*
 * Static helpers shared across the package: hand-built JSON text, file and URL path joining,
 * relative-path calculation, tokenizers for delimited lines and command strings, and a tag-filter
 * evaluator built on those tokenizers. The JSON writers all route strings through quoted(), which
 * keeps a process-wide cache of escaped results. The path helpers call each other: getRelativePath
 * normalizes through concatPaths, and concatPaths hands off to either URL or file resolution. Thin
 * wrappers build parameter maps for REST calls to the TFC engine, and the dataset and flowchart
 * helpers build Artifact objects. Loading the class in TFC web mode also starts a timer that
 * purges expired TFCKey records every two hours.
 */
package com.peldedex.testpaths;

import com.peldedex.testpaths.metadata.ArtifactMetadata;
import com.veltenia.webapp.model.Artifact;
import com.veltenia.webapp.model.Project;
import com.veltenia.webapp.model.TFCKey;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeObject;

/**
 * Unqualified calls such as isBlankOrNull, makeRestCallToTFCEngine and loadArtifactFromFilesystem
 * have no static imports, so they resolve up the superclass chain.
 */
public class Utils extends com.peldedex.valai.core.util.Utils {
	/**
	 * Maps each raw string to its escaped, double-quoted JSON form. Entries are never removed, so
	 * every distinct string passed to quoted() stays for the life of the process.
	 */
	private static Map<String, String> quotedCache; 
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Global switch read by log(); while it is false, log() prints nothing.
	 */
	public static boolean LOG_ENABLED = false;

	static {
		// Runs once, when the class loads: the key-purge timer is scheduled only when
		// TFCConfig.isTFCWeb() reports true.
		if (TFCConfig.isTFCWeb()) {
			deleteExpiredTFCKeys();
		}
		quotedCache = new ConcurrentHashMap<String, String>();
	}
	
	public static String readFile(String filePath) {
		return readFile(Paths.get(filePath));
	}

	/**
	 * Reads the whole file and decodes it as UTF-8. Any failure, including a missing file, prints
	 * a stack trace and returns null, so callers must check for null.
	 */
	public static String readFile(Path path) {
		try {
			return new String(Files.readAllBytes(path), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Files.write with no options creates the file or truncates an existing one. Unlike readFile,
	 * a failure is rethrown unchecked.
	 */
	public static void writeFile(String filePath, String contents) {
		try {
			Path path = Paths.get(filePath);
			Files.write(path, contents.getBytes("UTF-8"));		
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Backslashes are doubled first so the backslashes added by the later replacements are not
	 * doubled again. For example, a"b\ becomes "a\"b\\" with the surrounding quotes. Concurrent
	 * callers may compute the same entry twice, but they store identical values.
	 */
	public static String quoted(String s) {
		if (s == null) return null;
		if (!quotedCache.containsKey(s)) {
			quotedCache.put(s, '"' + s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").replace("\"", "\\\"") + '"');
		}
		return quotedCache.get(s);
	}
		
	/**
	 * Both arguments go through regex replaceAll, so each backslash in the Java literals is
	 * doubled once for the regex and once for the replacement. The net effect turns \ into \\ and
	 * " into \". No surrounding quotes are added, and newlines are left as they are.
	 */
	public static String escapeDoubleQuotesAndBackSlashes(String line) {
		if (line == null) return null;
		return line.replaceAll("\\\\", "\\\\\\\\" ).replaceAll("\"", "\\\\\"" );
	}
	
	public static String escapeHtml(String s) {
		if (s == null) return null;
		// The & is replaced first so the ampersands of the entities added afterwards are not
		// escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#039;");
	}

	/**
	 * A null element passes through quoted() as null, and StringBuilder appends that as the text
	 * null, which is a valid JSON null.
	 */
	public static CharSequence toJSONCharSequence(String[] list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.length; i++) {
			sb.append(quoted(list[i]));
			if (i != list.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb;
	}

	public static CharSequence toJSONCharSequence(int[] list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.length; i++) {
			sb.append(list[i]);
			if (i != list.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb;
	}

	/**
	 * Each element goes through the Object dispatcher, so nested collections, maps and
	 * JSONSerializable values are serialized recursively.
	 */
	public static CharSequence toJSONCharSequence(Collection<? extends Object> list) { 
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean start = true;
		for (Object obj : list) {
			if (start) {
				start = false;	
			} else {
				sb.append(",");
			}
			sb.append(toJSONCharSequence(obj));
		}
		sb.append("]");
		return sb;
	}

	public static String toJSON(Object obj) {
		return toJSONCharSequence(obj).toString();
	}

	/**
	 * The checks run in order, so an object that is both a Collection and JSONSerializable is
	 * written as an array. Anything unmatched falls back to toString() with no quoting.
	 */
	public static CharSequence toJSONCharSequence(Object obj) {
		if (obj == null) {
			return "null";
		} else if ((obj instanceof Number) || (obj instanceof Boolean)) {
			return String.valueOf(obj);
		} else if (obj instanceof String) {
			return quoted((String) obj);
		} else if (obj instanceof Collection<?>) {
			return toJSONCharSequence((Collection<?>) obj);
		} else if (obj instanceof JSONSerializable) {
			return ((JSONSerializable) obj).toJSON();
		} else if (obj instanceof Map<?, ?>) {
			return toJSONCharSequence((Map<?, ?>) obj);
		} else if (obj instanceof Object[]) {
			return toJSONCharSequence((Object[]) obj);
		}
		return obj.toString();
	}

	/**
	 * Same output as the String[] overload, but for a List.
	 */
	public static String xtoJSON(List<String> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.size(); i++) {
			sb.append(quoted(list.get(i)));
			if (i != list.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public static CharSequence toJSONCharSequence(String[][] list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.length; i++) {
			sb.append(toJSONCharSequence(list[i]));
			if (i != list.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb;
	}

	/**
	 * Keys are stringified with key + "", so a null key becomes the quoted string "null". Entries
	 * are joined with " : ". Numbers, booleans and null values are appended unquoted. A comma is
	 * written after every entry except the last, based on the keySet size.
	 */
	public static CharSequence toJSONCharSequence(Map<? extends Object, ? extends Object> map) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		int i = 0;
		for (Object key : map.keySet()) {
			sb.append(quoted(key + ""));
			sb.append(" : ");
			Object value = map.get(key);
			if (value instanceof String) {
				sb.append(quoted(value + ""));
			} else if (value instanceof Map<?, ?>) {
				sb.append(toJSONCharSequence((Map<?, ?>) value));
			} else if (value instanceof Collection<?>) {
				sb.append(toJSONCharSequence((Collection<?>) value));
			} else if (value instanceof Object[]) {
				sb.append(toJSONCharSequence((Object[]) value));
			} else if (value instanceof JSONSerializable) {
				sb.append(((JSONSerializable) value).toJSON());
			} else {
				sb.append(value);
			}
			if (i != map.keySet().size() - 1) {
				sb.append(",");
			}
			i++;
		}
		sb.append("}");
		return sb;
	}

	/**
	 * The parsed value must be a JSON object, or the cast fails. Every value is flattened to its
	 * toString() form, so the result map holds only strings.
	 */
	public static Map<String, String> getMap(String json) {
		NativeObject entitiesObj = (NativeObject) parseJSON(json);
		Map<String, String> map = new HashMap<String, String>();
		for (Object entity : entitiesObj.keySet()) {
			String key = entity.toString();
			String value = entitiesObj.get(key).toString();
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Only String elements are quoted. Every other element, including nested maps or lists, is
	 * appended through its toString() and is not converted to JSON.
	 */
	public static CharSequence toJSONCharSequence(Object[] list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.length; i++) {
			Object val = list[i];
			if (val instanceof String) {
				sb.append(quoted(val.toString()));
			} else {
				sb.append(val);
			}
			if (i != list.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb;
	}

	/**
	 * Each inner list resolves to the Collection overload, which is more specific than Object, so
	 * the result is a JSON array of string arrays.
	 */
	public static CharSequence toJSONCharSequence2D(ArrayList<ArrayList<String>> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < list.size(); i++) {
			sb.append(toJSONCharSequence(list.get(i)));
			if (i != list.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb;
	}

	/**
	 * Builds ordered sequences of length size, one position at a time. Each result for size - 1 is
	 * extended by every token in the set. For {a,b} and size 2, noRepeat=false gives four lists:
	 * aa, ba, ab and bb. noRepeat=true keeps only ba and ab, which are permutations rather than
	 * unordered combinations. A size larger than the set, with noRepeat, yields an empty list. A
	 * negative size never reaches the base case.
	 */
	public static ArrayList<List<String>> getCombinations(Set<String> list, int size, boolean noRepeat) {
		if (size == 0) {
			ArrayList<List<String>> newCombos = new ArrayList<List<String>>();
			newCombos.add(new ArrayList<String>());
			return newCombos;
		}
		ArrayList<List<String>> preCombos = getCombinations(list, size - 1, noRepeat);
		ArrayList<List<String>> newCombos = new ArrayList<List<String>>();
		for (String token : list) {
			for (List<String> preCombo : preCombos) {
				List<String> newCombo = new ArrayList<String>(preCombo);
				if (noRepeat && newCombo.contains(token))
					continue;
				newCombo.add(token);
				newCombos.add(newCombo);
			}
		}
		return newCombos;
	}
		
	/**
	 * A positive depth prefixes that many spaces followed by the depth itself, so depth 3 prints "
	 * 3 message". Zero or a negative depth prints the message alone.
	 */
	public static void log(Object s, int proceedDepth) {
		if (LOG_ENABLED) {
			StringBuilder sb = new StringBuilder();
			if (proceedDepth > 0) {
				for (int i = 0; i < proceedDepth; i++) {
					sb.append(" ");
				}
				sb.append(proceedDepth);
				sb.append(" ");
			}
			System.out.print(sb);
			System.out.println(s);
		}
	}
	
	public static void log(Object s) {
		log(s, -1);
	}
 
	/**
	 * An empty list yields "". A null element throws, because toString() is called on it directly.
	 */
	public static String join(List<?> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				sb.append(separator);
			}
			Object object = list.get(i);
			sb.append(object.toString());		
		}
		return sb.toString();
	}

	/**
	 * Hides the superclass's static parseJSON and delegates to it with a qualified name; an
	 * unqualified call here would recurse into itself.
	 */
	public static Object parseJSON(String s) {
		return com.peldedex.valai.core.util.Utils.parseJSON(s);
	}
	public static String stringifyJson(NativeObject obj) {
		return (String) com.peldedex.valai.core.util.Utils.stringifyJson(obj);

	}
	
	/**
	 * Replacing each dash with '0' gives a 36-character string made only of hex digits.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace('-', '0');
	}
	
	/**
	 * The first purge runs 36,000 ms (36 s) after scheduling, then every 1000*60*60*2 = 7,200,000
	 * ms, which is two hours.
	 */
	public static void deleteExpiredTFCKeys() {
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				TFCKey.deleteExpiredKeys();
			}
		};
		timer.scheduleAtFixedRate(task, 36000L, 1000 * 60 * 60 * 2);
	}
	// Drops the "+..." part of the local name, e.g. "user+tag@host" becomes "user@host"
	public static String removePlusSectionFromEmail(String email) {
		// Uses only the first '+' and the first '@'. If the plus comes after the at sign, as in
		// user@host+x, the address is returned unchanged.
		if (email == null)
			return email;
		if (!email.contains("+")) {
			return email;
		}
		int ix = email.indexOf("+");
		int atIx = email.indexOf("@");
		if (ix != -1 && atIx != -1 && atIx > ix) {
			email = email.substring(0,ix) + email.substring(atIx);
		}
		return email;
	}
	
	public static String makeVariableName(String s) {
		if (s == null) return null;
		// The pattern strips every character that is not a Unicode letter, combining mark, decimal
		// digit, underscore, hyphen or space. The result is trimmed, lowercased, and each run of
		// whitespace, underscores or hyphens becomes one underscore. For example, "Order Total
		// (USD)-v2" becomes "order_total_usd_v2".
		Pattern pattern = Pattern.compile("[^\\p{L}\\p{Mn}\\p{Mc}\\p{Nd}_\\- ]", Pattern.UNICODE_CHARACTER_CLASS);
		Matcher matcher = pattern.matcher(s);
		s = matcher.replaceAll("");
		return s.trim().toLowerCase().replaceAll("[\\s_-]+", "_");
	}
	
	public static String encodeURIComponent(String s)
	{
		String result = null;
		try
		{
			// URLEncoder produces form encoding, where a space becomes '+'. Swapping '+' for %20
			// is unambiguous because a literal plus has already been encoded as %2B. A null input
			// throws inside encode, and the catch then returns that null.
			result = URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20");
		} catch (Exception e)
		{
			result = s;
		}
		return result;
	}
	
	/**
	 * Each character is drawn independently and uniformly from the domain string using the shared
	 * SecureRandom.
	 */
	public static String getRandomAlphanumericString(int len) {
		String domain = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-_=^!@abcdefghijklmnopqrstuvwxyz"; 
		int domainLen = domain.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int index = RANDOM.nextInt(domainLen);
			sb.append(domain.charAt(index));
		}
		return sb.toString();
	}
	
	/**
	 * The nine markers contain only letters and underscores, so no replacement produces a
	 * character that another entry would replace. The HashMap's unspecified iteration order
	 * therefore does not change the result.
	 */
	public static String sanitizeFileName(String fileName) {
		Map<String, String> sanitizationMap = new HashMap<>();
		sanitizationMap.put("/", "_TFC_FS_");
		sanitizationMap.put("\\", "__TFC_BS__");
		sanitizationMap.put(":", "__TFC_COL__");
		sanitizationMap.put("*", "__TFC__AST__");
		sanitizationMap.put("?", "__TFC_QM__");
		sanitizationMap.put("\"", "__TFC_DQ__");
		sanitizationMap.put("<", "__TFC__LT__");
		sanitizationMap.put(">", "__TFC__GT__");
		sanitizationMap.put("|", "__TFC__BAR__");
		String sanitizedFileName = fileName;
		for (String ch : sanitizationMap.keySet()) {
			String replaceWith = sanitizationMap.get(ch);
			sanitizedFileName = sanitizedFileName.replace(ch, replaceWith);
		}
		return sanitizedFileName;
	}
	
	/**
	 * replaceAll treats the markers as regexes, which is harmless because they hold only letters
	 * and underscores. The backslash replacement is written doubled because replaceAll's
	 * replacement string uses a backslash as an escape; the output is a single backslash.
	 */
	public static String deSanitizeFileName(String fileName) {
		Map<String, String> deSanitizationMap = new HashMap<>();
		deSanitizationMap.put("_TFC_FS_", "/");
		deSanitizationMap.put("__TFC_BS__", "\\\\");
		deSanitizationMap.put("__TFC_COL__", ":");
		deSanitizationMap.put("__TFC__AST__", "*");
		deSanitizationMap.put("__TFC_QM__", "?");
		deSanitizationMap.put("__TFC_DQ__", "\"");
		deSanitizationMap.put("__TFC__LT__", "<");
		deSanitizationMap.put("__TFC__GT__", ">");
		deSanitizationMap.put("__TFC__BAR__", "|");
		String deSanitizedFileName = fileName;
		for (String ch : deSanitizationMap.keySet()) {
			String replaceWith = deSanitizationMap.get(ch);
			deSanitizedFileName = deSanitizedFileName.replaceAll(ch, replaceWith);
		}
		return deSanitizedFileName;
	}
	
	public static String concatPaths(String base, String path) {
		return concatPaths(base, path, false);
    }
	
	/**
	 * Only the base decides between URL resolution and file resolution. In both branches, a path
	 * that is already a URL or an absolute file path is returned unchanged.
	 */
	public static String concatPaths(String base, String path, boolean returnRelative) {
		if (isURL(base)) {
			return concatToURL(base, path, returnRelative);
		}
		return concatToFile(base, path, returnRelative);
	}

	private static String concatToFile(String base, String path, boolean returnRelative) {
		if (isURL(path)) {
			return path;
		}
		File subFile = new File(path);
		if (subFile.isAbsolute()) {
			return path;
		}
		// A base that is not an existing directory, including a path that does not exist, is
		// treated as a file, and its parent is used. For example, base /proj/scripts/main.js with
		// lib/util.js gives /proj/scripts/lib/util.js.
		File parent = new File(base);
		if (!parent.isDirectory()) {
			parent = parent.getParentFile();
		}
		File file = new File(parent, path);
		// With returnRelative set, the joined path is returned as built, without canonicalization.
		// Otherwise it is canonicalized.
		String concated = returnRelative ? file.getPath() : getAbsolutePath(file);
		return concated;
	}
	
	public static String getRelativePath(String targetPath, String basePath) {
		return getRelativePath(targetPath, basePath, "/", true);
	}
	
	public static String getRelativePath(String targetPath, String basePath, String pathSeparator) {
		return getRelativePath(targetPath, basePath, pathSeparator, true);
	}
	
	public static String getRelativePath(String targetPath, String basePath, String pathSeparator, boolean baseIsFile) {
		if (!isBlankOrNull(basePath) && !isBlankOrNull(targetPath)) {
			String origTargetPath = targetPath;
			// relative inputs are resolved against a deep dummy base so both paths can be compared
			String dummyPath = "D:/__sahi__dummy__a/__sahi__dummy__b/__sahi__dummy__c/__sahi__dummy__d/__sahi__dummy__e/__sahi__dummy__f/__sahi__dummy__g/__sahi__dummy__h/__sahi__dummy__i/__sahi__dummy__j/__sahi__dummy__k/__sahi__dummy__l/__sahi__dummy__m/__sahi__dummy__n/__sahi__dummy__o/__sahi__dummy__p/";
			// Relative inputs are joined onto the dummy base, so both paths become absolute and
			// canonical, with forward slashes, before their segments are compared.
			targetPath = getNormalizedFilePath(dummyPath, targetPath);
			basePath = getNormalizedFilePath(dummyPath, basePath);
			if (targetPath.equals(basePath)) {
				return new File(targetPath).getName();
			}
			String[] baseAr = basePath.split("/");
			String[] targetAr = targetPath.split("/");
			StringBuilder common = new StringBuilder();
			int commonIndex = 0;
			// Finds the shared leading segments. Base /a/b/c.txt and target /a/d/e.txt share ""
			// and "a", so commonIndex is 2 and common is "/a/".
			while (commonIndex < targetAr.length && commonIndex < baseAr.length
					&& targetAr[commonIndex].equals(baseAr[commonIndex])) {
				common.append(targetAr[commonIndex] + pathSeparator);
				commonIndex++;
			}
			if (commonIndex == 0) {
				return origTargetPath;
			}
			StringBuilder relative = new StringBuilder();
			if (baseAr.length != commonIndex) {
				// When the base is a file, its last segment is a file name, not a directory to
				// climb out of. In the example, 4 - 2 - 1 = 1 level up gives ../d/e.txt.
				int numDirsUp = baseIsFile ? baseAr.length - commonIndex - 1 : baseAr.length - commonIndex;
				for (int i = 0; i < numDirsUp; i++) {
					relative.append(".." + pathSeparator);
				}
			}
			relative.append(targetPath.substring(common.length()));
			// The dummy segments appear in the result only when one input was relative and the
			// other was not. In that case no meaningful relative path exists, so the original
			// target is returned.
			if (relative.toString().indexOf("__sahi__dummy__")!=-1){
				return origTargetPath; 
			}
			return relative.toString().replace("/", pathSeparator);
		} else {
			return targetPath;
		}
	}

	private static String getNormalizedFilePath(String dummyPath, String basePath) {
		// concatPaths treats the dummy base as a file because that directory does not exist, so
		// its last dummy segment is dropped. Both inputs are treated the same way, so the
		// comparison is unaffected. If canonicalization fails, the plain absolute path is used
		// instead.
		File file = new File(concatPaths(dummyPath, basePath));
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			path = file.getAbsolutePath();
		}
		String pathWithSlash = makePathOSIndependent(path);
		return pathWithSlash;
	}
	
	public static String getAbsolutePath(File file) {
		return getAbsolutePath(file,false);
	}
	
	/**
	 * Returns the canonical path, which resolves '..' and symbolic links, or the absolute path if
	 * canonicalization throws. The result is converted to forward slashes only when asked.
	 */
	public static String getAbsolutePath(File file, boolean forceForwardSlashes) {
		String path = "";
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			path = file.getAbsolutePath();
		}
		if (forceForwardSlashes) return makePathOSIndependent(path);
		return path;
	}
	
	/**
	 * On systems whose separator is already '/', this returns the path unchanged.
	 */
	public static String makePathOSIndependent(String path) {
		String separator = System.getProperty("file.separator");
		return path.replace(separator.charAt(0), '/');
	}

	public static boolean isURL(String s) {
		// The prefix check is case-sensitive, and a null argument throws.
		return s.indexOf("http://") == 0 || s.indexOf("https://") == 0;
	}
	
	private static String concatToURL(String base, String path,boolean returnRelative) {
		if (isURL(path)) {
			return path;
		}
		File subFile = new File(path);
		if (subFile.isAbsolute()) {
			return path;
		}
		try {
			// Resolves the path against the base the way a browser resolves a relative link.
			// returnRelative returns only the URL's path component, without host or query. Any
			// resolution failure yields null.
			URL url = new URL(new URL(base), path);
			return returnRelative ? url.getPath() : url.toURI().toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * TreeMap ordering makes the id independent of insertion order. Keys that already start with
	 * '_' keep that underscore as their separator. For example, {env=QA Main, region=eu} gives
	 * fltUID_env_qa_main_region_eu_0.
	 */
	public static String getNewFilterId(TreeMap<String, Object> combo,Map<String,Filter> filters) {
		StringBuilder filterId = new StringBuilder("fltUID");
		for (String key : combo.keySet()) {
			if (!key.startsWith("_")){
				filterId.append("_");
			}
			filterId.append(makeVariableName(key));
			filterId.append("_").append(makeVariableName(combo.get(key).toString()));
		}
		filterId.append("_").append(0);
		if (filters!=null){
			int i=1;
			// On a clash, the trailing digit is replaced with the counter, 1 first, then 2, until
			// the id is not a key in filters.
			while (filters.containsKey(filterId.toString())) 	{
				filterId.replace(filterId.length() - 1, filterId.length(),String.valueOf(i));			
				i++;
			}
		}
		return filterId.toString();
	}
	
	public static List<String> getEnvsForDataset(String projectDir, String datasetName) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("name", datasetName);
		params.put("all", "false");
		// The engine replies with a comma-separated list of environment names. The pieces are not
		// trimmed, and a blank or null reply gives an empty list.
		String response = makeRestCallToTFCEngine("TFCConnector_getEnvsForDataset", "GET", null, params, null);
		List<String> envs = new ArrayList<String>();
		if (!isBlankOrNull(response)) {
			envs = Arrays.stream(response.split(",")).collect(Collectors.toList());
		}
		return envs;
	}
	
	public static Artifact getEnvDatasetArtifact(Project project, String datasetName, String env, String conflictType) {
		return getEnvDatasetArtifact(project, datasetName, env, conflictType, null);
	}
	
	/**
	 * With env and filePath set, everything between the first and last "/" of filePath becomes
	 * env, so datasets/dev/users.csv with qa becomes datasets/qa/users.csv. Without filePath the
	 * engine finds the file by name in the env's folder.
	 */
	public static Artifact getEnvDatasetArtifact(Project project, String datasetName, String env, String conflictType, String filePath) {
		// filePath must contain a '/'. Otherwise lastIndexOf returns -1 and the substring call
		// throws.
		if (env!=null && filePath!=null) {
			filePath = filePath.substring(0,filePath.indexOf("/")+1) + env + filePath.substring(filePath.lastIndexOf("/"));
		}
		ArtifactMetadata artifactMetadata = new ArtifactMetadata(datasetName, conflictType, filePath);
		artifactMetadata.setEnvName(env);
		return loadArtifactFromFilesystem(project, ArtifactType.DATASETS, artifactMetadata);
	}
	
	public static String getConflictType(String projectDir, String datasetName, String env) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("name", datasetName);
		params.put("env", env);
		params.put("type", "dataset");
		// The engine's raw response string is returned unchanged as the conflict type.
		return makeRestCallToTFCEngine("TFCConnector_verifyFileConflictType", "GET", null, params, null);
	}
	
	public static String getEnvsMergerConflict(String projectDir, String type) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("type", type);
		return makeRestCallToTFCEngine("TFCConnector_getEnvsMergerConflict", "GET", null, params, null);
	}
	
	public static String isEnvsHaveMergeConflict(String projectDir, String type) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("type", type);
		return makeRestCallToTFCEngine("TFCConnector_isEnvsHaveMergeConflict", "GET", null, params, null);
	}
	
	/**
	 * Every value must be a NativeObject. Callbacks are keyed by their function name, so a later
	 * entry with the same name replaces an earlier one. A null input returns null, not an empty
	 * map.
	 */
	public static Map<String, CallBack> getCallBacks(NativeObject nObj){
		if (nObj!=null){
		Collection<Object> values = nObj.values();
		Map<String, CallBack>callBackMap = new HashMap<>();
		for (Object value : values){
			NativeObject callbackObj = (NativeObject)value;
			CallBack callBack = new CallBack(callbackObj);
			callBackMap.put(callBack.getCallbackFunction(), callBack);
		}
		return callBackMap;
		}
		return null;
	}
	
	public static String createUniqueFlowchartUID(List<String> flowchartUIDs, String name) {
		// Lowercases the name and drops every non-word character, then counts up from 0 until the
		// id is unused. For example, "My Flow-1" gives fcUID_myflow1_0, or fcUID_myflow1_1 if that
		// is taken.
		String uid = name.toLowerCase().replaceAll("[\\W]+", "");
		int counter = 0;
		String tryId = null;
		while (tryId == null || flowchartUIDs.contains(tryId)) {
			tryId = "fcUID_" + uid + "_" + counter++;
		}
		return tryId;
	}

	public static Artifact getFlowchartCopy(Artifact flowchartToCopy, List<String> flowchartUIDs, String newName) {
		Artifact copiedFlowchart = new Artifact();
		copiedFlowchart.setName(newName);
		copiedFlowchart.setType(ArtifactType.FLOWCHART);
		FlowChart flowchart = new FlowChart(flowchartToCopy);
		// flowchartUIDs must hold the UIDs already in use, so the copy gets a fresh one and does
		// not collide with its source.
		String flowchartUID = createUniqueFlowchartUID(flowchartUIDs, newName);
		flowchart.setFlowChartUID(flowchartUID);
		copiedFlowchart.setContent(flowchart.toJSON());
		// The copy gets id -1L and conflict type RESOLVED. It keeps the source's project and
		// enabled flag.
		copiedFlowchart.setId(-1L);
		copiedFlowchart.setProject(flowchartToCopy.getProject());
		copiedFlowchart.setConflictType("RESOLVED");
		copiedFlowchart.setEnabled(flowchartToCopy.isEnabled());
		return copiedFlowchart;
	}
	
	public static List<String> getCommaSeparatedTokens(String line, char quoteChar) {
		return getDelimitedTokens(line, quoteChar, ',', '\\');
	}

	/**
	 * Splits on the separator outside quotes and turns escape-plus-quote into a plain quote inside
	 * tokens. For example, a, "b,c", d with '"' gives a, b,c and d. Unquoted tokens are trimmed,
	 * but quoted ones are not. An empty line gives an empty list.
	 */
	public static List<String> getDelimitedTokens(String line, char quoteChar, char wordSeparator, char escapeCharacter) {
		final String escapedQuoteStr = escapeCharacter + String.valueOf(quoteChar);
		final String quoteStr = String.valueOf(quoteChar);
		line = line.trim();
		ArrayList<String> tokens = new ArrayList<String>();
		final int length = line.length();
		int startIx = 0;
		int endIx = length;
		// Sentinel for "no quote open". startQuote is only ever set to quoteChar.
		final char NONE = 'x';
		char startQuote = NONE;
		boolean quoteEnded = false;
		boolean escaped = false;
		for(int i = 0; i < length; i++) {
			char c = line.charAt(i);
			if (c == wordSeparator && startQuote == NONE) {
				endIx = i;
				// A separator right after a closing quote adds nothing, because the quoted token
				// was already added when the quote closed.
				if (quoteEnded) {
					quoteEnded = false;
				} else {
					tokens.add(line.substring(startIx, endIx).trim().replace(escapedQuoteStr, quoteStr));
				}
				startQuote = NONE;
				startIx = i + 1;
			}
			if (c == quoteChar) {
				if (!escaped && startQuote == NONE) {
					startQuote = c;
					startIx = i;
				} else if (!escaped) {
					// This check can succeed only when quoteChar and escapeCharacter are the same
					// character. In that case, a quote followed directly by another quote marks an
					// escape instead of closing the token.
					if (c == escapeCharacter) {
						if (i+1 < length && line.charAt(i+1) == quoteChar) {
							escaped = true;
						}
					}
					if (!escaped) {
						endIx = i;
						tokens.add(line.substring(startIx + 1, endIx).replace(escapedQuoteStr, quoteStr));
						startQuote = NONE;
						startIx = i + 1;
						quoteEnded = true;
					}
				} else {
					escaped = false;
				}
			} else if (c == escapeCharacter) {
				// A backslash toggles the flag, so \\ cancels itself and the next quote is not
				// escaped.
				escaped = !escaped;
			} else {
				escaped = false;
			}
		}
		if (startIx < length) {
			tokens.add(line.substring(startIx, length).trim().replace(escapedQuoteStr, quoteStr));
		}
		// A trailing separator adds a final empty token, so "a," gives a and "".
		if (length > 0 && line.charAt(length - 1) == wordSeparator) {
			tokens.add("");
		}
		return tokens;
	}
	
	
	/**
	 * A bare tag has its leading '!' characters counted, so !!smoke means the same as smoke.
	 * Compound expressions are evaluated left to right with no precedence, so a || b && c means (a
	 * || b) && c. Each operand, including bracketed groups, is evaluated by recursion. With tags
	 * [smoke, ui], smoke && !ui is false.
	 */
	public static boolean areMatchingTags(String filterExpression, List<String> lookIn) {
		if (!filterExpression.contains("||") && !filterExpression.contains("&&") && !filterExpression.contains("(")) {
			if (filterExpression.startsWith("!")) {
				boolean isNot = false;
				while (filterExpression.startsWith("!")) {
					isNot = !isNot;
					filterExpression = filterExpression.substring(1).trim();
				}
				boolean contains = lookIn.contains(filterExpression);
				return isNot ? !contains : contains;
			}
			return lookIn.contains(filterExpression);
		}
		boolean result = false;
		String operator = "";
		boolean isNot = false;
		ArrayList<String> filterExpressions = getTopLevelFilterExpressions(filterExpression);
		for (String token : filterExpressions) {
			if ("&&".equals(token) || "||".equals(token)) {
				operator = token;
				isNot = false;
			} else if ("!".equals(token)) {
				isNot = true;
			} else {
				boolean currentResult = areMatchingTags(token, lookIn);
				if (isNot) currentResult = !currentResult;
				// Without an operator before it, an operand replaces the running result instead of
				// combining with it.
				if ("".equals(operator)) {
					result = currentResult;
				} else if ("&&".equals(operator)) {
					result = result && currentResult;
				} else if ("||".equals(operator)) {
					result = result || currentResult;
				}
				operator = "";
				isNot = false;
			}
		}
		return result;
	}
	
	public static ArrayList<String> getTopLevelFilterExpressions(String s) {
		// Strips only one pair of brackets that encloses the whole string. The operators are
		// padded with spaces so the command tokenizer splits them apart.
		if (isWrappedInBrackets(s)) {
			s = s.substring(1, s.length() - 1);
		}
		s = s.replace("(", " ( ").replace(")", " ) ").replace("||", " || ").replace("&&", " && ").replace("!", " ! ");
		ArrayList<String> filterExpressions = new ArrayList<String>();
		String[] commandTokens = getCommandTokens(s);
		String currentToken = "";
		int inBrackets = 0;
		for(int i = 0; i < commandTokens.length; i++) {
			String token = commandTokens[i];
			token = token.replace(" ( ", "(").replace(" ) ", ")").replace(" || ", "||").replace(" && ", "&&").replace(" ! ", "!");
			if (token.equals("(")) {
				inBrackets++;
			} else if (token.equals(")")) {
				inBrackets--;
			}
			currentToken += token;
			// Tokens inside brackets are joined without spaces until the depth returns to zero, so
			// a && (b || !c) gives a, && and (b||!c).
			if (inBrackets == 0) {
				filterExpressions.add(currentToken);
				currentToken = "";
			}
		}
		return filterExpressions;
	}
	
	private static boolean isWrappedInBrackets(String s) {
		if (!s.startsWith("(") || !s.endsWith(")")) return false;
		int depth = 0;
		// The depth must not fall to zero before the last character. (a)||(b) fails at its first
		// ')', while ((a)) passes.
		for (int i = 0; i < s.length() - 1; i++) {
			char c = s.charAt(i);
			if (c == '(') depth++;
			else if (c == ')') depth--;
			if (depth == 0) return false;
		}
		return true;
	}

	public static String[] getCommandTokens(String commandString) {
		return getCommandTokens(commandString, false);
	}

	/**
	 * Splits on spaces outside single or double quotes, dropping empty pieces between repeated
	 * spaces. A character after a backslash is not treated as a space or quote, and the backslash
	 * itself stays in the token. For example, run "my file" -v gives run, my file and -v. With
	 * preserveQuotes, the quote characters are kept.
	 */
	public static String[] getCommandTokens(String commandString, boolean preserveQuotes) {
		boolean escaped = false;
        final ArrayList<String> tokens = new ArrayList<String>();
        final int length = commandString.length();
        int startIx = 0;
        int endIx = length;
        final char NONE = 'x';
        char startChar = NONE;
        for(int i = 0; i < length; i++) {
        	char c = commandString.charAt(i);
        	if (c == '\\') {
        		escaped = !escaped;
        	}
        	if (!escaped) {
        		if (c == ' ' && startChar == NONE) {
        			endIx = i;
        			if (startIx != endIx) {
        				tokens.add(commandString.substring(startIx, endIx + 1).trim()); 
        			} 
        			startChar = NONE;
        			startIx = i + 1;
        		} 
        		if (c == '"' || c == '\'') {
        			if (startChar == NONE) {
        				startChar = c;
        				startIx = i;
        			} else if (c == startChar) {
        				endIx = i;
        				if (preserveQuotes) {
        					tokens.add(commandString.substring(startIx, endIx + 1).trim());
        				} else {
        					tokens.add(commandString.substring(startIx + 1, endIx).trim());
        				}
        				startChar = NONE;
        				startIx = i + 1;
        			}
        		}
        	}
    		// The escape lasts for exactly one character, which is why the flag is cleared after
    		// any non-backslash.
    		if (c != '\\') {
        		escaped = false;
        	}
        }
        // An unclosed quote makes the rest of the string the last token, including the opening
        // quote, because startIx still points at it.
        if (startIx < length) {
        		tokens.add(commandString.substring(startIx, length).trim());
        }
         return tokens.toArray(new String[0]);
    }
	
}
