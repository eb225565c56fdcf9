package in.co.torlevia.distributed;

/**
 * The script run a database write belongs to. On the master it is written directly; a node logs
 * it under its launcher id for the master to replay.
 */
public class ScriptInfo {
	private final String launcherId;
	private final boolean master;

	public ScriptInfo(String launcherId, boolean master) {
		this.launcherId = launcherId;
		this.master = master;
	}

	public boolean isMaster() {
		return master;
	}

	public String getLauncherId() {
		return launcherId;
	}
}
