/*
 * Holds a callback function name and keyword read from a Rhino NativeObject, and writes both out
 * as JSON.
 */
package com.peldedex.testpaths;

import java.util.Map;
import java.util.TreeMap;

import org.mozilla.javascript.NativeObject;

public class CallBack implements JSONSerializable {

	private String callbackFunction;
	private String callbackKeyword;
	
	public CallBack(NativeObject nObj) {
		callbackFunction = (String) nObj.get("callbackFunction");
		// Both properties are cast to String, so a non-string property value makes the constructor
		// throw ClassCastException.
		callbackKeyword = (String) nObj.get("callbackKeyword");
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
	
	@Override
	public String toJSON() {
		// TreeMap iterates its keys in sorted order.
		Map<String, String> map = new TreeMap<String, String>();
		
		map.put("callbackFunction", callbackFunction);
		map.put("callbackKeyword", callbackKeyword);
		
		return Utils.toJSON(map);
	}
}
