/*
 * Ant task that sends one HTTP request to the master's Master_kill command, with both identifiers
 * passed through Utils.encode. It fails the build when there is no reply or the reply body is
 * anything but true.
 */
package in.co.torlevia.ant;

import net.sf.torlevia.util.Utils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Aborts a running suite on the master (by suiteId or userDefinedId).
 */
public class DKillTask extends Task {
	private String sahiHost;
	private String sahiPort;
	private String suiteId;
	private String userDefinedId;

	@Override
	public void execute() throws BuildException {
		byte[] reply = Utils.readURL("http://" + sahiHost + ":" + sahiPort + "/_s_/dyn/in.co.torlevia.command.Master_kill?suiteId="
				+ Utils.encode(suiteId) + "&userDefinedId=" + Utils.encode(userDefinedId));
		// The error message names suiteId when it is set, else userDefinedId.
		if (reply == null || !"true".equals(new String(reply))) throw new BuildException("Could not kill suite " + (suiteId != null ? suiteId : userDefinedId));
	}

	public void setSahiHost(String value) { sahiHost = value; }
	public void setSahiPort(String value) { sahiPort = value; }
	public void setSuiteId(String value) { suiteId = value; }
	public void setUserDefinedId(String value) { userDefinedId = value; }
}
