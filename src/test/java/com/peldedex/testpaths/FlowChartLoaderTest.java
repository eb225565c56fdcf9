/*
 * Checks that a FlowChartLoader caches the paths and accessible nodes of primary charts by
 * artifact name, so that a later chart of the same project reuses them. The charts are wrapped as
 * Artifacts, built with one shared loader and linked as primary, and setPaths on the dependent
 * chart is the call after which the cache holds the entry.
 */
package com.peldedex.testpaths;

import static com.peldedex.testpaths.ChartJson.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.veltenia.webapp.model.Artifact;

public class FlowChartLoaderTest {

	@Test
	public void primaryChartPathsAreCachedByNameAndReused() {
		Artifact login = artifact(1, "Login", chart(true,
				node("a", "pathlabel", "Sign up", "b"),
				node("b", "action", "Register $user", "c"),
				node("c", "state", "$user.active=true")));
		Artifact shop = artifact(2, "Shop", chart(false,
				node("x", "pathlabel", "Buy", "y"),
				node("y", "decision", "$user.active==true?", "", "z"),
				node("z", "action", "Buy as $user")));
		FlowChartLoader loader = new FlowChartLoader();
		// Before any setPaths call, the cache has no entry for the name.
		assertNull(loader.getPaths("Login"));

		FlowChart login1 = new FlowChart(login, null, null, loader);
		FlowChart shop1 = new FlowChart(shop, null, null, loader);
		shop1.addPrimaryFlowCharts(Arrays.asList(login1));
		shop1.setPaths();

		List<SimplePath> cached = loader.getPaths("Login");
		assertEquals(1, cached.size());
		// The cached path is a separate object from the chart's own unverified path.
		assertNotSame(login1.getUnverifiedPaths().get(0), cached.get(0));
		assertEquals(login1.getAccessibleNodes(), loader.getAccessibleNodes("Login"));
		assertNull("only primary charts are registered", loader.getPaths("Shop"));

		// A second chart of the same project takes the primary's paths and nodes from the cache.
		FlowChart login2 = new FlowChart(login, null, null, loader);
		FlowChart shop2 = new FlowChart(shop, null, null, loader);
		shop2.addPrimaryFlowCharts(Arrays.asList(login2));
		shop2.setPaths();
		// The same node instance shows that login2 took its nodes from the cache rather than
		// building new ones.
		assertSame(login1.getAccessibleNodes().get(0), login2.getAccessibleNodes().get(0));
		assertEquals(shop1.getAllPaths().size(), shop2.getAllPaths().size());
	}
}
