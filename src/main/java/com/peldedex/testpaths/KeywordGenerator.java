/*
 * Builds one Keyword per distinct title from the function definitions that ScriptGenerator reports
 * for every combo path of every flowchart. load gathers, for each definition, the set of path ids
 * that use it, each prefixed with fc, the flowchart artifact id and '-'; makeKeyword then turns
 * each definition into a title and merges ids into titles already seen. The constructor does all
 * the work, so getKeywords is complete right after construction.
 */
package com.peldedex.testpaths;

import com.peldedex.testpaths.scripts.ScriptGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeywordGenerator {
	
	private List<FlowChart> flowcharts;

	private Map<String, Keyword> keywords = new LinkedHashMap<>();

	private Map<String, EntityType> entityAttributes;

	public KeywordGenerator(List<FlowChart> flowcharts, Map<String, EntityType> entityAttributes) {
		this.flowcharts = flowcharts;
		this.entityAttributes = entityAttributes;
		load();
	}

	private void load() {
		Map<String, Set<String>> functionCalls = new LinkedHashMap<>();
		for (FlowChart flowChart : flowcharts) {
			List<ComboPath> comboPaths = flowChart.getAllComboPaths();
			for (ComboPath comboPath : comboPaths) {
				// A combo path whose script generation throws is printed and skipped; the other
				// paths still contribute.
				try {
					ScriptGenerator scriptGenerator = new ScriptGenerator(comboPath);
					Map<String, Set<String>> cpFunctionDefs = scriptGenerator.getFunctionDefs();
					for (String fnDef : cpFunctionDefs.keySet()) {
						if (!functionCalls.containsKey(fnDef)) {
							functionCalls.put(fnDef, new LinkedHashSet<String>());
						}
						for (String pathId : cpFunctionDefs.get(fnDef)) {
							functionCalls.get(fnDef).add("fc" + flowChart.getArtifact().getId() + "-" + pathId);
						}
					}
				} catch (Exception e) {
					System.out.println(comboPath.toJSON());
					e.printStackTrace();
				}
			}
		}
		for (String fnCall : functionCalls.keySet()) {
			makeKeyword(fnCall, functionCalls.get(fnCall));
		}
	}

	private void makeKeyword(String fnCall, Set<String> pathIds) {

		List<String> entityNames = new ArrayList<>();

		String title = null;

		// Definitions starting with '@' go through removeIndexFromScreen and the others through
		// makeKeywordTitle; entityNames is handed to both and then used for the keyword's
		// parameters.
		if (fnCall.startsWith("@")) {

			title = ScriptUtils.removeIndexFromScreen(fnCall, entityNames);

		} else {

			title = ScriptUtils.makeKeywordTitle(fnCall, entityNames, null);
		}

		if (title == null || title.equals("")) {
			return;
		}

		if (!keywords.containsKey(title)) {
			Keyword keyword = new Keyword();
			keyword.setTitle(title);
			for (String entityName : entityNames) {
				keyword.addParameter(entityName, entityAttributes);
			}
			keyword.setPathIds(String.join(", ", pathIds));
			keywords.put(title, keyword);
		} else {
			// Two definitions can map to one title; the new ids come first, followed by the stored
			// ones split back out of the comma list, with the LinkedHashSet dropping repeats, and
			// the set passed in is itself extended.
			if(pathIds.size() > 0) {
				Keyword keyword = keywords.get(title);
				String oldPathIds = keyword.getPathIds();
				String[] tokens = oldPathIds.replace(", ", ",").split(",");
				pathIds.addAll(Arrays.asList(tokens));
				keyword.setPathIds(String.join(", ", pathIds));
			}
		}
	}

	public Map<String, Keyword> getKeywords() {
		return keywords;
	}

}
