package com.peldedex.testpaths;

import static com.peldedex.testpaths.ChartJson.chart;
import static com.peldedex.testpaths.ChartJson.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The path engine as the suite generation joins it: flowchart JSON, its main paths, the combo
 * paths of each, and the same again after toJSON and reload.
 */
public class FlowChartPathsTest {

	@Test
	public void pathsAndComboPathsSurviveSaveAndReload() throws Exception {
		String json;
		try (InputStream in = getClass().getResourceAsStream("login.flowchart.json")) {
			json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		FlowChart flowChart = new FlowChart(json);
		flowChart.setPaths();
		List<String> expected = Arrays.asList(
				"[n1, n2, n8] null -> p0-c0=[[n1, n2, n8]]",
				"[n3, n4, n6, n7] null -> p1-c0=[[n3, n4, n6, n7]]",
				"[n3, n4, n5] Login known user -> p2-c0=[[n1, n2, n8], [n3, n4, n5]]");
		assertEquals(expected, describe(flowChart));

		// The true branch needs a user made by an earlier path; the false branch one made by none.
		String ifTrue = flowChart.getAllPaths().get(2).conditions().toString();
		String ifFalse = flowChart.getAllPaths().get(1).conditions().toString();
		assertTrue(ifTrue, ifTrue.contains("$user.exists==true?") && ifTrue.contains("$user.__created_via_prepath==true?"));
		assertTrue(ifFalse, ifFalse.contains("$user.exists==true?") && ifFalse.contains("$user.__created_via_prepath==false?"));

		FlowChart reloaded = new FlowChart(flowChart.toJSON());
		reloaded.setPaths();
		assertEquals(expected, describe(reloaded));
		assertEquals(flowChart.toJSON(), reloaded.toJSON());
	}

	/**
	 * A dynamic decision whose if side has two paths rejoining at "j" and whose else side has one path rejoining
	 * there ("a") and one that does not ("b"): each if path pairs with each else path.
	 */
	@Test
	public void dynamicDecisionPairsEveryElsePath() {
		FlowChart chart = new FlowChart(chart(false,
				node("p", "pathlabel", "Buy", "d"),
				node("d", "dynamic-decision", "Check Stock", "x", "y"),
				node("x", "decision", "$product.qty>1?", "a", "b"),
				node("a", "action", "Open Cart", "j"),
				node("b", "action", "Log Out"),
				node("y", "decision", "$user.loggedin==true?", "c2", "c"),
				node("c", "action", "Add Coupon", "j"),
				node("c2", "action", "Sign Up", "j"),
				node("j", "action", "Pay")));
		chart.setPaths();
		List<String> paths = chart.getAllPaths().stream().filter(p -> p.isMain())
				.map(p -> p.getNodes().stream().map(n -> n.id()).collect(Collectors.joining(" "))).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList("p if:start d y c if:end else:start x a else:end j", "p if:start d y c j if:end else:start x b else:end",
				"p if:start d y c2 if:end else:start x a else:end j", "p if:start d y c2 j if:end else:start x b else:end"), paths);
	}

	/** Main paths as the suite generation takes them, each with its combo paths' node ids. */
	private static List<String> describe(FlowChart flowChart) {
		List<String> out = new ArrayList<>();
		for (SimplePath path : flowChart.getAllPaths()) {
			if (!path.isMain() || path.isDummy()) continue;
			StringBuilder sb = new StringBuilder(path.getNodeIds() + " " + flowChart.getPathName(path) + " ->");
			for (ComboPath comboPath : flowChart.calculateAllComboPaths(path.pathId())) {
				List<List<Object>> nodeIds = new ArrayList<>();
				for (SimplePath p : comboPath.getPaths()) nodeIds.add(p.getNodeIds());
				sb.append(" " + comboPath.getFinalId() + "=" + nodeIds);
			}
			out.add(sb.toString());
		}
		return out;
	}
}
