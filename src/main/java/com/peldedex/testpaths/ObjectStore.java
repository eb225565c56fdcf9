/*
 * Holds entities grouped by type name in a sorted map, and can deep-copy the store, load it from a
 * Rhino JavaScript object or write it out as JSON. find assigns stored entities to a list of
 * entity names by building their full cross product recursively in getAllCombos. It then keeps
 * each assignment that meets every condition and that the path end state does not modify.
 * getNextId and addNewEntity work together: a new entity's id must be at least its type list's
 * current size, and getEntity reads an id back as a list position.
 */
package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class ObjectStore implements JSONSerializable {
	
	/**
	 * Maps a type name to its entities; a list position serves as the entity's id in getEntity.
	 */
	Map<String, List<Entity>> objects;
	
	public ObjectStore()
	{
		objects = new TreeMap<String, List<Entity>>();
	}
	
	public ObjectStore(NativeObject nObj)
	{
		load(nObj);
	}
	
	public ObjectStore getCopy()
	{
		// The lists are new, and each entity is replaced by its getCopy result, so the copy's
		// lists can change without touching this store's lists.
		ObjectStore copy = new ObjectStore();
		
		copy.objects = new TreeMap<String, List<Entity>>();
		for (Map.Entry<String, List<Entity>> entry : objects.entrySet())
		{
			List<Entity> list = entry.getValue();
			List<Entity> valueCopy = new ArrayList<Entity>();
			for (Entity entity : list)
				valueCopy.add(entity.getCopy());
			copy.objects.put(entry.getKey(), valueCopy);
		}
		return copy;
	}
	
	public List<Map<String, Entity>> find(List<String> entityGroup, List<ParsedCondition> conditions, Map<String, Map<String, Object>> pathEndState) // combinations of the named entities matching conditions, or null if none
	{
		List<Map<String, Entity>> result = null;
		List<Map<String, Entity>> allCombos = getAllCombos(entityGroup);
		for (Map<String, Entity> map : allCombos)
		{
			boolean allMatched = true;
			// Every condition is evaluated with no early exit; a null or false result counts as a
			// mismatch.
			for (ParsedCondition condition : conditions)
				if (!Boolean.TRUE.equals(condition.isSatisfiedByEntities(map)))
					allMatched = false;
			// A combination is rejected if the path end state modifies any of its entities, even
			// when all conditions hold.
			if (isModifiedBy(map, pathEndState))
				allMatched = false;
			if (allMatched)
			{
				// Returns null rather than an empty list when nothing matches, so callers must
				// check for null.
				if (result == null)
					result = new ArrayList<Map<String, Entity>>();
				result.add(map);
			}
		}
		return result;
	}
	
	private boolean isModifiedBy(Map<String, Entity> result,
			Map<String, Map<String, Object>> pathEndState) {
		for (String entityName : result.keySet())
			if (pathEndState.containsKey(entityName) && result.get(entityName).isModifiedBy(pathEndState.get(entityName)))
				return true;
		return false;
	}

	private List<Map<String, Entity>> getAllCombos(List<String> entityGroup) {
		
		List<Map<String, Entity>> allCombos = new ArrayList<Map<String, Entity>>();
		if (entityGroup.size() == 0)
			return allCombos;
		
		String entityName = entityGroup.get(0);
		// Several names can resolve to the same type list, so one entity may fill more than one
		// name in a combination.
		String entityType = Expression.getEntityNoIx(entityName);
		List<Entity> entities = objects.get(entityType);
		// If any name's type has no list, that level returns empty, and so does every level above
		// it.
		if (entities == null)
			return allCombos;
		List<String> group2 = new ArrayList<String>(entityGroup);
		group2.remove(0);
		List<Map<String, Entity>> downCombos = getAllCombos(group2);
		// For example, names [a, b] with 2 and 3 entities give 2 × 3 = 6 maps.
		for (Entity entity : entities)
		{
			// With no remaining names, each entity becomes a map with this
			// single entry.
			if (group2.size() == 0)
			{
				Map<String, Entity> newMap = new HashMap<String, Entity>();
				newMap.put(entityName, entity);
				allCombos.add(newMap);
			}
			else
	 			for (Map<String, Entity> object : downCombos)
				{
					Map<String, Entity> newMap = new HashMap<String, Entity>();
					newMap.put(entityName, entity);
					newMap.putAll(object);
					allCombos.add(newMap);
				}
		}
		return allCombos;
	}
	
	public Entity getEntity(String entityType, Integer id)
	{
		List<Entity> entities = objects.get(entityType);
		if (entities == null)
			return null;
		// Returns null for an id at or past the end of the list.
		if (id >= entities.size())
			return null;
		return entities.get(id);
	}

	public int getNextId(String entityType) {
		
		List<Entity> entities = objects.get(entityType);
		if (entities == null)
			return 0;
		return entities.size();
	}
	
	public void addNewEntity(String entityType, Entity entityObj)
	{
		if (!objects.containsKey(entityType))
			objects.put(entityType, new ArrayList<Entity>());
		List<Entity> entities = objects.get(entityType);
		// An id already taken is silently ignored; getNextId supplies the next free position.
		if (entityObj.id() < entities.size())
			return; // disallowed
		// The global type may hold only one entity, and a second one throws.
		if (entityType.equals("global") && entities.size() >= 1)
			throw new RuntimeException("Only 1 global");
		entities.add(entityObj);
	}

	public static void populateNewGlobalObject(Entity entity,
			Map<String, PropertyDef> entityDef) {
		if (entityDef != null)
			for (String propName : entityDef.keySet()) {
				Object propValue = null;
				PropertyDef propDef = entityDef.get(propName);
				// Only mutable properties get defaults: false for boolean, 0 for number, and null
				// for id or any other type.
				if (propDef.isMutable()) {
					String propType = propDef.type();
					if (propType.equals("boolean"))
						propValue = Boolean.FALSE;
					else if (propType.equals("number"))
						propValue = 0;
					else if (propType.equals("id"))
						propValue = null;
					entity.setProperty(propName, propValue);
				}
			}
	}

	public static Entity getNewObject(String entityName,
			List<ParsedCondition> eConditions) {
		String entityType = Expression.getEntityNoIx(entityName);
		Entity entity = new Entity();
		entity.setEntityType(entityType);
		if (eConditions != null)
			for (ParsedCondition parsedCondition : eConditions) {
				// Only conditions whose left side names this exact entity apply, and a later
				// condition on the same property overwrites an earlier one.
				if (!parsedCondition.getLhsEntityName().equals(entityName))
					continue;
				entity.setProperty(parsedCondition.getLhsPropertyName(),
						parsedCondition.getMatchingValue());
			}
		return entity;
	}

	@Override
	public String toString()
	{
		return objects.toString();
	}

	@Override
	public String toJSON() {
		return Utils.toJSON(objects);
	}

	private void load(NativeObject nObj) {
		objects = new TreeMap<String, List<Entity>>();
		// Each key must map to a NativeArray of NativeObjects, or the casts throw
		// ClassCastException.
		for (Object o : nObj.getIds())
		{
			String key = (String) o;
			List<Entity> value = new ArrayList<Entity>();
			NativeArray listObj = (NativeArray) nObj.get(o);
			for (Object ixO : listObj.getIds())
				value.add(new Entity((NativeObject) listObj.get(ixO)));
			objects.put(key, value);
		}
	}

	/**
	 * Returns the live map, so any change to it changes this store.
	 */
	public Map<String, List<Entity>> getObjects() {
		return objects;
	}
}
