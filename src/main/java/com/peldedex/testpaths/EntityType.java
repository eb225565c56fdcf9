/*
 * Holds an entity type's id, name and attributes keyed by attribute id, built either from given
 * values or from an EntityField's default generators. updateAttributeAccessors rewrites accessor
 * strings on accessors already present, and toJSON serializes the three fields.
 */
package com.peldedex.testpaths;

import com.peldedex.testpaths.entityfields.EntityField;
import com.peldedex.testpaths.entityfields.Generator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityType  implements JSONSerializable{
	private String id;
	private String entityType;
	/**
	 * The first constructor replaces this map with the one it is given; the EntityField
	 * constructor fills it.
	 */
	private Map<String, Attribute> attributes = new HashMap<String, Attribute>();
	
	public EntityType(String id, String entityType, Map<String, Attribute> attributes) {
		this.id = id;
		this.entityType = entityType;
		this.attributes = attributes;
	}
	
	public EntityType(EntityField entityField) {
		// The artifact id is turned into a string by concatenation with "".
		this.id = entityField.getArtifact().getId()+"";
		this.entityType = entityField.getArtifact().getName();
		Map<String, Generator> attributesMap = entityField.getDefaultGenerator();
		for (String attributeId: attributesMap.keySet()) {
			Generator generator = attributesMap.get(attributeId);
			String attributeName = generator.getAttrName();
			// Each attribute takes the generator's name, type, accessors and props, and is keyed
			// by the same attribute id.
			Attribute attribute = new Attribute(attributeName, attributeId, generator.getGeneratorType());
			List<Map<String, Object>> accessors = generator.getAccessors();
			for(Map<String, Object> accessor: accessors) {
				attribute.addAccessor(accessor);
			}
			attribute.setProps(generator.getGeneratorProps());
			this.attributes.put(attributeId, attribute);
		}
	}

	/**
	 * Expects a map from attribute id to a list of accessor maps with "id", "accessor" and
	 * "messageAccessor". Only accessors already on the attribute with a matching id are updated,
	 * and none are added. Any exception is caught and printed, which also skips the ids not yet
	 * processed.
	 */
	public void updateAttributeAccessors(Object obj) {
		if (obj != null) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, List<Map<String, String>>> accessorObj = (Map<String, List<Map<String, String>>>) obj;
				for (String attributeId : accessorObj.keySet()) {
					List<Map<String, String>> newAccessors = accessorObj.get(attributeId);
					// An attribute id not present here is skipped; the remaining ids are still applied.
					Attribute attribute = attributes.get(attributeId);
					if (attribute == null) {
						continue;
					}
					List<Map<String, Object>> accessors = attribute.getAccessors();
					if (newAccessors != null) {
						Map<String, Map<String, String>> accessorMap = new HashMap<>();
						for (Map<String, String> accessor : newAccessors) {
							// With duplicate accessor ids, the last one in the list wins.
							accessorMap.put(accessor.get("id"), accessor);
						}
						for (Map<String, Object> accessor : accessors) {
							if (accessorMap.containsKey(accessor.get("id"))) {
								Map<String, String> newAccessor = accessorMap.get(accessor.get("id"));
								accessor.put("accessor", newAccessor.get("accessor"));
								accessor.put("messageAccessor",  newAccessor.get("messageAccessor"));
							}
						}
					}
				}
			} catch (Exception ex) {
				System.out.println("EntityType.updateAttributeAccessors: " +ex.getMessage());
			}
		}
	}

	@Override
	public String toJSON() {
		// Serialized keys are entityTypeId, entityType and attributes.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("entityTypeId", id);
		map.put("entityType", entityType);
		map.put("attributes", attributes);
		return Utils.toJSON(map);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the attributes
	 */
	public Map<String, Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * @return the entityType
	 */
	public String getName() {
		return entityType;
	}

}
