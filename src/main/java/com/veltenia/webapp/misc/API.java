/*
 * Holds one API description read from a Rhino NativeObject: its action, label, step types,
 * parameters as Arg and return values as ReturnDetails. The constructor parses everything once
 * through load; each key is optional, and an absent key leaves its field null or its list empty.
 * APIHelper builds these from a JSON array and indexes them by action.
 */
package com.veltenia.webapp.misc;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class API {
	protected String action;
	protected String label;
	protected List<Arg> parameters = new ArrayList<Arg>();
	protected List<ReturnDetails> returns = new ArrayList<ReturnDetails>();
	protected List<String> stepType = new ArrayList<String>();
	
	public API(NativeObject nObj) {
		load(nObj);
	}
	
	/**
	 * Values are cast directly, so a key holding the wrong JavaScript type throws
	 * ClassCastException here.
	 */
	private void load(NativeObject nObj) {
		if (nObj.containsKey("action")) {
			action = (String)nObj.get("action");
		}
		
		if (nObj.containsKey("label")) {
			label = (String)nObj.get("label");
		}
		
		if (nObj.containsKey("stepType")) {
			NativeArray stepTypeAr = (NativeArray)nObj.get("stepType");
			// getIds yields the array's element ids; each is cast to Integer and used as an index,
			// so this expects integer ids.
			for (Object id : stepTypeAr.getIds()) {
				int index = (Integer)id;
				String stType = (String)stepTypeAr.get(index);
				stepType.add(stType);
			}
		}
		
		if (nObj.containsKey("parameters")) {
			NativeArray stepParamsAr = (NativeArray)nObj.get("parameters");
			for (Object id : stepParamsAr.getIds()) {
				int index = (Integer)id;
				NativeObject stepObj = (NativeObject)stepParamsAr.get(index, null);
				
				// A parameter without an "optional" key counts as required.
				boolean isOptional = stepObj.containsKey("optional") ? (Boolean)stepObj.get("optional") : false;
				Arg arg = new Arg((String)stepObj.get("name"), (String)stepObj.get("type"), (String)stepObj.get("subType"), isOptional);
				parameters.add(arg);
			}
		}
		
		if (nObj.containsKey("returns")) {
			NativeArray returnParamsAr = (NativeArray)nObj.get("returns");
			for (Object id : returnParamsAr.getIds()) {
				int index = (Integer)id;
				NativeObject stepObj = (NativeObject)returnParamsAr.get(index, null);
				
				ReturnDetails returnDetails = new ReturnDetails((String)stepObj.get("type"), (String)stepObj.get("subType"), (String)stepObj.get("details"));
				returns.add(returnDetails);
			}
		}
	}
	
	public String getAction() {
		return action;
	}
	public String getLabel() {
		return label;
	}
	
	/**
	 * The getters return the live lists, so changes made by callers alter this object.
	 */
	public List<Arg> getParameters() {
		return parameters;
	}
	public List<ReturnDetails> getReturns() {
		return returns;
	}
	
	public List<String> getStepType() {
		return stepType;
	}
	
	/**
	 * True when any return entry has subtype "filepath"; an empty return list gives false.
	 */
	public boolean isReturnFilePath() {
		for (ReturnDetails rd : returns) {
			if (rd.isSubTypeFilePath()) {
				return true;
			}
		}
		
		return false;
	}
}
