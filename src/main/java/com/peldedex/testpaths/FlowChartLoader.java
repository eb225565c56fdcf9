/*
 * Keeps flowcharts by name in a concurrent map and hands out a copy of a chart's unverified paths
 * or its accessible nodes; both lookups return null for an unknown name.
 */
package com.peldedex.testpaths;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlowChartLoader {

	public FlowChartLoader() {
	}

	Map<String, FlowChart> flowcharts = new ConcurrentHashMap<>();

	public void addFlowChart(FlowChart flowChart) {
		// A chart added under a name already present replaces the earlier one.
		flowcharts.put(flowChart.getFlowChartName(), flowChart);
	}

	public List<SimplePath> getPaths(String flowChartName) {
		FlowChart flowChart = flowcharts.get(flowChartName);
		if (flowChart != null) {
			return flowChart.getPathsCopy(flowChart.getUnverifiedPaths());
		}
		return null;
	}

	public List<Node> getAccessibleNodes(String flowChartName) {
		FlowChart flowChart = flowcharts.get(flowChartName);
		if (flowChart != null) {
			return flowChart.getAccessibleNodes();
		}
		return null;
	}
}
