/*
 * Pairs a Filter with a list of keyword steps and an enabled flag; the combo accessors pass
 * through to the filter, and toJSON refers to the filter only by its id, with the steps nested
 * under overrides.steps.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class KeywordSpecificOverride implements JSONSerializable {

	private Filter filter;
	private List<KeywordStep> keywordSteps;
	private boolean enabled;

	public KeywordSpecificOverride(Filter filter, List<KeywordStep> keywordSteps, boolean enabled) {
		this.filter = filter;
		this.keywordSteps = keywordSteps;
		this.enabled = enabled;
	}
	
	/**
	 * With no filter, getCombo returns null and setCombo does nothing.
	 */
	public Map<String, Object> getCombo() {
		if(filter != null) {
			return filter.getCombo();
		}
		return null;
	}

	public void setCombo(TreeMap<String, Object> combo) {
		if(filter != null) {
			filter.setCombo(combo);
		}
	}

	public Filter getFilter() {
		return filter;
	}

	public List<KeywordStep> getKeywordSteps() {
		return keywordSteps;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toJSON() {
		Map<String, List<KeywordStep>> steps = new HashMap<>();
		steps.put("steps", keywordSteps);
		Map<String, Object> map = new HashMap<>();
		map.put("filterId", filter.getId());
		map.put("overrides", steps);
		map.put("enabled", enabled);
		return Utils.toJSON(map);
	}
}
