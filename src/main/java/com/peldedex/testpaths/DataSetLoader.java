/*
 * Resolves a dataset usage, a name plus an optional group, to the rows of one CSV group, caching
 * parsed CSVDataSets per name, row lists per name and group, and a grouped flag per artifact name.
 * For a non-default env the env-specific copy of the artifact is read from the filesystem and
 * merged over the default one. The caches are keyed by name only, not by env, so setEnvToLoad must
 * be called before the first getData. The static helpers parse CSV text and read datasets from a
 * directory tree with the same default-then-env merge.
 */
package com.peldedex.testpaths;

import com.peldedex.testpaths.metadata.ArtifactMetadata;
import com.veltenia.webapp.model.Artifact;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DataSetLoader {

	public Map<String, Map<String, List<List<String>>>> dataSets = new ConcurrentHashMap<>();
	private final Map<String, CSVDataSets> mergedDataSource = new ConcurrentHashMap<>();
	private final Map<String, Boolean> isCSVDataGroupedMap = new ConcurrentHashMap<>();
	private String env = "default";

	public void setEnvToLoad(String env) {
		this.env = env;
	}

	/**
	 * Returns null when the map holds no artifact under the usage's name.
	 */
	public List<List<String>> getData(DataSetUsage dataSetUsage, Map<String, Artifact> datasetArtifacts) {
		String dataSetName = dataSetUsage.getName();

		if (!datasetArtifacts.containsKey(dataSetName)) {
			return null;
		}

		return getData(dataSetUsage, datasetArtifacts.get(dataSetName));
	}

	/**
	 * Acts only when the env isn't default and a default dataset was parsed; the env copy is
	 * located from the default artifact's metadata file path plus the env name, and if it can't be
	 * loaded the default dataset is returned alone, otherwise it is merged over the default.
	 */
	private CSVDataSets loadDatasetArtifactWithEnv(DataSetUsage dataSetUsage, Artifact artifact, CSVDataSets defaultDataset) {
		if (!"default".equalsIgnoreCase(env) && defaultDataset != null) {
			String artifactName = artifact.getName();

			String filePath = artifact.getProject().getArtifactMetadata(ArtifactType.DATASETS.name(), artifactName).getFilePath();
			ArtifactMetadata artifactsMetadata = new ArtifactMetadata(artifactName, "RESOLVED", filePath);
			artifactsMetadata.setEnvName(env);

			// read content
			Artifact datasetWithGivenEnv = Utils.loadArtifactFromFilesystem(artifact.getProject(), ArtifactType.DATASETS, artifactsMetadata);

			if(datasetWithGivenEnv == null) return defaultDataset;

			CSVDataSets envDataset = loadDatasetFromArtifact(dataSetUsage, datasetWithGivenEnv);
			return Utils.mergeDatasets(defaultDataset, envDataset);
		}
		return defaultDataset;
	}

	private CSVDataSets loadDatasetFromArtifact(DataSetUsage dataSetUsage, Artifact artifact) {
		String dataSetName = artifact.getName();
		CSVDataSets csvDataSets = new CSVDataSets();
		List<List<String>> csvData = CSVUtils.readCSVDataAs2DList(artifact.getContent(), true);
		boolean isGroupedCSVData = CSVDataSets.isCSVDataGrouped(csvData);
		// getData reads this flag back by the same artifact name after loading.
		if (dataSetName != null) {
			isCSVDataGroupedMap.put(dataSetName, isGroupedCSVData);
		}
		csvDataSets.load(csvData, isGroupedCSVData);
		return csvDataSets;
	}

	public List<List<String>> getData(DataSetUsage dataSetUsage, Artifact artifact) {

		if (dataSetUsage == null) {
			return null;
		}

		String dataSetName = dataSetUsage.getName();
		String groupName = dataSetUsage.getGroupName();

		// The row cache is consulted only when both name and group are given. Example: a first
		// call for users with no group on ungrouped data picks group default and caches rows under
		// users/default; a later call for users/default returns them here without parsing.
		if (dataSetName != null && groupName != null) {
			if (dataSets.containsKey(dataSetName) && dataSets.get(dataSetName).containsKey(groupName)) {
				return dataSets.get(dataSetName).get(groupName);
			}
		}

		if (artifact == null || artifact.getContent() == null || artifact.getContent().isEmpty()) return null;

		// A parsed dataset already cached under this name is reused, so the env merge runs once
		// per name.
		CSVDataSets csvDataSets = (dataSetName == null) ? null : mergedDataSource.get(dataSetName);
		boolean isGroupedCSVData = false;

		if (csvDataSets == null) {
			if (env != null && !env.equalsIgnoreCase("default")) {
				CSVDataSets defaultDataset = loadDatasetFromArtifact(dataSetUsage, artifact);
				csvDataSets = loadDatasetArtifactWithEnv(dataSetUsage, artifact, defaultDataset);
			} else {
				csvDataSets = loadDatasetFromArtifact(dataSetUsage, artifact);
			}
		}

		if (dataSetName != null) {
			mergedDataSource.putIfAbsent(dataSetName, csvDataSets);
		}

		if (artifact.getName() != null) {
			// The flag is unboxed from the map, so it relies on a load under this same artifact
			// name having recorded it.
			isGroupedCSVData = isCSVDataGroupedMap.get(artifact.getName());
		}

		List<CSVDataSet> datasetsFromLoadedCSV = new ArrayList<>();

		// With no group requested, grouped data falls back to its first group's name and ungrouped
		// data to default.
		if (groupName == null) {
			if (isGroupedCSVData) {
				List<CSVDataSet> csvDataSetList = csvDataSets.getDataSets();
				if (csvDataSetList != null && !csvDataSetList.isEmpty()) groupName = csvDataSetList.get(0).getGroupName();
			} else {
				groupName = "default";
			}
		}

		// Grouped data is looked up by the trimmed group name; ungrouped data answers only to
		// default, and any other name yields null.
		if (isGroupedCSVData) {
			if (groupName != null) datasetsFromLoadedCSV = csvDataSets.getDataSets(groupName.trim());
		} else {
			if (groupName.equals("default")) {
				datasetsFromLoadedCSV = csvDataSets.getDataSets();
			}
		}

		if (datasetsFromLoadedCSV == null || datasetsFromLoadedCSV.isEmpty()) return null;

		// Only the first matching data set is used; its rows pass through equalizeRowsWithHeader
		// and are cached under the group name as given, untrimmed.
		List<List<String>> data = datasetsFromLoadedCSV.get(0).getData();
		CSVUtils.equalizeRowsWithHeader(data);

		if (dataSetName != null) {
			dataSets.computeIfAbsent(dataSetName, k -> new ConcurrentHashMap<>()).put(groupName, data);
		}
		return data;
	}

	/**
	 * Drops comment lines before parsing: trimmed lines starting with //, with a quoted // first
	 * cell, or with // in the cell after an empty leading cell, as DataSet writes for named
	 * groups. Blank content skips the filter.
	 */
	public static CSVDataSets getCSVDataFromContentString(String csvContent) {
		if (!csvContent.trim().isEmpty()) {
			csvContent = Arrays.stream(csvContent.split("\n"))
					.filter(s -> !s.trim().startsWith("\"//") && !s.trim().startsWith("\"\",\"//") && !s.trim().startsWith("\"\",//") && !s.trim().startsWith("//"))
					.collect(Collectors.joining("\n"));
		}
		CSVDataSets csvDataSets = new CSVDataSets();
		List<List<String>> csvData = CSVUtils.readCSVDataAs2DList(csvContent, true);
		boolean isGroupedCSVData = CSVDataSets.isCSVDataGrouped(csvData);
		csvDataSets.load(csvData, isGroupedCSVData, true);
		return csvDataSets;
	}

	/**
	 * Example with root /d, env qa, name users.csv: if /d/default is missing, /d/users.csv is read
	 * alone; if /d/qa/users.csv is missing or env is default, /d/default/users.csv is read alone;
	 * otherwise both are parsed and the qa data is merged over the default.
	 */
	public static CSVDataSets getDatasetContent(String datasetsPath, String dataSourceName, String dataGroupName, String envName) {
		dataSourceName = Utils.sanitizeFileName(dataSourceName);
		Path pDatasets = Paths.get(datasetsPath);
		Path pDefaultEnv = pDatasets.resolve("default");
		Path pGivenEnv = pDatasets.resolve(envName);
		Path pDefaultDataset = pDefaultEnv.resolve(dataSourceName);
		Path pEnvDataset = pGivenEnv.resolve(dataSourceName);

		boolean onlyDefault = false;

		if (!pDefaultEnv.toFile().exists()) {
			pDefaultDataset = pDatasets.resolve(dataSourceName);
			onlyDefault = true;
		} else {
			if (!pGivenEnv.toFile().exists() || !pEnvDataset.toFile().exists() || envName.equalsIgnoreCase("default")) {
				pDefaultDataset = pDefaultEnv.resolve(dataSourceName);
				onlyDefault = true;
			}
		}

		if (onlyDefault) {
			String csvContent = Utils.readFile(pDefaultDataset);
			return (csvContent == null) ? null : getCSVDataFromContentString(csvContent);
		} else {
			String csvContent = Utils.readFile(pDefaultDataset);
			CSVDataSets csvContentDefaultEnv = (csvContent == null) ? null : getCSVDataFromContentString(csvContent);
			csvContent = Utils.readFile(pEnvDataset);
			CSVDataSets csvContentGivenEnv = (csvContent == null) ? null : getCSVDataFromContentString(csvContent);

			// Without a readable default file nothing is returned even if the env file exists;
			// without the env file the default stands alone.
			if (csvContentDefaultEnv == null) return null;
			if (csvContentGivenEnv == null) return csvContentDefaultEnv;

			CSVDataSets mergedDataset = Utils.mergeDatasets(csvContentDefaultEnv, csvContentGivenEnv);
			return mergedDataset;
		}

	}

}
