/*
 * Checks which decision conditions of a flowchart path the path engine reports as unsatisfiable
 * and which as unreachable. Each test builds a chart from ChartJson node helpers, may link a
 * non-primary chart, calls calculateInvalidConditions for a path index and compares the lists in
 * the returned map by their string form.
 */
package com.peldedex.testpaths;

import static com.peldedex.testpaths.ChartJson.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class FlowChartInvalidConditionsTest {

	@Test
	public void unsatisfiableAndUnreachableConditionsOfAPath() {
		// No path of this chart creates a cart; coupon and level only change by increments.
		FlowChart shop = new FlowChart(chart(false,
				node("a", "pathlabel", "Pay", "b"),
				node("b", "decision", "$cart.level==3?\n$cart.coupon>2?", "", "c"),
				node("c", "action", "Pay for $cart", "d"),
				node("d", "state", "$cart.paid=true"),
				node("e", "pathlabel", "Use coupon", "f"),
				node("f", "action", "Add coupon to $cart", "g"),
				node("g", "state", "$cart.coupon+=1\n$cart.level+=1")));
		// A chart that is not primary, so its paths cannot set up a path of the shop chart.
		FlowChart admin = new FlowChart(chart(false,
				node("x", "pathlabel", "Approve", "y"),
				node("y", "action", "Approve $cart", "z"),
				node("z", "state", "$cart.level=3")));
		shop.addNonPrimaryFlowCharts(Arrays.asList(admin));

		// Index 0 selects the first path, the "Pay" path; an index of -1 yields an empty map, as
		// the last assertion checks.
		HashMap<String, Object> invalid = shop.calculateInvalidConditions(0);

		// Only coupon>2 counts as unsatisfiable, while level==3 counts as unreachable; the next
		// line also expects a $cart.exists==true? condition that the chart never states, placed
		// after the chart's own condition.
		assertEquals("[$cart.coupon>2?]", invalid.get("unsatisfiable").toString());
		assertEquals("[$cart.level==3?, $cart.exists==true?]", invalid.get("unreachable").toString());
		// The lists hold ParsedCondition objects, so the string comparisons above rely on their
		// toString form.
		assertTrue(((List<?>) invalid.get("unreachable")).get(0) instanceof ParsedCondition);
		assertTrue(shop.calculateInvalidConditions(-1).isEmpty());
	}

	@Test
	public void aPathWhoseConditionsAnotherPathDecidesHasNoInvalidConditions() {
		FlowChart shop = new FlowChart(chart(false,
				node("a", "pathlabel", "Pay", "b"),
				node("b", "decision", "$cart.level==3?", "", "c"),
				node("c", "action", "Pay for $cart"),
				node("h", "pathlabel", "New cart", "i"),
				node("i", "action", "Create $cart", "j"),
				node("j", "state", "$cart.exists=true\n$cart.level+=1")));

		// The "New cart" path creates the cart and raises its level, so the result is a map with
		// no keys at all rather than one holding empty lists.
		assertEquals(new HashMap<String, Object>(), shop.calculateInvalidConditions(0));
	}
}
