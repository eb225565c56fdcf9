/*
 * Records that one artifact uses another, with optional details of where: accessor, attribute,
 * node, path, step, dataset group, data loop and callback. A null string or an index of -1 means
 * unset. toMap and toJSON write the four base names and types plus each set detail;
 * getArtifactUsageObj copies some details into an ArtifactUsage, and only when both halves of a
 * pair are set. The constructors cover the base four alone, with attribute and accessor, or with
 * node.
 */
package com.veltenia.webapp.misc;

import com.peldedex.testpaths.ArtifactUsage;
import com.peldedex.testpaths.JSONSerializable;
import com.peldedex.testpaths.Utils;

import java.util.HashMap;
import java.util.Map;

public class UsageInfo implements JSONSerializable {
	String artifactName;
	String artifactType;
	String usedArtifactName;
	String usedArtifactType;
	String accName;
	String accId;
	String attr;
	String attrId;
	String nodeId;
	String nodeContent;
	String pathName;
	/**
	 * -1 marks no path; both toMap and getArtifactUsageObj test against it.
	 */
	int pathIndex = -1;
	String datasetGroup;
	/**
	 * -1 marks no step, tested in the same two places as pathIndex.
	 */
	int stepIndex = -1;
	String stepAction;
	String dataLoopNodeId;
	String callbackFunction;
	String callbackKeyword;
	
	public UsageInfo() {
		
	}
	
	public UsageInfo(String artifactName, String artifactType, String usedArtifactName, String usedArtifactType) {
		this.artifactName = artifactName;
		this.artifactType = artifactType;
		this.usedArtifactName = usedArtifactName;
		this.usedArtifactType = usedArtifactType;
	}
	
	/**
	 * The attribute arguments come before the accessor arguments, unlike the field order.
	 */
	public UsageInfo(String artifactName, String artifactType, String usedArtifactName, String usedArtifactType,
					String attr, String attrId, String accName, String accId) {
		this.artifactName = artifactName;
		this.artifactType = artifactType;
		this.usedArtifactName = usedArtifactName;
		this.usedArtifactType = usedArtifactType;
		this.accName = accName;
		this.accId = accId;
		this.attr = attr;
		this.attrId = attrId;
	}
	
	public UsageInfo(String artifactName, String artifactType, String usedArtifactName, String usedArtifactType, 
					String nodeId, String nodeContent) {
		this.artifactName = artifactName;
		this.artifactType = artifactType;
		this.usedArtifactName = usedArtifactName;
		this.usedArtifactType = usedArtifactType;
		this.nodeId = nodeId;
		this.nodeContent = nodeContent;
	}
	
	public String getUsedArtifactName() {
		return usedArtifactName;
	}
	public void setUsedArtifactName(String usedArtifactName) {
		this.usedArtifactName = usedArtifactName;
	}
	public String getUsedArtifactType() {
		return usedArtifactType;
	}
	public void setUsedArtifactType(String usedArtifactType) {
		this.usedArtifactType = usedArtifactType;
	}
	public String getAccName() {
		return accName;
	}
	public void setAccName(String accName) {
		this.accName = accName;
	}
	public String getAccId() {
		return accId;
	}
	public void setAccId(String accId) {
		this.accId = accId;
	}
	public String getAttr() {
		return attr;
	}
	public void setAttr(String attr) {
		this.attr = attr;
	}
	public String getAttrId() {
		return attrId;
	}
	public void setAttrId(String attrId) {
		this.attrId = attrId;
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
	
	public String getDataLoopNodeId() {
		return dataLoopNodeId;
	}
	
	public void setDataLoopNodeId(String dataLoopNodeId) {
		this.dataLoopNodeId = dataLoopNodeId;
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
	
	public ArtifactUsage getArtifactUsageObj() {
		ArtifactUsage artifactUsage = new ArtifactUsage("-1", artifactName, artifactType);
		
		// The step pair is copied only when both halves are set; e.g. stepIndex 3 with a null
		// stepAction copies neither.
		if (stepIndex != -1 && stepAction != null) {
			artifactUsage.setStepIndex(stepIndex);
			artifactUsage.setStepAction(stepAction);
		}
		
		if (nodeId != null && nodeContent != null) {
			artifactUsage.setNodeId(nodeId);
			artifactUsage.setNodeContent(nodeContent);
		}
		
		// The path and callback pairs follow the same both-or-nothing rule. Accessor, attribute,
		// dataset group, data loop and used-artifact fields are never passed to ArtifactUsage.
		if (pathIndex != -1 && pathName != null) {
			artifactUsage.setPathName(pathName);
			artifactUsage.setPathIndex(pathIndex);
		}
		
		if (callbackFunction != null && callbackKeyword != null) {
			artifactUsage.setCallbackFunction(callbackFunction);
			artifactUsage.setCallbackKeyword(callbackKeyword);
		}
		
		return artifactUsage;
	}
	
	/**
	 * The four base entries are put even when null; every other field is added alone when set,
	 * with indices written as decimal strings, e.g. stepIndex 0 gives "0" while -1 is left out.
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("artifactName", artifactName);
		map.put("artifactType", artifactType);
		map.put("usedArtifactName", usedArtifactName);
		map.put("usedArtifactType", usedArtifactType);
		
		if (accName != null) {
			map.put("accName", accName);
		}
		
		if (accId != null) {
			map.put("accId", accId);
		}

		if (attr != null) {
			map.put("attr", attr);
		}
		
		if (attrId != null) {
			map.put("attrId", attrId);
		}
		
		if (stepIndex != -1) {
			map.put("stepIndex", Integer.toString(stepIndex));
		}
		
		if (stepAction != null) {
			map.put("stepAction", stepAction);
		}
		
		
		if (nodeId != null) {
			map.put("nodeId", nodeId);
		}
		
		
		if (nodeContent != null) {
			map.put("nodeContent", nodeContent);
		}
		
		if (datasetGroup != null) {
			map.put("datasetGroup", datasetGroup);
		}
		
		if (pathName != null) {
			map.put("pathName", pathName);
		}
		
		if (pathIndex != -1) {
			map.put("pathIndex", Integer.toString(pathIndex));
		}
		
		if (dataLoopNodeId != null) {
			map.put("dataLoopNodeId", dataLoopNodeId);
		}
		
		if (callbackFunction != null) {
			map.put("callbackFunction", callbackFunction);
		}
		
		if (callbackKeyword != null) {
			map.put("callbackKeyword", callbackKeyword);
		}
		
		return map;
	}

	@Override
	public String toJSON() {
		// The JSON holds exactly the keys toMap produced.
		Map<String, String> map = toMap();
		return Utils.toJSON(map);
	}
}
