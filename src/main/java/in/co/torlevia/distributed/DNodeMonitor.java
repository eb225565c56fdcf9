/*
 * Tracks whether one node answers. getNodeMonitor keeps a single monitor per "host:port" key in a
 * static map, so every caller asking for the same node shares its flags. startMonitoring runs one
 * daemon thread that requests the node's Worker_getNodeInfo URL every 5 seconds and rewrites
 * active; stopMonitoring interrupts that thread.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

/**
 * Liveness of one node (one monitor per host:port). While monitoring, the node is asked for its
 * info every few seconds; no answer makes it inactive and records when that happened.
 */
public class DNodeMonitor {
	private static final Map<String, DNodeMonitor> monitors = new HashMap<String, DNodeMonitor>();
	private final String host;
	private final int port;
	private volatile boolean active;
	private volatile boolean synced;
	private volatile long inactiveTime;
	private Thread thread;

	private DNodeMonitor(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static synchronized DNodeMonitor getNodeMonitor(String host, int port) {
		return monitors.computeIfAbsent(host + ":" + port, k -> new DNodeMonitor(host, port));
	}

	public boolean getActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean getSynced() { return synced; }
	public void setSynced(boolean synced) { this.synced = synced; }
	public long getInactiveTime() { return inactiveTime; }
	public void setInactiveTime(long inactiveTime) { this.inactiveTime = inactiveTime; }

	public synchronized void startMonitoring() {
		if (thread != null) return;
		thread = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				byte[] info = Utils.readURL("http://" + host + ":" + port + "/_s_/dyn/pro/Worker_getNodeInfo");
				boolean up = info != null && info.length > 0;
				// Reads the old flag before overwriting it, so only a change from active to silent
				// stamps the time; a node that is already inactive keeps its first stamp.
				if (active && !up) inactiveTime = System.currentTimeMillis();
				active = up;
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "DNodeMonitor " + host + ":" + port);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopMonitoring() {
		// The interrupt ends the sleep and the loop returns; clearing the field lets a later
		// startMonitoring create a new thread.
		if (thread != null) thread.interrupt();
		thread = null;
	}
}
