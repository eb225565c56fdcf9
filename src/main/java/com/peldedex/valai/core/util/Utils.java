/*
 * Static helpers for a web application that stores test projects and their artifacts (flowcharts,
 * keywords, entities, screens, datasets) as files handled by a separate engine. Most methods fill
 * a string parameter map and hand it to makeRestCallToTFCEngine, which either POSTs the
 * form-encoded map plus an optional encoded body to the engine over HTTP or, in Ant playback mode,
 * calls a same-named method on a TFCProjectUtils instance through reflection. Replies are JSON
 * text that parseJSON turns into Rhino NativeObject or NativeArray values, which are then mapped
 * onto Project, Artifact and ArtifactMetadata objects. The Ant playback flag is fixed once at
 * class load, while the artifact-loading thread pool, the project cache map and the zip FileSystem
 * are shared static state created on first use. General string, stream, date, zip and reflection
 * helpers sit alongside.
 */
package com.peldedex.valai.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.peldedex.cache.ProjectCache;
import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.CSVDataSet;
import com.peldedex.testpaths.CSVDataSets;
import com.peldedex.testpaths.RawJSON;
import com.peldedex.testpaths.TFCConfig;
import com.peldedex.testpaths.metadata.ArtifactMetadata;
import com.peldedex.testpaths.metadata.ArtifactMetadataLoader;
import com.peldedex.testpaths.scripts.SuiteInfo;
import com.peldedex.thread.ThreadPoolUtils;
import com.peldedex.valai.core.model.BaseModel;
import com.veltenia.webapp.model.Artifact;
import com.veltenia.webapp.model.Project;
import com.veltenia.webapp.model.TFCKey;
import com.veltenia.webapp.model.Team;

import in.co.torlevia.license.LicenseMessage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.codec.binary.Base64;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.json.JsonParser;

public class Utils {
	
	public static String fileNameSeparator = "__s__";
	/**
	 * Chunk size for the unknown-length branch of getBytes; the field is public and not final, so
	 * a change affects every later read.
	 */
	public static int BUFFER_SIZE = 8192;

	/**
	 * Set once by the static initializer and read through isAntPlayback; it decides whether engine
	 * calls go over HTTP or through reflection.
	 */
	private static boolean isAntPlayback = false;
	/**
	 * Holds the zip FileSystem once createFileSystem succeeds, after which createFileSystem
	 * returns at once.
	 */
	private static FileSystem fileSystemObj = null;

	/**
	 * Created lazily by getLoadArtifactPool and then reused by every loadProjectArtifactsByType
	 * call.
	 */
	private static ExecutorService loadArtifactsPool = null;

	/**
	 * Supplies the random part of keys built by generateTFCKey.
	 */
	private static final SecureRandom KEY_RANDOM = new SecureRandom();

	/**
	 * One ProjectCache per key; getProjectCache does its check-then-put under the class lock so
	 * two threads asking for a new key get the same instance.
	 */
	public static Map<String, ProjectCache> projectsCache = new HashMap<>();

	/**
	 * Synchronized lazy creation so concurrent first callers share one pool sized by the
	 * configured load-artifact thread count. The lock is the class lock, also held by
	 * currentTimeMillisUnique and getProjectCache.
	 */
	public static synchronized ExecutorService getLoadArtifactPool() {
		if (loadArtifactsPool == null)
			loadArtifactsPool = ThreadPoolUtils.limitedCachedThreadPool(TFCConfig.getLoadArtifactThreadCount(), 30L, "LoadArtifactsPool");
		return loadArtifactsPool;
	}

	static {
		// Runs the class probe once at class load, so the mode cannot change for the life of the
		// JVM.
		isAntPlayback = getIsAntPlayback();
	}
	
	/**
	 * Only the first character changes, e.g. "name" gives "Name" and "nAME" gives "NAME"; null and
	 * "" come back unchanged.
	 */
	public static String upperFirst(String s) {
		if (s == null || s.equals("")) {
			return s;
		}
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Mirror of upperFirst: "Name" gives "name"; null and "" come back unchanged.
	 */
	public static String lowerFirst(String s) {
		if (s == null || s.equals("")) {
			return s;
		}
		return s.substring(0, 1).toLowerCase() + s.substring(1);
	}

	/**
	 * Gives the same result as upperFirst for every input.
	 */
	public static String titleCase(String part) {
		if(part==null || part.equals("")){
			return part;
		}
		return part.substring(0,1).toUpperCase()+part.substring(1);
	}
	
	public static boolean isBlankOrNull(String s) {
		return isBlankOrNull(s, false);
	}
	
	/**
	 * With trim false a string of spaces is not blank; with trim true "   " counts as blank. Null
	 * is blank in both cases.
	 */
	public static boolean isBlankOrNull(String s, boolean trim) {
		if (s == null) {
			return true;
		}
		return "".equals(trim ? s.trim() : s);
	}


	/**
	 * Lets callers print or concatenate a value without a null check; non-null objects come back
	 * as the same reference.
	 */
	public static Object blankIfNull(Object o) {
		if (o == null) {
			return "";
		}
		return o;
	}

	/**
	 * Splits at the first dot only: "user.address.city" gives ["user", "address.city"], and a path
	 * with no dot gives [path, ""].
	 */
	public static String[] splitBeanPath(String beanPath) {
		int ix = beanPath.indexOf(".");
		String beanName = beanPath;
		String attr = "";
		if (ix != -1) {
			beanName = beanPath.substring(0, ix);
			attr = beanPath.substring(ix + 1);
		}
		return new String[]{beanName, attr};
	}

	/**
	 * Splits on every dot and capitalizes each token without splitting camel case:
	 * "user.firstName" gives "User FirstName".
	 */
	public static String xreadable(String beanPath) {
		String[] split = beanPath.split("[.]");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < split.length; i++) {
			if (i != 0) {
				sb.append(" ");
			}
			String token = split[i];
			sb.append(upperFirst(token));
		}
		return sb.toString();
	}

	/**
	 * Turns a dotted camel-case path into words. Every "display" substring is removed first
	 * (case-sensitive) and one trailing ".id" is cut. Trace for "user.firstName.id": it becomes
	 * "user.firstName", then 'u' is upper-cased, the dot becomes a space, 'f' after the dot is
	 * upper-cased and the capital 'N' gets a space before it, giving "User First Name".
	 */
	public static String readable(String beanPath) {

		StringBuilder sb = new StringBuilder();
		beanPath = beanPath.replace("display", "").trim();
		if (beanPath.endsWith(".id")) {
			beanPath = beanPath.substring(0, beanPath.length() - 3);
		}

		// Any letter works here because index 0 is already handled by the i == 0 test; it only has
		// to be neither whitespace nor a dot.
		char prevCh = 'a';

		for (int i = 0; i < beanPath.length(); i++) {
			char ch = beanPath.charAt(i);

			// First letter capital.
			// After a space capital.
			if (i == 0 || Character.isWhitespace(prevCh) || prevCh == '.') {
				sb.append(Character.toUpperCase(ch));
			} else {

				// The dot itself becomes a space; the next character is capitalized through the
				// prevCh test on the following pass.
				if (ch == '.') {
					sb.append(' ');

				} else if (Character.isUpperCase(ch)) {
					sb.append(' ');
					sb.append(ch);
				} else {
					sb.append(ch);
				}
			}
			prevCh = ch;
		}
		return sb.toString();
	}

	/**
	 * Follows a dotted path by calling a no-argument getter per token, e.g. "address.city" calls
	 * getAddress() then getCity(). getDeclaredMethod only sees methods declared on the runtime
	 * class itself, not inherited ones. When a step throws, the trace is printed and nested keeps
	 * its previous value, so the next token is looked up on that earlier object; a null along the
	 * way leaves the result null.
	 */
	public static Object beanGet(String path, Object bean) {

		String[] split = path.split("[.]");
		Object nested = bean;

		for (int i = 0; i < split.length; i++) {
			String token = split[i];
			try {
				String methodName = "get" + upperFirst(token);
				System.out.println("1 methodName = " + methodName);
				nested = nested.getClass().getDeclaredMethod(methodName).invoke(nested);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return nested;
	}

	/**
	 * A random UUID with its dashes removed, so always 32 hex characters.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	/**
	 * Mutates and returns mainMap rather than a copy: each map1 value is appended to the list
	 * under its key, creating the list when absent. Example: map1 {a=x} and mainMap {a=[y]} give
	 * {a=[y, x]}.
	 */
	public static Map<String, ArrayList<String>> mergeMaps(Map<String, String> map1, Map<String, ArrayList<String>> mainMap) {

		Map<String, ArrayList<String>> mapJoined = mainMap;

		for (Map.Entry<String, String> entry : map1.entrySet()) {
			String key = entry.getKey();

			ArrayList<String> valueList = mapJoined.containsKey(key) ? mapJoined.get(key) : new ArrayList<>();
			valueList.add(entry.getValue());
			mapJoined.put(key, valueList);
		}

		return mapJoined;
	}
	
	/**
	 * Copies the uploaded part to the path in 1 KB chunks, replacing any existing file. Both
	 * streams are closed in finally; close failures are only printed, while read or write failures
	 * propagate to the caller.
	 */
	public static void saveFilePart(Part filePart, String fileUploadPath) throws Exception {

		OutputStream out = null;
		InputStream filecontent = null;

		try {
			out = new FileOutputStream(new File(fileUploadPath));
			filecontent = filePart.getInputStream();

			int read = 0;
			final byte[] bytes = new byte[1024];

			while ((read = filecontent.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}

		} finally {
			
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (filecontent != null) {
				try {
					filecontent.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * File.getName keeps only the last path segment of the submitted name, using the server
	 * platform's separator, so "dir/a.txt" gives "a.txt".
	 */
	public static String getFileName(Part part) {
		return new File(part.getSubmittedFileName()).getName();
	}

	/**
	 * Case-insensitive substring test, so "Multipart/Form-Data; boundary=x" also matches; a
	 * request with no content type is not multipart.
	 */
	public static boolean isMultipartFormDataRequest(HttpServletRequest request) {
		return request.getContentType() != null && request.getContentType().toLowerCase().indexOf("multipart/form-data") > -1;
	}

	public static void writeFileToResponse(String inputFile, HttpServletResponse resp) throws Exception {
		Utils.writeFileToResponse(new File(inputFile), resp);
	}

	/**
	 * Streams the file to the response in 1 KB chunks and flushes without closing the response
	 * stream, leaving that to the servlet container. No content type or length is set here. The
	 * input file is closed in finally and close errors are ignored.
	 */
	public static void writeFileToResponse(File inputFile, HttpServletResponse resp) throws Exception {

		InputStream in = new FileInputStream(inputFile);
		try {
			OutputStream out = resp.getOutputStream();
			byte[] bytes = new byte[1024];
			int read = 0;

			while ((read = in.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}

			out.flush();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

	}
	
	/**
	 * A new SimpleDateFormat per call because that class is not thread-safe; an invalid pattern
	 * throws IllegalArgumentException.
	 */
	public static String getFormattedDate(String dateFormat, Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String formattedValue = sdf.format(date);
		return formattedValue;
	}
	
	/**
	 * Same result as getFormattedDate with the arguments swapped.
	 */
	public static String convertDateToFormat(Date date, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		String dateStr = dateFormat.format(date);
		return dateStr;
	}
	
	/**
	 * Builds a flat zip whose entries are named by file name only, so directory structure is lost.
	 * Paths that do not exist are skipped. Each file is handled in its own try, so a failure such
	 * as a second file with an already used name (ZipOutputStream rejects duplicate entries) is
	 * printed and the loop goes on with the next path.
	 */
	public static void createZip(List<String> filePaths, String zipFilePath) {
		byte[] buf = new byte[1024];
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFilePath));
			for (String filePath : filePaths) {
				try {
					File file = new File(filePath);
					if (!file.exists())
						continue;
					FileInputStream in = new FileInputStream(filePath);
					try {
						out.putNextEntry(new ZipEntry(file.getName()));
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						out.closeEntry();
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates or truncates the file and writes the text in the platform default charset; a path
	 * that cannot be opened is only printed.
	 */
	public static void writeToCsvFile(String filePath, String data) {
		try {
			PrintWriter printWriter = new PrintWriter(new File(filePath));
			printWriter.write(data);
			printWriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the text in double quotes after escaping it. Example: a"b followed by a newline and c
	 * becomes "a\"b\nc" with the backslash-n as two characters; carriage returns become
	 * backslash-r. Null stays null.
	 */
	public static String quoted(String s) {
		if (s == null) {
			return null;
		}
		return "\"" + escapeDoubleQuotesAndBackSlashes(s)
				.replaceAll("\n", "\\\\n")
				.replaceAll("\r", "\\\\r")
				+ "\"";
	}

	public static String escapeDoubleQuotesAndBackSlashes(String line) {
		if (line == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added before each quote would be doubled again. Example: a\b"c becomes a\\b\"c.
		return line.replaceAll("\\\\", "\\\\\\\\")
				.replaceAll("\"", "\\\\\"");
	}

	/**
	 * Error payload shape used by callers: one key "error" mapped to a one-element list holding
	 * the message.
	 */
	public static HashMap<String, ArrayList<String>> makeErrorsMap(String message) {
		HashMap<String, ArrayList<String>> errors = new HashMap<>();
		ArrayList<String> errList = new ArrayList<>();
		errList.add(message);
		errors.put("error", errList);
		return errors;
	}

	public static String readURL(String url) throws Exception {
		return readURL(url, null, null, null);
	}

	/**
	 * Opens a connection, applies request properties, sets the method when given (otherwise the
	 * connection default is used) and writes bodyBytes only for POST or PUT. Status codes below
	 * 400 read the normal stream and all others read the error stream, so an error body comes back
	 * as the result instead of an exception. The bytes are decoded as UTF-8.
	 */
	public static String readURL(String url, String methodType, Map<String, String> requestProperties, byte[] bodyBytes) throws Exception {
		InputStream inputStream = null;
		try {

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

			if (requestProperties != null && requestProperties.size() > 0) {
				Set<String> keySet = requestProperties.keySet();
				for (String key : keySet) {
					connection.setRequestProperty(key, requestProperties.get(key));
				}
			}

			if (methodType != null) {
				methodType = methodType.toUpperCase();
				connection.setRequestMethod(methodType);

				if (methodType.equals("POST") || methodType.equals("PUT")) {
					connection.setDoOutput(true);
					OutputStream outputStreamToHost = connection.getOutputStream();

					outputStreamToHost.write(bodyBytes);
					outputStreamToHost.close();
				}
			}

			int responseCode = connection.getResponseCode();

			if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				inputStream = connection.getInputStream();
			} else {
				inputStream = connection.getErrorStream();
			}

			// -1 tells getBytes to read until the end of the stream rather than a fixed length.
			byte[] data = getBytes(inputStream, -1);

			String dataString = getString(data);

			return dataString;

		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	
	public static byte[] getBytes(InputStream in) throws IOException {
		return Utils.getBytes(in, -1);
	}
	/**
	 * With a known length the returned array always has exactly contentLength bytes: if the stream
	 * ends early the rest stays zero, e.g. length 10 and a 6-byte stream give 6 data bytes
	 * followed by 4 zeros. With -1 the stream is read in BUFFER_SIZE chunks until end, any
	 * IOException from read is treated as end of data, and a null stream gives an empty array.
	 */
	public static byte[] getBytes(InputStream in, int contentLength) throws IOException {
		
		if (contentLength != -1) {
			byte[] buffer = new byte[contentLength];
			int bytesRead, totalBytesRead = 0;
			while (totalBytesRead < contentLength) {
				bytesRead = -1;
				try {
					bytesRead = in.read(buffer, totalBytesRead, contentLength - totalBytesRead);
				} catch (EOFException ex) {
				}
				if (bytesRead == -1) {
					break;
				}
				totalBytesRead += bytesRead;
			}
			return buffer;
		}
		
		ByteArrayOutputStream byteArOut = new ByteArrayOutputStream();
		BufferedOutputStream bout = new BufferedOutputStream(byteArOut);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];

			int bytesRead;
			if (in != null) {
				while (true) {
					bytesRead = -1;
					try {
						bytesRead = in.read(buffer);
					} catch (EOFException | ZipException e) {
						//ignore
					} catch (IOException ioe) {
						//ignore
					}
					if (bytesRead == -1) {
						break;
					}
					bout.write(buffer, 0, bytesRead);
				}
			}
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
		}
		
		bout.flush();
		bout.close();
		return byteArOut.toByteArray();
	}

	public static String getString(byte[] bytes) {
		return getString(bytes, "UTF-8");
	}

	/**
	 * An unknown encoding name falls back to the platform default charset instead of throwing.
	 */
	public static String getString(byte[] bytes, String encoding) {

		try {
			return new String(bytes, encoding);
		} catch (UnsupportedEncodingException ce) {
		}
		return new String(bytes);
	}


	/**
	 * Parses JSON text with Rhino into NativeObject, NativeArray or plain Java values; a top-level
	 * JSON string comes back as a Java String. Null and the text "null" give null, and a parse
	 * error prints the input and trace and gives null. A Rhino Context is bound to the current
	 * thread, so every enter is paired with the exit in finally.
	 */
	public static Object parseJSON(String s) {
		if (s == null || "null".equals(s)) {
			return null;
		}
		Context cx = Context.enter();
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		// Level -1 runs Rhino in interpreted mode, without generating classes.
		cx.setOptimizationLevel(-1);
		ScriptableObject scope = cx.initStandardObjects();
		JsonParser jp = new JsonParser(cx, scope);
		try {
			Object jsobj = jp.parseValue(s);

			return jsobj;
		} catch (org.mozilla.javascript.json.JsonParser.ParseException e) {
			System.out.println(s);

			e.printStackTrace();
		} finally {
			Context.exit();
		}

		return null;
	}
	
	/**
	 * Serializes a Rhino object back to JSON text inside its own Context; null gives the
	 * four-character text "null".
	 */
	public static Object stringifyJson(NativeObject obj){
		if (obj == null) {
			return "null";
		}
		Context cx = Context.enter();
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		cx.setOptimizationLevel(-1);
		try {
			ScriptableObject scope = cx.initStandardObjects();
			Object json = NativeJSON.stringify(cx, scope, obj, null, null);
			return json;
		} finally {
			Context.exit();
		}
	}

	/**
	 * Sleeping at least one millisecond while holding the class lock keeps consecutive results
	 * from any thread at least a millisecond apart. The same lock guards getLoadArtifactPool and
	 * getProjectCache, which wait while this runs. Interruption is swallowed.
	 */
	public static synchronized long currentTimeMillisUnique() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
		}

		return System.currentTimeMillis();

	}

	/**
	 * On interruption the trace is printed and the method returns early.
	 */
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zips a folder with entries rooted at the folder's own name: folder "out" holding a.txt and
	 * sub/b.txt gives "out/a.txt" and "out/sub/b.txt". Empty directories are kept as entries. Any
	 * exception is printed and gives false. The explicit closes run before the try-with-resources
	 * closes, and closing these streams twice does no harm.
	 */
	public static boolean createZipFileFromFolder(String baseFolderToZip, String zipFilePath) {
		try (FileOutputStream fos = new FileOutputStream(zipFilePath);
				ZipOutputStream zos = new ZipOutputStream(fos)) {
			File baseFolder = new File(baseFolderToZip);
			addFilesToZip(zos, baseFolder, baseFolder.getName(), true);
			zos.close();
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same as the four-argument form with empty directories left out of the zip.
	 */
	private static void addFilesToZip(ZipOutputStream zos, File file, String parentDirectory) throws IOException {
		addFilesToZip(zos, file, parentDirectory, false);
	}

	/**
	 * Recursive walk: a directory extends parentDirectory with its own name unless that name
	 * already equals parentDirectory, which is what happens at the top level where the caller
	 * passes the folder name, and then recurses into each child. A file is copied in 1 KB chunks
	 * under "parentDirectory/name". An empty directory gets an entry whose name ends in "/", which
	 * marks a directory in zip format. Any null argument or an empty parentDirectory makes the
	 * call do nothing.
	 */
	private static void addFilesToZip(ZipOutputStream zos, File file, String parentDirectory, boolean addEmptyDirs) throws IOException {
		if ((zos == null) || (file == null) || (parentDirectory == null) || (parentDirectory.isEmpty())) {
			return;
		}
		if (file.isDirectory()) {
			if ((file.listFiles() == null || file.listFiles().length == 0)) {
				if (addEmptyDirs) {
					ZipEntry entry = new ZipEntry(parentDirectory + "/" + file.getName() + "/");
					zos.putNextEntry(entry);
				}
			}
			if (!parentDirectory.equals(file.getName())) {
				parentDirectory += "/" + file.getName();
			}
			for (File f : file.listFiles()) {
				addFilesToZip(zos, f, parentDirectory, addEmptyDirs);
			}
		} else {
			byte[] buffer = new byte[1024];
			FileInputStream fis = new FileInputStream(file);
			try {
				zos.putNextEntry(new ZipEntry(parentDirectory + "/" + file.getName()));
				int length = 0;
				while ((length = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, length);
				}
				zos.closeEntry();
			} finally {
				fis.close();
			}
		}
	}

	/**
	 * Deletes children before their parent because File.delete fails on a non-empty directory.
	 * Failed deletes are not reported, and a null or missing path does nothing.
	 */
	public static void deleteFolderRecursively(String path) {
		if (path == null) return;
		File file = new File(path);
		if (!file.exists()) return;
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				deleteFolderRecursively(f.getAbsolutePath());
			}
		}
		file.delete();
	}

	/**
	 * Asks the engine for the project's flowchart count; any reply that is not an integer,
	 * including "" from a failed call or an "Error: ..." reply, gives 0.
	 */
	public static Integer getProjectFlowchartsCount(Project project) {
		TFCConfig.getSahiHostAndPort();
		String dirName = project.getDirName();
		Map<String, String> params = new HashMap<>();
		params.put("pName", dirName);
		String numFlowChartsStr = makeRestCallToTFCEngine("TFCConnector_getProjectFlowchartCount", "POST", null, params, null);
		try {
			return Integer.parseInt(numFlowChartsStr);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same as the five-argument form with hasEnvs false.
	 */
	public static Artifact getArtifactFromJson(String json, Project project, String artifactName, String conflictType) {
		return getArtifactFromJson(json, project, artifactName, conflictType, false);
	}

	/**
	 * Builds an unsaved Artifact (id -1) from engine JSON. "{}" gives null. A reply that parses to
	 * a plain string is taken as a dataset whose content is that string. Otherwise the known keys
	 * are copied, unknown keys are ignored, and missing dates default to now. A null json, a reply
	 * that is neither a string nor an object, or a value of the wrong type ends in the catch
	 * block, which logs and returns null.
	 */
	public static Artifact getArtifactFromJson(String json, Project project, String artifactName, String conflictType, boolean hasEnvs) {
		if (json == null) {
			System.out.println("[getArtifactFromJson] null artifact: [project]: " + project.getFilePath() + ", Artifact: " + artifactName);
		}
		try {

			if (json.equals("{}")) return null;

			Artifact artifact = new Artifact();

			Object obj = parseJSON(json);
			if (obj instanceof String) {
				artifact.setName(artifactName);
				ArtifactType type = ArtifactType.DATASETS;
				artifact.setType(type);
				artifact.setContent((String) obj);
				artifact.setId(-1L);
				artifact.setProject(project);
				artifact.setHasEnvs(hasEnvs);
				// String-form datasets get a fixed instant, midnight UTC of a hardcoded day, as
				// modifiedOn rather than the current time given to object-form artifacts without
				// modifiedOn.
				LocalDate localDate = LocalDate.parse("2022-08-31");
				LocalDateTime localDateTime = localDate.atStartOfDay();
				Instant instant = localDateTime.toInstant(ZoneOffset.UTC);
				artifact.setModifiedOn(instant);
				artifact.setConflictType(conflictType);
				return artifact;
			}

			NativeObject jsonObject = (NativeObject) obj;

			artifact.setId(-1L);

			for (Object k : jsonObject.keySet()) {

				String key = (String) k;

				switch (key) {

					case "name": {
						String value = (String) jsonObject.get(key);
						artifact.setName(value);
						break;
					}
					case "content": {
						Object valueObj = jsonObject.get(key);
						// A nested object is kept as jsonContent; any other value is cast to
						// String, so a number here makes the whole method return null.
						if (valueObj instanceof NativeObject) {
							artifact.setJsonContent(valueObj);
						} else {
							String value = (String) valueObj;
							artifact.setContent(value);
						}
						break;
					}
					case "type": {
						// A value that is not an Integer fails the cast, and a number with no
						// matching ArtifactType returns null at once, so in both cases no artifact
						// is built.
						Integer value = (Integer) jsonObject.get(key);
						ArtifactType type = ArtifactType.valueOfNumber(value);
						if (type == null) return null;
						artifact.setType(type);
						break;
					}
					case "enabled": {
						Boolean value = (Boolean) jsonObject.get(key);
						artifact.setEnabled(value);
						break;
					}
					case "parent": {
						// The parent from the JSON is never used; every artifact built here has no
						// parent.
						artifact.setParent(null);
						break;
					}
					case "createdOn": {
						String value = (String) jsonObject.get(key);
						artifact.setCreatedOn(getInstantFromString(value));
						break;
					}
					case "modifiedOn": {
						String value = (String) jsonObject.get(key);
						artifact.setModifiedOn(getInstantFromString(value));
						break;
					}

				}
			}
			if (artifact.getCreatedOn() == null) {
				artifact.setCreatedOn(Instant.now());
			}
			if (artifact.getModifiedOn() == null) {
				artifact.setModifiedOn(Instant.now());
			}
			artifact.setProject(project);
			artifact.setConflictType(conflictType);
			return artifact;
		} catch (Exception ex) {
			System.out.println("Utils_getArtifactFromJSON: Project Name ->>>> " + project.getTitle() + " >>>> Artifact Name->>>> " + artifactName + " Error: " + ex);
		}
		return null;
	}

	/**
	 * Drops everything from the last '.' and every 'Z', then reads the rest as UTC when the text
	 * held a 'Z', and otherwise as local time in the JVM's default zone. Example:
	 * "...T10:15:30.123Z" is read as 10:15:30 UTC. Null or blank gives the current time, and
	 * other unparsable text throws DateTimeParseException.
	 */
	private static Instant getInstantFromString(String datetime) {

		if (datetime == null || datetime.trim().isEmpty()) return Instant.now();
		boolean isUtc = datetime.contains("Z");
		if (datetime.contains(".")) {
			datetime = datetime.substring(0, datetime.lastIndexOf("."));
		}
		if (datetime.contains("Z")) {
			datetime = datetime.replace("Z", "");
		}
		DateTimeFormatter dtf = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
		LocalDateTime localDateTime = LocalDateTime.parse(datetime, dtf);
		ZoneId zoneId = isUtc ? ZoneOffset.UTC : ZoneId.systemDefault();
		ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
		return zonedDateTime.toInstant();
	}

	/**
	 * Loads one artifact through the engine. Datasets use the type name "dataset", and "env" is
	 * sent only when the metadata names exactly one env. A "{}" reply means the artifact is not on
	 * disk. Otherwise fileData, conflictType and, for datasets, hasEnvs are read from the reply
	 * and passed to getArtifactFromJson. The method may update artifactMetadata's conflict type
	 * and may call itself once more, so the caller's metadata object can change.
	 */
	public static Artifact loadArtifactFromFilesystem(Project project, ArtifactType artifactType, ArtifactMetadata artifactMetadata) {

		String dirName = project.getDirName();
		String aType = artifactType.getTypeName().toLowerCase();
		boolean isDatasetType = artifactType == ArtifactType.DATASETS;
		if (isDatasetType) {
			aType = "dataset";
		}

		String origArtifactType = artifactMetadata.getConflictType();

		String envName = null;

		Map<String, String> params = new HashMap<>();

		params.put("type", aType);
		params.put("pName", dirName);
		params.put("name", artifactMetadata.getName());
		params.put("conflictType", origArtifactType);
		params.put("scriptDir", project.getScriptDir());
		params.put("filePath", artifactMetadata.getFilePath());
		params.put("checkConflict", String.valueOf(project.isCheckConflict()));

		// A comma means the metadata lists several envs; then no env is sent and the engine
		// decides which file to read.
		if (isDatasetType && artifactMetadata.getEnvName() != null && !artifactMetadata.getEnvName().contains(",")) {
			params.put("env", artifactMetadata.getEnvName());
			envName = artifactMetadata.getEnvName();
		}

		String responseJson = makeRestCallToTFCEngine("TFCConnector_getArtifactFromFilesystem", "POST", null, params, null);

		String conflictType = "RESOLVED";
		boolean hasEnvs = false;
		String artifactJson = "{}";

		boolean artifactExistsInFileSystem = true;

		// A reply that is not "{}" but cannot be parsed gives null here, before any artifact is
		// built.
		if (!"{}".equals(responseJson)) {
			NativeObject responseObj = (NativeObject) parseJSON(responseJson);
			if (responseObj == null) {
				return null;
			}
			artifactJson = (String) responseObj.get("fileData");
			conflictType = (String) responseObj.get("conflictType");
			if (isDatasetType) {
				// hasEnvs arrives as the text "true" rather than a JSON boolean, so any other text
				// or a missing key leaves it false.
				hasEnvs = responseObj.containsKey("hasEnvs") && ((String) responseObj.get("hasEnvs")).equalsIgnoreCase("true");
			}
		} else {
			artifactJson = "{}";
			conflictType = "RESOLVED";
			artifactExistsInFileSystem = false;
		}

		Artifact artifact = getArtifactFromJson(artifactJson, project, artifactMetadata.getName(), conflictType, hasEnvs);

		// Env names and conflict types in the metadata are parallel comma lists, and the pair for
		// "default" wins. Example: envs "default,qa" with conflict types "RESOLVED,UNMERGED" set
		// env "default" and conflict "RESOLVED". Lists of different lengths leave the artifact as
		// it is.
		if (hasEnvs && conflictType.contains(",")) {
			String[] envs = artifactMetadata.getEnvName().split(",");
			String[] conflictTypes = artifactMetadata.getConflictType().split(",");
			for (int i = 0; i < envs.length; i++) {
				if (envs.length != conflictTypes.length) break;
				if (envs[i].equalsIgnoreCase("default")) {
					artifact.setEnv(envs[i]);
					artifact.setConflictType(conflictTypes[i]);
					break;
				}
			}
		}

		// A file that exists on disk but could not be turned into an artifact while reported
		// RESOLVED is checked again by the engine. When the engine answers UNMERGED, the metadata
		// is updated and the load is repeated with that conflict type, so the second reply can
		// carry the conflict content.
		if (artifactExistsInFileSystem && artifact == null && "RESOLVED".equals(conflictType)) {
			//Check for merge conflicts in file
			String updatedConflictType = checkForMergeConflictsInFile(project, artifactType, artifactMetadata);

			if ("UNMERGED".equals(updatedConflictType)) {
				artifactMetadata.setConflictType(updatedConflictType);
				artifact = loadArtifactFromFilesystem(project, artifactType, artifactMetadata);
			}
		} else if ("MERGED".equals(origArtifactType) && "RESOLVED".equals(conflictType)) {
			artifactMetadata.setConflictType(conflictType);
		}

		// envName is only set when a single env was sent, so this keeps that env on the result.
		if (hasEnvs && artifact != null && envName != null) {
			artifact.setEnv(envName);
		}

		return artifact;
	}


	/**
	 * Merges dataset groups keyed by group name, with blank names counted as "default"; an env
	 * group replaces the default group of the same name. Example: default groups "" and "login"
	 * with env group "login" give "default" from defaultCsv and "login" from envCsv. Group order
	 * follows HashMap iteration, not input order.
	 */
	public static CSVDataSets mergeDatasets(CSVDataSets defaultCsv, CSVDataSets envCsv) {
		Function<CSVDataSet, String> normalizeGroupName = (ds) -> {
			return (com.peldedex.testpaths.Utils.isBlankOrNull(ds.getGroupName())) ? ("default") : (ds.getGroupName());
		};
		Map<String, CSVDataSet> datasetMap = new HashMap<>();
		for (CSVDataSet dataSet : defaultCsv.getDataSets()) {
			datasetMap.put(normalizeGroupName.apply(dataSet), dataSet);
		}
		for (CSVDataSet dataSet : envCsv.getDataSets()) {
			datasetMap.put(normalizeGroupName.apply(dataSet), dataSet);
		}

		List<List<String>> mergedDataset = new ArrayList<>();

		for (String groupName : datasetMap.keySet()) {
			CSVDataSet dataSet = datasetMap.get(groupName);
			List<String> headerRow = dataSet.getData().get(0);
			// The group name is inserted into the source dataset's own header row list, so the
			// input CSVDataSets is changed as well; data rows are copied with "" as their first
			// cell instead.
			headerRow.add(0, groupName);
			mergedDataset.add(headerRow);
			List<List<String>> dataRows = dataSet.getData();
			dataRows.stream().skip(1).forEach((currentRow) -> {
				List<String> row = new ArrayList<>();
				row.add("");
				row.addAll(currentRow);
				mergedDataset.add(row);
			});
		}
		CSVDataSets csvDataSets = new CSVDataSets();
		csvDataSets.load(mergedDataset, true);
		return csvDataSets;
	}

	/**
	 * Returns the engine's reply text unparsed, such as "UNMERGED"; env is sent only for datasets
	 * in projects that have envs.
	 */
	public static String checkForMergeConflictsInFile(Project project, ArtifactType artifactType, ArtifactMetadata artifactMetadata) {

		String aType = artifactType.getTypeName().toLowerCase();
		if (artifactType == ArtifactType.DATASETS) {
			aType = "dataset";
		}

		Map<String, String> params = new HashMap<>();

		params.put("type", aType);
		params.put("pName", project.getDirName());
		params.put("name", artifactMetadata.getName());
		params.put("conflictType", artifactMetadata.getConflictType());
		params.put("filePath", artifactMetadata.getFilePath());
		params.put("checkConflict", String.valueOf(project.isCheckConflict()));
		if (artifactType == ArtifactType.DATASETS && project.isHasEnvs() && artifactMetadata.getEnvName() != null) {
			params.put("env", artifactMetadata.getEnvName());
		}

		return makeRestCallToTFCEngine("TFCConnector_verifyFileConflictType", "POST", null, params, null);	
	}

	/**
	 * Returns the engine's raw reply.
	 */
	public static String refreshFileMetadata(Project project) {
		Map<String, String> params = new HashMap<>();

		params.put("pName", project.getDirName());

		return makeRestCallToTFCEngine("TFCConnector_refreshFileMetadata", "POST", null, params, null);	
	}


	/**
	 * The reply keys its name map by the lower-cased type plus "s": DATASETS is sent as "dataset"
	 * and read back under "datasets". The result lists the keys of that map; an empty, unparsable
	 * or keyless reply gives an empty list.
	 */
	public static List<String> getAllArtifactNamesOfType(Project project, ArtifactType artifactType) {

		TFCConfig.getSahiHostAndPort();

		List<String> artifactNames = new ArrayList<>();

		String projectDir = project.getDirName();

		String type = artifactType.getTypeName();
		if (artifactType == ArtifactType.DATASETS) {
			type = "dataset";
		}

		Map<String, String> params = new HashMap<>();
		params.put("type", type);
		params.put("pName", projectDir);

		String response = makeRestCallToTFCEngine("TFCConnector_getAllArtifactNamesOfType", "POST", null, params, null);

		if (response == null || response.isEmpty()) {
			return artifactNames;
		}

		NativeObject responseObj = (NativeObject) parseJSON(response);
		if (responseObj == null) {
			return artifactNames;
		}

		type = type.toLowerCase() + "s";
		NativeObject artifactsJson = (NativeObject) responseObj.get(type);

		if (artifactsJson == null) {
			return artifactNames;
		}

		for (Object obj : artifactsJson.keySet()) {
			String artifactName = obj.toString();
			artifactNames.add(artifactName);
		}
		return artifactNames;
	}

	/**
	 * The engine describes an artifact either as an object with filePath, conflictType, info and,
	 * for datasets, env, or as a bare string that is just the file path with conflict RESOLVED. A
	 * MERGED entry is replaced by the engine's verified conflict type. Any other value type gives
	 * metadata with no file path, and null gives null.
	 */
	private static ArtifactMetadata getArtifactMetadataFromJsonObj(Project project, ArtifactType type, String artifactName, Object mapObj) {
		if (mapObj == null) {
			return null;
		}

		boolean isDatasetType = type.equals(ArtifactType.DATASETS);

		String conflictType = "RESOLVED";
		String env = null;
		String filePath = null;
		String info = null;

		if (mapObj instanceof NativeObject) {
			NativeObject artifactObj = (NativeObject) mapObj;
			filePath = (String) artifactObj.get("filePath");
			conflictType = (String) artifactObj.get("conflictType");
			info = (String) artifactObj.get("info");

			if ("MERGED".equals(conflictType)) {
				conflictType = checkForMergeConflictsInFile(project, type, new ArtifactMetadata(artifactName, conflictType, filePath, info));
			}

			if (isDatasetType) {
				String tempEnvs = (String) artifactObj.get("env");
				// Env text that is blank after trimming is treated as no env.
				if (!isBlankOrNull(tempEnvs, true)) {
					env = tempEnvs;
				}
			}
		} else if (mapObj instanceof String) {
			filePath = (String) mapObj;
		}

		ArtifactMetadata artifactMetadata = new ArtifactMetadata(artifactName, conflictType, filePath, info);
		if (isDatasetType && !isBlankOrNull(env)) {
			artifactMetadata.setEnvName(env);
		}

		return artifactMetadata;
	}

	/**
	 * Adds one metadata entry per key of the names object. Keys that are not strings, such as
	 * numeric names, are turned into text so the loader always gets string names. Entries whose
	 * value is null are skipped.
	 */
	private static void addArtifactMetadataListFromNamesObj(Project project, ArtifactType type, NativeObject namesObject, ArtifactMetadataLoader artifactMetadataLoader) {
		if (namesObject == null) {
			return;
		}

		for (Object name : namesObject.keySet()) {
			Object mapObj = namesObject.get(name);
			String nameStr = name instanceof String ? (String) name : String.valueOf(name);
			ArtifactMetadata artifactMetadata = getArtifactMetadataFromJsonObj(project, type, nameStr, mapObj);
			if (artifactMetadata != null) {
				artifactMetadataLoader.addArtifactMetadata(type, nameStr, artifactMetadata);
			}
		}
	}

	/**
	 * Fetches names and metadata for every artifact type in one engine call and fills a new
	 * loader. The reply is keyed by getArtifactType(); for datasets in projects with envs there is
	 * one more level keyed by env, and addArtifactMetadata is called once per env in which a name
	 * appears. A reply that does not parse gives an empty loader rather than null.
	 */
	public static ArtifactMetadataLoader getAllArtifactsNames(Project project) {

		ArtifactMetadataLoader artifactNamesMap = null;

		String dirName = project.getDirName();

		Map<String, String> params = new HashMap<>();

		params.put("pName", dirName);
		params.put("scriptDir", project.getScriptDir());
		params.put("checkConflict", String.valueOf(project.isCheckConflict()));

		String response = makeRestCallToTFCEngine("TFCConnector_getAllArtifactNames", "POST", null, params, null);

		NativeObject jsonObject = (NativeObject) parseJSON(response);

		ArtifactType[] artifactTypes = ArtifactType.values();
		artifactNamesMap = new ArtifactMetadataLoader();
		if (jsonObject == null) {
			return artifactNamesMap;
		}

		for (ArtifactType type : artifactTypes) {
			String key = type.getArtifactType();

			boolean isDatasetType = type.equals(ArtifactType.DATASETS);
			NativeObject namesObject = null;

			if (isDatasetType && project.isHasEnvs()) {
				NativeObject envsObject = (NativeObject) jsonObject.get(key);
				if (envsObject != null) {
					for (Object envKey : envsObject.keySet()) {
						namesObject = (NativeObject) envsObject.get(envKey);
						addArtifactMetadataListFromNamesObj(project, type, namesObject, artifactNamesMap);
					}
				}
			} else {
				namesObject = (NativeObject) jsonObject.get(key);
				addArtifactMetadataListFromNamesObj(project, type, namesObject, artifactNamesMap);
			}
		}
		return artifactNamesMap;
	}


	/**
	 * The request sends getTypeName() but the reply is keyed by getArtifactType(). A reply with no
	 * map for the type gives null, and so does a missing name, through the null check in
	 * getArtifactMetadataFromJsonObj.
	 */
	public static ArtifactMetadata getArtifactMetadata(Project project, ArtifactType artifactType, String artifactName) {
		String dirName = project.getDirName();
		Map<String, String> params = new HashMap<>();
		params.put("pName", dirName);
		params.put("type", artifactType.getTypeName());
		params.put("name", artifactName);
		params.put("scriptDir", project.getScriptDir());
		params.put("checkConflict", String.valueOf(project.isCheckConflict()));
		String response = makeRestCallToTFCEngine("TFCConnector_getArtifactMetadata", "POST", null, params, null);
		NativeObject responseObj = (NativeObject) parseJSON(response);
		if (responseObj == null) {
			return null;
		}
		String type = artifactType.getArtifactType();
		NativeObject artifactsJson = (NativeObject) responseObj.get(type);

		if (artifactsJson == null) {
			return null;
		}
		NativeObject artifactObj = (NativeObject) artifactsJson.get(artifactName);
		return getArtifactMetadataFromJsonObj(project, artifactType, artifactName, artifactObj);
	}

	/**
	 * Loads every listed artifact of one type, keyed by artifact name, so a repeated name keeps
	 * whichever load finished last. Datasets tied to a non-default env are skipped. A null list
	 * gives an empty map.
	 */
	public static Map<String, Artifact> loadProjectArtifactsByType(Project project, ArtifactType type, List<ArtifactMetadata> artifactNames) {

		Map<String, Artifact> artifacts = new ConcurrentHashMap<>();
		// Local switch between the pooled branch and the one-by-one branch below; as set, the
		// pooled branch runs.
		boolean MULTI_THREAD = true;

		if (artifactNames != null) {
			// Same env filter as the pooled branch, run on the caller's thread.
			if (!MULTI_THREAD) {
				for (ArtifactMetadata artifactMetadata : artifactNames) {
					if (type == ArtifactType.DATASETS) {
						if (artifactMetadata.getEnvName() != null && !artifactMetadata.getEnvName().equals("default")) {
							continue;
						}
					}
					Artifact artifact = loadArtifactFromFilesystem(project, type, artifactMetadata);
					if (artifact != null) {
						artifacts.put(artifactMetadata.getName(), artifact);
					}
				}
			} else {
				// The latch counts every metadata entry, skipped ones included, so await returns
				// only after each entry has either counted down at once or finished its task.
				CountDownLatch barrier = new CountDownLatch(artifactNames.size());
				ExecutorService loadArtifactsPoolObj = getLoadArtifactPool();
				for (ArtifactMetadata artifactMetadata : artifactNames) {
					if (type == ArtifactType.DATASETS) {
						if (artifactMetadata.getEnvName() != null && !artifactMetadata.getEnvName().equals("default")) {
							// Skipped datasets must still count down, or await would wait for a
							// task that was never submitted.
							barrier.countDown();
							continue;
						}
					}
					// Tasks write to the map from pool threads, which is why it is a
					// ConcurrentHashMap. Exceptions are only printed, and the countDown in finally
					// keeps a failed load from stalling await.
					loadArtifactsPoolObj.execute(() -> {
						try {
							Artifact artifact = loadArtifactFromFilesystem(project, type, artifactMetadata);
							if (artifact != null) {
								artifacts.put(artifactMetadata.getName(), artifact);
							}
						} catch (Exception e) {
							System.out.println(e.getMessage());
						} finally {
							barrier.countDown();
						}
					});
				}
				try {
					// If the wait is interrupted the message is printed and the map is returned
					// with whatever loads have finished so far.
					barrier.await();
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
				}
			}
		}
		return artifacts;
	}

	public static List<Artifact> loadProjectArtifacts(Project project) {
		return loadProjectArtifacts(project, null, null);
	}

	/**
	 * Loads the artifacts of the five listed types in that order. A null loader gives an empty
	 * list, and types with no metadata are skipped. Within one type the order follows the map
	 * returned by loadProjectArtifactsByType.
	 */
	public static List<Artifact> loadProjectArtifacts(Project project, String scriptDir, ArtifactMetadataLoader artifactMetadataLoader) {

		List<Artifact> artifacts = new ArrayList<>();

		if (artifactMetadataLoader == null) {
			return artifacts;
		}

		List<String> artifactTypes = Arrays.asList("flowchart", "keyword", "entity", "screen", "datasets");

		for (String artifactType : artifactTypes) {

			ArtifactType aType = ArtifactType.valueOfName(artifactType);

			List<ArtifactMetadata> artifactsMetadata = artifactMetadataLoader.getArtifactsMetadata(aType);

			if (artifactsMetadata == null) {
				continue;
			}

			Map<String, Artifact> typedArtifacts = loadProjectArtifactsByType(project, aType, artifactsMetadata);

			artifacts.addAll(typedArtifacts.values());

		}

		return artifacts;
	}

	public static boolean deleteArtifactFromFilesystem(String projectDir, String artifactType, String artifactName) {
		return deleteArtifactFromFilesystem(projectDir, artifactType, artifactName, true);
	}

	/**
	 * "datasets" in any case is sent as "dataset". Only an exact "success" reply counts as
	 * deleted, so a failed call's "" is false.
	 */
	public static boolean deleteArtifactFromFilesystem(String projectDir, String artifactType, String artifactName, boolean updateUsages) {

		TFCConfig.getSahiHostAndPort();

		Map<String, String> params = new HashMap<>();

		params.put("pName", projectDir);
		if (artifactType.equalsIgnoreCase("datasets")) {
			artifactType = "dataset";
		}
		params.put("type", artifactType);
		params.put("name", artifactName);
		params.put("updateUsages", updateUsages ? "true" : "false");

		String deleted = makeRestCallToTFCEngine("TFCConnector_deleteArtifactFromFilesystem", "POST", null, params, null);

		if (deleted != null && deleted.equals("success")) {
			return true;
		}
		return false;
	}

	/**
	 * Only an exact "success" reply is true; anything else is printed to stderr first.
	 */
	public static boolean deleteProjectFromFilesystem(String dirName) {
		TFCConfig.getSahiHostAndPort();

		Map<String, String> params = new HashMap<>();

		params.put("pName", dirName);

		String deleted = makeRestCallToTFCEngine("TFCConnector_deleteProjectFromFilesystem", "POST", null, params, null);

		if (deleted != null && deleted.equals("success")) {
			return true;
		}
		System.err.println("Error in deleting project: " + deleted);
		return false;
	}

	public static Project loadProjectFromFilesystem(String pName) {
		return loadProjectFromFilesystem(pName, null, true);

	}

	public static Project loadProjectFromFilesystem(String pName, String scriptDir) {
		return loadProjectFromFilesystem(pName, scriptDir, true);
	}


	/**
	 * scriptDir is passed as the last argument of the engine call, where only Ant playback uses
	 * it, to pick the TFCProjectUtils instance for that directory; getProjectFromJson also stores
	 * it on the project.
	 */
	public static Project loadProjectFromFilesystem(String pName, String scriptDir, boolean checkConflict) {

		Map<String, String> params = new HashMap<>();

		params.put("pName", pName);
		params.put("checkConflict", String.valueOf(checkConflict));

		String responseJson = makeRestCallToTFCEngine("TFCConnector_getFileSystemProjectByName", "GET", null, params, null, scriptDir);

		return getProjectFromJson(responseJson, scriptDir);

	}

	/**
	 * scriptDir is sent as a parameter only when non-blank, but is always passed to the Ant
	 * playback path and to getProjectFromJson.
	 */
	public static Project loadProjectWithScriptDir(String sProjectName, String sScriptDir) {

		Map<String, String> params = new HashMap<>();

		params.put("pName", sProjectName);
		if (!isBlankOrNull(sScriptDir)) {
			params.put("scriptDir", sScriptDir);
		}

		String responseJson = makeRestCallToTFCEngine("TFCConnector_getFileSystemProjectByNameAndScriptDir", "GET", null, params, null, sScriptDir);

		return getProjectFromJson(responseJson, sScriptDir);

	}

	/**
	 * Accepts reply text or an already parsed object. The reply wraps the project JSON as a string
	 * under "project", plus filePath, conflictType, scriptDir and hasEnvs, so the inner text is
	 * parsed a second time. Empty text or any failure while reading, such as a missing
	 * description, gives null. A successful result is an unsaved offline project with id -1, a new
	 * Team, public and not featured or joinable, and with scriptDir taken from the reply when the
	 * caller passed null.
	 */
	public static Project getProjectFromJson(Object responseJson, String scriptDir) {

		Project project = new Project();

		try {

			NativeObject responseObj;

			if (responseJson instanceof String) {
				if (((String) responseJson).isEmpty()) {
					return null;
				}
				responseObj = (NativeObject) parseJSON((String) responseJson);
			} else {
				responseObj = (NativeObject) responseJson;
			}

			String projectJson = (String) responseObj.get("project");
			String filePath = (String) responseObj.get("filePath");
			String conflictType = (String) responseObj.get("conflictType");

			if (scriptDir == null) {
				scriptDir = (String) responseObj.get("scriptDir");
			}

			NativeObject projectObj = (NativeObject) parseJSON(projectJson);

			String title = (String) projectObj.get("title");
			String description = (String) projectObj.get("description");
			// Turns a backslash followed by n into a newline unless another backslash comes before
			// it: the text a, backslash, n, b becomes a, newline, b, while two backslashes
			// followed by n stay as they are.
			description = description.replaceAll("(?<!\\\\)\\\\n", "\n");
			String createdOnStr = (String) projectObj.get("createdOn");

			String modifiedOnStr = (String) projectObj.get("modifiedOn");

			String content = null;
			if (projectObj.get("content") != null) {
				if (projectObj.get("content") instanceof String) {
					content = (String) projectObj.get("content");
				} else {
					// Non-string content is serialized back to JSON text so the project always
					// holds content as a string.
					content = com.peldedex.testpaths.Utils.toJSON(projectObj.get("content"));
				}
			}

			String hasEnvs = (String) responseObj.get("hasEnvs");
			if (hasEnvs != null && hasEnvs.equalsIgnoreCase("true")) {
				project.setHasEnvs(true);
			}

			Instant createdOn = getInstantFromString(createdOnStr);
			Instant modifiedOn = getInstantFromString(modifiedOnStr);

			project.setTitle(com.peldedex.testpaths.Utils.deSanitizeFileName(title));
			project.setDescription(description);
			project.setCreatedOn(createdOn);
			project.setModifiedOn(modifiedOn);
			project.setFilePath(filePath);
			project.setContent(content);
			project.setIsCustomFunctionsFromScriptsDir();
			project.setScriptDir(scriptDir);
			project.setConflictType(conflictType);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		project.setId(-1L);
		project.setFeatured(false);
		project.setJoinable(false);
		project.setTeam(new Team());
		project.setPublic(true);
		project.setOffline(true);
		project.setScriptDir(scriptDir);

		return project;

	}

	public static List<Project> loadAllProjectsFromFilesystem() {
		return loadAllProjectsFromFilesystem(false);
	}

	/**
	 * Lists every project the engine knows; refresh is sent only when true. The reply is an array
	 * of the same wrappers getProjectFromJson reads, and entries that fail to build are skipped.
	 * Title, description and file path are set again from the wrapper after building, with the
	 * same unescaping.
	 */
	public static List<Project> loadAllProjectsFromFilesystem(boolean refresh) {

		TFCConfig.getSahiHostAndPort();

		Map<String, String> params = new HashMap<>();
		if (refresh) {
			params.put("refresh", "true");
		}

		String allProjectsJson = makeRestCallToTFCEngine("TFCConnector_getFilesystemProjects", "GET", null, params, null);

		List<Project> projects = new ArrayList<>();

		// A failed engine call returns "", which gives an empty list here.
		if (allProjectsJson.isEmpty()) {
			return projects;
		}

		NativeArray allProjects = (NativeArray) parseJSON(allProjectsJson);
		if (allProjects == null) {
			return projects;
		}

		for (int i = 0; i < allProjects.size(); i++) {

			NativeObject projectObj = (NativeObject) allProjects.get(i);

			String projectStr = (String) projectObj.get("project");

			NativeObject projectJson = (NativeObject) parseJSON(projectStr);

			String pName = (String) projectJson.get("title");
			pName = com.peldedex.testpaths.Utils.deSanitizeFileName(pName);
			String pDesc = (String) projectJson.get("description");
			pDesc = pDesc.replaceAll("(?<!\\\\)\\\\n", "\n");
			String projectPath = (String) projectObj.get("filePath");

			Project project = getProjectFromJson(projectObj, null);

			if (project == null) {
				continue;
			}

			project.setTitle(pName);
			project.setDescription(pDesc);
			project.setFilePath(projectPath);

			projects.add(project);

		}

		return projects;
	}

	/**
	 * "dataset" in any case becomes DATASETS; other text is upper-cased and must match an
	 * ArtifactType constant name exactly, otherwise valueOf throws IllegalArgumentException.
	 */
	public static ArtifactType getArtifactTypeFromTypeParam(String s) {
		if (s == null) {
			return null;
		}
		if (s.equalsIgnoreCase("dataset")) {
			s = s + "s";
		}
		return ArtifactType.valueOf(s.toUpperCase());
	}

	public static int getProjectConflictsCount(String projectDir) {
		return getProjectConflictsCount(projectDir, null);
	}

	/**
	 * A reply that is not an integer, such as an "Error: ..." text, is logged and counted as 0
	 * conflicts.
	 */
	public static int getProjectConflictsCount(String projectDir, String scriptDir) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		if (!isBlankOrNull(scriptDir)) {
			params.put("scriptDir", scriptDir);
		}
		String response = makeRestCallToTFCEngine("TFCConnector_getMergeConflictCountForSingleProject", "POST", null, params, null);

		try {
			return Integer.parseInt(response);	
		} catch (NumberFormatException e) {
			System.out.println("Utils::getProjectConflictsCount - Unable to parse conflicts count for project "+projectDir+" - " + response);
			return 0;
		}
	}

	/**
	 * Sends the projects' directory names as a JSON array body and reads back a map from directory
	 * name to conflict count. An error reply becomes an exception carrying the text after
	 * "Error:", so "Error: boom" gives the message " boom" with its leading space. Counts must
	 * arrive as Integer values or the cast fails.
	 */
	public static Map<String, Integer> getConflictCountForProjects(List<Project> projects) throws Exception {
		List<String> projectsList = projects.stream().map(Project::getDirName).collect(Collectors.toList());
		String body = com.peldedex.testpaths.Utils.toJSON(projectsList);
		String response = makeRestCallToTFCEngine("TFCConnector_getMergeConflictCountForProjects", "POST", body, new HashMap<>(), null);

		if (response.startsWith("Error:")) {
			throw new Exception(response.substring("Error:".length()));
		}

		NativeObject nConflictsMap = (NativeObject) com.peldedex.testpaths.Utils.parseJSON(response);

		if (nConflictsMap == null) {
			System.out.println("Utils::getConflictCountForProjects - Unable to parse response\n" + response);
			throw new Exception("Unable to parse response.");
		}

		Map<String, Integer> conflictsCountMap = new HashMap<>();

		for (Map.Entry<Object, Object> obj : nConflictsMap.entrySet()) {
			String projectDir = null;
			if (!(obj.getKey() instanceof String)) {
				projectDir = String.valueOf(obj.getKey());
			} else {
				projectDir = (String) obj.getKey();
			}
			Integer conflictCount = (Integer) obj.getValue();
			conflictsCountMap.put(projectDir, conflictCount);
		}

		return conflictsCountMap;
	}

	public static boolean saveArtifactToFilesystem(String projectDir, String artifactType, String artifactName, String content) {
		return saveArtifactToFilesystem(projectDir, artifactType, artifactName, content, null);
	}

	/**
	 * env is sent only when non-null. Content of every type except "dataset" (any case) goes
	 * through getPrettyJSON, so it must be valid JSON or Gson throws. Only an exact "success"
	 * reply is true.
	 */
	public static boolean saveArtifactToFilesystem(String projectDir, String artifactType, String artifactName, String content, String env) {

		Map<String, String> params = new HashMap<>();

		params.put("pName", projectDir);
		params.put("type", artifactType);
		if (env != null) {
			params.put("env", env);
		}

		// Non-flowchart artifacts are saved without a leading special character
		if (!(artifactType.equals("flowchart"))) {

			// Only one leading character is removed: "#login" becomes "login" and "##x" becomes
			// "#x".
			if (artifactName.startsWith("#") || artifactName.startsWith("@") || artifactName.startsWith("$")) {
				artifactName = artifactName.substring(1);
			}

		}
		params.put("name", artifactName);

		if (!"dataset".equalsIgnoreCase(artifactType)) {
			content = getPrettyJSON(content);
		}

		String updated = makeRestCallToTFCEngine("TFCConnector_saveArtifactToFilesystem", "POST", content, params, null);

		if (updated != null && updated.equals("success")) {
			return true;
		}
		return false;
	}

	public static boolean renameArtifactOnFilesystem(String projectDir, String artifactType, String artifactName, String renameTo) {
		return renameArtifactOnFilesystem(projectDir, artifactType, artifactName, renameTo, null);
	}

	/**
	 * env is sent only for "DATASETS" in any case; the reply "success" is matched ignoring case.
	 */
	public static boolean renameArtifactOnFilesystem(String projectDir, String artifactType, String artifactName, String renameTo, String env) {

		Map<String, String> params = new HashMap<>();

		params.put("pName", projectDir);
		params.put("type", artifactType);
		params.put("name", artifactName);
		params.put("renameTo", renameTo);

		if (artifactType.equalsIgnoreCase("DATASETS") && env != null) {
			params.put("env", env);
		}

		String updated = makeRestCallToTFCEngine("TFCConnector_renameArtifactOnFilesystem", "POST", null, params, null);

		if (updated != null && updated.equalsIgnoreCase("success")) {
			return true;
		}

		return false;
	}

	/**
	 * Reformats JSON with Gson pretty printing and CRLF line endings; invalid JSON makes Gson
	 * throw.
	 */
	public static String getPrettyJSON(String content) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonElement jsonElement = com.google.gson.JsonParser.parseString(content);
		String prettyJson = gson.toJson(jsonElement).replace("\n", "\r\n");
		return prettyJson;
	}

	/**
	 * Returns the engine's reply unless it is null or "failure", in which case "". A failed HTTP
	 * call also returns "". In Ant playback the content travels twice, as "content" here and as
	 * "data" added by makeRestCallToTFCEngine.
	 */
	public static String saveScriptToFilesystem(String projectDir, String artifactName, String content, String tfcKey, boolean isSuite, boolean isProjectSuite) {

		Map<String, String> params = new HashMap<>();

		params.put("pName", projectDir);
		params.put("name", artifactName);
		params.put("tfcKey", tfcKey);
		params.put("isSuite", String.valueOf(isSuite));
		params.put("isProjectSuite", String.valueOf(isProjectSuite));

		// Send content in param when running from Ant script 
		if (isAntPlayback()) {
			params.put("content", content);
		}

		String updated = makeRestCallToTFCEngine("TFCConnector_saveScriptToFilesystem", "POST", content, params, null);

		if (updated != null && !updated.equals("failure")) {
			return updated;
		}
		return "";
	}

	/**
	 * Uses the same leading-character rule as saveArtifactToFilesystem and returns the engine's
	 * message unparsed.
	 */
	public static String canCreateFilesystemArtifact(String projectDir, String artifactType, String artifactName) {

		Map<String, String> params = new HashMap<>();

		params.put("pName", projectDir);
		params.put("type", artifactType);

		// Non-flowchart artifacts are checked without a leading special character
		if (!(artifactType.equals("flowchart"))) {

			if (artifactName.startsWith("#") || artifactName.startsWith("@") || artifactName.startsWith("$")) {
				artifactName = artifactName.substring(1);
			}
		}

		params.put("name", artifactName);

		String message = makeRestCallToTFCEngine("TFCConnector_canCreateArtifact", "POST", null, params, null);

		return message;

	}

	public static String canCreateFilesystemProject(String pName) {

		Map<String, String> params = new HashMap<>();
		params.put("pName", pName);

		String message = makeRestCallToTFCEngine("TFCConnector_canCreateProject", "POST", null, params, null);

		return message;
	}

	/**
	 * The directory name is the sanitized title while the stored JSON keeps the title as typed.
	 * The body is pretty-printed JSON built from title, description and the content wrapped in
	 * RawJSON. pCreatedOn and pModifiedOn are not sent.
	 */
	public static String createFilesystemProject(String pName, String pDesc, String pContent, Instant pCreatedOn, Instant pModifiedOn) {

		Map<String, String> params = new HashMap<>();
		params.put("pName", com.peldedex.testpaths.Utils.sanitizeFileName(pName));

		Map<String, Object> projectJsonMap = new HashMap<>();
		projectJsonMap.put("title", pName);
		// CRLF is replaced before a lone LF, so a Windows line break becomes one escape rather
		// than two.
		projectJsonMap.put("description", pDesc.replace("\r\n", "\\n").replace("\n", "\\n"));
		projectJsonMap.put("content", new RawJSON(pContent));

		String projectJSONString = com.peldedex.testpaths.Utils.toJSON(projectJsonMap);
		String body = Utils.getPrettyJSON(projectJSONString);

		String message = makeRestCallToTFCEngine("TFCConnector_createProjectOnFilesystem", "POST", body, params, null);
		return message;
	}

	/**
	 * pName names the existing project and pTitle the new title, which also goes into the body;
	 * the body is built the same way as in createFilesystemProject.
	 */
	public static String updateFilesystemProject(String updatedTitle, String pName, String pDesc, String pContent, Instant pCreatedOn, Instant pModifiedOn) {

		Map<String, String> params = new HashMap<>();
		params.put("pTitle", updatedTitle);
		params.put("pName", pName);

		Map<String, Object> projectJsonMap = new HashMap<>();
		projectJsonMap.put("title", updatedTitle);
		projectJsonMap.put("description", pDesc.replace("\r\n", "\\n").replace("\n", "\\n"));
		projectJsonMap.put("content", new RawJSON(pContent));

		String projectJSONString = com.peldedex.testpaths.Utils.toJSON(projectJsonMap);
		String body = Utils.getPrettyJSON(projectJSONString);

		return makeRestCallToTFCEngine("TFCConnector_updateProjectOnFilesystem", "POST", body, params, null);

	}

	/**
	 * Returns the engine's raw reply, or "" when the HTTP call fails.
	 */
	public static String getScriptDirs() {
		return Utils.makeRestCallToTFCEngine("TFCConnector_getScriptDirs", "GET", null, null, null);
	}

	public static String getCurrentScriptDir() {
		return Utils.makeRestCallToTFCEngine("TFCConnector_getCurrentScriptDir", "GET", null, null, null);
	}

	/**
	 * Sends the directory as the "dir" parameter and returns the raw reply.
	 */
	public static String setCurrentScriptDir(String dir) {
		Map<String, String> params = new HashMap<>();
		params.put("dir", dir);
		return Utils.makeRestCallToTFCEngine("TFCConnector_setCurrentScriptDir", "GET", null, params, null);
	}

	public static String openCurrentScriptDir() {
		return Utils.makeRestCallToTFCEngine("TFCConnector_openCurrentScriptDir", "GET", null, null, null);
	}

	public static String syncUsagesInArtifact(String projectDir, String artifactName, String artifactType, String usagesJson, String scriptDir) {
		return syncUsagesInArtifact(projectDir, artifactName, artifactType, usagesJson, scriptDir, null);
	}

	/**
	 * usagesJson is sent as the request body. scriptDir is sent only when it is not blank after
	 * trimming, and env only when it is non-blank and the type is exactly "DATASETS".
	 */
	public static String syncUsagesInArtifact(String projectDir, String artifactName, String artifactType, String usagesJson, String scriptDir, String env) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("name", artifactName);
		params.put("type", artifactType);
		if (!isBlankOrNull(scriptDir, true)) {
			params.put("scriptDir", scriptDir);
		}
		if (!isBlankOrNull(env) && "DATASETS".equals(artifactType)) {
			params.put("env", env);
		}
		return Utils.makeRestCallToTFCEngine("TFCConnector_syncUsages", "GET", usagesJson, params, null);
	}

	/**
	 * Sends a usages JSON that covers several artifacts of one project as the body.
	 */
	public static String syncUsagesInArtifacts(String projectDir, String usagesJson, String scriptDir) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		if (!isBlankOrNull(scriptDir, true)) {
			params.put("scriptDir", scriptDir);
		}
		return Utils.makeRestCallToTFCEngine("TFCConnector_syncMultipleUsages", "GET", usagesJson, params, null);
	}

	public static String syncAllUsages(String projectDir, String allUsagesJson, String scriptDir) {
		return syncAllUsages(projectDir, allUsagesJson, scriptDir, false);
	}

	/**
	 * isUpdates is sent only when true, so leaving it out and passing false look the same to the
	 * engine.
	 */
	public static String syncAllUsages(String projectDir, String allUsagesJson, String scriptDir, boolean isUpdates) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		if (isUpdates) {
			params.put("isUpdates", "true");
		}
		if (!isBlankOrNull(scriptDir, true)) {
			params.put("scriptDir", scriptDir);
		}
		return Utils.makeRestCallToTFCEngine("TFCConnector_syncAllUsages", "GET", allUsagesJson, params, null);
	}

	public static boolean checkUsageMetadataExists(String projectDir) {
		return checkUsageMetadataExists(projectDir, null);
	}

	/**
	 * True only when the reply equals "true" ignoring case; a failed HTTP call's "" gives false.
	 */
	public static boolean checkUsageMetadataExists(String projectDir, String scriptDir) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		if (!isBlankOrNull(scriptDir)) {
			params.put("scriptDir", scriptDir);
		}
		String response = Utils.makeRestCallToTFCEngine("TFCConnector_checkUsageMetadata", "GET", null, params, null);
		return response.equalsIgnoreCase("true");
	}

	public static String getArtifactUsages(String projectDir, String artifactName, String artifactType) {
		return getArtifactUsages(projectDir, artifactName, artifactType, null, null, null);
	}

	public static String getArtifactUsages(String projectDir, String artifactName, String artifactType, String attributeId, String attributeName) {
		return getArtifactUsages(projectDir, artifactName, artifactType, attributeId, attributeName, null);
	}

	/**
	 * Each optional filter is sent only when non-null. An empty reply is turned into "[]" so
	 * callers always get a JSON array text.
	 */
	public static String getArtifactUsages(String projectDir, String artifactName, String artifactType, String attributeId, String attributeName, String accessorId) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("name", artifactName);
		params.put("type", artifactType);
		if (attributeId != null) {
			params.put("attrId", attributeId);
		}
		if (attributeName != null) {
			params.put("attrName", attributeName);
		}
		if (accessorId != null) {
			params.put("accId", accessorId);
		}
		String response = Utils.makeRestCallToTFCEngine("TFCConnector_getArtifactUsages", "GET", null, params, null);
		if (response == null || response.isEmpty()) {
			response = "[]";
		}
		return response;

	}

	/**
	 * Uses the same engine endpoint as getArtifactUsages with a "dataset" filter added; an empty
	 * reply becomes "[]".
	 */
	public static String getDatasetUsages(String projectDir, String artifactName, String artifactType, String datasetName) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("name", artifactName);
		params.put("type", artifactType);
		params.put("dataset", datasetName);
		String response = Utils.makeRestCallToTFCEngine("TFCConnector_getArtifactUsages", "GET", null, params, null);
		if (response == null || response.isEmpty()) {
			response = "[]";
		}
		return response;
	}

	public static String removeArtifactUsages(String projectDir, String artifactName, String artifactType) {
		return removeArtifactUsages(projectDir, artifactName, artifactType, null, null);
	}

	public static String removeArtifactUsages(String projectDir, String artifactName, String artifactType, String attributeId) {
		return removeArtifactUsages(projectDir, artifactName, artifactType, attributeId, null);
	}

	/**
	 * Returns the raw reply with no empty-reply default, unlike the usage lookups.
	 */
	public static String removeArtifactUsages(String projectDir, String artifactName, String artifactType, String attributeId, String accessorId) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("name", artifactName);
		params.put("type", artifactType);
		if (attributeId != null) {
			params.put("attrId", attributeId);
		}
		if (accessorId != null) {
			params.put("accId", accessorId);
		}

		String response = Utils.makeRestCallToTFCEngine("TFCConnector_removeArtifactUsages", "GET", null, params, null);

		return response;

	}

	/**
	 * Same as the six-argument form with no script directory.
	 */
	public static String makeRestCallToTFCEngine(String reqPath, String method, String body, Map<String, String> params, Map<String, String> headers) {
		return Utils.makeRestCallToTFCEngine(reqPath, method, body, params, headers, null);
	}

	/**
	 * Single entry point for engine calls. In Ant playback it returns the string result of the
	 * reflective call, or null on any failure. Otherwise it posts the parameters form-encoded,
	 * then a newline and the URI-encoded body, with 2-second connect and read timeouts and no
	 * redirect following. A reply with status above 299 is returned as "Error: " plus the error
	 * body, and any exception returns "". In both modes the caller's params map is changed.
	 */
	public static String makeRestCallToTFCEngine(String reqPath, String method, String body, Map<String, String> params, Map<String, String> headers, String scriptDir) {

		String[] sahiHostAndPort = TFCConfig.getSahiHostAndPort();
		String sahiHost = sahiHostAndPort[0];
		String sahiPort = sahiHostAndPort[1];

		if (isAntPlayback()) {

			// In Ant playback the part of reqPath after '_' names the method invoked via reflection
			// Example: TFCConnector_getMasterKey calls TFCProjectUtils.getInstance().getMasterKey(params)
			String[] arr = reqPath.split("_");
			String response = null;
			try {
				Class<?> clazz = Class.forName("in.co.torlevia.command.TFCProjectUtils");
				if (!isBlankOrNull(body)) {
					// The body is passed in the map as "data"; with a body and a null params map
					// this throws, which is caught below and gives null.
					params.put("data", body);
				}
				Object obj;
				if (isBlankOrNull(scriptDir)) {
					obj = invokeStaticMethod(clazz, "getInstance");
				} else {
					obj = invokeStaticMethod(clazz, "getInstance", new Class[]{String.class}, new Object[]{scriptDir});
				}
				// The engine method must take a single Map and return a String.
				response = (String) Utils.invokeMethodOnInstance(clazz, arr[1], obj, new Class[]{Map.class}, new Object[]{params});

			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
		// The caller's checkConflict value is replaced with "true" on the HTTP path.
		if (params != null) {
			params.put("checkConflict", "true");
		}
		if (method == null) {
			method = "POST";
		}
		if (!sahiHost.startsWith("http")) {
			sahiHost = "http://" + sahiHost;
		}
		if (!reqPath.startsWith("/")) {
			reqPath = "/" + reqPath;
		}

		String tfcUrl = sahiHost + ":" + sahiPort + "/_s_/dyn" + "/pro" + reqPath;

		try {

			URL url = new URL(tfcUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			conn.setInstanceFollowRedirects(false);

			if (headers != null && !headers.isEmpty()) {
				headers.forEach((headerKey, headerVal) -> {
					conn.setRequestProperty(headerKey, headerVal);
				});
			}

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());

			if (params != null && !params.isEmpty()) {
				// Keys and values are URL-encoded as UTF-8 and joined with '&'. A null value makes
				// encode throw outside the inner catch, so the whole call ends in the outer catch
				// and returns "".
				String paramString = params.entrySet().stream().map(entry -> {
					try {
						return URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return "";
					}
				}).collect(Collectors.joining("&"));
				if (!paramString.trim().isEmpty()) {
					out.writeBytes(paramString);
				}
			}

			if (body != null && body.length() > 0) {
				body = com.peldedex.testpaths.Utils.encodeURIComponent(body);
				byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
				// A single newline separates the parameters from the body, and it is written even
				// when no parameters were sent.
				out.write("\n".getBytes(), 0, 1);
				out.write(bodyBytes, 0, bodyBytes.length);
			}

			out.flush();
			out.close();
			int status = conn.getResponseCode();

			Reader streamReader = null;
			BufferedReader in = null;
			StringBuffer content = new StringBuffer();

			// Lines are joined without separators on both branches, so a multi-line reply loses
			// its line breaks.
			if (status > 299) {
				streamReader = new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8);
				in = new BufferedReader(streamReader);
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					content.append(inputLine);
				}
				in.close();
				content.insert(0, "Error: ");
				System.err.println("Error while making TFC REST Call: " + content.toString());
			} else {
				streamReader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
				in = new BufferedReader(streamReader);
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					content.append(inputLine);
				}
				in.close();
			}

			conn.disconnect();

			return content.toString();
		} catch (Exception e) {
			System.err.println("Error while making rest call to TFC Engine.");
		}
		return "";
	}

	/**
	 * getMethod finds only public methods, inherited ones included. The retry after setAccessible
	 * covers public methods declared in classes that are not public. Exceptions thrown by the
	 * target arrive wrapped in InvocationTargetException.
	 */
	public static Object invokeMethodOnInstance(Class<?> clazz, String methodName, Object instance, Class[] argClasses, Object[] argValues) throws Exception {
		Method method = clazz.getMethod(methodName, argClasses);
		Object invoke = null;
		try {
			invoke = method.invoke(instance, argValues);
		} catch (IllegalAccessException e) {
			method.setAccessible(true);
			invoke = method.invoke(instance, argValues);
		}
		return invoke;

	}

	/**
	 * The Class object is passed as the receiver, which Method.invoke ignores for static methods.
	 */
	public static Object invokeStaticMethod(Class<?> clazz, String methodName, Class[] argClasses, Object[] argValues) throws Exception {
		Method method = clazz.getMethod(methodName, argClasses);
		Object invoke = null;
		try {
			invoke = method.invoke(clazz, argValues);
		} catch (IllegalAccessException e) {
			method.setAccessible(true);
			invoke = method.invoke(clazz, argValues);
		}
		return invoke;

	}

	/**
	 * Same as the argument form for a static method with no parameters.
	 */
	public static Object invokeStaticMethod(Class<?> clazz, String methodName) throws Exception {
		Method method = clazz.getMethod(methodName);
		Object invoke = null;
		try {
			invoke = method.invoke(clazz);
		} catch (IllegalAccessException e) {
			method.setAccessible(true);
			invoke = method.invoke(clazz);
		}
		return invoke;

	}

	/**
	 * Creates a new instance through the no-argument constructor for each call, and again on the
	 * setAccessible retry.
	 */
	private static Object invokeMethod(Class<?> clazz, String methodName, Class[] argClasses, Object[] argValues) throws Exception {
		Method method = clazz.getMethod(methodName, argClasses);
		Object invoke = null;
		try {
			invoke = method.invoke(clazz.newInstance(), argValues);
		} catch (IllegalAccessException e) {
			method.setAccessible(true);
			invoke = method.invoke(clazz.newInstance(), argValues);
		}
		return invoke;
	}

	/**
	 * Calls a public single-String-parameter method on the given instance, with the same access
	 * retry as the other helpers.
	 */
	public static Object invokeMethod(Class<?> clazz, String methodName, Object instance, String argValue) throws Exception {
		Method method = clazz.getMethod(methodName, String.class);
		Object result;
		try {
			result = method.invoke(instance, argValue);
		} catch (IllegalAccessException e) {
			method.setAccessible(true);
			result = method.invoke(instance, argValue);
		}
		return result;
	}

	/**
	 * No-argument form of the private invokeMethod, also on a fresh instance per attempt.
	 */
	public static Object invokeMethod(Class<?> clazz, String methodName) throws Exception {
		Method method = clazz.getMethod(methodName);
		Object invoke = null;
		try {
			invoke = method.invoke(clazz.newInstance());
		} catch (IllegalAccessException e) {
			method.setAccessible(true);
			invoke = method.invoke(clazz.newInstance());
		}
		return invoke;
	}

	/**
	 * Outside web mode the key is a new unsaved object that only carries the id; in web mode it is
	 * the stored key with that id.
	 */
	public static TFCKey getTFCKey(String key) {

		TFCKey tfcKey;

		if (!TFCConfig.isTFCWeb()) {
			tfcKey = new TFCKey();
			tfcKey.setId(key);
		} else {
			tfcKey = TFCKey.find.byId(key);
		}
		return tfcKey;
	}

	/**
	 * The key is the current time in milliseconds followed by a random unsigned long in decimal,
	 * prefixed with the mode name. In web mode it is encrypted and Base64-encoded. If encryption
	 * throws, the trace is printed and the unencrypted prefixed key is returned.
	 */
	public static String generateTFCKey() {
		String tfcKey = "" + new Date().getTime() + Long.toUnsignedString(KEY_RANDOM.nextLong());
		if (TFCConfig.isTFCWeb()) {
			tfcKey = "tfcOnline" + tfcKey;
		} else {
			tfcKey = "tfcLocal" + tfcKey;
		}
		try {
			if (TFCConfig.isTFCWeb()) {
				byte[] bytes = new LicenseMessage().encrypt(tfcKey);
				tfcKey = Base64.encodeBase64String(bytes);
			}
			// Removes '/' and '+' from the text; the decimal form has none, so this only changes
			// Base64 output.
			tfcKey = tfcKey.replace("/", "").replace("+", "");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return tfcKey;
	}

	/**
	 * checkConflict is true only when the suite's value is exactly "true".
	 */
	public static Project getProject(SuiteInfo suiteInfo) {
		String sProjectId = suiteInfo.projectId();
		String sProjectName = suiteInfo.getValue("pName");
		return getProject(sProjectId, sProjectName, suiteInfo.scriptDir(), "true".equals(suiteInfo.checkConflict()));
	}

	public static Project getProject(String sProjectId, String sProjectName, String sScriptDir) {
		return getProject(sProjectId, sProjectName, sScriptDir, true);
	}

	/**
	 * A null id becomes "-1", which fails the digits-only test because of its minus sign, so such
	 * calls always load by project name from the filesystem. An all-digit id such as "42" is
	 * looked up in the database unless offline mode is on. A filesystem project also gets its
	 * content loaded and the checkConflict flag stored.
	 */
	public static Project getProject(String sProjectId, String sProjectName, String sScriptDir, boolean checkConflict) {

		if (sProjectId == null) {
			sProjectId = "-1";
		}

		Project project = null;

		if (!(sProjectId.matches("^\\d+$")) || TFCConfig.isOfflineModeEnabled()) {
			sProjectId = sProjectName;
			project = loadProjectFromFilesystem(sProjectId, sScriptDir, checkConflict);
			if (project != null) {
				project.loadContent();
				project.setCheckConflict(checkConflict);
			}
		} else {
			long projectId = Long.parseLong(sProjectId);
			project = Project.find.byId(projectId);
		}

		return project;
	}

	/**
	 * Online projects are queried by id when artifactId is given and otherwise by metadata name,
	 * and the first match or null is returned. Offline projects are read through the engine with
	 * loadArtifactFromFilesystem.
	 */
	public static Artifact getArtifactsByTypeAndName(Project project, ArtifactType type, ArtifactMetadata artifactMatadata, Long artifactId) {
		List<Artifact> artifacts = new ArrayList<Artifact>();
		if (!project.isOffline()) {
			if (artifactId != null) {
				artifacts = Artifact.find.query().where()
						.eq("project.id", project.getId())
						.eq("id", artifactId)
						.eq("type", type)
						.findList();
			} else {
				artifacts = Artifact.find.query().where()
						.eq("project.id", project.getId())
						.eq("name", artifactMatadata.getName())
						.eq("type", type)
						.findList();

			}
			return (artifacts == null || artifacts.isEmpty()) ? null : artifacts.get(0);
		}
		Artifact artifact = Utils.loadArtifactFromFilesystem(project, type, artifactMatadata);
		return artifact;
	}

	/**
	 * Online projects are queried by project id and type; offline projects return whatever
	 * project.getArtifacts holds for that type.
	 */
	public static List<Artifact> getArtifactsByType(Project project, ArtifactType type) {

		List<Artifact> artifacts = new ArrayList<>();

		if (!project.isOffline()) {
			artifacts = Artifact.find.query().where()
					.eq("project.id", project.getId())
					.eq("type", type)
					.findList();
		} else {
			artifacts = project.getArtifacts(type);
		}
		return artifacts;
	}

	/**
	 * Presence of the web controller class means the web application; if Class.forName throws any
	 * Exception, the code is taken to run in Ant playback.
	 */
	private static boolean getIsAntPlayback() {
		try {
			Class.forName("com.veltenia.webapp.controller.ArtifactController");
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public static boolean isAntPlayback() {
		return isAntPlayback;
	}

	/**
	 * Keeps the first value of each multi-valued parameter and drops keys whose array is null or
	 * empty.
	 */
	public static Map<String, String> getParameterMap(Map<String, String[]> paramMap) {

		Map<String, String> map = new HashMap<>();

		for (String key : paramMap.keySet()) {
			String[] value = paramMap.get(key);
			if (value != null && value.length > 0)
				map.put(key, value[0]);
		}
		return map;
	}

	/**
	 * Opens a FileSystem for the URI, with "create" set to "true" so the zip file system provider
	 * may create the archive. If one already exists, the exception is ignored and the field stays
	 * null, so a later call tries again; other failures are printed.
	 */
	public static void createFileSystem(URL res) {

		if (fileSystemObj != null) {
			return;
		}

		try {
			Map<String, String> env = new HashMap<>();
			env.put("create", "true");
			fileSystemObj = FileSystems.newFileSystem(res.toURI(), env);

		} catch (FileSystemAlreadyExistsException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ampersands are escaped first so the entities added by later steps are not escaped again:
	 * "<a>" gives "&lt;a&gt;". A null string throws.
	 */
	public static String escapeStringForHtml(String s) {
		return s
				.replaceAll("&", "&amp;")
				.replaceAll("\"", "&quot;")
				.replaceAll("'", "&#039;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;");
	}

	public static void dumpStackTrace() {
		Thread.dumpStack();
	}

	/**
	 * Same as the six-argument form with no file path.
	 */
	public static List<BaseModel> getArtifactsForMergeConflict(Project project, String artifactType, String artifactName, String compareWith, String envName) {
		return getArtifactsForMergeConflict(project, artifactType, artifactName, compareWith, envName, null);
	}

	/**
	 * Gets both sides of a merge conflict from the engine. The list holds the local and remote
	 * artifacts, left out when the type is "project", followed by the local and remote projects;
	 * any of these may be null. A "{}" or unparsable reply gives an empty list. env is sent only
	 * for "dataset" in any case, and is set on both artifacts when non-blank.
	 */
	public static List<BaseModel> getArtifactsForMergeConflict(Project project, String artifactType, String artifactName, String compareWith, String envName, String filePath) {

		String dirName = project.getDirName();

		Map<String, String> params = new HashMap<>();

		params.put("type", artifactType);
		params.put("pName", dirName);
		params.put("name", artifactName);
		if (compareWith != null) {
			params.put("compareWith", compareWith);
		}

		if (artifactType.equalsIgnoreCase("dataset") && envName != null) {
			params.put("env", envName);
		}

		if (filePath != null) {
			params.put("filePath", filePath);
		}

		String responseJson = makeRestCallToTFCEngine("TFCConnector_getArtifactsForMergeConflict", "POST", null, params, null);

		List<BaseModel> artifacts = new ArrayList<>();

		if (!"{}".equals(responseJson)) {
			NativeObject responseObj = (NativeObject) parseJSON(responseJson);
			if (responseObj == null) {
				return artifacts;
			}

			if (!"project".equals(artifactType)) {
				String localJson = (String) responseObj.get("local");
				String remoteJson = (String) responseObj.get("remote");

				Artifact localArtifact = getArtifactFromJson(localJson, project, artifactName, "RESOLVED");
				Artifact remoteArtifact = getArtifactFromJson(remoteJson, project, artifactName, "RESOLVED");

				if (!Utils.isBlankOrNull(envName)) {
					if (localArtifact != null) {
						localArtifact.setEnv(envName);
					}
					if (remoteArtifact != null) {
						remoteArtifact.setEnv(envName);
					}
				}

				artifacts.add(localArtifact);
				artifacts.add(remoteArtifact);
			}

			String projectLocal = (String) responseObj.get("projectLocal");
			String projectRemote = (String) responseObj.get("projectRemote");

			Project localProjectArtifact = getProjectFromJson(projectLocal, null);
			if (localProjectArtifact != null) {
				localProjectArtifact.loadContent();
			}

			Project remoteProjectArtifact = getProjectFromJson(projectRemote, null);
			if (remoteProjectArtifact != null) {
				remoteProjectArtifact.loadContent();
			}

			artifacts.add(localProjectArtifact);
			artifacts.add(remoteProjectArtifact);

		}

		return artifacts;
	}

	/**
	 * "datasets" in any case is sent as "dataset", and env only when it is not blank after
	 * trimming; only an exact "success" reply is true.
	 */
	public static boolean markArtifactAsResolvedInMetadata(String projectDir, String artifactType, String artifactName, String envName) {
		TFCConfig.getSahiHostAndPort();
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		if (artifactType.equalsIgnoreCase("datasets")) {
			artifactType = "dataset";
		}
		params.put("type", artifactType);
		params.put("name", artifactName);
		if (!isBlankOrNull(envName, true)) {
			params.put("env", envName);
		}

		String marked = makeRestCallToTFCEngine("TFCConnector_markArtifactAsResolvedInMetadata", "POST", null, params, null);

		if (marked != null && marked.equals("success")) {
			return true;
		}
		return false;
	}

	public static String getFLowchartViewType() {
		return Utils.makeRestCallToTFCEngine("TFCConnector_getFlowchartViewType", "GET", null, null, null);
	}

	public static String getFLowchartFilterType() {
		return Utils.makeRestCallToTFCEngine("TFCConnector_getFlowchartFilterType", "GET", null, null, null);
	}

	/**
	 * Get-or-create under the class lock, so the first caller for a key creates the cache and
	 * later callers get the same object.
	 */
	public static synchronized ProjectCache getProjectCache(String key) {
		if (!projectsCache.containsKey(key)) {
			projectsCache.put(key, new ProjectCache());
		}
		return projectsCache.get(key);
	}

	/**
	 * Sends the text as the "key" parameter and returns the engine's reply.
	 */
	public static String encryptMessage(String message) {
		Map<String, String> params = new HashMap<>();
		params.put("key", message);
		return Utils.makeRestCallToTFCEngine("TFCConnector_encryptMessage", "GET", null, params, null);
	}

	/**
	 * Reads extraParameters as properties text and returns its sahi_env value: "a=1" then a line
	 * "sahi_env=qa" gives "qa". No extra parameters, no such key or a read error give "default".
	 */
	public static String getEnvFromSuiteInfo(SuiteInfo suiteInfo) {
		if (suiteInfo.extraParameters() != null) {
			try {
				Properties properties = new Properties();
				properties.load(new StringReader((suiteInfo.extraParameters())));
				if (!properties.containsKey("sahi_env")) {
					return "default";
				} else {
					return (String) properties.get("sahi_env");
				}
			} catch (IOException e) {
				// Ignore
				return "default";
			}
		}
		return "default";
	}

	/**
	 * An empty reply becomes "[]" so callers always get a JSON array text.
	 */
	public static String getAllArtifactUsages(String projectDir) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		String response = Utils.makeRestCallToTFCEngine("TFCConnector_getAllArtifactUsages", "GET", null, params, null);
		if (response == null || response.isEmpty()) {
			response = "[]";
		}
		return response;
	}

	/**
	 * artifactsData is sent as the body; only an exact "success" reply is true.
	 */
	public static boolean deleteArtifacts(String projectDir, String artifactsData, String scriptDir) {
		Map<String, String> params = new HashMap<>();
		params.put("pName", projectDir);
		params.put("scriptDir", scriptDir);
		String deleted = makeRestCallToTFCEngine("TFCConnector_deleteArtifacts", "POST", artifactsData, params, null);

		if(deleted != null && deleted.equals("success")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Calls the engine through com.peldedex.testpaths.Utils rather than this class's
	 * makeRestCallToTFCEngine. Each key of the JSON object becomes a property, and every value
	 * must be a string or the cast fails. A blank or unparsable reply gives empty properties.
	 */
	public static Properties getFlowChartProperties() {
		String responseJson = com.peldedex.testpaths.Utils.makeRestCallToTFCEngine("TFCConnector_getFlowChartProperties", "GET", null, null, null);
		Properties properties = new Properties();
		if(!isBlankOrNull(responseJson, true)) {
			NativeObject responseObj = (NativeObject) parseJSON(responseJson);
			if (responseObj == null) {
				return properties;
			}
			for (Object keyObj: responseObj.keySet()) {
				String key = (String) keyObj;
				String value = (String) responseObj.get(keyObj);
				properties.setProperty(key,value);
			}
		}
		return properties;
	}	
}
