/*
 * Names a dataset and optionally one of its groups, built from strings or from a Rhino
 * NativeObject and written back as JSON.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.mozilla.javascript.NativeObject;

public class DataSetUsage implements JSONSerializable {

	private String dataSetName;
	private String dataSetGroupName;

	public DataSetUsage(NativeObject nodeObj) {
		load(nodeObj);
	}

	public DataSetUsage(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public DataSetUsage(String dataSetName, String dataSetGroupName) {
		this.dataSetName = dataSetName;
		this.dataSetGroupName = dataSetGroupName;
	}

	public void load(NativeObject nodeObj) {
		// Both fields are cast to String, so a non-string value in the object throws
		// ClassCastException.
		dataSetName = (String) nodeObj.get("dataSetName");
		dataSetGroupName = (String) nodeObj.get("dataSetGroupName");
	}

	public String getName() {
		return dataSetName;
	}

	public void setName(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public String getGroupName() {
		return dataSetGroupName;
	}

	@Override
	public String toJSON() {
		// LinkedHashMap keeps the name ahead of the group, and null fields are left out.
		HashMap<String, String> map = new LinkedHashMap<>();
		if (dataSetName != null) map.put("dataSetName", dataSetName);
		if (dataSetGroupName != null) map.put("dataSetGroupName", dataSetGroupName);
		return Utils.toJSON(map);
	}
}
