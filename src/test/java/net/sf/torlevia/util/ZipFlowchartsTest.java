/*
 * Tests ZipUtils on real files in a JUnit temporary folder. One test builds a generated suite
 * under a copy of the test scripts, zips it for a node key, and unzips it elsewhere to check which
 * files travel. The other zips a properties file and unzips it onto an existing one to check
 * merging. Both rely on scripts.dirs pointing at the temporary folder, which is set before each
 * test and restored after it.
 */
package net.sf.torlevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.torlevia.config.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFlowchartsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Value of scripts.dirs before the test, possibly null, kept so tearDown can put it back.
	 */
	private String roots;

	/** Files are zipped only from the script roots, so the temporary folder is made one. */
	@Before
	public void setUp() {
		roots = System.getProperty("scripts.dirs");
		System.setProperty("scripts.dirs", tmp.getRoot().getAbsolutePath());
	}

	@After
	public void tearDown() {
		// System.setProperty rejects a null value, so an originally absent property must be
		// cleared instead.
		if (roots == null) System.clearProperty("scripts.dirs"); else System.setProperty("scripts.dirs", roots);
	}

	/** A generated suite is zipped with its script and the script's include, then unzipped on a "node". */
	@Test
	public void zipFlowchartsAndUnzip() throws Exception {
		File scripts = tmp.newFolder("scripts");
		FileUtils.copyDir(new File(Configuration.getAbsoluteTestDataPath("scripts")), scripts);
		// Suite and script sit five folders below the scripts copy, so the include path
		// ../../../../../common.sah climbs k1, generated, temp, shop and flowchartsdata back to
		// the copy's root.
		String generated = "flowchartsdata/shop/temp/generated/k1/";
		File suite = new File(scripts, generated + "shop.project.dd.csv");
		suite.getParentFile().mkdirs();
		Files.write(suite.toPath(), "flow1.flowcharts.sah,default\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(scripts, generated + "flow1.flowcharts.sah").toPath(), "_include(\"../../../../../common.sah\");\n".getBytes(StandardCharsets.UTF_8));

		ZipUtils.zipFlowcharts(generated + "shop.project.dd.csv", "k1", scripts.getAbsolutePath(), "", 2);
		// The archive is expected in the scripts folder, named after the key k1.
		File zip = new File(scripts, "copyFile_k1.zip");
		assertTrue(zip.exists());

		File node = tmp.newFolder("node");
		new ZipUtils().unzip(zip.getAbsolutePath(), node.getAbsolutePath());
		assertTrue(new File(node, generated + "shop.project.dd.csv").exists());
		assertTrue(new File(node, generated + "flow1.flowcharts.sah").exists());
		// The include travelled with the script and kept its relative place, so it unpacks at the
		// node's root.
		assertEquals("var site = \"shop\";\n", Utils.readFileAsString(new File(node, "common.sah")));
		// only what the suite needs is sent
		assertFalse(new File(node, "flowchartsdata/shop/flowcharts_project.json").exists());
	}

	/** Unzipping properties files merges them: the target's own values win, new keys are added. */
	@Test
	public void unzipMergesPropertiesFiles() throws Exception {
		File src = tmp.newFolder("src");
		Files.write(new File(src, "a.properties").toPath(), "x=zip\ny=zip\n".getBytes(StandardCharsets.UTF_8));
		File zip = new File(tmp.getRoot(), "p.zip");
		ZipUtils.doNotRestrictZipForZipFiePath(src.getAbsolutePath(), null, zip.getAbsolutePath());
		File target = tmp.newFolder("target");
		// x already exists here with another value, while y exists only in the zip.
		Files.write(new File(target, "a.properties").toPath(), "x=local\n".getBytes(StandardCharsets.UTF_8));
		new ZipUtils().unzip(zip.getAbsolutePath(), target.getAbsolutePath(), true);
		java.util.Properties p = new java.util.Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(new File(target, "a.properties"))) {
			p.load(in);
		}
		assertEquals("local", p.getProperty("x"));
		assertEquals("zip", p.getProperty("y"));
	}
}
