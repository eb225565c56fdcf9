/*
 * Ant task that collects nested node elements into one host:port list and sends it in a single
 * HTTP request to the master's Master_addNodes command. The build fails unless the reply body is
 * exactly true.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DNode;

import net.sf.torlevia.util.Utils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Registers the nested nodes with a running distributed suite (by suiteId or userDefinedId).
 */
public class DAntNodeClient extends Task {
	private String sahiHost;
	private String sahiPort;
	private String suiteId;
	private String userDefinedId;
	/**
	 * Each configured node appends itself, so with nodes a:1 and b:2 this holds a:1,b:2; it stays
	 * empty when no node is nested.
	 */
	private final StringBuilder nodes = new StringBuilder();

	@Override
	public void execute() throws BuildException {
		byte[] reply = Utils.readURL("http://" + sahiHost + ":" + sahiPort + "/_s_/dyn/in.co.torlevia.command.Master_addNodes?suiteId="
				+ Utils.encode(suiteId) + "&userDefinedId=" + Utils.encode(userDefinedId) + "&nodes=" + Utils.encode(nodes.toString()));
		if (reply == null || !"true".equals(new String(reply))) throw new BuildException("Could not register nodes " + nodes);
	}

	public void addConfiguredNode(DNode node) {
		nodes.append(nodes.length() > 0 ? "," : "").append(node.getHost()).append(":").append(node.getPort());
	}

	public void setSahiHost(String value) { sahiHost = value; }
	public void setSahiPort(String value) { sahiPort = value; }
	public void setSuiteId(String value) { suiteId = value; }
	public void setUserDefinedId(String value) { userDefinedId = value; }
}
