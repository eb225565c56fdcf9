/*
 * Generates and runs the example flowcharts project through Ant's RunSahiTask against a
 * PlaybackServerStub, then inspects what was generated: data-driven CSV suites and .sah scripts.
 * setUp copies example/ into a temporary folder for each test, so generated files and edits to the
 * chart never carry over to another test. run executes a build.xml target, requires run.failed to
 * stay unset and returns the suite folder named by fcProjectScriptDir; rows and column read the
 * CSV suites; assertCompiles compiles each script with Rhino at the ES6 level.
 * testScriptTextOfAComboPath builds the flowchart and its combo path in-process instead of through
 * Ant, and testPathSuiteOnDifferentMaster drives the task directly.
 */
package net.sf.torlevia.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import com.peldedex.testpaths.ArtifactType;
import com.peldedex.testpaths.ComboPath;
import com.peldedex.testpaths.DataSetLoader;
import com.peldedex.testpaths.FlowChart;
import com.peldedex.testpaths.ScriptUtils;
import com.peldedex.testpaths.scripts.SuiteInfo;
import com.peldedex.testpaths.scripts.TFCSuiteUtils;
import com.veltenia.webapp.model.Artifact;

import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;
import playback.PlaybackServerStub;

/**
 * The example flowcharts project (example/, a copy per test) run from Ant through RunSahiTask against the
 * playback-server stand-in: project, flowchart, path and validation suites, datasets per env, and the script text
 * of one combo path. Every generated script must compile as JavaScript.
 */
public class FlowchartsProjectRunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File example, scripts, shop;
	private PlaybackServerStub server;

	@Before
	public void setUp() throws Exception {
		example = tmp.newFolder("example");
		// Resolved against the working directory, so the test expects to run from the folder that
		// holds example/.
		FileUtils.copyDir(new File("example"), example);
		scripts = new File(example, "scripts");
		shop = new File(scripts, "flowchartsdata/shop");
		// Port 0 with its own base folder; ant passes the actual port on through sahi.port.
		server = new PlaybackServerStub(0, tmp.newFolder("playback")).start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void testProjectSuite() throws Exception {
		File dir = run("project");
		// project order from flowcharts_project.json, path order from the chart's pathExecutionOrder
		assertEquals(Arrays.asList("Login.flowcharts.dd.csv", "Checkout.flowcharts.dd.csv"), column(dir, "Shop.project.dd.csv", 0));
		assertEquals(Arrays.asList("Stock check P1_Checkout.flowcharts.dd.csv", "Buy product P0_Checkout.flowcharts.dd.csv"), column(dir, "Checkout.flowcharts.dd.csv", 0));
		assertEquals(Arrays.asList("Login works P0_Login.flowcharts.dd.csv"), column(dir, "Login.flowcharts.dd.csv", 0));
		String buyRows = "Buy product P0_Checkout.flowcharts.dd.csv";
		// The header is "#script", one column per entity attribute named entity_attribute, then
		// "_" and "tags"; each dataset row gives one suite row: Pen with quantity 1, and Book with
		// quantity 2, both tagged smoke.
		assertEquals(Arrays.asList("#script", "product_name", "product_qty", "_", "tags"), rows(dir, buyRows).get(0));
		assertEquals(Arrays.asList("Pen", "Book"), column(dir, buyRows, 1));
		assertEquals(Arrays.asList("1", "2"), column(dir, buyRows, 2));
		assertEquals(Arrays.asList("smoke", "smoke"), column(dir, buyRows, 4));
		assertCompiles(dir);

		// the combo path: the Login path's steps make $user.loggedin true before the Checkout path runs
		String buy = Utils.readFileAsString(new File(dir, "Buy product P0_Checkout.flowcharts.sah"));
		assertTrue(buy, buy.contains("_tfc_Open_Home_Page();\n_tfc_Login_TFC_36_TFC_User($s.user[0]);\n_tfc_Add_TFC_36_TFC_Product_To_Cart($s.product[0]);\n"
				+ "if(_tfc_Check_Stock()) {\n_tfc_Open_Cart();\n"));
		// The path script pulls in the chart's shared definitions file and the custom helpers
		// three folders up, and its failure hook calls the screenshot callback.
		assertTrue(buy.contains("_includeOnce(\"Checkout.flowcharts.sah\")"));
		assertTrue(buy.contains("_includeOnce(\"../../../customfunctions/helpers.sah\");"));
		assertTrue(buy.contains("onScriptFailure = function($e) {") && buy.contains("_cb_tfc_Take_Screenshot();"));
		// The external-variables file holds only the base URL as a JS variable.
		assertEquals("var $baseURL=\"http://127.0.0.1:9999/shop\";", Utils.readFileAsString(new File(dir, "sahi_tfc_external_variables.flowcharts.sah")).trim());

		// steps against the example's keywords, screens and entities
		String defs = Utils.readFileAsString(new File(dir, "Checkout.flowcharts.sah")) + Utils.readFileAsString(new File(dir, "Login.flowcharts.sah"));
		// For each keyword file, a function named by makeFunctionName from its title must be
		// defined in one of the two shared files.
		for (File f : new File(shop, "keywords").listFiles()) {
			NativeObject keyword = (NativeObject) json(f).get("content");
			assertTrue(f.getName(), defs.contains("function " + ScriptUtils.makeFunctionName((String) keyword.get("title")) + "("));
			for (Object step : (NativeArray) keyword.get("steps")) {
				Object params = ((NativeObject) step).get("stepParameters");
				// Steps with no parameters, and REST steps, have no single first-argument call to
				// check.
				if (params == null || "REST".equals(((NativeObject) step).get("stepType"))) continue;
				NativeObject first = (NativeObject) ((NativeArray) params).get(0);
				// A screen parameter becomes a $_fcScreens accessor; an entity parameter drops
				// "_1" from its id, so parameterId "user_1" with attributeId "attrEmail" becomes
				// "$user.accessors.attrEmail[0].accessor()"; anything else is the custom value as
				// written.
				String arg = first.get("screenId") != null ? "$_fcScreens." + first.get("screenId") + "." + first.get("accessorId") + ".accessor()"
						: first.get("parameterId") != null ? "$" + ((String) first.get("parameterId")).replace("_1", "") + ".accessors." + first.get("attributeId") + "[0].accessor()"
						: (String) first.get("customValue");
				assertTrue(arg, defs.contains(((NativeObject) step).get("action") + "(" + arg));
			}
		}
		// A REST step builds a request variable, sets the URL, submits GET and asserts that the
		// status is "200".
		assertTrue(defs.contains("  var $request_") && defs.contains(".setURL(\"http://127.0.0.1:9999/api/stock\");") && defs.contains(".submit(\"GET\");")
				&& defs.contains("  _assertEqual(\"200\", $actualValue);"));
		assertTrue(defs.contains("function _cb_tfc_Take_Screenshot() {") && defs.contains("_takePageScreenShot();"));
		// Each accessor of the Home screen is embedded in the path script as an id-keyed entry
		// whose accessor is a function returning the accessor expression.
		for (Object acc : (NativeArray) ((NativeObject) json(new File(shop, "screens/Home.screen.json")).get("content")).get("accessors")) {
			assertTrue(buy.contains("\"" + ((NativeObject) acc).get("id") + "\" : {\"name\" : \"" + ((NativeObject) acc).get("name")
					+ "\",\"accessor\" : function() { return " + ((NativeObject) acc).get("accessor") + "; }}"));
		}
		for (String entity : new String[] {"user", "product"}) {
			// Only the default set of each entity's attributes is checked: every attribute gets a
			// "this.<name> =" line and a function returning its first accessor.
			NativeObject attrs = (NativeObject) ((NativeObject) ((NativeObject) json(new File(shop, "entities/" + entity + ".entity.json")).get("content")).get("default"));
			for (Object attr : attrs.values()) {
				NativeObject accessor = (NativeObject) ((NativeArray) ((NativeObject) attr).get("accessors")).get(0);
				assertTrue(buy.contains("  this." + ((NativeObject) attr).get("name") + " = "));
				assertTrue(buy.contains("\"accessor\" : function() { return " + accessor.get("accessor") + "; }"));
			}
		}

		// a node dataset loop left open runs to the end of the path, then restores the step index
		String stock = Utils.readFileAsString(new File(dir, "Stock check P1_Checkout.flowcharts.sah"));
		assertTrue(stock.contains("var $nodeData0 = getDatasetContent(\"products.csv\", \"\");"));
		assertTrue(stock, stock.contains("_tfc_Check_Stock();\n_tfc_Open_Cart();\n\nif($iterator0 != $nodeData0.length - 1){ $__tfcix -= ($__tfcix - $functionCallsCount0); }"));

		// tags filter: only paths tagged (or in a chart tagged) "stock"
		dir = run("project", "tags", "stock");
		assertEquals(Arrays.asList("Checkout.flowcharts.dd.csv"), column(dir, "Shop.project.dd.csv", 0));
		assertEquals(Arrays.asList("Stock check P1_Checkout.flowcharts.dd.csv"), column(dir, "Checkout.flowcharts.dd.csv", 0));
		assertFalse(new File(dir, "Buy product P0_Checkout.flowcharts.sah").exists());
		// Tags also accept a boolean expression; a term that matches nothing, such as "nosuch",
		// changes nothing.
		assertEquals(Arrays.asList("Checkout.flowcharts.dd.csv"), column(run("project", "tags", "(stock)||(nosuch)"), "Shop.project.dd.csv", 0));

		// a project that does not exist gives no suite to run: the run fails
		assertEquals("true", ant("project", "fc.project", "nosuch").getProperty("run.failed"));
	}

	@Test
	public void testFlowchartAndPathSuites() throws Exception {
		File dir = run("flowchart");
		assertEquals(Arrays.asList("Stock check P1_Checkout.flowcharts.dd.csv", "Buy product P0_Checkout.flowcharts.dd.csv"), column(dir, "Checkout.flowcharts.dd.csv", 0));
		// The flowchart target makes a suite only for the Checkout chart.
		assertFalse(new File(dir, "Login.flowcharts.dd.csv").exists());
		assertCompiles(dir);

		dir = run("path");
		// The path target wraps the path suite in a "Run" suite, and the path suite lists the
		// single script.
		assertEquals(Arrays.asList("Login works P0_Login.flowcharts.dd.csv"), column(dir, "Login works Run P0_Login.flowcharts.dd.csv", 0));
		assertEquals(Arrays.asList("Login works P0_Login.flowcharts.sah"), column(dir, "Login works P0_Login.flowcharts.dd.csv", 0));
		assertEquals(2, new File(shop, "temp/generated").list().length);
		assertCompiles(dir);
	}

	@Test
	public void testValidationRuns() throws Exception {
		File dir = run("negative");
		String name = "Login works VALIDATIONS NEGATIVE P0_Login";
		assertEquals(Arrays.asList(name + ".flowcharts.sah"), column(dir, name + ".flowcharts.dd.csv", 0));
		String script = Utils.readFileAsString(new File(dir, name + ".flowcharts.sah"));
		// The negative script repeats the checks in a labelled loop of five passes and calls a
		// Verify_Validations_ variant of each keyword.
		assertTrue(script.contains("validationLoop:\nfor (i=0; i<5; i++) {"));
		assertTrue(script.contains("    Verify_Validations__tfc_Login_TFC_36_TFC_User($s.user[0]);"));
		String override = Utils.readFileAsString(new File(dir, name + ".override.flowcharts.sah"));
		// The override file pushes, for each validated attribute, its accessor, its message
		// accessor, the entity and the attribute name.
		assertTrue(override.contains("  ar.push([$user.accessors.attrEmail[0].accessor(), $user.accessors.attrEmail[0].messageAccessor(), $user, \"email\"]);"));
		// Invalid values and their expected messages are embedded per attribute, such as "bob@"
		// with "Enter a valid email".
		assertTrue(script.contains("\"email\" : [{\"value\" : \"bob@\",\"message\" : \"Enter a valid email\"}]"));
		assertCompiles(dir);

		dir = run("positive");
		name = "Login works VALIDATIONS POSITIVE P0_Login";
		// one row per valid value of the entity
		assertEquals(Arrays.asList(Arrays.asList("#script", "user_email", "_"), Arrays.asList(name + ".flowcharts.sah", "bob@example.com", "false")), rows(dir, name + ".flowcharts.dd.csv"));
		assertCompiles(dir);
	}

	@Test
	public void testDatasetsPerEnv() throws Exception {
		String buy = "Buy product P0_Checkout.flowcharts.dd.csv";
		File qa = new File(example, "qa.properties");
		Files.write(qa.toPath(), "sahi_env=qa\n".getBytes(StandardCharsets.UTF_8));
		// A properties file with sahi_env=qa, passed as extra.params, makes the run take the qa
		// dataset values and adds $sahi_env to the external variables.
		File dir = run("project", "extra.params", qa.getPath());
		assertEquals(Arrays.asList("QA Pen", "QA Book"), column(dir, buy, 1));
		assertEquals(Arrays.asList("3", "4"), column(dir, buy, 2));
		assertTrue(Utils.readFileAsString(new File(dir, "sahi_tfc_external_variables.flowcharts.sah")).contains("var $sahi_env=\"qa\";"));

		// a login inside a node dataset loop takes the user's attributes from each row; a login without user is kept
		Path checkout = new File(shop, "flowcharts/Checkout.flowchart.json").toPath();
		// Both replace calls must match the example chart's exact text; if either misses, the
		// chart is left as it was and the assertion below fails.
		String chart = Utils.readFileAsString(checkout.toFile()).replace("\"Check Stock\", \"branches\": [\"s3\"]", "\"Check Stock\\n[login]\", \"branches\": [\"s3\"]");
		Files.write(checkout, chart.replace("\"content\": \"Open Cart\", \"branches\": []", "\"content\": \"Open Cart\\n[login=$user]\", \"branches\": []").getBytes(StandardCharsets.UTF_8));
		String stock = Utils.readFileAsString(new File(run("flowchart"), "Stock check P1_Checkout.flowcharts.sah"));
		assertTrue(stock, stock.contains("$iterator0++){\noverrideEntityAttrsFromDataset($s.user[0], \"user\", $dataAttrs0, $nodeData0[$iterator0]);"));
	}

	@Test
	public void testScriptTextOfAComboPath() throws Exception {
		// Starts from the files the path target leaves in the copied project.
		run("path");
		String scriptDir = scripts.getPath();
		Map<String, String> args = new HashMap<>();
		args.put("projectSuiteThreadCount", "5");
		args.put("flowChartSuiteThreadCount", "25");
		TFCSuiteUtils suiteUtils = TFCSuiteUtils.getInstance(args);
		com.veltenia.webapp.model.Project project = com.peldedex.valai.core.util.Utils.getProject(null, "shop", scriptDir, false);
		List<Artifact> datasets = project.getArtifacts(ArtifactType.DATASETS);
		DataSetLoader loader = new DataSetLoader();
		// The Checkout chart is built with all project datasets; adding the primary flowcharts, of
		// which Login is one, brings Login's steps into the combo path, and setPaths must run
		// before calculateAllComboPaths.
		FlowChart checkout = new FlowChart(project.getArtifactsByTypeAndName(ArtifactType.FLOWCHART, "Checkout", null), datasets, loader, null);
		checkout.addPrimaryFlowCharts(project.getPrimaryFlowChartsForOffline("Checkout", datasets, loader));
		checkout.setPaths();
		ComboPath comboPath = checkout.calculateAllComboPaths(0).get(0);

		String all = "_tfc_Open_Home_Page();\n_tfc_Login_TFC_36_TFC_User($s.user[0]);\n_tfc_Add_TFC_36_TFC_Product_To_Cart($s.product[0]);\n"
				+ "if(_tfc_Check_Stock()) {\n_tfc_Open_Cart();\n$__tfcix +=0;\n}\nelse{\n$__tfcix +=1;\n}\n";
		String script = suiteUtils.getScript(checkout, comboPath, suiteInfo("key5"), "Buy");
		// calls keeps only the text between the function-call markers; the plain script starts by
		// declaring the datasets folder as a resource.
		assertEquals("_resource(\"../../../datasets\");\n" + all, calls(script));
		// the view adds the script's own function definitions (none here: the keywords went to the suite's shared file)
		String view = suiteUtils.getScript(checkout, comboPath, suiteInfo("key5"), "Buy", true);
		assertEquals(calls(script), calls(view));
		compile(view, "view");
		// Steps are counted from 0: runThis 2 keeps only the third call, runTill 2 the first two,
		// and runFromNext 2 everything after the third, which is the if block.
		assertEquals("_tfc_Add_TFC_36_TFC_Product_To_Cart($s.product[0]);\n", calls(suiteUtils.getScript(checkout, comboPath, suiteInfo("key5", "runThis", "2"), "Buy")));
		assertEquals("_tfc_Open_Home_Page();\n_tfc_Login_TFC_36_TFC_User($s.user[0]);\n", calls(suiteUtils.getScript(checkout, comboPath, suiteInfo("key5", "runTill", "2"), "Buy")));
		assertEquals(all.substring(all.indexOf("if(")), calls(suiteUtils.getScript(checkout, comboPath, suiteInfo("key5", "runFromNext", "2"), "Buy")));
		compile(script, "Buy");

		Map<String, String> request = new HashMap<>();
		// Each entry is split at its first "=", so a value containing "=" stays whole.
		for (String kv : new String[] {"x-tfc-key=key6", "pName=shop", "scriptDir=" + scriptDir, "type=flowchart", "artifactName=Checkout", "flowChartId=-1", "pathId=0"}) {
			request.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		// The script id is relative to the scripts folder and sits under temp/generated/<key>; its
		// name joins the path name and chart name, without the priority.
		assertEquals("{\"scriptId\":\"flowchartsdata/shop/temp/generated/key6/Buy product_Checkout.flowcharts.sah\", \"scriptName\":\"Buy product_Checkout\"}",
				suiteUtils.createPathScript(request));
		File key6 = new File(shop, "temp/generated/key6");
		assertTrue(Utils.readFileAsString(new File(key6, "Buy product_Checkout.flowcharts.sah")).contains(all));
		request.put("mode", "browser");
		request.put("name", "Launch");
		request.put("tfcMode", "true");
		assertEquals("{\"scriptId\":\"flowchartsdata/shop/temp/generated/key6/Launch.flowcharts.sah\", \"scriptName\":\"Launch\"}", suiteUtils.createLaunchScript(request));
		// Both generated scripts in the key's folder must compile.
		assertCompiles(key6);
	}

	/** On a different master the generated scripts reach it as the zip of the run key, then the run ends SUCCESS. */
	@Test
	public void testPathSuiteOnDifferentMaster() throws Exception {
		File master = tmp.newFolder("master");
		Project project = new Project();
		project.init();
		RunSahiTask task = new RunSahiTask();
		task.setProject(project);
		task.setFCProjectId("shop");
		task.setFCFlowChartId("Login");
		task.setFCPathId("0");
		task.setIsDifferentMaster("true");
		task.setScriptsPathInitiator(scripts.getPath());
		task.setScriptsPathMaster(master.getPath());
		task.setSahiHost("127.0.0.1");
		task.setSahiPort(String.valueOf(server.getPort()));
		task.setBrowserType("firefox");
		task.setFailureProperty("run.failed");
		// files are zipped only from a script root
		String roots = System.setProperty("scripts.dirs", scripts.getPath());
		try {
			task.execute();
		} finally {
			if (roots == null) System.clearProperty("scripts.dirs");
			else System.setProperty("scripts.dirs", roots);
		}
		assertNull(project.getProperty("run.failed"));
		// fcProjectScriptDir is relative and ends with a separator, so the script name is appended
		// directly under the master folder.
		assertTrue(new File(master, project.getProperty("fcProjectScriptDir") + "Login works P0_Login.flowcharts.sah").isFile());
	}

	/** Runs a target of example/build.xml; the stand-in must end the run SUCCESS. Returns the folder of the suite. */
	private File run(String target, String... properties) {
		Project project = ant(target, properties);
		assertNull(project.getProperty("run.failed"));
		// Relative to the scripts folder, as generated by the target.
		return new File(scripts, project.getProperty("fcProjectScriptDir"));
	}

	private Project ant(String target, String... properties) {
		Project project = new Project();
		project.init();
		project.setBasedir(example.getPath());
		project.setUserProperty("sahi.port", String.valueOf(server.getPort()));
		// Extra properties come as name-value pairs in order and are set before build.xml is read,
		// so the build sees them.
		for (int i = 0; i < properties.length; i += 2) project.setUserProperty(properties[i], properties[i + 1]);
		ProjectHelper.configureProject(project, new File(example, "build.xml"));
		project.executeTarget(target);
		return project;
	}

	/**
	 * The first argument is always the run key; the rest are pairs of suite options.
	 */
	private static SuiteInfo suiteInfo(String... keyValues) {
		Map<String, String> map = new HashMap<>();
		map.put("x-tfc-key", keyValues[0]);
		for (int i = 1; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
		return SuiteInfo.loadWithMap(map);
	}

	private static String calls(String script) {
		String calls = script.substring(script.indexOf("/*Function Calls Start*/") + 24, script.indexOf("/*Function Calls End*/"));
		return calls.replaceAll("(?m)^\\s*\n", "");
	}

	private static void assertCompiles(File dir) throws IOException {
		try (Stream<Path> files = Files.list(dir.toPath())) {
			// the include-resource list is a file list for zipping, not a script
			for (Path p : files.filter(p -> p.toString().endsWith(".sah") && !p.toString().contains("include_resource_files")).collect(Collectors.toList())) {
				compile(new String(Files.readAllBytes(p), StandardCharsets.UTF_8), p.getFileName().toString());
			}
		}
	}

	private static void compile(String script, String name) {
		// Context.enter binds a context to this thread, and the finally block's exit releases it
		// even when compileString throws on a syntax error, which fails the test.
		Context cx = Context.enter();
		try {
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.compileString(script, name, 1, null);
		} finally {
			Context.exit();
		}
	}

	private static NativeObject json(File f) {
		return (NativeObject) com.peldedex.valai.core.util.Utils.parseJSON(Utils.readFileAsString(f));
	}

	private static List<List<String>> rows(File dir, String suite) throws IOException {
		List<List<String>> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, suite).toPath(), StandardCharsets.UTF_8)) {
			List<String> cells = new ArrayList<>();
			// Cells are split on every comma, so they must not contain commas; surrounding quotes
			// are stripped.
			for (String cell : line.split(",")) cells.add(cell.replaceAll("^\"|\"$", ""));
			rows.add(cells);
		}
		return rows;
	}

	/** The cells of one column, without the header row. */
	private static List<String> column(File dir, String suite, int index) throws IOException {
		List<List<String>> rows = rows(dir, suite);
		// Fails if the file holds no header row; otherwise every later row must have a cell at
		// index.
		return rows.subList(1, rows.size()).stream().map(r -> r.get(index)).collect(Collectors.toList());
	}
}
