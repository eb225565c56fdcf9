/*
 * Represents one worker node, identified by host and port, in a distributed run, and tracks how
 * many scripts it was given and whether its load is exhausted. Active, synced and inactive-time
 * state is not stored here but delegated to a DNodeMonitor fetched for the current host and port.
 * init records the node as a NODEREPORTS row, using a node-info string fetched from the worker,
 * and can start monitoring. persist later writes the script count to that row, and dinit stops
 * monitoring. All SQL runs through one ReportDB instance cached statically for every node.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.datastore.SQLUtils;

import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DNode{
	private String host;
	private int port;
	private int scriptCount;
	private boolean loadExhausted;
	private String nodeReportId;
	private DNodeMonitor nodeMonitor;
	private static ReportDB reportDB;
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DNode");
	
	/**
	 * Host and port are still null and 0 here, so the monitor is looked up for those values; a
	 * later setHost or setPort replaces it because it is then non-null.
	 */
	public DNode() {
		nodeMonitor = DNodeMonitor.getNodeMonitor(host, port);
	}
	
	public DNode(String host, int port) {
		this(host, port, true);
	}
	
	/**
	 * The one flag sets both synced and active on the monitor, so a node created with false also
	 * starts inactive.
	 */
	public DNode(String host, int port, boolean synced) {
		setHost(host);
		this.port = port;
		nodeMonitor = DNodeMonitor.getNodeMonitor(host, port);
		nodeMonitor.setSynced(synced);
		nodeMonitor.setActive(synced);
	}
	
	/**
	 * The monitor is re-fetched only when one already exists, keeping it matched to the current
	 * host and port.
	 */
	public void setPort(int port){
		this.port = port;
		if (nodeMonitor != null)
			nodeMonitor = DNodeMonitor.getNodeMonitor(host, port);
	}
	
	public int getPort(){
		return this.port;
	}
	
	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<node>");
		sb.append("<host>" + getHost() + "</host>");
		sb.append("<port>"  + port + "</port>");
		sb.append("<scriptCount>"  + scriptCount+ "</scriptCount>");
		sb.append("</node>");
		return sb.toString();
	}

	public void incrementScriptCount() {
		++scriptCount;
	}

	public void setHost(String host) {
		this.host = host;
		if (nodeMonitor != null)
			nodeMonitor = DNodeMonitor.getNodeMonitor(host, port);
	}

	public String getHost() {
		return host;
	}

	public void setLoadExhausted(boolean exhausted) {
		loadExhausted = exhausted;
	}

	public boolean getLoadExhausted() {
		return loadExhausted;
	}

	/**
	 * Each call generates a new node report id, and SCRIPTCOUNT is inserted as 0 whatever the
	 * in-memory count is.
	 */
	public void init(String suiteReportId, boolean monitor, String isSuiteLevelAutoThreadEnabled) {
		nodeReportId = Utils.generateId();
		String nodeInfo = getInfo(isSuiteLevelAutoThreadEnabled);
		// Every value goes through SQLUtils.sqlString except the generated id, which is wrapped in
		// single quotes by hand.
		String sql = new StringBuilder().append("insert into NODEREPORTS (SUITEREPORTID, HOSTNAME, PORT, SCRIPTCOUNT, NODEREPORTID, NODEINFO) values (")  
	    		.append(SQLUtils.sqlString(suiteReportId)).append(", ")
	    		.append(SQLUtils.sqlString(host)).append(", ")  
	    		.append(SQLUtils.sqlString(String.valueOf(port))).append(", ")      		      		
	    		.append(0).append(", '")
				.append(nodeReportId).append("', ")
				.append(SQLUtils.sqlString(nodeInfo))
	    		.append(")").toString();
		executeSQL(sql);
		// Monitoring starts only after the row has been inserted.
		if (monitor)
			nodeMonitor.startMonitoring();
	}

	public void persist(String suiteReportId) {
		// The row is matched by suite report id, host and port, not by nodeReportId, and the port
		// is compared as a quoted string, the same way init inserted it.
		String sql = "update NODEREPORTS set SCRIPTCOUNT=" + scriptCount + " where SUITEREPORTID="
				+ SQLUtils.sqlString(suiteReportId) + " and HOSTNAME=" + SQLUtils.sqlString(host) + " and PORT="
				+ SQLUtils.sqlString(String.valueOf(port));
		executeSQL(sql);
	}

	private void executeSQL(String sql) {
		// ReportDB is fetched on first use and kept in the static field, so every node shares it.
		if(reportDB == null){
			reportDB = ReportDB.getInstance();
		}
		reportDB.executeSQL(sql);
	}
	
	public void dinit(boolean monitor)  {
		if (monitor)
			nodeMonitor.stopMonitoring();
	}
	
	private String getInfo(String isSuiteLevelAutoThreadEnabled) {
		String url = "http://" + host + ":" + port + "/_s_/dyn/pro/Worker_getNodeInfo?isSuiteLevelAutoThreadEnabled=" + isSuiteLevelAutoThreadEnabled;
		byte[] bytes = null;		
		// Any failure reading the worker's node-info endpoint is logged and yields an empty
		// string, so init still inserts its row.
		try {
			bytes = Utils.readURLThrowException(url);
		} catch (Exception e) {
				logger.info("Could not fetch node info on host " + host + ":" + port + " due to " + e.getMessage());	    	
				return "";
		}
    	// Bytes are decoded with the platform default charset.
    	return new String(bytes);
	}

	public boolean getActive() {
		return nodeMonitor.getActive();
	}
	
	public void setActive(boolean active) {
		nodeMonitor.setActive(active);
	}

	public synchronized boolean getSynced() {
		return nodeMonitor.getSynced();
	}

	public synchronized void setSynced(boolean synced) {
		nodeMonitor.setSynced(synced);
	}

	public long getInactiveTime() {
		return nodeMonitor.getInactiveTime();
	}

	public void setInactiveTime(long timeout) {
		nodeMonitor.setInactiveTime(timeout);
	}

	public String getNodeReportid() {
		return nodeReportId;
	}
}
