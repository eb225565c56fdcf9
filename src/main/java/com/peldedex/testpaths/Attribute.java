/*
 * Describes a named, typed attribute with a list of accessor maps and a free property map.
 * Accessors are looked up by their "id" key to get their code, message code or position. toJSON
 * writes everything except the id.
 */
package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Attribute implements JSONSerializable {
	private String name;
	private String id;
	private String attributeType;
	/**
	 * Each accessor map is read through its "id", "accessor" and "messageAccessor" keys.
	 */
	private List<Map<String, Object>> accessors = new ArrayList<Map<String, Object>>();
	private Map<String, Object> props = new HashMap<String, Object> ();
	
	public Attribute(String name, String id, String attributeType) {
		this.name = name;
		this.id = id;
		this.attributeType = attributeType;
	}


	public void addAccessor(Map<String, Object> accessor) {
		this.accessors.add(accessor);
	}
	
	public List<Map<String, Object>> getAccessors() {
		return accessors;
	}
	
	/**
	 * The first accessor whose id matches wins. RawJSON values are serialised and other values go
	 * through String.valueOf. Returns null when no id matches.
	 */
	public String getAccessorCode(String accessorId) {
		for (Map<String, Object> acc : accessors) {
			if (accessorId.equals(acc.get("id"))) {
				Object accessor = acc.get("accessor");
				if (accessor instanceof RawJSON) {
					return Utils.toJSON(accessor);
				}
				else {
					return String.valueOf(accessor);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Zero-based position of the first matching accessor, or null when none matches.
	 */
	public Integer getAccessorIndex(String accessorId) {
		int index = 0;
		for (Map<String, Object> acc : accessors) {
			if (accessorId.equals(acc.get("id"))) {
				return index;
			}
			index++;
		}
		
		return null;
	}
	
	/**
	 * A matching accessor without a "messageAccessor" entry yields the text "null", because
	 * String.valueOf receives a null value.
	 */
	public String getMessageAccessorCode(String accessorId) {
		for (Map<String, Object> acc : accessors) {
			if (accessorId.equals(acc.get("id"))) {
				return String.valueOf(acc.get("messageAccessor"));
			}
		}
		
		return null;
	}
	
	public String getName() {
		return name;
	}

	public Map<String, Object> getProps() {
		return props;
	}

	public void setProps(Map<String, Object> props) {
		this.props = props;
	}

	
	public String getAttributeType() {
		return attributeType;
	}

	public void setAttributeType(String attributeType) {
		this.attributeType = attributeType;
	}
	
	@Override
	public String toJSON() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("name", this.name);
		map.put("attributeType", this.attributeType);
		map.put("accessors", this.accessors);
		map.put("props", this.props);
		return Utils.toJSON(map);
	}
}
