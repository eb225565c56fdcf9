/*
 * Builds flowchart JSON text for tests: node gives one keyed node entry with its quoted branch
 * ids, chart joins such entries under nodesMap with a fixed position for each plus the isPrimary
 * flag, and artifact wraps that text in an Artifact.
 */
package com.peldedex.testpaths;

import com.veltenia.webapp.model.Artifact;

/**
 * Builds flowchart artifact JSON for the tests: nodes as {id, nodeType, content, branches} and a
 * position per node.
 */
class ChartJson {

	static String node(String id, String type, String content, String... branches) {
		StringBuilder b = new StringBuilder();
		for (String s : branches) {
			b.append(b.length() > 0 ? "," : "").append('"').append(s).append('"');
		}
		return "\"" + id + "\":{\"id\":\"" + id + "\",\"nodeType\":\"" + type + "\",\"content\":\""
				+ content.replace("\n", "\\n") + "\",\"branches\":[" + b + "]}";
	}

	static String chart(boolean primary, String... nodes) {
		StringBuilder positions = new StringBuilder();
		for (String n : nodes) {
			// Takes the text between the first two quotes, so a string from node such as "n1":{...
			// gives n1; any other entry must also start with its quoted id.
			String id = n.substring(1, n.indexOf('"', 1));
			positions.append(positions.length() > 0 ? "," : "").append("\"" + id + "\":{\"left\":10,\"top\":20}");
		}
		return "{\"nodesMap\":{" + String.join(",", nodes) + "},\"positions\":{" + positions + "},\"isPrimary\":" + primary + "}";
	}

	static Artifact artifact(long id, String name, String json) {
		Artifact artifact = new Artifact();
		artifact.setId(id);
		artifact.setName(name);
		artifact.setContent(json);
		return artifact;
	}
}
