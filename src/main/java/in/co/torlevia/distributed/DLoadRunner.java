/*
 * Command-line client that asks a master server over HTTP to run a distributed load suite and then
 * waits for the outcome. main builds one SuiteInfo from the parsed arguments; when the master is a
 * different machine, it rewrites the suite path relative to the scripts root. execute checks
 * browser availability, sends the run request with the suite's query string, then polls the
 * master's status endpoint until a final state. Polling ends by asking the master to remove the
 * suite. Host, port and suite id all come from that one SuiteInfo.
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DLoadRunner{
	private final SuiteInfo suiteInfo;
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.DLoadRunner");
	public DLoadRunner(SuiteInfo suiteInfo){
		this.suiteInfo = suiteInfo;
	}

	public static void main(String[] args){
        HashMap<String, String> map = Utils.parseCLInput(args);
        // Duplicates the two flag values under S-suffixed keys before SuiteInfo is built from the
        // map; a flag that is absent puts null under the new key.
        map.put("isDifferentMasterS", map.get("isDifferentMaster"));
        map.put("sendEmailPeriodicallyS", map.get("sendEmailPeriodically"));
        SuiteInfo suiteInfo = new SuiteInfo(map);
        suiteInfo.setSuitePath(map.get("subject"));
        suiteInfo.noiseInfo().setNoisePath(map.get("noise"));	        
        SuiteInfo.setEmailProperties(map, suiteInfo);
        // When the master is a different machine, the suite path is sent relative to the absolute,
        // OS-independent scripts root instead of as a local absolute path.
        if(suiteInfo.isDifferentMaster()){        	
       		String fullScriptsPath = Utils.makePathOSIndependent(Utils.getAbsolutePath(suiteInfo.scriptsPathInitiator()));  
       		String suitePath = Utils.getRelativePath(suiteInfo.suitePath(), fullScriptsPath);
       		suiteInfo.setSuitePath(suitePath);
        }
		DLoadRunner loadRunner = new DLoadRunner(suiteInfo);
		logger.info(loadRunner.execute());
	}

	public String execute() {
		String status = null;
		String browserStatus = null;
		browserStatus = getBrowserStatus();
		// Any non-blank reply from the availability check counts as a browser problem and marks
		// the run FAILURE before the run request is sent.
		if (!Utils.isBlankOrNull(browserStatus)) {
			status = "FAILURE";
		}
		String url;
		// Even on failure the run request is still sent, carrying the FAILURE status as the
		// browserStatus parameter.
		if (!Utils.isBlankOrNull(status)) {
			url = getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_runDistributedLoad?a=a" + 
				suiteInfo.getQueryString() + "&browserStatus=" + status;
		} else {
			url = getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_runDistributedLoad?a=a"+ 
				suiteInfo.getQueryString();
		}
		logger.info(url);
		// The run request's response body is ignored; the outcome comes only from polling.
		Utils.readURL(url);
		if (!Utils.isBlankOrNull(browserStatus)) {
			logger.info(browserStatus);
		}
		// Polling happens only when the browser check passed; otherwise FAILURE is returned
		// straight after the request.
		if (Utils.isBlankOrNull(status)) {
			status = getStatus();
		}
		return  status;
	}

	public String getBrowserStatus() {
		String browserStatus = null;
		byte[] resp = Utils.readURL(getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_checkAvailableBrowsers?" + suiteInfo.getQueryString());
		// A null or empty reply means no browser problem and yields null.
		if (resp != null && resp.length > 0) {
			browserStatus = new String(resp);
		}
		return browserStatus;
	}

	private String getURLBase() {
		return "http://" + suiteInfo.host() + ":" + suiteInfo.port();
	}

	private String remove() {
		byte[] resp = Utils.readURL(getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_remove?suiteId=" + suiteInfo.suiteId());
		return resp == null ? null : new String(resp);
	}

	private String getSuiteStatus() {
		byte[] resp = Utils.readURL(getURLBase() + "/_s_/dyn/in.co.torlevia.command.Master_getStatus?suiteId=" + suiteInfo.suiteId());
		return resp == null ? null : new String(resp);
	}

	// Polls the master until the suite reaches a final state; repeated internal retries count as failure
	private String getStatus() {
		String status;
		int retries = 0;
		while(true) {
			try {
				// Waits two seconds before every status read; an interruption is only logged and
				// the loop continues.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				logger.warning(Utils.getStackTraceString(e));
			}
			status = getSuiteStatus();
			if ("SUCCESS".equals(status) || "FAILURE".equals(status) || "LOAD EXHAUSTED".equals(status) || "USER_ABORTED".equals(status) || "ABORTED_TIMEOUT".equals(status)) {
				break;
			} else if("INTERNAL_RETRY".equals(status)) {
				// retries is compared before it is incremented, so the eleventh INTERNAL_RETRY
				// reply becomes FAILURE. Any other unrecognised status, including null from a
				// failed read, keeps the loop polling with no limit.
				if(retries++ == 10) {
					status = "FAILURE";
					break;
				} 
			}
		}
		// Runs after every exit from the loop, so the suite is removed from the master before its
		// final status is returned.
		remove();
		return status;
	}
}
