/*
 * Pairs a Filter with a KeywordStep and exposes the filter's combo map through it, returning null
 * or doing nothing when no filter is set. toJSON writes the filter id and nests the step under
 * "overrides" with the key "step".
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class KeywordStepSpecificOverride  implements JSONSerializable{
	Filter filter;
	KeywordStep keywordStep;
	
	public KeywordStepSpecificOverride(Filter filter, KeywordStep keywordStep) {
		super();
		this.filter = filter;
		this.keywordStep = keywordStep;
	}
	
	public Map<String, Object> getCombo() {
		if(filter!=null)
			return filter.getCombo();
		return null;
	}
	public void setCombo(TreeMap<String, Object> combo) {
		if(filter!=null)
			filter.setCombo(combo);
	}
	public Filter getFilter() {
		return filter;
	}

	
	public KeywordStep getKeywordStep() {
		return keywordStep;
	}

	@Override
	public String toJSON() {
		// HashMap gives no key order, so the JSON key order is not fixed.
		Map<String, KeywordStep> jsonMap1 = new HashMap<String, KeywordStep>();
		jsonMap1.put("step", keywordStep);


		Map<String, Object> jsonMap = new HashMap<String, Object>();
		// Unlike the combo methods, this has no null check, so filter must be set before toJSON is
		// called.
		jsonMap.put("filterId", filter.getId());
		jsonMap.put("overrides", jsonMap1);
		return Utils.toJSON(jsonMap);
	}

}
