/*
 * Describes one use of an artifact by another within a project: the using artifact, the used
 * artifact, and optional location details such as accessor, attribute, node, path, step, dataset
 * group, data-loop node and callback. Instances are built from a database row list, from five
 * plain values, or from a Rhino NativeObject. They go back out as a map or JSON, a row list, or a
 * parenthesised SQL values tuple. The five identifying fields are final, and the detail fields are
 * filled by the constructors or the paired setters. The list constructor, toDBRow and toDBValues
 * share one 19-column order, so a row read back rebuilds the same values.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.datastore.SQLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

public class FCUsageInfo {
	private final String projectDir;
	private final String artifactType;
	private final String artifactName;
	private final String usedArtifactType;
	private final String usedArtifactName;
	
	private String attributeId;
	private String attribute;
	private String accessorId;
	private String accessorName;
	private String nodeId;
	private String nodeContent;
	private String pathIndex;
	private String pathName;	
	private String stepIndex;
	private String stepAction;
	private String datasetGroup;
	private String dataLoopNodeId;
	private String callbackFunction;
	private String callbackKeyword;
	
	/**
	 * Accepts either a full 19-column row or a 5-column row that holds only the identifying
	 * fields. Any other size leaves every field null rather than throwing. Indexes 5 to 18 follow
	 * toDBRow order, so accessorId is at 5 and callbackKeyword is at 18.
	 */
	public FCUsageInfo(List<String> usageRow){
		if(usageRow.size() == 19) {
			this.projectDir = usageRow.get(0);
			this.artifactType = usageRow.get(1);
			this.artifactName = usageRow.get(2);
			this.usedArtifactType = usageRow.get(3);
			this.usedArtifactName = usageRow.get(4);
			
			this.accessorId=usageRow.get(5);
			this.accessorName=usageRow.get(6);
			this.attributeId=usageRow.get(7);
			this.attribute=usageRow.get(8);
			this.nodeId=usageRow.get(9);
			this.nodeContent=usageRow.get(10);
			this.pathIndex=usageRow.get(11);
			this.pathName=usageRow.get(12);	
			this.stepIndex=usageRow.get(13);
			this.stepAction=usageRow.get(14);
			this.datasetGroup=usageRow.get(15);
			this.dataLoopNodeId=usageRow.get(16);
			this.callbackFunction=usageRow.get(17);
			this.callbackKeyword=usageRow.get(18);
		}else if(usageRow.size() == 5) {
			this.projectDir = usageRow.get(0);
			this.artifactType = usageRow.get(1);
			this.artifactName = usageRow.get(2);
			this.usedArtifactType = usageRow.get(3);
			this.usedArtifactName = usageRow.get(4);
		}else{
			this.projectDir = null;
			this.artifactType = null;
			this.artifactName = null;
			this.usedArtifactType = null;
			this.usedArtifactName = null;
		}
	}

	/**
	 * Sets only the identifying fields. Detail fields stay null until the setters fill them, and
	 * until then toMap leaves them out.
	 */
	public FCUsageInfo(String projectDir, String artifactType, String artifactName, String usedArtifactType, String usedArtifactName) {
		this.projectDir = projectDir;
		this.artifactType = artifactType;
		this.artifactName = artifactName;
		this.usedArtifactType = usedArtifactType;
		this.usedArtifactName = usedArtifactName;
	}
	
	/**
	 * Reads the same keys toMap writes (attrId, attr, accId, accName and the rest), so a parsed
	 * toJSON result can rebuild an instance. The pDir key is not read; the project directory comes
	 * from the argument instead.
	 */
	public FCUsageInfo(String projectDir, NativeObject usageJson) {
		this.projectDir = projectDir;
		this.artifactType = Utils.castToString(usageJson.get("artifactType"));
		this.artifactName = Utils.castToString(usageJson.get("artifactName"));
		this.usedArtifactType = Utils.castToString(usageJson.get("usedArtifactType"));
		this.usedArtifactName = Utils.castToString(usageJson.get("usedArtifactName"));
		this.attributeId = Utils.castToString(usageJson.get("attrId"));
		this.attribute = Utils.castToString(usageJson.get("attr"));
		this.accessorId = Utils.castToString(usageJson.get("accId"));
		this.accessorName = Utils.castToString(usageJson.get("accName"));
		this.nodeId = Utils.castToString(usageJson.get("nodeId"));
		this.nodeContent = Utils.castToString(usageJson.get("nodeContent"));
		this.pathIndex = Utils.castToString(usageJson.get("pathIndex"));
		this.pathName = Utils.castToString(usageJson.get("pathName"));
		this.stepIndex = Utils.castToString(usageJson.get("stepIndex"));
		this.stepAction = Utils.castToString(usageJson.get("stepAction"));
		this.datasetGroup = Utils.castToString(usageJson.get("datasetGroup"));
		this.dataLoopNodeId = Utils.castToString(usageJson.get("dataLoopNodeId"));
		this.callbackFunction = Utils.castToString(usageJson.get("callbackFunction"));
		this.callbackKeyword = Utils.castToString(usageJson.get("callbackKeyword"));
	}
	
	/**
	 * The paired setters write both halves of a detail at once, and the callback halves also have
	 * single setters further down. dataLoopNodeId has no setter and is set only by the 19-column
	 * and JSON constructors.
	 */
	public void setAccessor(String accessorId, String accessorName) {
		this.accessorId = accessorId;
		this.accessorName = accessorName;
	}
	
	public void setAttribute(String attributeId, String attribute) {
		this.attributeId = attributeId;
		this.attribute = attribute;
	}
	
	public void setNode(String nodeId, String nodeContent) {
		this.nodeId = nodeId;
		this.nodeContent = nodeContent;
	}
	
	public void setPath(String pathIndex, String pathName) {
		this.pathIndex = pathIndex;
		this.pathName = pathName;
	}
	
	public void setStep(String stepIndex, String stepAction) {
		this.stepIndex = stepIndex;
		this.stepAction = stepAction;
	}
	
	public void setCallback(String callbackFunction, String callbackKeyword) {
		this.callbackFunction = callbackFunction;
		this.callbackKeyword = callbackKeyword;
	}
	
	public void setDatasetGroup(String datasetGroup) {
		this.datasetGroup = datasetGroup;
	}
	
	public String getProjectDir() {
		return projectDir;
	}

	public String getArtifactType() {
		return artifactType;
	}

	public String getArtifactName() {
		return artifactName;
	}

	public String getUsedArtifactType() {
		return usedArtifactType;
	}

	public String getUsedArtifactName() {
		return usedArtifactName;
	}
	
	public String getAttributeId(){
		return this.attributeId;
	}
	
	public String getAttribute(){
		return this.attribute;
	}
	
	public String getAccessorId(){
		return this.accessorId;
	}
	
	public String getAccessorName(){
		return this.accessorName;
	}
	
	public String getNodeId(){
		return this.nodeId;
	}
	
	public String getNodeContent(){
		return this.nodeContent;
	}
	
	public String getPathIndex(){
		return this.pathIndex;
	}
	
	public String getPathName(){
		return this.pathName;
	}
	
	public String getStepIndex(){
		return this.stepIndex;
	}
	
	public String getStepAction(){
		return this.stepAction;
	}
	
	public String getDatasetGroup(){
		return this.datasetGroup;
	}
	
	public String getDataLoopNodeId(){
		return this.dataLoopNodeId;
	}
	
	public String getCallbackFunction(){
		return this.callbackFunction;
	}
	
	public void setCallbackFunction(String callbackFunction){
		this.callbackFunction = callbackFunction;
	}

	public String getCallbackKeyword(){
		return this.callbackKeyword;
	}
	
	public void setCallbackKeyword(String callbackKeyword){
		this.callbackKeyword = callbackKeyword;
	}
	
	/**
	 * The five identifying keys are always written, even when their value is null. Each detail key
	 * is added only when non-null, so a 5-column or partly filled usage yields a shorter map. Keys
	 * use the short names the JSON constructor reads.
	 */
	public Map<String, String> toMap() {
		Map <String, String> map = new HashMap <String, String> ();
		map.put("pDir", projectDir);
		map.put("artifactType", artifactType);
		map.put("artifactName", artifactName);
		map.put("usedArtifactType", usedArtifactType);
		map.put("usedArtifactName", usedArtifactName);
		
		if(attribute != null) {
			map.put("attr", this.attribute);
		}
		
		if(attributeId != null) {
			map.put("attrId", this.attributeId);
		}
		
		if(accessorId != null) {
			map.put("accId", this.accessorId);
		}
		
		if(accessorName != null) {
			map.put("accName", this.accessorName);
		}
		
		if(nodeId != null) {
			map.put("nodeId", this.nodeId);
		}
		
		if(nodeContent != null) {
			map.put("nodeContent", this.nodeContent);
		}
		
		if(pathIndex != null) {
			map.put("pathIndex", this.pathIndex);
		}
		
		if(pathName != null) {
			map.put("pathName", this.pathName);
		}
		
		if(stepIndex != null) {
			map.put("stepIndex", this.stepIndex);
		}
		
		if(stepAction != null) {
			map.put("stepAction", this.stepAction);
		}
		
		if(datasetGroup != null) {
			map.put("datasetGroup", this.datasetGroup);
		}
		
		if(dataLoopNodeId != null) {
			map.put("dataLoopNodeId", this.dataLoopNodeId);
		}
		
		if(callbackFunction != null) {
			map.put("callbackFunction", this.callbackFunction);
		}
		
		if(callbackKeyword != null) {
			map.put("callbackKeyword", this.callbackKeyword);
		}
		
		return map;
	}
	
	/**
	 * Serializes the result of toMap, so null details do not appear in the JSON.
	 */
	public String toJSON(){
		Map <String, String> map = toMap();
		return Utils.toJSON(map, false);
	}
	
	/**
	 * Maps null to the bare SQL keyword NULL, unquoted, and any other value to SQLUtils.sqlString.
	 * An absent detail is therefore stored as a database null rather than as text.
	 */
	private String colValue(String val) {
		if(val == null) {
			return "NULL";
		}else {
			return SQLUtils.sqlString(val);
		}
	}
	
	/**
	 * Returns the raw, unescaped values, nulls included, in the same 19-column order the list
	 * constructor reads, so new FCUsageInfo(u.toDBRow()) carries every field of u.
	 */
	public List<String> toDBRow(){
		List<String> row = new ArrayList<String>();
		Collections.addAll(row,
			new String[]{
				projectDir,artifactType,artifactName,
			 	usedArtifactType,usedArtifactName,
			 	accessorId,accessorName,
			 	attributeId,attribute,
			 	nodeId, nodeContent,
				pathIndex,pathName,
				stepIndex,stepAction,
				datasetGroup,dataLoopNodeId,
				callbackFunction,callbackKeyword
			}
		);
		return row;
	}
	
	/**
	 * Builds a parenthesised, comma-separated tuple in toDBRow column order. A usage with only the
	 * identifying fields set ends in fourteen NULLs (19 columns minus 5). The five identifying
	 * values go straight to SQLUtils.sqlString, without the null check colValue applies to the
	 * details.
	 */
	public String toDBValues() {
		StringBuilder row = new StringBuilder();
		row.append("(").append(SQLUtils.sqlString(projectDir)).append(", ")		//projectdir
		.append(SQLUtils.sqlString(artifactType)).append(", ")		//artifactType 
		.append(SQLUtils.sqlString(artifactName)).append(", ")		//artifactName
		.append(SQLUtils.sqlString(usedArtifactType)).append(", ") 	//usedArtifactType
		.append(SQLUtils.sqlString(usedArtifactName)).append(", ")
		
		.append(colValue(accessorId)).append(", ")
		.append(colValue(accessorName)).append(", ")
		.append(colValue(attributeId)).append(", ")
		.append(colValue(attribute)).append(", ")
		.append(colValue(nodeId)).append(", ")
		.append(colValue(nodeContent)).append(", ")
		.append(colValue(pathIndex)).append(", ")
		.append(colValue(pathName)).append(", ")
		.append(colValue(stepIndex)).append(", ")
		.append(colValue(stepAction)).append(", ")
		.append(colValue(datasetGroup)).append(", ")
		.append(colValue(dataLoopNodeId)).append(", ")
		.append(colValue(callbackFunction)).append(", ")
		.append(colValue(callbackKeyword)).append(")");

		return row.toString();
	}
}
