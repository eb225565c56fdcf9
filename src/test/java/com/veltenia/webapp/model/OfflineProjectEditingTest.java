/*
 * Drives offline project editing end to end through the model classes and Utils against a
 * temporary scripts folder. Projects, flowcharts, per-environment datasets and keywords are
 * created, renamed and deleted, and the tests check both the files under flowchartsdata and the
 * usage and conflict metadata held in an in-memory H2 database. The class setup runs once before
 * any test, pointing the scripts.dirs property and the metadata database at the temporary folder.
 * All tests therefore share one folder and one database, and each test uses its own project names.
 */
package com.veltenia.webapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.peldedex.testpaths.ArtifactComposite;
import com.peldedex.testpaths.ArtifactCompositeFactory;
import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.ArtifactUsage;
import com.peldedex.testpaths.ArtifactUsageUtils;
import com.peldedex.valai.core.model.BaseModel;
import com.peldedex.valai.core.util.Utils;
import com.veltenia.webapp.misc.UsageHelper;

import in.co.torlevia.metadata.FlowchartsMetadataDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Offline projects edited through the models; in Ant playback each file-system call reaches the
 * project-file service in this JVM, which keeps its metadata and usage index in an H2 database.
 */
public class OfflineProjectEditingTest {
	/**
	 * A class rule keeps the folder for the whole class, so the static setup can use it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Expected paths in the assertions are built from this value.
	 */
	private static String scriptDir;

	/**
	 * A minimal flowchart: action n1 uses the keyword text "Login $user", and state n2 sets
	 * $user.exists. Tests replace the action text to vary it.
	 */
	private static final String FLOW = "{\"nodesMap\":{"
			+ "\"n1\":{\"id\":\"n1\",\"nodeType\":\"action\",\"content\":\"Login $user\",\"branches\":[\"n2\"]},"
			+ "\"n2\":{\"id\":\"n2\",\"nodeType\":\"state\",\"content\":\"$user.exists=true\",\"branches\":[]}},"
			+ "\"positions\":{\"n1\":{\"left\":0,\"top\":0},\"n2\":{\"left\":0,\"top\":100}}}";

	@BeforeClass
	public static void selectScriptDir() throws Exception {
		// The canonical form with forward slashes lets string comparisons against paths returned
		// by the code match on any OS.
		scriptDir = tmp.getRoot().getCanonicalPath().replace('\\', '/');
		System.setProperty("scripts.dirs", scriptDir);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so metadata
		// written by one test is still there in later ones.
		FlowchartsMetadataDB.init("jdbc:h2:mem:offlineprojects;DB_CLOSE_DELAY=-1", "org.h2.Driver", "sa", "", "h2",
				Configuration.getAbsolutePath("config/db/"), Configuration.getVersionTimeStamp());
		new File(scriptDir, "flowchartsdata").mkdirs();
		// The result is reported as the string "success" or "failure".
		assertEquals("success", Utils.setCurrentScriptDir(scriptDir));
	}

	private static File projectDir(String name) {
		return new File(scriptDir, "flowchartsdata/" + name);
	}

	/**
	 * Saves a new offline project and makes one datasets folder per given env name. It then
	 * returns the project reloaded from the file system rather than the object that was saved.
	 */
	private static Project newProject(String title, String... envs) {
		Project project = new Project();
		project.setTitle(title);
		project.setDescription("");
		project.setOffline(true);
		project.save();
		for (String env : envs) {
			new File(projectDir(title), "datasets/" + env).mkdirs();
		}
		return Utils.loadProjectFromFilesystem(title);
	}

	/**
	 * Builds an unsaved artifact with id -1; callers then save it, which writes a file whose place
	 * depends on the type and name.
	 */
	private static Artifact artifact(Project project, ArtifactType type, String name, String content) {
		Artifact artifact = new Artifact();
		artifact.setId(-1L);
		artifact.setProject(project);
		artifact.setType(type);
		artifact.setName(name);
		artifact.setContent(content);
		return artifact;
	}

	@Test
	public void offlineProjectIsCreatedRenamedAndDeleted() throws Exception {
		assertEquals("success", Utils.canCreateFilesystemProject("Shop"));
		Project project = new Project();
		project.setTitle("Shop");
		project.setDescription("two\nlines");
		project.setOffline(true);
		project.save();
		// An offline project lives at its title under flowchartsdata, and once it exists the same
		// name can no longer be created.
		assertEquals(scriptDir + "/flowchartsdata/Shop", project.getFilePath());
		assertNotEquals("success", Utils.canCreateFilesystemProject("Shop"));

		Project loaded = Utils.loadProjectFromFilesystem("Shop");
		// The multi-line description survives the save and reload.
		assertEquals("two\nlines", loaded.getDescription());
		loaded.setTitle("Shop renamed");
		// Updating a changed title moves the project: the old folder no longer exists afterwards.
		loaded.update();
		assertFalse(projectDir("Shop").exists());
		assertEquals("Shop renamed", Utils.loadProjectFromFilesystem("Shop renamed").getTitle());

		assertTrue(loaded.delete());
		assertFalse(projectDir("Shop renamed").exists());
	}

	@Test
	public void artifactsAreSavedRenamedAndDeletedWithEnvDatasets() throws Exception {
		// Env folders are made for default and prod; the rename checks below show that a dataset
		// saved with no env goes to default.
		Project project = newProject("Store", "default", "prod");
		Artifact flow = artifact(project, ArtifactType.FLOWCHART, "login", FLOW);
		flow.save();
		flow.setContent(FLOW.replace("Login $user", "Log in $user"));
		flow.update();
		// The update rewrote flowcharts/<name>.flowchart.json with the new action text.
		assertTrue(net.sf.torlevia.util.Utils.readFileAsString(new File(projectDir("Store"), "flowcharts/login.flowchart.json")).contains("Log in $user"));

		artifact(project, ArtifactType.DATASETS, "users.csv", "name\nann\n").save();
		Artifact prodUsers = artifact(project, ArtifactType.DATASETS, "users.csv", "name\nbob\n");
		prodUsers.setEnv("prod");
		prodUsers.save();
		// With env prod set, the dataset goes to datasets/prod instead.
		assertEquals("name\nbob\n", net.sf.torlevia.util.Utils.readFileAsString(new File(projectDir("Store"), "datasets/prod/users.csv")));

		assertTrue(Utils.renameArtifactOnFilesystem("Store", "flowchart", "login", "sign in"));
		// A second rename of "login" fails because no artifact of that name is left.
		assertFalse(Utils.renameArtifactOnFilesystem("Store", "flowchart", "login", "again"));
		// qa has no users.csv, yet the rename still succeeds for the envs that do have it.
		new File(projectDir("Store"), "datasets/qa").mkdirs(); // an env without the dataset
		// Both the default and prod copies get renamed although only prod is passed, and the type
		// is accepted in upper case here as in lower case above.
		assertTrue(Utils.renameArtifactOnFilesystem("Store", "DATASETS", "users.csv", "people.csv", "prod"));
		assertTrue(new File(projectDir("Store"), "datasets/default/people.csv").exists());
		assertTrue(new File(projectDir("Store"), "datasets/prod/people.csv").exists());

		project = Utils.loadProjectFromFilesystem("Store");
		Artifact renamed = project.getArtifactsByTypeAndName(ArtifactType.FLOWCHART, "sign in", -1L);
		assertEquals("sign in", renamed.getName());
		assertTrue(renamed.delete());
		assertFalse(new File(projectDir("Store"), "flowcharts/sign in.flowchart.json").exists());
		// A bulk delete takes a JSON list of type and name; afterwards the prod copy is gone and
		// the usage index no longer names the dataset.
		assertTrue(Utils.deleteArtifacts("Store", "[{\"type\":\"DATASETS\",\"name\":\"people.csv\"}]", scriptDir));
		assertFalse(new File(projectDir("Store"), "datasets/prod/people.csv").exists());
		assertFalse(Utils.getAllArtifactUsages("Store").contains("people.csv"));
		// After both deletions, the reloaded project has no artifacts.
		assertTrue(Utils.loadProjectFromFilesystem("Store").getArtifacts().isEmpty());
	}

	@Test
	public void usagesAreTrackedAndAnEntityIsRenamedAcrossArtifacts() throws Exception {
		Project project = newProject("Bank");
		artifact(project, ArtifactType.KEYWORD, "Login $user", "{\"title\":\"Login $user\",\"steps\":[]}").save();
		Artifact flow = artifact(project, ArtifactType.FLOWCHART, "login", FLOW);
		flow.save();
		// Scanning the flowchart finds the keyword title used in node n1.
		assertTrue(UsageHelper.scanUsages(flow).stream().anyMatch(u -> u.toJSON().contains("\"Login $user\"")));
		// Entity usages come back as a JSON string naming every artifact that uses $user, here
		// both the flowchart and the keyword.
		assertTrue(Utils.getArtifactUsages("Bank", "user", "ENTITY").contains("\"login\""));
		assertTrue(Utils.getArtifactUsages("Bank", "user", "ENTITY").contains("\"Login $user\""));
		assertTrue(UsageHelper.getUsagesForAllArtifacts("Bank", scriptDir).contains("\"FLOWCHART\""));

		Pattern pattern = ArtifactUsageUtils.getExactWordMatchPattern("$user");
		ArtifactComposite composite = ArtifactCompositeFactory.getComposite(flow);
		List<ArtifactUsage> usages = composite.getArtifactUsage("$user", true, pattern);
		// Both nodes mention $user: the action and the state.
		assertEquals(2, usages.size());
		for (String nodeId : Arrays.asList("n1", "n2")) {
			composite.updateArtifactUsage(0, nodeId, "$user", "$customer", true, pattern);
		}
		// The node edits stay in the composite until updateInDB writes both the flowchart file and
		// the usage index.
		composite.updateInDB();
		assertTrue(net.sf.torlevia.util.Utils.readFileAsString(new File(projectDir("Bank"), "flowcharts/login.flowchart.json")).contains("Login $customer"));
		// No flowchart still lists the old entity name.
		assertEquals("[]", Utils.getArtifactUsages("Bank", "user", "FLOWCHART"));
		assertTrue(Utils.getArtifactUsages("Bank", "customer", "ENTITY").contains("\"login\""));
		assertFalse(Utils.getArtifactUsages("Bank", "user", "ENTITY").contains("\"login\""));

		// removeArtifactUsages clears the index entries for customer, and
		// createUsageMetadataForAllArtifacts rebuilds them from the files on disk.
		assertEquals("success", Utils.removeArtifactUsages("Bank", "customer", "ENTITY"));
		assertEquals("[]", Utils.getArtifactUsages("Bank", "customer", "ENTITY"));
		UsageHelper.createUsageMetadataForAllArtifacts(Utils.loadProjectFromFilesystem("Bank"));
		assertTrue(Utils.getArtifactUsages("Bank", "customer", "ENTITY").contains("\"login\""));
		// a renamed artifact keeps its usages under the new name
		assertTrue(Utils.renameArtifactOnFilesystem("Bank", "flowchart", "login", "sign in"));
		// After the flowchart rename, the entity's usages list it under its new name.
		assertTrue(Utils.getArtifactUsages("Bank", "customer", "ENTITY").contains("\"sign in\""));
	}

	@Test
	public void aKeywordAndItsUsesAreRenamedToANameWithAnEntity() throws Exception {
		Project project = newProject("Cakes");
		artifact(project, ArtifactType.KEYWORD, "Put $cake In Basket", "{\"title\":\"Put $cake In Basket\",\"steps\":[]}").save();
		Artifact flow = artifact(project, ArtifactType.FLOWCHART, "bake", FLOW.replace("Login $user", "Put $cake In Basket"));
		flow.save();
		assertTrue(Utils.renameArtifactOnFilesystem("Cakes", "keyword", "Put $cake In Basket", "Add $cake To Basket"));
		// the usages made of the keyword move with it, as do those it makes
		assertEquals("[]", Utils.getArtifactUsages("Cakes", "Put $cake In Basket", "KEYWORD"));
		assertTrue(Utils.getArtifactUsages("Cakes", "Add $cake To Basket", "KEYWORD").contains("\"bake\""));
		Pattern pattern = ArtifactUsageUtils.getExactWordMatchPattern("Put $cake In Basket");
		ArtifactComposite composite = ArtifactCompositeFactory.getComposite(flow);
		// The flowchart's own node text is changed separately, through its composite.
		composite.updateArtifactUsage(0, "n1", "Put $cake In Basket", "Add $cake To Basket", true, pattern);
		composite.updateInDB();
		assertTrue(net.sf.torlevia.util.Utils.readFileAsString(new File(projectDir("Cakes"), "flowcharts/bake.flowchart.json")).contains("Add $cake To Basket"));
	}

	@Test
	public void mergeConflictsAreCountedShownAndResolved() throws Exception {
		Project project = newProject("Merge");
		Project clean = newProject("Clean");
		// Keyword artifact JSON with %s as pathIds, so the two conflict sides differ only there.
		String side = "{\"id\":\"-1\",\"name\":\"Greet\",\"type\":3,\"content\":{\"title\":\"Greet\",\"steps\":[],\"pathIds\":\"%s\"},\"enabled\":false,\"parentId\":\"\"}";
		File keyword = new File(projectDir("Merge"), "keywords/Greet.keyword.json");
		keyword.getParentFile().mkdirs();
		// Git-style conflict markers around the two sides make this file count as one conflict.
		Files.write(keyword.toPath(), ("<<<<<<< HEAD\n" + String.format(side, "ours") + "\n=======\n" + String.format(side, "theirs")
				+ "\n>>>>>>> feature\n").getBytes(StandardCharsets.UTF_8));

		assertEquals(1, Utils.getProjectConflictsCount("Merge"));
		// A project with no conflicts still gets an entry, with count 0.
		Map<String, Integer> counts = Utils.getConflictCountForProjects(Arrays.asList(project, clean));
		assertEquals(Integer.valueOf(1), counts.get("Merge"));
		assertEquals(Integer.valueOf(0), counts.get("Clean"));

		List<BaseModel> sides = Utils.getArtifactsForMergeConflict(project, "keyword", "Greet", null, null);
		// Four models come back for the conflict, and the first two carry the ours and theirs
		// sides in file order.
		assertEquals(4, sides.size());
		assertTrue(((Artifact) sides.get(0)).getContent().contains("ours"));
		assertTrue(((Artifact) sides.get(1)).getContent().contains("theirs"));

		// Marking the keyword resolved in metadata brings the project's conflict count back to 0.
		assertTrue(Utils.markArtifactAsResolvedInMetadata("Merge", "keyword", "Greet", null));
		assertEquals(0, Utils.getProjectConflictsCount("Merge"));
	}

	@Test
	public void scriptFoldersAndEnvsComeFromTheService() throws Exception {
		// getScriptDirs returns a JSON array holding the folder set through scripts.dirs.
		assertEquals("[\"" + scriptDir + "\"]", Utils.getScriptDirs());
		assertEquals(scriptDir, Utils.getCurrentScriptDir());
		// A subfolder that is not a listed scripts dir is refused, and the current dir stays
		// unchanged.
		assertEquals("failure", Utils.setCurrentScriptDir(scriptDir + "/flowchartsdata"));
		assertEquals(scriptDir, Utils.getCurrentScriptDir());

		Project project = newProject("Envs", "default", "prod", "qa");
		artifact(project, ArtifactType.DATASETS, "users.csv", "name\nann\n").save();
		Artifact prodUsers = artifact(project, ArtifactType.DATASETS, "users.csv", "name\nbob\n");
		prodUsers.setEnv("prod");
		prodUsers.save();
		// Only envs that hold the dataset are listed, so qa is absent.
		assertEquals(Arrays.asList("default", "prod"), com.peldedex.testpaths.Utils.getEnvsForDataset("Envs", "users.csv"));
		// With RESOLVED, the prod copy's content is returned.
		assertEquals("name\nbob\n", com.peldedex.testpaths.Utils.getEnvDatasetArtifact(project, "users.csv", "prod", "RESOLVED").getContent());
		// Only flowchart artifacts are counted, so the dataset saved above does not raise the
		// count.
		assertEquals(0, (int) Utils.getProjectFlowchartsCount(project));
		artifact(project, ArtifactType.FLOWCHART, "login", FLOW).save();
		assertEquals(1, (int) Utils.getProjectFlowchartsCount(project));
	}
}
