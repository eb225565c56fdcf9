/*
 * Finds combination paths starting from a SimplePath. It creates a ComboPath and lets its proceed
 * method append results to a list, then sorts that list by how many paths each result contains,
 * fewest first. Each ComboPath is handed this finder, which exposes shared state: the path list,
 * entity definitions, settings, an id counter and two caches.
 */
package com.peldedex.testpaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ComboPathFinder {

	private ArrayList<SimplePath> paths;
	private Map<String, Map<String, PropertyDef>> entityDefs;
	/**
	 * Post-increment makes getNextComboPathId return 0 on the first call, then 1, 2 and so on.
	 */
	private int comboPathIdCounter = 0;
	private Map<String, Map<SimplePath, ConditionGroup>> matchingPathsCache = new ConcurrentHashMap<String, Map<SimplePath,ConditionGroup>>();
	private Map<String, List<ComboPath>> comboPathsCache = new HashMap<String, List<ComboPath>>();
	private FlowChartSettings settings;

	public List<ComboPath> findComboPathsForPath(SimplePath path) {
		// The public entry passes a counter at 0 and fresh toggle maps, which marks the call as
		// started from the flow chart.
		return findComboPathsForPath(path, null, null, null, null, 0, new AtomicInteger(0), new HashMap<String, Boolean>(), new HashMap<String, Integer>());
	}
	
	List<ComboPath> findComboPathsForPath(SimplePath path, List<ParsedCondition> unknownList, ObjectStore objectStore, Map<String, Integer> currentEntityIds, Map<Integer, Integer> traversed, int proceedDepth, AtomicInteger atomicInteger, Map<String, Boolean> toggleValues, Map<String, Integer> toggleCounts
			) {
		// A counter of 0 identifies a call started from the flow chart rather than a nested one.
		boolean fromFlowChart = (atomicInteger.get() == 0);
		List<ComboPath> allComboPaths = new ArrayList<ComboPath>();
		ComboPath cp = new ComboPath(path, unknownList, objectStore, currentEntityIds, this);
		cp.setTraversalData(proceedDepth, atomicInteger, traversed, toggleValues, toggleCounts);
		
		// Any RuntimeException ends proceed, and the results gathered so far are still sorted and
		// returned. The only exception is a "Too long" message in a nested call, which is
		// rethrown.
		try {
			cp.proceed(allComboPaths, true);
		} catch (RuntimeException re) {
			//if execution stopped from the flow chart, what we got so far is kept,
			//but if this is not from the flow chart, then it's probably not OK! throw RE!
			if (re.getMessage() != null && re.getMessage().contains("Too long") && !fromFlowChart) {
				throw re;
			}
		}
		// Subtracting path counts sorts in ascending order, and list sizes are small enough that
		// the difference cannot overflow. Example: results with 3, 1 and 2 paths come back ordered
		// 1, 2, 3.
		Collections.sort(
				allComboPaths,
				new Comparator<ComboPath>() {
		            @Override
		            public int compare(ComboPath cp1, ComboPath cp2) {
		                // note that i return cp1 - cp2 instead of cp2 - cp1
		                return cp1.getPaths().size() - cp2.getPaths().size();
		            }
				}
		);
		
		return allComboPaths;
		
	}

	public ArrayList<SimplePath> getPaths() {
		return paths;
	}

	public int getNextComboPathId() {
		return comboPathIdCounter++;
	}

	public Map<String, Map<String, PropertyDef>> getEntityDefs() {
		return entityDefs;
	}
	
	public Map<String, PropertyDef> getEntityDef(String entityName) {
		// The name is passed through Expression.getEntityNoIx first, so the map key is that
		// method's result rather than the name as given.
		return entityDefs.get(Expression.getEntityNoIx(entityName));
	}

	public void setEntityDefs(Map<String, Map<String, PropertyDef>> entityDefs) {
		this.entityDefs = entityDefs;
	}

	public Map<String, Map<SimplePath, ConditionGroup>> getMatchingPathsCache() {
		return matchingPathsCache;
	}

	public void setMatchingPathsCache(
			Map<String, Map<SimplePath, ConditionGroup>> matchingPathsCache) {
		this.matchingPathsCache = matchingPathsCache;
	}

	public Map<String, List<ComboPath>> getComboPathsCache() {
		return comboPathsCache;
	}

	public void setComboPathsCache(Map<String, List<ComboPath>> comboPathsCache) {
		this.comboPathsCache = comboPathsCache;
	}

	public void setPaths(ArrayList<SimplePath> paths) {
		this.paths = paths;
	}

	public void setSettings(FlowChartSettings settings) {
		this.settings = settings;
	}

	public FlowChartSettings getSettings() {
		return settings;
	}
	
}
