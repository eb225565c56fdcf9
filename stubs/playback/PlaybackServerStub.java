/*
 * Stand-in of the playback server. The real playback server is a host program that drives
 * browsers; it is not rebuilt here. This plain stand-in (JDK HTTP server on 127.0.0.1) answers
 * every call the project makes under /_s_/dyn/, without any browser:
 * - stopserver: stops this instance.
 * - in.co.torlevia.command.Master_*: checkAvailableBrowsers, runNonDistributed, runDistributed,
 *   runDistributedLoad, getStatus, remove, addNodes (register nodes), kill. A run reads the suite
 *   file it names under the scripts folder and ends SUCCESS when every script it lists, and those
 *   of the suites it lists, exists there; FAILURE otherwise, and for a run that names no suite
 *   (the missing entries are written to failedSuitePath when given).
 * - pro/Synchronizer_saveFile (unzips the posted zip into destFolder), pro/Synchronizer_getFolder
 *   (sends a zip of a folder), pro/Synchronizer_delete (deletes a file or folder),
 *   Configuration_reinitialize, pro/Worker_getNodeInfo.
 * Relative paths resolve against the base dir; the scripts folder is scriptsPathMaster when the
 * request names one, else <baseDir>/scripts. Several instances on different ports stand for nodes.
 * Start: java -cp target/classes playback.PlaybackServerStub <port> [baseDir]
 * (or -Dplayback.port / -Dplayback.dir). Port 0 picks a free port.
 */
package playback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PlaybackServerStub {
	private static final String CMD = "/_s_/dyn/in.co.torlevia.command.Master_";
	private final File baseDir;
	private final HttpServer server;
	private final Map<String, Run> runs = new ConcurrentHashMap<>();
	/** How long a run stays RUNNING before its status is final (-Dplayback.runMillis). */
	public volatile long runMillis = Long.getLong("playback.runMillis", 300);
	private final List<String> browsers = Arrays.asList(System.getProperty("playback.browsers", "firefox,chrome,ie,edge,safari").split(","));
	private volatile int reinitializeCount;

	/** State of one suite run on this master. */
	public static class Run {
		public final String suiteId, userDefinedId, finalStatus;
		public final List<String> nodes = new ArrayList<>();
		final long finishAt;
		volatile boolean killed;

		Run(String suiteId, String userDefinedId, String finalStatus, long finishAt) {
			this.suiteId = suiteId;
			this.userDefinedId = userDefinedId;
			this.finalStatus = finalStatus;
			this.finishAt = finishAt;
		}

		String status() {
			return killed ? "USER_ABORTED" : System.currentTimeMillis() < finishAt ? "RUNNING" : finalStatus;
		}
	}

	public PlaybackServerStub(int port, File baseDir) throws IOException {
		this.baseDir = baseDir.getAbsoluteFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/_s_/dyn/", this::handle);
	}

	public PlaybackServerStub start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The suite run known under a suite id or user defined id, or null. */
	public Run run(String id) {
		for (Run run : runs.values()) {
			if (id.equals(run.suiteId) || id.equals(run.userDefinedId)) return run;
		}
		return null;
	}

	public int getReinitializeCount() {
		return reinitializeCount;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		byte[] body = new byte[0];
		int code = 200;
		try {
			if (path.equals("/_s_/dyn/stopserver")) {
				new Thread(() -> server.stop(1)).start();
			} else if (path.equals("/_s_/dyn/Configuration_reinitialize")) {
				reinitializeCount++;
			} else if (path.equals("/_s_/dyn/pro/Worker_getNodeInfo")) {
				body = ("{\"port\":" + getPort() + "}").getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/_s_/dyn/pro/Synchronizer_saveFile")) {
				unzip(ex.getRequestBody(), resolve(q.get("destFolder")));
			} else if (path.equals("/_s_/dyn/pro/Synchronizer_getFolder")) {
				body = zip(resolve(q.get("folder")), q.get("ignorePattern"));
			} else if (path.equals("/_s_/dyn/pro/Synchronizer_delete")) {
				delete(resolve(q.get("path")));
			} else if (path.startsWith(CMD)) {
				body = master(path.substring(CMD.length()), q).getBytes(StandardCharsets.UTF_8);
			} else {
				code = 404;
			}
		} catch (Exception e) {
			code = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private String master(String command, Map<String, String> q) throws IOException {
		String id = q.getOrDefault("suiteId", q.get("userDefinedId"));
		Run run = id == null ? null : run(id);
		switch (command) {
		case "checkAvailableBrowsers":
			String browser = q.get("browserType");
			return browser == null || browser.isEmpty() || browsers.contains(browser) ? "" : "Browser " + browser + " is not available";
		case "runNonDistributed":
		case "runDistributed":
		case "runDistributedLoad":
			String status = q.containsKey("browserStatus") ? "FAILURE" : play(q);
			Run r = new Run(q.get("suiteId"), q.get("userDefinedId"), status, System.currentTimeMillis() + runMillis);
			if (q.get("nodes") != null) r.nodes.addAll(Arrays.asList(q.get("nodes").split("[,|]")));
			runs.put(q.get("suiteId"), r);
			return "true";
		case "getStatus":
			return run == null ? "FAILURE" : run.status();
		case "remove":
			if (run != null) runs.remove(run.suiteId);
			return "true";
		case "addNodes":
			if (run == null) return "false";
			run.nodes.addAll(Arrays.asList(q.get("nodes").split("[,|]")));
			return "true";
		case "kill":
			if (run == null) return "false";
			run.killed = true;
			return "true";
		default:
			throw new IOException("unknown command " + command);
		}
	}

	/**
	 * SUCCESS when the run names its suite, the suite (and noise, for a load run) exists and so does
	 * every script it lists, in listed suites too.
	 */
	private String play(Map<String, String> q) throws IOException {
		File scripts = q.get("scriptsPathMaster") != null ? resolve(q.get("scriptsPathMaster")) : new File(baseDir, "scripts");
		List<String> missing = new ArrayList<>();
		for (String key : new String[] {"suitePath", "noisePath"}) {
			String name = q.get(key);
			if (name == null || name.isEmpty()) {
				if (key.equals("suitePath")) missing.add("(no suite)");
				continue;
			}
			check(new File(name).isAbsolute() ? new File(name) : new File(scripts, name), name, missing);
		}
		String failed = q.get("failedSuitePath");
		if (!missing.isEmpty() && failed != null) {
			File f = new File(failed).isAbsolute() ? new File(failed) : new File(scripts, failed);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), missing);
		}
		return missing.isEmpty() ? "SUCCESS" : "FAILURE";
	}

	/** Adds name to missing when the file does not exist, else checks the entries of a suite in turn. */
	private static void check(File file, String name, List<String> missing) throws IOException {
		if (!file.isFile()) {
			missing.add(name);
			return;
		}
		if (!name.endsWith(".suite") && !name.endsWith(".dd.csv")) return;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// A data-driven suite may quote its cells ("#script","tags",...).
			line = line.trim().replaceFirst("^\"([^\"]*)\"", "$1");
			if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;
			String entry = line.split(name.endsWith(".dd.csv") ? "," : "\\s+")[0].trim();
			check(new File(entry).isAbsolute() ? new File(entry) : new File(file.getParentFile(), entry), entry, missing);
		}
	}

	private File resolve(String path) {
		File f = new File(path);
		return f.isAbsolute() ? f : new File(baseDir, path);
	}

	private static Map<String, String> params(String rawQuery) {
		Map<String, String> map = new HashMap<>();
		if (rawQuery == null) return map;
		for (String pair : rawQuery.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0 && i < pair.length() - 1) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void unzip(InputStream in, File dest) throws IOException {
		Path base = dest.toPath().toAbsolutePath().normalize();
		try (ZipInputStream zis = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
				Path target = base.resolve(e.getName()).normalize();
				if (e.isDirectory() || !target.startsWith(base)) continue;
				Files.createDirectories(target.getParent());
				Files.copy(zis, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static byte[] zip(File folder, String ignorePattern) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder.toPath())) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				if (ignorePattern != null && p.toString().replace('\\', '/').matches(ignorePattern)) continue;
				zos.putNextEntry(new ZipEntry(folder.toPath().relativize(p).toString().replace('\\', '/')));
				Files.copy(p, zos);
				zos.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void delete(File f) throws IOException {
		if (!f.exists()) return;
		try (Stream<Path> paths = Files.walk(f.toPath())) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("playback.port", 9999);
		File dir = new File(args.length > 1 ? args[1] : System.getProperty("playback.dir", "."));
		PlaybackServerStub stub = new PlaybackServerStub(port, dir).start();
		System.out.println("Playback server stand-in on 127.0.0.1:" + stub.getPort() + ", base dir " + stub.baseDir);
	}
}
