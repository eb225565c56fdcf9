/*
 * Holds a list of CSV dataset artifacts and applies rename refactorings to them through the
 * ArtifactComposite contract. Callers run an update method, which rewrites names and content on
 * the shared artifact objects, and then updateInDB, which calls update on each one. Artifacts
 * whose env is default sit at the front of the list, so getArtifactName reports one of them when
 * present.
 */
package com.peldedex.testpaths;

import com.veltenia.webapp.model.Artifact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataSet implements ArtifactComposite {

	/**
	 * Left null by the no-argument constructor, so every method that iterates or indexes it needs
	 * one of the other constructors first.
	 */
	private List<Artifact> artifacts;

	public DataSet() {
	}

	public DataSet(Artifact artifact) {
		artifacts = new ArrayList<>();
		artifacts.add(artifact);
	}

	/**
	 * Each artifact whose env equals default, ignoring case, is inserted at index 0; inputs with
	 * envs qa, default, Default end up ordered Default, default, qa.
	 */
	public DataSet(List<Artifact> artifacts) {
		this.artifacts = new ArrayList<>();
		for (Artifact artifact : artifacts) {
			if ("default".equalsIgnoreCase(artifact.getEnv()))
				this.artifacts.add(0, artifact);
			else
				this.artifacts.add(artifact);
		}
	}

	public List<Artifact> getArtifacts() {
		return artifacts;
	}

	// ArtifactComposite methods
	@Override
	public void updateArtifactUsage(int typeId, String typeName, String from, String to, boolean isWholeWord, Pattern patternMatch) {
		updateArtifactUsage(typeId, typeName, from, to, isWholeWord, patternMatch, null);
	}

	@Override
	public void updateArtifactUsage(int typeId, String typeName, String from, String to, boolean isWholeWord, Pattern patternMatch, String terminalCondition) {
		for (Artifact artifact : artifacts) {
			String content = ArtifactUsageUtils.replaceExactWord(artifact.getContent(), from, to, patternMatch);
			// Every artifact's content is rewritten, but only one named exactly `from` is renamed.
			// The ".csv" suffix is added to the new name only, not to the content rewrites.
			if (artifact.getName().equals(from)) {
				String newName = to;
				// For to = orders the artifact becomes orders.csv, while to = orders.csv is kept
				// as is.
				if (!newName.endsWith(".csv")) {
					newName = newName + ".csv";
				}
				artifact.setName(newName);
			}
			artifact.setContent(content);
		}
	}

	/**
	 * Parses the content into groups, renames the group key attr2 (or the unnamed group when attr2
	 * is default) to `to`, renames header cell from.attr2 to from.to, then writes every group back
	 * with each cell quoted. Each group needs a header row, since data.get(0) is read
	 * unconditionally.
	 */
	private void updateAttributeUsageForDataSource(Artifact dataSource, String typeName, String from, String attr2, String to, Pattern patternMatch) {
		List<List<String>> csvDataAs2DList = CSVUtils.readCSVDataAs2DList(dataSource.getContent(), true);
		boolean isGroupedCSVData = CSVDataSets.isCSVDataGrouped(csvDataAs2DList);
		CSVDataSets csvDataSets = new CSVDataSets();
		csvDataSets.loadDataSets(csvDataAs2DList, isGroupedCSVData);

		List<Map<String, List<List<String>>>> groupedDataSets = csvDataSets.getGroupedDataSets();
		// peek renames keys in each group map in place; if a map already holds the key `to`, that
		// entry's rows are replaced.
		groupedDataSets = groupedDataSets.stream().peek(group -> {
			if (group.containsKey(attr2)) {
				List<List<String>> groupData = group.get(attr2);
				group.remove(attr2);
				group.put(to, groupData);
			} else if (group.containsKey("") && attr2.equals("default")) {
				List<List<String>> groupData = group.get("");
				group.remove("");
				group.put(to, groupData);
			}
		}).collect(Collectors.toList());

		StringBuilder updatedContent = new StringBuilder();
		for (Map<String, List<List<String>>> groupedDS : groupedDataSets) {
			for (String key : groupedDS.keySet()) {
				List<List<String>> data = groupedDS.get(key);

				List<String> header = data.get(0);
				header = header.stream().map(s -> {
					// Example: from = user, attr2 = name, to = login turns header cell user.name
					// into user.login.
					if (s.equals(from + "." + attr2)) {
						return from + "." + to; // Replace the matched string with 'to'
					} else {
						return s;
					}
				}).collect(Collectors.toList());

				// A named group's key fills an extra first column on the header line, so its data
				// rows start with an empty quoted cell to stay aligned.
				String dataColumnPrefix = (!key.trim().isEmpty()) ? "\"\"" : "";

				if (!key.isEmpty()) {
					updatedContent.append("\"").append(key.replace("\"", "\"\"")).append("\",");
				}

				updatedContent.append(header.stream()
						.map(DataSet::quoteCsv)
						.collect(Collectors.joining(",")));

				List<List<String>> updatedRows = new ArrayList<>();
				for (int i = 1; i < data.size(); i++) {
					List<String> row = data.get(i);
					List<String> columns = new ArrayList<>();
					// In a named group a comment row keeps its marker in that extra column: first
					// cell //note becomes a quoted // cell followed by a quoted note cell.
					if (row.get(0) != null && row.get(0).startsWith("//") && !dataColumnPrefix.isEmpty()) {
						columns.add("\"//\"");
						columns.add(quoteCsv(row.get(0).substring(2)));
					} else {
						if (!key.trim().isEmpty()) {
							columns.add(dataColumnPrefix);
							columns.add(quoteCsv(row.get(0)));
						} else {
							columns.add(quoteCsv(row.get(0)));
						}
					}

					for (int j = 1; j < row.size(); j++) {
						columns.add(quoteCsv(row.get(j)));
					}
					updatedRows.add(columns);
				}

				String dataContent = updatedRows.stream()
						.map(row -> row.stream()
								.collect(Collectors.joining(",")))
						.collect(Collectors.joining("\n"));

				// A group with no data rows leaves an empty line after its header.
				updatedContent.append("\n").append(dataContent).append("\n");
			}
		}

		dataSource.setContent(updatedContent.toString());
	}

	/**
	 * Inner quotes are doubled; a null cell becomes the quoted text null through String.valueOf.
	 */
	private static String quoteCsv(String s) {
		return "\"" + String.valueOf(s).replace("\"", "\"\"") + "\"";
	}

	@Override
	public void updateAttributeUsage(String typeName, String from, String attr2, String to, Pattern patternMatch) {
		// Every non-null artifact is re-serialised even when nothing matches, so its quoting may
		// change.
		for (Artifact artifact : artifacts) {
			if (artifact == null) continue;
			updateAttributeUsageForDataSource(artifact, typeName, from, attr2, to, patternMatch);
		}
	}

	@Override
	public void updateDataAttributeUsage(String artifactType, String from, String attr2, String to, Pattern patterMatch, boolean isPathUsage) {

	}

	@Override
	public void updateInDB() {
		for (Artifact artifact : artifacts) {
			artifact.update();
		}
	}

	@Override
	public List<ArtifactUsage> getArtifactUsage(String typeName, boolean isWholeWord, Pattern patternMatch) {
		List<ArtifactUsage> list = new ArrayList<>();
		for (Artifact artifact : artifacts) {
			ArtifactUsage artifactUsage = new ArtifactUsage(String.valueOf(artifact.getId()), artifact.getName(), artifact.getTypeName());
			list.add(artifactUsage);
		}
		return list;
	}

	@Override
	public List<ArtifactUsage> getAttributeUsage(Pattern patternMatch) {
		return null;
	}

	@Override
	public List<ArtifactUsage> getAccessorUsage(String typeName, String typeId, String attributeName, String attributeId, boolean moduleUsage) {
		return null;
	}

	@Override
	public String getArtifactName() {
		// An empty list makes get(0) throw IndexOutOfBoundsException.
		return artifacts.get(0).getName();
	}

	@Override
	public ArtifactType getArtifactType() {
		return ArtifactType.DATASETS;
	}

}
