/*
 * Checks how KeywordGenerator turns the action texts of several flowcharts into keyword skeletons
 * keyed by title, each with typed entity parameters and the ids of the paths that use it. Combo
 * paths are calculated and stored on each chart before generation, and entity types are passed as
 * a map from entity name to EntityType.
 */
package com.peldedex.testpaths;

import static com.peldedex.testpaths.ChartJson.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class KeywordGeneratorTest {

	/**
	 * Combo paths are calculated and stored on the chart before it is handed to the generator.
	 */
	private static FlowChart withComboPaths(long id, String name, String json) {
		FlowChart flowChart = new FlowChart(artifact(id, name, json));
		flowChart.setAllComboPaths(flowChart.calculateAllComboPaths());
		return flowChart;
	}

	@Test
	public void keywordSkeletonsFromFlowchartNodes() {
		FlowChart shop = withComboPaths(7, "Shop", chart(false,
				node("a", "pathlabel", "Buy", "b"),
				node("b", "action", "Add $item to $cart", "c"),
				node("c", "action", "Checkout $cart", "d"),
				node("d", "state", "$cart.paid=true"),
				node("e", "pathlabel", "Browse", "f"),
				node("f", "action", "@catalog\nCheckout $cart")));
		FlowChart returns = withComboPaths(8, "Returns", chart(false,
				node("r", "pathlabel", "Return", "s"),
				node("s", "action", "Add $item2 to $cart\nCheckout $cart")));

		Map<String, EntityType> entityTypes = new HashMap<>();
		entityTypes.put("cart", new EntityType("E1", "cart", new HashMap<>()));
		entityTypes.put("item", new EntityType("E2", "item", new HashMap<>()));

		Map<String, Keyword> keywords = new KeywordGenerator(Arrays.asList(shop, returns), entityTypes).getKeywords();

		// The key order is compared as a list. The "@catalog" line in node f yields a navigation
		// keyword from @base in addition to the two action keywords.
		assertEquals(Arrays.asList("Add $item to $cart", "Checkout $cart", "Navigate from @base to @catalog"),
				new ArrayList<>(keywords.keySet()));
		Keyword add = keywords.get("Add $item to $cart");
		assertEquals("Add $item to $cart", add.getTitle());
		// Entity type ids follow the order of the $ names in the title: item (E2), then cart (E1).
		assertEquals(Arrays.asList("E2", "E1"), typeIds(add));
		// "$item2" renumbers to the same title: its path ids come first, then the stored ones.
		assertEquals("fc8-p0, fc7-p0", add.getPathIds());
		// A path id is "fc" plus the artifact id, "-p" and the path index; Checkout appears in
		// both Shop paths and in the Returns path.
		assertEquals("fc7-p0, fc7-p1, fc8-p0", keywords.get("Checkout $cart").getPathIds());
		// The navigation keyword has no entity parameters.
		assertTrue(keywords.get("Navigate from @base to @catalog").getParameters().isEmpty());
	}

	private static List<String> typeIds(Keyword keyword) {
		List<String> ids = new ArrayList<>();
		for (KeywordParameter p : keyword.getParameters()) {
			ids.add(p.getEntityTypeId());
		}
		return ids;
	}
}
