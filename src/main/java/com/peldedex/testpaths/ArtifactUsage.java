/*
 * Holds one place where an artifact is used: the artifact and node that hold the use, the path and
 * step, and the artifact being used, with dataset, data-loop and callback details. It can be built
 * from a Rhino NativeObject and turned back into JSON under the same keys, so the two stay
 * symmetric.
 */
package com.peldedex.testpaths;

import java.util.HashMap;

import org.mozilla.javascript.NativeObject;

public class ArtifactUsage implements JSONSerializable {

	private String artifactId;
	private String artifactName;
	private String artifactType;
	private String nodeId;
	private String nodeContent;
	private String pathName;
	/**
	 * -1 marks an index that was never set. Both the NativeObject constructor and toJSON keep it
	 * when the key is absent.
	 */
	private int pathIndex = -1;
	
	private boolean checked;
	
	private int stepIndex = -1;
	
	private String stepAction;
	
	// For Datasets usage
	private String datasetGroup;
	
	private String usedArtifactType;
	private String usedArtifactName;
	
	private String dataLoopNodeId;
	
	private String callbackFunction;
	private String callbackKeyword;

	public ArtifactUsage() {
	}
	
	/**
	 * Reads each field by its JSON key, so absent keys leave String fields null. The index fields
	 * can arrive as Integer or as text.
	 */
	public ArtifactUsage(NativeObject nObj) {
		this.artifactId = (String) nObj.get("artifactId");
		this.artifactName =  (String) nObj.get("artifactName");
		this.artifactType =  (String) nObj.get("artifactType");
		this.nodeId =  (String) nObj.get("nodeId");
		this.nodeContent =  (String) nObj.get("nodeContent");
		// A missing "checked" counts as false. This constructor and the no-arg default are the
		// only ways checked is set, since there is no setter.
		this.checked = nObj.get("checked") != null ? (boolean) nObj.get("checked") : false;
		Object stepIndexObj =  nObj.get("stepIndex");
		if(stepIndexObj != null) {
			// An Integer is taken as is. Any other non-null value is cast to String and parsed, so
			// "3" becomes 3, and non-numeric text throws NumberFormatException.
			if(stepIndexObj instanceof Integer) {
				this.stepIndex = (Integer)nObj.get("stepIndex");
			}
			else {
				this.stepIndex = Integer.parseInt((String)nObj.get("stepIndex"));
			}
		}	
		this.stepAction =  (String) nObj.get("stepAction");
		this.datasetGroup = (String)nObj.get("datasetGroup");
		
		this.pathName =  (String) nObj.get("pathName");
		Object pathIndexObj = nObj.get("pathIndex");
		if(pathIndexObj != null) {
			// Same Integer-or-text handling as stepIndex.
			if(pathIndexObj instanceof Integer) {
				this.pathIndex = (Integer)nObj.get("pathIndex");
			}
			else {
				this.pathIndex = Integer.parseInt((String)nObj.get("pathIndex"));
			}
		}
		
		// The used-artifact fields and dataLoopNodeId have no setters, so this constructor is the
		// only place they get values.
		this.usedArtifactType =  (String) nObj.get("usedArtifactType");
		this.usedArtifactName =  (String) nObj.get("usedArtifactName");
		this.dataLoopNodeId = (String) nObj.get("dataLoopNodeId");
		
		this.callbackFunction = (String) nObj.get("callbackFunction");
		this.callbackKeyword = (String) nObj.get("callbackKeyword");
	}
	

	/**
	 * Delegates with null node id and content, for usages not tied to a node.
	 */
	public ArtifactUsage(String artifactId, String artifactName, String artifactType) {
		this(artifactId,  artifactName,  artifactType, null,  null);
	}
	
	public ArtifactUsage(String artifactId, String artifactName, String artifactType, String nodeId, String nodeContent) {
		this.artifactId = artifactId;
		this.artifactName = artifactName;
		this.artifactType = artifactType;
		this.nodeId = nodeId;
		this.nodeContent = nodeContent;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	public String getArtifactName() {
		return artifactName;
	}

	public void setArtifactName(String artifactName) {
		this.artifactName = artifactName;
	}

	public String getArtifactType() {
		return artifactType;
	}

	public void setArtifactType(String artifactType) {
		this.artifactType = artifactType;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeContent() {
		return nodeContent;
	}

	public void setNodeContent(String nodeContent) {
		this.nodeContent = nodeContent;
	}

	public String getPathName() {
		return pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public int getPathIndex() {
		return pathIndex;
	}

	public void setPathIndex(int pathIndex) {
		this.pathIndex = pathIndex;
	}

	public boolean isChecked() {
		return checked;
	}

	public int getStepIndex() {
		return stepIndex;
	}

	public void setStepIndex(int stepIndex) {
		this.stepIndex = stepIndex;
	}

	public String getStepAction() {
		return stepAction;
	}

	public void setStepAction(String stepAction) {
		this.stepAction = stepAction;
	}

	public String getDatasetGroup() {
		return datasetGroup;
	}

	public void setDatasetGroup(String datasetGroup) {
		this.datasetGroup = datasetGroup;
	}

	public String getUsedArtifactType() {
		return usedArtifactType;
	}


	public String getUsedArtifactName() {
		return usedArtifactName;
	}


	public String getDataLoopNodeId() {
		return dataLoopNodeId;
	}

	/**
	 * True only when the holding artifact type is the literal "PROJECT" and the used type is
	 * "CALLBACK", which is CALLBACK's display name.
	 */
	public boolean isCallbackUsageInProject() {
		return  "PROJECT".equals(this.artifactType) && ArtifactType.CALLBACK.getTypeName().equals(this.usedArtifactType);
	}

	
	public String getCallbackFunction() {
		return callbackFunction;
	}

	public void setCallbackFunction(String callbackFunction) {
		this.callbackFunction = callbackFunction;
	}

	public String getCallbackKeyword() {
		return callbackKeyword;
	}

	public void setCallbackKeyword(String callbackKeyword) {
		this.callbackKeyword = callbackKeyword;
	}

	/**
	 * Writes every field, including null strings and -1 indices, so a NativeObject made from this
	 * output rebuilds the same values.
	 */
	@Override
	public String toJSON() {
		
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("artifactId", this.artifactId);
		map.put( "artifactName", this.artifactName);
		map.put( "artifactType", this.artifactType);
		map.put( "nodeId", this.nodeId);
		map.put( "nodeContent", this.nodeContent);
		map.put( "checked", this.checked);
		map.put( "stepIndex", this.stepIndex);
		map.put( "stepAction", this.stepAction);
		map.put("datasetGroup", this.datasetGroup);
		map.put( "pathName", this.pathName);
		map.put( "pathIndex", pathIndex);
		
		map.put( "usedArtifactType", usedArtifactType);
		map.put( "usedArtifactName", usedArtifactName);
		map.put( "dataLoopNodeId", dataLoopNodeId);
		map.put( "callbackFunction", this.callbackFunction);
		map.put( "callbackKeyword", this.callbackKeyword);
		return Utils.toJSON(map);
	}
	
	
}
