/*
 * Tests the project-file service and its H2 metadata store on a fresh copy of the test scripts
 * folder for each test. setUp copies the scripts, copies the metadata table script out of the
 * classpath into the shop project's temp folder, and initialises FlowchartsMetadataDB before any
 * test reads metadata. The tests build and refresh the metadata with refreshFileMetadata and query
 * it through FlowchartsMetadata. They call the JSON-returning service methods of TFCProjectUtils
 * with string maps built by params, watch the folder with FlowchartsVisitor, and run the start-up
 * job that shortens long dataset names.
 */
package in.co.torlevia.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import in.co.torlevia.metadata.FlowchartsMetadata;
import in.co.torlevia.metadata.FlowchartsMetadataDB;
import in.co.torlevia.metadata.FlowchartsVisitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * The project-file service on a copy of the "shop" project (scripts/flowchartsdata/shop): a
 * flowchart, a keyword, datasets in the envs default and prod, prod/users.csv in git conflict,
 * and a prod dataset whose file name is too long.
 */
public class ProjectFilesJobsTest {
	/**
	 * Longer than 99 characters before ".csv", so the start-up job renames it to its first 99
	 * characters plus "_1.csv".
	 */
	private static final String LONG_NAME = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx.csv";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both hold forward-slash paths, so the "/"-joined paths and the filePath the service reports
	 * can be compared as strings.
	 */
	private String scriptsDir;
	private String projectDir;

	@Before
	public void setUp() throws Exception {
		File scripts = tmp.newFolder("scripts");
		FileUtils.copyDir(new File(Configuration.getAbsoluteTestDataPath("scripts")), scripts);
		scriptsDir = Utils.makePathOSIndependent(scripts.getAbsolutePath());
		projectDir = scriptsDir + "/flowchartsdata/shop";
		// as RunSahiTask.setSuiteFromTFC: the table script is copied out of the jar and the database
		// kept in the project's temp folder (the first init in this JVM wins)
		File sql = new File(projectDir + "/temp/create_fc_metadata_tables_h2.sql");
		sql.getParentFile().mkdirs();
		// getResourceAsStream gives null if the script is not on the classpath, and Files.copy
		// then throws; REPLACE_EXISTING lets each test's setUp overwrite the file.
		try (InputStream in = FileUtils.class.getClassLoader().getResourceAsStream("create_fc_metadata_tables_h2.sql")) {
			Files.copy(in, sql.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// In H2, DB_CLOSE_DELAY=1 keeps the database open for one second after its last connection
		// closes, and IGNORECASE=TRUE makes text comparisons case-insensitive.
		FlowchartsMetadataDB.init("jdbc:h2:" + projectDir + "/temp/flowcharts_metadata_db;DB_CLOSE_DELAY=1;IGNORECASE=TRUE;", "org.h2.Driver", "sa", "",
				"h2", sql.getAbsolutePath(), "2025-06-01 00:00:00");
	}

	@Test
	public void buildAndRefreshMetadata() throws Exception {
		TFCProjectUtils.refreshFileMetadata(projectDir);
		FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir);
		// Five records for the copied project's files; the flowchart's info is the JSON of its
		// UID.
		assertEquals(5, metadata.getMetadataRecordsCount());
		assertEquals(Utils.toJSON(Map.of("flowChartUID", "fcUID_shop")), metadata.getInfo("FLOWCHART", "flow1", null));
		assertEquals("datasets/prod/users.csv", metadata.getFilePathForArtifact("DATASETS", "users.csv", "prod"));
		// The same dataset name is tracked per env: the prod copy is unmerged, the default copy
		// resolved, and the project has one conflict in total.
		assertEquals("UNMERGED", metadata.getConflictTypeForArtifact("DATASETS", "users.csv", "prod"));
		assertEquals("RESOLVED", metadata.getConflictTypeForArtifact("DATASETS", "users.csv", "default"));
		assertEquals(1, metadata.getMergeConflictCount());

		// a refresh reads the changed file again
		Path flow = new File(projectDir, "flowcharts/flow1.flowchart.json").toPath();
		// Gives flow1 a new UID, so the refresh has changed content to read.
		Files.write(flow, "{\"name\": \"flow1\", \"content\": {\"flowChartUID\": \"fcUID_new\"}}".getBytes(StandardCharsets.UTF_8));
		TFCProjectUtils.refreshFileMetadata(projectDir);
		assertEquals(TFCProjectUtils.getMD5Hash(flow), metadata.getMD5HashForArtifact("FLOWCHART", "flow1", null));
		// The record is updated in place: the hash now matches the new file and the count stays at
		// five.
		assertEquals(5, metadata.getMetadataRecordsCount());
	}

	@Test
	public void projectFileService() throws Exception {
		TFCProjectUtils service = TFCProjectUtils.getInstance(scriptsDir);
		// The service answers in JSON text, which parseJSON turns into Rhino NativeArray and
		// NativeObject values; "refresh" set to "true" asks for the project list to be rebuilt.
		NativeArray projects = (NativeArray) TFCProjectUtils.parseJSON(service.getFilesystemProjects(params("refresh", "true")));
		assertEquals(1, projects.size());
		NativeObject project = (NativeObject) TFCProjectUtils.parseJSON(service.getFileSystemProjectByName(params("pName", "shop")));
		assertEquals(projectDir, project.get("filePath"));
		assertEquals("true", project.get("hasEnvs"));
		// The "project" field is itself a JSON string, so it is parsed a second time.
		assertEquals("shop", ((NativeObject) TFCProjectUtils.parseJSON((String) project.get("project"))).get("title"));

		assertEquals("[\"flow1\"]", service.getAllArtifactNamesOfType(params("pName", "shop", "type", "flowchart")));
		NativeObject all = (NativeObject) TFCProjectUtils.parseJSON(service.getAllArtifactNames(params("pName", "shop")));
		assertTrue(((NativeObject) ((NativeObject) all.get("datasets")).get("prod")).containsKey("users.csv"));
		assertTrue(service.getArtifactMetadata(params("pName", "shop", "type", "FLOWCHART", "name", "flow1")).contains("flowcharts/flow1.flowchart.json"));

		// an env dataset in conflict is read as our side
		NativeObject prodUsers = (NativeObject) TFCProjectUtils.parseJSON(service.getArtifactFromFilesystem(params("pName", "shop", "type", "dataset", "name", "users.csv", "env", "prod")));
		assertEquals("UNMERGED", prodUsers.get("conflictType"));
		assertEquals("\"user\\nbob\\n\"", prodUsers.get("fileData"));
		NativeObject sides = (NativeObject) TFCProjectUtils.parseJSON(service.getArtifactsForMergeConflict(params("pName", "shop", "type", "dataset", "name", "users.csv", "env", "prod")));
		assertEquals("\"user\\ncid\\n\"", sides.get("remote"));

		assertEquals("true", service.isEnvsHaveMergeConflict(params("pName", "shop", "type", "dataset")));
		Map<String, String> verify = params("pName", "shop", "type", "dataset", "name", "users.csv", "env", "prod");
		assertEquals("UNMERGED", service.verifyFileConflictType(verify));
		// Writing our side's content over the conflicted file makes the next verify read the disk
		// again and report RESOLVED, which also clears the env-wide conflict flag.
		Files.write(new File(projectDir, "datasets/prod/users.csv").toPath(), "user\nbob\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("RESOLVED", service.verifyFileConflictType(verify));
		assertEquals("false", service.isEnvsHaveMergeConflict(params("pName", "shop", "type", "dataset")));

		String saved = service.saveScriptToFilesystem(params("pName", "shop", "name", "flow1", "tfcKey", "k1", "isSuite", "false", "isProjectSuite", "false", "content", "_log(1);"));
		// The returned path is relative to the scripts folder and lies under
		// temp/generated/<tfcKey>/<name>.flowcharts.sah.
		assertEquals("flowchartsdata/shop/temp/generated/k1/flow1.flowcharts.sah", saved);
		assertEquals("_log(1);", Utils.readFileAsString(scriptsDir + "/" + saved));
		// A tfcKey of "../.." is refused with "failure" instead of giving a path outside the
		// generated folder.
		assertEquals("failure", service.saveScriptToFilesystem(params("pName", "shop", "name", "x", "tfcKey", "../..", "content", "")));
	}

	@Test
	public void keepMetadataInStepWithTheDisk() throws Exception {
		TFCProjectUtils.refreshFileMetadata(projectDir);
		FlowchartsMetadata metadata = new FlowchartsMetadata(projectDir);
		// true when the watch service started; the finally block below always clears it, so a
		// failed assertion leaves no watches registered.
		assertTrue(FlowchartsVisitor.initializeWatches(scriptsDir));
		try {
			// The walker registers the project's folders in the background: a new probe keyword is
			// moved in (never half written, never removed) until one is seen, then the watch is live.
			long end = System.currentTimeMillis() + 20000;
			// At i = 0 the check asks for "Probe-1", which is never written, so at least one probe
			// is moved in; the loop ends once the most recent probe shows up in the metadata.
			for (int i = 0; !metadata.checkIfArtifactExists("KEYWORD", "Probe" + (i - 1)) && System.currentTimeMillis() < end; i++) {
				moveIn("Probe" + i);
				Thread.sleep(300);
			}
			// a keyword file that is gone before it is read, and more changes at once than the watch queues, stop no watching
			Path gone = Files.createSymbolicLink(new File(projectDir, "keywords/Gone.keyword.json").toPath(), new File(projectDir, "nosuch").toPath());
			// Moved in back to back with no pause, so the changes arrive in one burst.
			for (int i = 0; i < 1000; i++) {
				moveIn("Bulk" + i);
			}
			File keyword = moveIn("Pay");
			while (!metadata.checkIfArtifactExists("KEYWORD", "Pay") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertEquals("keywords/Pay.keyword.json", metadata.getFilePathForArtifact("KEYWORD", "Pay", null));
			Files.delete(gone);
			keyword.delete();
			// After the file is removed, its record must disappear as well, showing the watch is
			// still live.
			while (metadata.getFilePathForArtifact("KEYWORD", "Pay", null) != null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertNull(metadata.getFilePathForArtifact("KEYWORD", "Pay", null));
		} finally {
			FlowchartsVisitor.clearAllWatches();
		}

		// the start-up job cuts the long dataset name in its env folder and records the full name
		String roots = System.getProperty("scripts.dirs");
		System.setProperty("scripts.dirs", scriptsDir);
		try {
			TFCProjectUtils.truncateLongArtifactNamesForFlowcharts();
		} finally {
			if (roots == null) System.clearProperty("scripts.dirs"); else System.setProperty("scripts.dirs", roots);
		}
		String truncated = LONG_NAME.substring(0, 99) + "_1.csv";
		assertFalse(new File(projectDir, "datasets/prod/" + LONG_NAME).exists());
		assertTrue(new File(projectDir, "datasets/prod/" + truncated).exists());
		// The full name is recorded under the key "prod/<truncated name>".
		assertEquals(LONG_NAME, TFCProjectUtils.getTruncatedDatasetNamesFromProject(new File(projectDir).toPath()).get("prod/" + truncated));
		assertNotNull(metadata.getArtifactByFilePath("DATASETS", "datasets/prod/" + truncated));
		assertNull(metadata.getArtifactByFilePath("DATASETS", "datasets/prod/" + LONG_NAME));
		// after a full build, which names it by its full name, a later start-up still verifies the project
		TFCProjectUtils.refreshFileMetadata(projectDir);
		// Must finish without throwing after the full build has named the file by its full name.
		TFCProjectUtils.verifyMetadata(projectDir, null, true);
	}

	private File moveIn(String keywordName) throws IOException {
		File keyword = new File(projectDir, "keywords/" + keywordName + ".keyword.json");
		// Written elsewhere first and then moved with ATOMIC_MOVE, so the watcher only ever sees a
		// complete file.
		Path written = Files.write(tmp.newFile().toPath(), ("{\"name\": \"" + keywordName + "\", \"content\": {}}").getBytes(StandardCharsets.UTF_8));
		Files.move(written, keyword.toPath(), StandardCopyOption.ATOMIC_MOVE);
		return keyword;
	}

	/**
	 * Takes key-value pairs in order; with an odd count the last key makes kv[i + 1] throw, and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> params(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}
}
