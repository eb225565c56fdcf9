/*
 * Points a keyword parameter at an entity type by id plus a suffix, and serialises those three
 * fields.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.Map;

public class KeywordParameter implements JSONSerializable {

	private String parameterId;
	private String entityTypeId;
	private String suffix;

	public KeywordParameter(String parameterId, String entityTypeId, String suffix) {
		this.parameterId = parameterId;
		this.entityTypeId = entityTypeId;
		this.suffix = suffix;
	}

	@Override
	public String toJSON() {
		Map<String, Object> map = new HashMap<>();
		map.put("parameterId", parameterId);
		map.put("entityTypeId", entityTypeId);
		map.put("suffix", suffix);
		return Utils.toJSON(map);
	}

	public String getParameterId() {
		return parameterId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public String getSuffix() {
		return suffix;
	}

	/**
	 * Joins the type's name with the suffix, so Order and 2 give Order2; an id absent from the map
	 * gives unknown2[id] in the same way instead of null.
	 */
	public String getEntityName(Map<String, EntityType> entityAttributesById) {
		EntityType entityType = entityAttributesById.get(entityTypeId);
		if (entityType != null) {
			return entityType.getName() + suffix;
		} else {
			return "unknown" + suffix + "[" + entityTypeId + "]";
		}
	}
}
