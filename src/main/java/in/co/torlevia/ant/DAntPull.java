/*
 * Ant task that downloads a folder from the master's Synchronizer_getFolder endpoint as zip bytes,
 * writes them to a temporary file and unzips that into destFolder.
 */
package in.co.torlevia.ant;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Pulls a folder (such as offline logs) from the master as a zip and unzips it into destFolder.
 */
public class DAntPull extends Task {
	private String sourceHost;
	private String sourcePort;
	private String ignorePattern;
	private String originFolder;
	private String destFolder;

	@Override
	public void execute() throws BuildException {
		String url = "http://" + sourceHost + ":" + sourcePort + "/_s_/dyn/pro/Synchronizer_getFolder?folder=" + Utils.encode(originFolder)
				+ "&ignorePattern=" + Utils.encode(ignorePattern);
		byte[] bytes = Utils.readURL(url);
		// A null reply is the only download failure checked here; it stops the build before any
		// temporary file is created.
		if (bytes == null) throw new BuildException("Could not pull " + originFolder + " from " + sourceHost + ":" + sourcePort);
		try {
			File zip = File.createTempFile("pull", ".zip");
			try {
				Files.write(zip.toPath(), bytes);
				new ZipUtils().unzip(zip.getPath(), destFolder);
			} finally {
				zip.delete();
			}
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}

	public void setSourceHost(String value) { sourceHost = value; }
	public void setSourcePort(String value) { sourcePort = value; }
	public void setIgnorePattern(String value) { ignorePattern = value; }
	public void setOriginFolder(String value) { originFolder = value; }
	public void setDestFolder(String value) { destFolder = value; }
}
