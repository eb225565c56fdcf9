/*
 * Tests the zip utility against fixture files under the configured test-data path: zipping a file
 * list, listing a directory tree with an ignore pattern, and extracting a sample archive. Most
 * file-level assertions run only on Windows.
 */
package net.sf.torlevia.util;

import java.io.File;
import java.util.ArrayList;

import junit.framework.TestCase;

import net.sf.torlevia.config.Configuration;

public class ZipUtilsTest extends TestCase {

	private static final long serialVersionUID = 5361454478762065819L;
	static {
		// Configuration must be initialised before getPath can resolve the test-data directory.
		Configuration.init();
	}

	public void testZip() throws Exception {
		String outputFile = getPath("zip/out.zip");
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(getPath("zip/filename1.txt"));
		paths.add(getPath("zip/filename2.txt"));
		paths.add(getPath("zip/zipinner/abcd.txt"));
		// The base is passed with a trailing "/", so the entries become "filename1.txt",
		// "filename2.txt" and "zipinner/abcd.txt".
		ZipUtils.doNotRestrictZipForZipFiePath(paths, getPath("zip") + "/", outputFile, -1);
		assertTrue(new File(outputFile).exists());
		// a listed file that is gone when its worker opens it gives an empty stream: null lost the whole archive
		assertEquals(-1, new ZipUtils.FileInputStreamSupplier(new File(getPath("zip/gone.txt")).toPath()).get().read());
	}

	public void testListFiles() throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		// The pattern matches any path containing "svn", so the ".svn" folders and their contents
		// are pruned.
		ZipUtils.listFiles(new File(getPath("zip")), ".*svn.*", paths);
		// The assertions are built with backslash separators, so they run only on Windows.
		if (Utils.isWindows()) {
			assertTrue(paths.contains(getPath("zip\\filename1.txt")));
			assertTrue(paths.contains(getPath("zip\\filename2.txt")));
			assertTrue(paths.contains(getPath("zip\\zipinner\\abcd.txt")));
			assertFalse(paths.contains(getPath(".svn\\entries")));
			assertFalse(paths.contains(getPath("zip\\zipinner\\.svn\\text-base\\abcd.txt.svn-base")));
		}
	}

	public void testUnzip() throws Exception {
		// Clears the output from earlier runs so the existence checks reflect this extraction.
		Utils.deleteDir(new File(getPath("unzip/unzipped")));
		String zipFilePath = getPath("unzip/sample.zip");
		String basePath = getPath("unzip/unzipped");
		new ZipUtils().unzip(zipFilePath, basePath);
		if (Utils.isWindows()) {
			assertTrue(new File(getPath("unzip/unzipped/filename1.txt")).exists());
			assertTrue(new File(getPath("unzip/unzipped/zipinner/abcd.txt")).exists());
		}
	}

	/**
	 * Resolves a fixture path under the test-data folder and converts it to forward-slash form.
	 */
	private String getPath(String s) {
		return Utils.makePathOSIndependent(Configuration.getAbsoluteTestDataPath(s));
	}
}
