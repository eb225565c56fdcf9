/*
 * Holds one screen accessor: its id, name and accessor code, plus a list of per-filter overrides,
 * and turns them into a JSON object through Utils.toJSON.
 */
package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One accessor of a screen: id, name, accessor code and its per-filter overrides, written back
 * with the keys Screen reads.
 */
public class ScreenAccessor implements JSONSerializable {

	private String id;
	private String name;
	private String accessor;
	/**
	 * Starts as an empty list, so the three-argument constructor gives an empty specific list. The
	 * four-argument constructor stores the caller's list reference, and getScreenSpecificOverrides
	 * returns that same reference.
	 */
	private List<ScreenSpecificOverride> screenSpecificOverrides = new ArrayList<ScreenSpecificOverride>();

	public ScreenAccessor(String id, String name, String accessor) {
		this.id = id;
		this.name = name;
		this.accessor = accessor;
	}

	public ScreenAccessor(String id, String name, String accessor, List<ScreenSpecificOverride> specific) {
		this(id, name, accessor);
		this.screenSpecificOverrides = specific;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAccessor() {
		return accessor;
	}

	public List<ScreenSpecificOverride> getScreenSpecificOverrides() {
		return screenSpecificOverrides;
	}

	@Override
	public String toJSON() {
		// LinkedHashMap keeps insertion order, so the output keys always come out as id, name,
		// accessor, specific.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", id);
		map.put("name", name);
		map.put("accessor", accessor);
		map.put("specific", screenSpecificOverrides);
		return Utils.toJSON(map);
	}
}
