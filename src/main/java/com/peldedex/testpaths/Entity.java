/*
 * Holds a typed set of named properties with an integer id, where -1 marks a new entity. Entities
 * are compared against a map of new values, merged with an end state, copied, and have Stub
 * placeholders filled from other entities before being written as JSON.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

public class Entity implements JSONSerializable {

	private int id = -1;
	private String entityType;
	private HashMap<String, Object> properties = new HashMap<>();

	/**
	 * Only this constructor sets exists; an entity loaded from a NativeObject exists only if the
	 * object carries exists true.
	 */
	public Entity() {
		setProperty("exists", true);
	}

	public Entity(NativeObject nObj) {
		load(nObj);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public int id() {
		return id;
	}

	public void setId(int id) {
		// The id is mirrored into __id so it shows in getProperties and the JSON.
		setProperty("__id", id);
		this.id = id;
	}

	public boolean isNew() {
		return id == -1;
	}

	public String entityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	/**
	 * Only keys present in both maps are compared, and a Stub reporting isNull counts as null. Two
	 * nulls match; a null on exactly one side, or a Stub against an Integer, counts as a change;
	 * otherwise equals decides. Example: own {count=3} against {count=3, extra=1} skips extra and
	 * returns false.
	 */
	public boolean isModifiedBy(Map<String, Object> modifier) {
		for (String propName : modifier.keySet()) {
			if (!properties.containsKey(propName)) {
				continue;
			}
			Object myValue = getProperty(propName);
			Object modifierValue = modifier.get(propName);
			if (myValue instanceof Stub && ((Stub) myValue).isNull()) {
				myValue = null;
			}
			if (modifierValue instanceof Stub && ((Stub) modifierValue).isNull()) {
				modifierValue = null;
			}
			if (myValue == null && modifierValue == null) {
				continue;
			}
			if (myValue == null) {
				if (modifierValue instanceof Integer && (Integer) modifierValue != 0) {
					return true;
				}
				if (modifierValue instanceof Boolean && (Boolean) modifierValue) {
					return true;
				} else if (modifierValue instanceof Stub) {
					return true;
				}
			}
			if (modifierValue == null) {
				return true;
			}
			if (myValue instanceof Stub && modifierValue instanceof Integer) {
				return true;
			} else if (modifierValue instanceof Stub && myValue instanceof Integer) {
				return true;
			}
			if (!modifierValue.equals(myValue)) {
				return true;
			}
		}
		return false;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public Entity getCopy() {
		Entity copy = new Entity();
		copy.id = id;
		copy.entityType = entityType;
		// The new map is a shallow copy, so values are shared and exists comes from this entity.
		copy.properties = new LinkedHashMap<>(properties);
		return copy;
	}

	public void update(Map<String, Object> entityEndState) {
		properties.putAll(entityEndState);
	}

	@Override
	public String toString() {
		return entityType + properties.toString();
	}

	public void updateRelatedIds(Map<String, Entity> currentEntities) {
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			Object propValue = entry.getValue();
			// A Stub whose entityName keys currentEntities becomes that entity's property named by
			// propertyName, possibly null; unmatched stubs stay.
			if (propValue instanceof Stub) {
				String stubPropName = ((Stub) propValue).entityName();
				String stubPropValue = ((Stub) propValue).propertyName();
				if (currentEntities.containsKey(stubPropName)) {
					Entity relatedEntity = currentEntities.get(stubPropName);
					Object value = relatedEntity.getProperty(stubPropValue);
					entry.setValue(value);
				}
			}
		}
	}

	@Override
	public String toJSON() {
		Map<String, Object> propsCopy = new HashMap<>(properties);
		propsCopy.put("entityType", entityType);
		return Utils.toJSON(propsCopy);
	}

	private void load(NativeObject nObj) {
		entityType = (String) nObj.get("entityType");
		for (Object o : nObj.getIds()) {
			String key = (String) o;
			if (key.equals("entityType")) continue;
			properties.put(key, nObj.get(o));
		}
	}

	public boolean exists() {
		Object value = getProperty("exists");
		// Only Boolean.TRUE counts; a missing property or the string true gives false.
		return Boolean.TRUE.equals(value);
	}
}
