/*
 * Ant task that runs a suite through DSahiRunner instead of the inherited runner. Ant calls the
 * setters and addConfiguredNode first, and they fill the shared suiteInfo with nodes and settings.
 * execute then adds log, retry and report-id data, runs the suite and turns any status other than
 * SUCCESS into the failure property or a BuildException.
 */
package in.co.torlevia.ant;

import in.co.torlevia.distributed.DNode;
import in.co.torlevia.distributed.DSahiRunner;

import net.sf.torlevia.ant.RunSahiTask;
import net.sf.torlevia.util.Utils;

import org.apache.tools.ant.BuildException;

public class DAntRunner extends RunSahiTask {
	@Override
	public void execute() throws BuildException {
		setEmailProp();
		suiteInfo.setLogsInfo(getLogsInfo());
		
		if (isForTFCEngine) {
			setSuiteFromTFC(true);
		}

		setRetryInfo();

		suiteInfo.suiteReportId();

		DSahiRunner dSahiRunner = new DSahiRunner(suiteInfo);
		String status = dSahiRunner.execute();
		// Any status other than exactly SUCCESS counts as failure. The failure property is set
		// before the haltOnFailure check, so it is recorded even when the task then throws.
		if (!"SUCCESS".equals(status)) {
			if (failureProperty != null) getProject().setProperty(failureProperty, "true");
			if ("true".equalsIgnoreCase(haltOnFailure)) throw new BuildException(status);
		}
		// The TFC script status update runs only for different-master flowchart suites, and only
		// when the run succeeded or TFC retry of failures is not the string "true". It is never
		// reached if the halt above threw.
		if (suiteInfo.isDifferentMaster() && suiteInfo.isFlowchartsSuite() && ("SUCCESS".equals(status) || !"true".equals(suiteInfo.isTFCRetryFailuresEnabledS())))
		{	
			String scriptDir = suiteInfo.scriptsPathInitiator();
			String suiteFullPath = Utils.concatPaths(scriptDir, suiteInfo.suitePath());
			Utils.updateScriptStatusForTFC(suiteInfo.suitePath(), scriptDir, suiteFullPath, suiteInfo.getFCKey(), false);
		}
		// Exposes the suite report id to later Ant targets as a project property.
		getProject().setProperty("firstRunSuiteReportId", suiteInfo.suiteReportId());
	}

	@Override
	public void setBrowserType(String browserType) {
		suiteInfo.setBrowserType(browserType);
	}
	
    public void setNodes(String nodes) {
    	suiteInfo.addNodes(nodes);
    }
    
    public void setCommonNode(String commonNode) {
    	suiteInfo.setCommonNode(commonNode);
    }
    
    public void addConfiguredNode(DNode node) {
    	// The port is appended to an empty string because addNode takes host and port as strings.
    	suiteInfo.addNode(node.getHost(), node.getPort()+"");
    }
    
    public void setIsSyncConfig(String value) {
    	suiteInfo.setIsSyncConfig(value);
   }

}
