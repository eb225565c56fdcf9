package com.peldedex.testpaths;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Canvas position of a node, written back with the "left" and "top" keys FlowChart reads.
 */
public record Position(String id, double left, double top) implements JSONSerializable {

	@Override
	public String toJSON() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("left", left);
		map.put("top", top);
		return Utils.toJSON(map);
	}
}
