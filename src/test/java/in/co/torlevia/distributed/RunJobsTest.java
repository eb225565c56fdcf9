/*
 * Runs the Ant targets, command-line mains and BuildUtils calls that start, distribute, sync,
 * retry, kill and stop runs against three PlaybackServerStub servers: a master and two nodes, each
 * with its own base folder. setUp copies the runner resources into a temporary folder, points
 * scripts.dirs at the copied scripts and starts the servers; tearDown restores the property and
 * stops all three. The tests check the Ant properties a run sets, the files that reach each base
 * folder, the messages the runners log and what the master server recorded.
 */
package in.co.torlevia.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.sf.torlevia.util.BuildUtils;
import net.sf.torlevia.util.FileUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import playback.PlaybackServerStub;

/**
 * The run jobs, each from its start, against playback-server stand-ins on 127.0.0.1: one master
 * and two nodes, each with its own base dir. The scripts are a copy of src/test/resources/runner.
 */
public class RunJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File runner, scripts;
	/**
	 * Index 0 is the master's base folder and indexes 1 and 2 are the nodes'; the node checks loop
	 * over 1 and 2.
	 */
	private File[] bases = new File[3];
	private PlaybackServerStub master, node1, node2;
	private String scriptRoots;

	@Before
	public void setUp() throws Exception {
		runner = tmp.newFolder("runner");
		// The runner folder is found through its build.xml on the classpath; toURI keeps the path
		// usable when it contains spaces or escaped characters.
		FileUtils.copyDir(new File(getClass().getResource("/runner/build.xml").toURI()).getParentFile(), runner);
		scripts = new File(runner, "scripts");
		// Files are zipped only from the script roots.
		scriptRoots = System.getProperty("scripts.dirs");
		System.setProperty("scripts.dirs", scripts.getPath());
		PlaybackServerStub[] stubs = new PlaybackServerStub[3];
		for (int i = 0; i < 3; i++) {
			bases[i] = tmp.newFolder("server" + i);
			// Each server is built with port 0 and gets its own base folder; the tests read the
			// actual port back with getPort.
			stubs[i] = new PlaybackServerStub(0, bases[i]).start();
		}
		master = stubs[0];
		node1 = stubs[1];
		node2 = stubs[2];
	}

	@After
	public void tearDown() {
		if (scriptRoots == null) System.clearProperty("scripts.dirs");
		else System.setProperty("scripts.dirs", scriptRoots);
		for (PlaybackServerStub stub : new PlaybackServerStub[] {master, node1, node2}) stub.stop();
	}

	@Test
	public void testRunSuiteFromAnt() throws Exception {
		Project project = antProject();
		project.executeTarget("run");
		// A passing run leaves run.failed unset and records the report id of the first suite.
		assertNull(project.getProperty("run.failed"));
		assertNotNull(project.getProperty("firstRunSuiteReportId"));

		project.executeTarget("run-failing");
		assertEquals("true", project.getProperty("run.failed"));
		// A failing run lists its failed scripts in a new suite, broken_failed_.suite, whose first
		// line is missing.sah.
		assertEquals("missing.sah", Files.readAllLines(new File(scripts, "broken_failed_.suite").toPath()).get(0));
		try {
			project.executeTarget("run-halting");
			fail("haltOnFailure");
		} catch (BuildException e) {
			// With halting on, the failure arrives as a BuildException whose message is the run
			// status.
			assertEquals("FAILURE", e.getMessage());
		}

		project.executeTarget("stop");
		// Gives the master time to shut down; after that the node-info URL is expected to return
		// null.
		Thread.sleep(1500);
		assertNull(net.sf.torlevia.util.Utils.readURL("http://127.0.0.1:" + master.getPort() + "/_s_/dyn/pro/Worker_getNodeInfo"));
	}

	@Test
	public void testDistributedRunFromAnt() throws Exception {
		Project project = antProject();
		project.executeTarget("drun");
		assertNull(project.getProperty("drun.failed"));
		for (int i = 1; i < 3; i++) {
			File copied = new File(bases[i], "copied");
			for (String file : new String[] {"demo.suite", "a.sah", "sub/b.sah", "inc/common.sah", "data/users.csv", "snippets/s.sah"}) {
				// Each node gets the suite, its scripts in subfolders, its includes, data files
				// and snippets; the file name is the assertion message.
				assertTrue(file, new File(copied, file).isFile());
			}
			// Files the suite does not reference are not copied.
			assertFalse(new File(copied, "unused.sah").exists());
		}
	}

	@Test
	public void testCommandLineRunners() throws Exception {
		// Handlers go on before main runs, so every message the runners log is collected.
		List<String> log = capture(DSahiRunner.class, DLoadRunner.class);
		String port = String.valueOf(master.getPort());
		// "firefox+opera" runs the suite once per browser, and each browser's status is logged as
		// "<browser>: <status>".
		DSahiRunner.main(new String[] {"-host", "127.0.0.1", "-port", port, "-browserDeviceParams", "firefox+opera", "-suite", "demo.suite",
				"-scriptsPathMaster", scripts.getPath(), "-userDefinedId", "cli"});
		assertTrue(log.toString(), log.contains("firefox: SUCCESS"));
		assertTrue(log.toString(), log.contains("opera: FAILURE"));

		DLoadRunner.main(new String[] {"-host", "127.0.0.1", "-port", port, "-subject", "a.sah", "-noise", "unused.sah",
				"-scriptsPathMaster", scripts.getPath()});
		// The final logged message is the load run's overall status.
		assertEquals("SUCCESS", log.get(log.size() - 1));
	}

	@Test
	public void testSyncMain() throws Exception {
		// Nodes are given as host:port entries separated by "|".
		String nodes = "127.0.0.1:" + node1.getPort() + "|127.0.0.1:" + node2.getPort();
		String config = new File(runner, "config").getPath();
		// The first sync copies only what demo.suite uses into stage/suite1, plus autoheal data
		// and config under temp/staging/config/suite1. The second copies the whole folder into
		// "all", minus paths matching the ignore pattern, with config under temp/config.
		DSync.main(new String[] {"-nodes", nodes, "-originFolder", scripts.getPath(), "-destFolder", "stage/suite1", "-suitePath", "demo.suite",
				"-syncConfig", "true", "-configFolder", config, "-isAutohealEnabled", "true"});
		DSync.main(new String[] {"-nodes", nodes, "-originFolder", scripts.getPath(), "-destFolder", "all", "-ignorePattern", ".*ignored.*",
				"-syncConfig", "true", "-configFolder", config});
		for (int i = 1; i < 3; i++) {
			File suite1 = new File(bases[i], "stage/suite1");
			assertTrue(new File(suite1, "inc/common.sah").isFile());
			assertTrue(new File(suite1, "data/users.csv").isFile());
			assertFalse(new File(suite1, "unused.sah").exists());
			assertTrue(new File(suite1, "autoheal/a.sah.json").isFile());
			assertTrue(new File(bases[i], "temp/staging/config/suite1/email.properties").isFile());

			File all = new File(bases[i], "all");
			assertTrue(new File(all, "unused.sah").isFile());
			assertFalse(new File(all, "ignored").exists());
			assertTrue(new File(bases[i], "temp/config/email.properties").isFile());
		}
		// node1 is reinitialised once across the two syncs.
		assertEquals(1, node1.getReinitializeCount());
	}

	@Test
	public void testBuildUtils() throws Exception {
		String port = String.valueOf(master.getPort());
		Map<String, String> props = new HashMap<String, String>();
		props.put("host", "127.0.0.1");
		props.put("port", port);
		props.put("suite", "broken.suite");
		props.put("browser", "firefox");
		props.put("scriptsPathMaster", scripts.getPath());
		BuildUtils buildUtils = new BuildUtils();
		// broken.suite fails because missing.sah does not exist; once that file is created, the
		// retry succeeds.
		assertEquals("FAILURE", buildUtils.execute(props));
		Files.write(new File(scripts, "missing.sah").toPath(), "_log('now here');".getBytes());
		props.put("haltonfailure", "true");
		assertEquals("SUCCESS", buildUtils.retry(props));

		Map<String, String> sync = new HashMap<String, String>();
		sync.put("originFolder", scripts.getPath());
		sync.put("destFolder", "stage/s1");
		sync.put("suitePath", "demo.suite");
		BuildUtils.syncSuiteToMaster(false, "127.0.0.1", port, sync);
		// The suite sync writes into the master's base folder, keeping subfolders such as sub/.
		assertTrue(new File(bases[0], "stage/s1/sub/b.sah").isFile());
		Files.createDirectories(new File(bases[0], "logs/html").toPath());
		Files.write(new File(bases[0], "logs/html/index.html").toPath(), "<html/>".getBytes());
		File pulled = tmp.newFolder("pulled");
		// With "html:logs" and a master file at logs/html/index.html, the file arrives at
		// pulled/html/index.html.
		BuildUtils.pullOfflineLogsFromMaster("127.0.0.1", port, null, Arrays.asList(pulled.getPath()), "html:logs");
		assertTrue(new File(pulled, "html/index.html").isFile());
		Map<String, String> delete = new HashMap<String, String>();
		delete.put("scriptDir", "stage");
		delete.put("filePath", "s1");
		BuildUtils.deleteSuiteFromMasterStaging("127.0.0.1", port, delete);
		assertFalse(new File(bases[0], "stage/s1").exists());

		// Keeps the master's run going for 60 seconds, long enough to register nodes and kill it
		// before it ends on its own.
		master.runMillis = 60000;
		props.put("suite", "demo.suite");
		props.put("userDefinedId", "nightly");
		props.remove("haltonfailure");
		// The lambda can only write to an effectively final holder, so a one-element array carries
		// the status back; execute blocks until the run ends, which is why it runs on its own
		// thread.
		String[] status = new String[1];
		Thread run = new Thread(() -> {
			try {
				status[0] = new BuildUtils().execute(props);
			} catch (Exception e) {
				status[0] = e.toString();
			}
		});
		run.start();
		while (master.run("nightly") == null) Thread.sleep(50);
		Map<String, String> args = new HashMap<String, String>();
		args.put("masterhost", "127.0.0.1");
		args.put("masterport", port);
		args.put("userDefinedId", "nightly");
		args.put("nodes", "127.0.0.1:" + node1.getPort());
		BuildUtils.registerNodes(args);
		// The registered node list holds just the one node that was passed.
		assertEquals(Collections.singletonList("127.0.0.1:" + node1.getPort()), master.run("nightly").nodes);
		BuildUtils.kill(args);
		// Waits up to 10 seconds; the killed run is expected to end with USER_ABORTED.
		run.join(10000);
		assertEquals("USER_ABORTED", status[0]);
	}

	private Project antProject() {
		Project project = new Project();
		project.init();
		project.setBasedir(runner.getPath());
		// The build file reads the three server ports from these user properties.
		project.setUserProperty("sahi.port", String.valueOf(master.getPort()));
		project.setUserProperty("node1.port", String.valueOf(node1.getPort()));
		project.setUserProperty("node2.port", String.valueOf(node2.getPort()));
		ProjectHelper.configureProject(project, new File(runner, "build.xml"));
		return project;
	}

	// java.util.logging keeps loggers weakly: hold them until the classes' own static loggers do.
	private static final List<Logger> capturedLoggers = new ArrayList<Logger>();

	private static List<String> capture(Class<?>... classes) {
		// Synchronized because handlers may publish from the runners' own threads; getMessage
		// keeps the raw message text without formatting its parameters.
		List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		for (Class<?> c : classes) {
			Logger logger = Logger.getLogger(c.getName());
			capturedLoggers.add(logger);
			logger.addHandler(new Handler() {
				public void publish(LogRecord record) { messages.add(record.getMessage()); }
				public void flush() {}
				public void close() {}
			});
		}
		return messages;
	}
}
