/*
 * Holds a call to a path in a flow chart: the flow chart and path UIDs, string parameters, and
 * data set usages keyed by parameter. It is filled either from a Rhino NativeObject through load
 * or directly through the four-argument constructor. toJSON writes the same keys that load reads,
 * adding "dataSetParam" only when that map is non-empty.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class CallPathData implements JSONSerializable {

	private String flowChartUID;
	private String pathUID;
	/**
	 * LinkedHashMap keeps parameters in the order they were added, which is also the order toJSON
	 * emits them in.
	 */
	private Map<String, String> pathParam = new LinkedHashMap<String, String>();
	private Map<String, Map<String, DataSetUsage>> dataSetPathParam = new LinkedHashMap<String, Map<String,DataSetUsage>>();

	public CallPathData(NativeObject nodeObj) {
		load(nodeObj);
	}
	
	/**
	 * The first argument is stored as flowChartUID and the second as pathUID. The caller's maps
	 * are kept by reference, so later changes to them show up here.
	 */
	public CallPathData(String dataSetName, String dataSetGroupName,
			Map<String, String> pathParam, Map<String, Map<String, DataSetUsage>> dataSetPathParam) {
		this.flowChartUID = dataSetName;	
		this.pathUID = dataSetGroupName;
		this.pathParam = pathParam;
		this.dataSetPathParam = dataSetPathParam;
	}

	/**
	 * load adds entries to the existing maps without clearing them, so calling it again merges new
	 * entries over the old ones.
	 */
	public void load(NativeObject nodeObj) {
		flowChartUID = (String) nodeObj.get("flowChartUID");
		pathUID = (String) nodeObj.get("pathUID");
		if (nodeObj.get("pathParam") != null) {
			NativeObject mapObj = (NativeObject) nodeObj.get("pathParam");
			for(Object o : mapObj.getIds()) {
				String key = (String) o;
				String value = (String) mapObj.get(o);
				pathParam.put(key, value);
			}
		}
		
		if (nodeObj.get("dataSetParam") != null) {
			NativeObject mapObj = (NativeObject) nodeObj.get("dataSetParam");
			for(Object o : mapObj.getIds()) {
				String key = (String) o;
				NativeObject value = (NativeObject) mapObj.get(o);
				// A parameter without a callDataSet still gets its key with an empty inner map,
				// and toJSON writes that empty map too.
				DataSetUsage callDataSet = null;
				if (value != null && value.get("callDataSet") != null) {
					callDataSet = new DataSetUsage((NativeObject) value.get("callDataSet"));
				}
				Map<String, DataSetUsage> dataSetMap = new LinkedHashMap<String, DataSetUsage>();
				if (callDataSet != null)
					dataSetMap.put("callDataSet", callDataSet);
				dataSetPathParam.put(key, dataSetMap);
			}
		}
	}

	public String getFlowChartUID() {
		return flowChartUID;
	}

	public void setFlowChartUID(String flowChartUID) {
		this.flowChartUID = flowChartUID;
	}

	public String getPathUID() {
		return pathUID;
	}

	public void setPathUID(String pathUID) {
		this.pathUID = pathUID;
	}

	public Map<String, String> getPathParam() {
		return pathParam;
	}

	public void setPathParam(Map<String, String> pathParam) {
		this.pathParam = pathParam;
	}

	public Map<String, Map<String, DataSetUsage>> getDataSetPathParam() {
		return dataSetPathParam;
	}

	public void setDataSetPathParam(
			Map<String, Map<String, DataSetUsage>> datSetPathParam) {
		this.dataSetPathParam = datSetPathParam;
	}

	@Override
	public String toJSON() {
		// LinkedHashMap fixes the key order as flowChartUID, pathUID, pathParam, then
		// dataSetParam.
		HashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("flowChartUID", flowChartUID);
		map.put("pathUID", pathUID);
		map.put("pathParam", pathParam);
		if (dataSetPathParam.size() > 0) {
			map.put("dataSetParam", dataSetPathParam);
		}
		
		return Utils.toJSON(map);
	}
}
