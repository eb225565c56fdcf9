package com.peldedex.testpaths.scripts;

import com.peldedex.testpaths.CSVUtils;
import com.peldedex.testpaths.ComboPath;
import com.peldedex.testpaths.Entity;
import com.peldedex.testpaths.FlowChart;
import com.peldedex.testpaths.ScriptUtils;
import com.peldedex.testpaths.SimplePath;
import com.peldedex.testpaths.TFCConfig;
import com.peldedex.testpaths.Utils;
import com.peldedex.valai.core.util.JSPUtils;
import com.veltenia.webapp.model.Script;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides method for generating dd.csv scripts for a list of different inputs.
 */
public class SuiteGenerator {

	/**
	 * Read from configuration on the first convertToHTTPS call and cached for the life of this
	 * instance, so later property changes are not seen.
	 */
	private Boolean forceHTTPS = null;

	/**
	 * This method is used to convert the input list to dd.csv scripts.
	 * 
	 * @param comboPaths  list of combo paths
	 * @param baseURL     url of flow chart editor for artifacts
	 * @param tfcKey      value of tfc key
	 * @param isValidValidation  if true then valid dd.csv scripts will be created
	 * @return
	 */
	public String getSuite(List<ComboPath> comboPaths, String baseURL, String tfcKey, boolean isValidValidation) {
		final StringBuilder sb = new StringBuilder();
		String URL;
		String headers = null;
		baseURL = baseURL.substring(0, baseURL.indexOf("/project"));


		// Combo paths whose path string is contained in another combo path are dropped before any
		// script rows are built.
		List<ComboPath> optimized = optimize(comboPaths);

		for (ComboPath comboPath : optimized) {
			URL = convertToHTTPS(baseURL)
					+ "/artifact/getScript?" + "id="
					+ comboPath.getArtifact().getId() + "&flowchartId="
					+ comboPath.getArtifact().getParent().getId() + "&x-tfc-key=" + tfcKey + "&name=" + comboPath.getFinalId();
			if(isValidValidation) {
				int index = 0;
				boolean flag = false;
				Map<String, List<String>> validDataSets = comboPath.getPath().getValidDataSet();
				// One CSV block is written per value position; the loop stops once no column has a
				// value at the current index.
				do {
					flag = false;
					List<List<String>> suite = new ArrayList<>();
					List<String> scriptHeaders = new ArrayList<>();
					List<String> scriptInfo = new ArrayList<>();
					scriptHeaders.add("#script");
					// validDataIndex is 1-based: index 0 is sent as validDataIndex=1.
					scriptInfo.add(URL + "&isValidValidation=true&validDataIndex="+ (index + 1));
					for (Map.Entry<String, List<String>> validDataSet : validDataSets.entrySet()) {
						if(validDataSet.getValue().size() > index) {
							flag = true;
							// Dots become underscores so the header matches the keys used for
							// dd.csv columns.
							scriptHeaders.add(validDataSet.getKey().replace(".", "_"));
							scriptInfo.add(validDataSet.getValue().get(index));
						}
					}
					index++;
					
					if (flag || index == 1) {
						suite.add(scriptHeaders);
						suite.add(scriptInfo);
						sb.append(CSVUtils.toString(suite) + "\n");
					}
				} while(flag);
			}else {
				List<List<String>> data = comboPath.getPath().getData();
				List<List<String>> suite = new ArrayList<>();
				List<String> scriptHeaders = new ArrayList<>();

				System.out.println("data = " + data);

				if (data.size() > 0) {
					List<String> dataHeaders = data.get(0);
					// The header row is written only when it differs from the previous combo
					// path's, so consecutive paths with the same columns share one header block.
					if (headers == null || !headers.equals(dataHeaders.toString())) {
						headers = dataHeaders.toString();
						scriptHeaders.add("#script");
						for (String header : dataHeaders) {
							scriptHeaders.add(ScriptUtils.convertToDdCsvHeader(header));
						}
						suite.add(scriptHeaders);
					}
					// Row 0 of data holds the column names; value rows start at 1, each prefixed
					// with the script URL.
					for (int i = 1; i < data.size(); i++) {
						List<String> scriptInfo = new ArrayList<>();
						scriptInfo.add(URL);
						scriptInfo.addAll(data.get(i));
						suite.add(scriptInfo);
					}
				} else {
					List<String> scriptInfo = new ArrayList<>();
					// An empty headers string marks that a bare "#script" header is already open,
					// so consecutive paths without data share it.
					if (headers == null || !headers.isEmpty()) {
						headers = "";
						scriptHeaders.add("#script");
						suite.add(scriptHeaders);
					}
					scriptInfo.add(URL);
					suite.add(scriptInfo);
				}
				sb.append(CSVUtils.toString(suite));
			}
		}

		return sb.toString();
	}

	/**
	 * This method will convert list of simple paths in a flowchart to dd.csv scripts.
	 * 
	 * @param projectId  id of the project
	 * @param flowChartId  id of the flowchart created in project 
	 * @param paths  list of paths in a flowchart
	 * @param baseURL  base url of the flowchart editor.
	 * @param tfcKey   key used for validating user in flowchart editor.
	 * @return
	 */
	public String getSuite(final Long projectId, final Long flowChartId, final List<SimplePath> paths, String baseURL, String tfcKey) {
		final StringBuilder sb = new StringBuilder();
		sb.append("\"#script\"\n");
		baseURL = baseURL.substring(0, baseURL.indexOf("/project"));

		for (SimplePath path : paths) {
			int pathId = path.pathId();
			String ddcsv = "path_p" + projectId + "_f" + flowChartId
					+ "_path" + pathId + ".dd.csv";
			String suiteName = "path" + pathId + ".dd.csv";
			String url = convertToHTTPS(baseURL) + "/project/getPathSuite/" + ddcsv + "?pid=" + projectId + "&id=" + 
					flowChartId + "&pathId=" + pathId + "&x-tfc-key=" + tfcKey + "&title=path" + pathId + "&name=" + suiteName;
			sb.append("\"" + url + "\"\n");
		}

		return sb.toString();
	}

	/**
	 * This method will convert all the flowcharts created in a project to dd.csv scripts.
	 * 
	 * @param projectId  Id of the project.
	 * @param flowCharts  map of flowcharts having flowchart id as key and flowchart object as value.
	 * @param baseURL  base url of the flowchart editor.
	 * @param tfcKey   key used for validating user in flowchart editor.
	 * @return
	 */
	public String getSuite(final Long projectId, final Map<Long, FlowChart> flowCharts,  String baseURL, String tfcKey) {
		final Set<Long> flowchartKeys = flowCharts.keySet();
		final StringBuilder sb = new StringBuilder();
		sb.append("\"#script\"\n");
		baseURL = baseURL.substring(0, baseURL.indexOf("/project"));

		for (Long flowchartKey : flowchartKeys) {
			final FlowChart flowChart = flowCharts.get(flowchartKey);
			String ddcsv = "flowchart_p" + projectId + "_f" + flowchartKey + ".dd.csv";
			String suiteName = flowChart.getArtifact().getName().replace(" ", "_")+ ".dd.csv";
			String url = convertToHTTPS(baseURL) + "/project/getFlowChartSuite/" + ddcsv + "?pid=" + projectId + "&id=" + 
					flowchartKey + "&x-tfc-key=" + tfcKey + "&title=" + JSPUtils.encodeURIComponent(flowChart.getArtifact().getName()) + "&name=" + suiteName;
			sb.append("\"" + url + "\"\n");
		}

		return sb.toString();
	}

	/**
	 * This method will create dd.csv script for a script and its datasets.
	 * 
	 * @param scripts  list of scripts.
	 * @param dataset  dataset columns and values in a table format.
	 * @param combos   list of inputs and outputs.
	 * @param suiteInfo suite info
	 * @return
	 */
	public String getSuite(List<Script> scripts, List<List<String>> dataset, List<Map<String, List<Entity>>> combos, SuiteInfo suiteInfo, String tags) {
		final StringBuilder sb = new StringBuilder();
		String baseURL = null;
		// In Ant playback baseURL stays null; otherwise it must contain "/script", or substring
		// throws.
		if (!Utils.isAntPlayback()) {
			baseURL = suiteInfo.baseURL();
			baseURL = baseURL.substring(0, baseURL.indexOf("/script"));
		}
		if(tags == null) {
			tags = "";
		}
		List<Map<String, String>> combosData = Script.getHeadersAndValuesFromCombos(combos);
		List<String> dataSetHeaders = new ArrayList<>();
		Integer rowIndex =null;
		String datasetRowIndex = suiteInfo.datasetRowIndex();
		// A single dataset row is selected only for non-validation suites; a value that is not a
		// number makes parseInt throw.
		if("false".equals(suiteInfo.isValidation()) && datasetRowIndex != null) {
			rowIndex = Integer.parseInt(datasetRowIndex);
		}
		// An out-of-range row falls back to row 1, the first value row after the header.
		if(rowIndex != null && rowIndex >= dataset.size()) {
			rowIndex = 1;
		}
		if ("false".equals(suiteInfo.isValidation())) {
			String header;
			for(int i = 1; i < dataset.size(); i++){
				List<String> columns = dataset.get(0);
				// Dataset row i pairs with combosData entry i - 1, so combosData needs at least
				// dataset.size() - 1 entries.
				Map<String, String> comboData = combosData.get(i - 1);
				for(int j = 0; j < columns.size(); j++) {
					header = ScriptUtils.convertToDdCsvHeader(columns.get(j));
					// Columns whose converted header is blank are skipped, and cells missing from
					// a short row are stored as "".
					if (Utils.isBlankOrNull(header)) continue;
					if(dataset.get(i).size() > j) {
						comboData.put(header, dataset.get(i).get(j)); 
					} else {
						comboData.put(header, "");
					}
					// Headers keep first-seen order without duplicates.
					if(!dataSetHeaders.contains(header)) {
						dataSetHeaders.add(header);
					}
				}
			}
		}


		int idxData;
		String url;
		for (Script script : scripts) {
			List<List<String>> suite = new ArrayList<>();
			List<String> scriptHeaders = new ArrayList<>();
			List<List<String>> scriptInfos = new ArrayList<>();

			url = null;
			if (!Utils.isAntPlayback()) {
				url = convertToHTTPS(baseURL) + "/script/getScriptById?" + "sid="
						+ script.getId() + "&x-tfc-key=" + JSPUtils.encodeURIComponent(suiteInfo.tfcKeyId());
			}
			scriptHeaders.add("#script");
			if (dataSetHeaders.size() > 0) {
				scriptHeaders.addAll(dataSetHeaders);
			}
			// Every row ends with "_" set to "false" and a tags column holding the same tags
			// string.
			scriptHeaders.add("_");
			scriptHeaders.add("tags");

			idxData= 1;
			for (int i = 0; i < combosData.size(); i++) {
				// rowIndex is 1-based against combosData: rowIndex 2 keeps only entry 1, which
				// came from dataset row 2.
				if(rowIndex != null && (rowIndex - 1) != i) {
					continue;
				}
				Map<String, String> data = combosData.get(i);
				List<String> scriptInfo = new ArrayList<>();
				String urlWithDataName;
				if (!TFCConfig.isTFCWeb()) {
					urlWithDataName = script.getFileName();
				} else {
					// idxData counts emitted rows, so with a selected row the title always reads
					// "Data Row 1".
					urlWithDataName = url + "&title=" + JSPUtils.encodeURIComponent(script.getName()+ ":Data Row "+idxData) + "&name=" + JSPUtils.encodeURIComponent(script.getName().replace(" ", "_"));
				}
				scriptInfo.add(urlWithDataName);
				if (dataset.size() > 1 && dataSetHeaders.size() > 0) {
					for (String column : dataset.get(0)) {
						if (Utils.isBlankOrNull(column))continue;
						scriptInfo.add(data.get(ScriptUtils.convertToDdCsvHeader(column)));
					}
				}
				scriptInfo.add("false");
				scriptInfo.add(tags);
				scriptInfos.add(scriptInfo);
				idxData++;
			}
			suite.add(scriptHeaders);
			suite.addAll(scriptInfos);
			sb.append(CSVUtils.toString(suite));
		}
		return sb.toString();
	}

	/**
	 * This method will generate dd.csv scripts for validations data of a flowchart.
	 * 
	 * @param scripts  map of id of simple path as key and script object as value.
	 * @param validDataSets  valid dataset for a flow chart.
	 * @param combos  list of inputs and outputs.
	 * @param suiteInfo suite info
	 * @return
	 */
	public String getSuite(Map<Integer, Script> scripts, Map<String, List<String>> validDataSets, List<Map<String, List<Entity>>> combos, SuiteInfo suiteInfo) {
		final StringBuilder sb = new StringBuilder();
		String baseURL = null;
		if (!Utils.isAntPlayback()) {
			baseURL = suiteInfo.baseURL();
			baseURL = baseURL.substring(0, baseURL.indexOf("/script"));
		}

		List<Map<String, String>> combosData = Script.getHeadersAndValuesFromCombos(combos);
		// Starts at 1 so each script gets at least one row even when validDataSets is empty.
		int maxValidDataCount = 1;
		for (String column : validDataSets.keySet()) {
			if(maxValidDataCount < validDataSets.get(column).size()) {
				maxValidDataCount = validDataSets.get(column).size();
			}
			for(int i = 0; i < validDataSets.get(column).size(); i++) {
				// combosData must have at least as many entries as the longest valid-data column.
				Map<String, String> comboData = combosData.get(i);
				comboData.put(column.replace(".", "_"), validDataSets.get(column).get(i));
			}
		}

		int row;
		Script script;
		String url;
		for (Integer comboPathId : scripts.keySet()) {
			row = 0;
			script = scripts.get(comboPathId);
			// Each row is its own header and value block, because later rows may have fewer
			// columns than earlier ones.
			for(int i = 0; i < maxValidDataCount; i++) {
				List<List<String>> suite = new ArrayList<>();
				List<String> scriptHeaders = new ArrayList<>();
				List<String> scriptInfo = new ArrayList<>();
				if (!TFCConfig.isTFCWeb()) {
					url = script.getFileName();
				} else {
					url = convertToHTTPS(baseURL) + "/script/getScriptById?" + "sid="
							+ script.getId() + "&x-tfc-key=" + JSPUtils.encodeURIComponent(suiteInfo.tfcKeyId()) + "&isValidValidation=" + true;

					url += "&title=" + JSPUtils.encodeURIComponent(script.getName()+ ":Data Row "+(row+1)) + "&name=" + JSPUtils.encodeURIComponent(script.getName().replace(" ", "_"));
				}
				scriptInfo.add(url);
				scriptHeaders.add("#script");
				Map<String, String> data = combosData.get(row);
				for(String key
						: validDataSets.keySet()) {
					// Only columns that still have a value at this row are written.
					if(validDataSets.get(key).size() > row) {
						String column = key.replace(".", "_");
						scriptHeaders.add(column);
						scriptInfo.add(data.get(column));
					}
				}
				scriptHeaders.add("_");
				scriptInfo.add("false");

				suite.add(scriptHeaders);
				suite.add(scriptInfo);
				sb.append(CSVUtils.toString(suite));
				row++;
			}
		}


		return sb.toString();
	}

	public String getProjectSuite(List<Map<String, String>> flowChartSuites, SuiteInfo suiteInfo) {
		final StringBuilder sb = new StringBuilder();
		String baseURL = null;
		if (!Utils.isAntPlayback()) {
			baseURL = suiteInfo.baseURL();
			baseURL = baseURL.substring(0, baseURL.indexOf("/script"));
		}
		sb.append("\"#script\"").append(",\"tags\"").append(",\"depends\"").append(",\"prerequisites\"").append("\n");

		for (Map<String, String> flowChartSuite : flowChartSuites) {
			String scriptName = flowChartSuite.getOrDefault("scriptName", "");
			// The title is encoded from the original name, while the suite name has spaces turned
			// into underscores before encoding.
			String suiteTitle = JSPUtils.encodeURIComponent(scriptName);
			scriptName = JSPUtils.encodeURIComponent(scriptName.replaceAll(" ", "_"));
			String ddcsv = "flowchart_p" + suiteInfo.projectId() + "_f"
					+ flowChartSuite.getOrDefault("scriptId", "") + ".dd.csv";
			// suite name is in the format scriptName.dd.csv
			String suiteName = scriptName + ".dd.csv";
			String url;
			if (!TFCConfig.isTFCWeb()) {
				// Outside the web editor, the script id itself is used as the script entry.
				url = flowChartSuite.getOrDefault("scriptId", "");
			} else {
				url = convertToHTTPS(baseURL) + "/script/getSuite/" + ddcsv
						+ "?sid=" + flowChartSuite.getOrDefault("scriptId", "")
						+ "&x-tfc-key=" + JSPUtils.encodeURIComponent(suiteInfo.tfcKeyId())
						+ "&title=" + suiteTitle
						+ "&name=" + suiteName;
			}
			sb.append("\"").append(url).append("\",\"")
			.append(flowChartSuite.getOrDefault("tags", ""))
			.append("\",\"").append(flowChartSuite.getOrDefault("dependsOn", ""))
			.append("\",\"").append(flowChartSuite.getOrDefault("prerequisites", ""))
			.append("\"\n");
		}
		return sb.toString();
	}

	public String getSuite(List<Map<String, String>> pathSuites, SuiteInfo suiteInfo) {
		// Returns null rather than a header-only suite for null or empty input.
		if (pathSuites == null || pathSuites.size() == 0) {
			return null;
		} else {
			// Changing dependsOn field to proper value before converting to csv
			addPrefixAndSuffixToDepends(pathSuites);
		}
		final StringBuilder sb = new StringBuilder();
		String baseURL = null;
		if (!Utils.isAntPlayback()) {
			baseURL = suiteInfo.baseURL();
			baseURL = baseURL.substring(0, baseURL.indexOf("/script"));
		}
		sb.append("\"#script\"").append(",\"tags\"").append(",\"depends\"").append(",\"prerequisites\"\n");
		for (Map<String, String> pathSuite : pathSuites) {
			String scriptName = pathSuite.getOrDefault("scriptName", "");
			String suiteTitle = JSPUtils.encodeURIComponent(scriptName);
			scriptName = JSPUtils.encodeURIComponent(scriptName.replace(" ", "_"));
			String ddcsv = "path_p" + suiteInfo.projectId() + "_f" + suiteInfo.flowchartId()  + "_path" + scriptName  + ".dd.csv";
			// suite name is in the format path_scriptName.dd.csv
			String suiteName = "path_"+scriptName  + ".dd.csv";
			String url;
			if (!TFCConfig.isTFCWeb()) {
				url = pathSuite.getOrDefault("scriptId", "");
			} else {
				url = convertToHTTPS(baseURL) + "/script/getSuite/" + ddcsv
						+ "?sid=" + pathSuite.getOrDefault("scriptId", "")
						+ "&x-tfc-key=" + JSPUtils.encodeURIComponent(suiteInfo.tfcKeyId())
						+ "&title=" + suiteTitle
						+ "&name=" + suiteName;
			}
			sb.append("\"").append(url)
			.append("\",\"").append(pathSuite.getOrDefault("tags", ""));
			if(TFCConfig.isTFCWeb()) {
				// Spaces are replaced after the prefix and suffix are added so the name matches
				// suiteName: "Login Flow" becomes "path_Login Flow.dd.csv", then
				// "path_Login_Flow.dd.csv".
				sb.append("\",\"").append(pathSuite.getOrDefault("dependsOn", "").replace(" ", "_")).append("\"");
			} else {
				sb.append("\",\"").append(pathSuite.getOrDefault("dependsOn", "")).append("\"");
			}
			sb.append(",\"").append(pathSuite.getOrDefault("prerequisites", "")).append("\"");
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * This method will switch the url to https when forced by configuration.
	 * @param url  base url of flowchart editor.
	 * @return
	 */
	private String convertToHTTPS(String url) {
		// The property must be exactly "true"; any other value, or none, leaves URLs unchanged.
		if (forceHTTPS == null) {
			forceHTTPS = "true".equals(TFCConfig.getProperty("artifact.url.https.force"));
		}
		if (forceHTTPS && url.indexOf("http://") == 0)
			return url.replaceFirst("http://", "https://");
		return url;
	}

	/**
	 * This method is used to remove combo paths whose paths are contained in another combo path.
	 * 
	 * @param comboPaths list of combo paths
	 * @return
	 */
	private List<ComboPath> optimize(final List<ComboPath> comboPaths) {
		List<ComboPath> sortedBigToSmall = new ArrayList<>(comboPaths);
		sortedBigToSmall.sort(new Comparator<ComboPath>(){
			@Override
			public int compare(ComboPath o1, ComboPath o2) {
				// Sorts by number of paths, largest first; this sets the output order only, since
				// containment is checked against the unsorted input.
				return o2.getPaths().size() - o1.getPaths().size();
			}
		});
		final List<ComboPath> optimized = new ArrayList<>();
		found:
		for (ComboPath comboPath : sortedBigToSmall) {
			final String checkFor = comboPath.getPathsAsString();
			for (ComboPath checkIn : comboPaths) {
				// Containment is a substring test on the joined path strings, checked against
				// every other combo path.
				if (comboPath != checkIn && checkIn.getPathsAsString().contains(checkFor)
						&& (!checkIn.getPathsAsString().equals(checkFor) || optimized.contains(checkIn))) {
					continue found;
				}
			}
			optimized.add(comboPath);
		}
		System.out.println("Before: " + comboPaths.size());
		System.out.println("After optimized: " + optimized.size());
		return optimized;
	}

	/**
	 * This method is used to add prefix and suffix in dependsOn dataset of dd.csv script.
	 * 
	 * @param pathSuites list of dependencies
	 */
	private void addPrefixAndSuffixToDepends(List<Map<String, String>> pathSuites) {
		for(Map<String, String> pathSuite : pathSuites) {
			String depends = pathSuite.get("dependsOn");
			if(Utils.isBlankOrNull(depends)) continue;
			// Each comma-separated name is trimmed and wrapped, e.g. "a, b" becomes
			// "a.flowcharts.dd.csv,b.flowcharts.dd.csv", or "path_a.dd.csv,path_b.dd.csv" in the
			// web editor. Blank entries are dropped.
			String[] dependencyNames = depends.split(",");
			String dependencyName, prefix = "", suffix;
			List<String> updatedDependencyNames = new ArrayList<>();
			for(String script : dependencyNames) {
				dependencyName = script.trim();
				prefix = ""; suffix = ".flowcharts.dd.csv";
				if(TFCConfig.isTFCWeb()) {
					prefix = "path_";
					suffix = ".dd.csv";
				}
				if(!Utils.isBlankOrNull(dependencyName)) {
					updatedDependencyNames.add(prefix+dependencyName+suffix);
				}
			}
			depends = String.join(",", updatedDependencyNames);
			pathSuite.put("dependsOn", depends);
		}
	}

	public String getEmptySuite() {
		final StringBuilder sb = new StringBuilder();
		// This header has no prerequisites column, unlike the project and path suites.
		sb.append("\"#script\"").append(",\"tags\"").append(",\"depends\"").append("\n");
		return sb.toString();
	}
}
