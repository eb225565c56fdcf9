/*
 * Tests how command-line arguments become an option map and how that map is turned into
 * per-browser suite settings. Utils.parseCLInput is expected to store each "-name value" pair
 * under the name without its dash. DSahiRunner.addTestCasesFromTagsParam then moves a "testcases:"
 * entry out of the tags option, and DSahiRunner.getSuiteInfos splits the browserDeviceParams
 * option into SuiteInfo objects. Two layouts of browserDeviceParams are covered: a positional one
 * built from "__" and ";", and a labeled one built from "Key:value" pairs joined by ";".
 */
package in.co.torlevia.distributed;

import java.util.HashMap;
import java.util.List;

import junit.framework.TestCase;

import net.sf.torlevia.util.Utils;

/**
 * Each test builds its own argument arrays and maps, so the tests share no state and can run in
 * any order.
 */
public class DSahiRunnerTest extends TestCase {

	private static final long serialVersionUID = 7012809130984188913L;

	/**
	 * Each value must come back exactly as given, including a Windows path with backslashes, a
	 * URL, and a nodes list joined by "|".
	 */
	public void testParseCLInput() throws Exception {		
		String[] args={"-host","localhost","-port","9999","-browserType","firefox","-suite","D:\\sahi\\sahi.suite","-startURL","http://demo.example/demo/","-nodes","node1.example:9999|node2.example:9999"};
		HashMap<String,String> map=Utils.parseCLInput(args);
		assertEquals("localhost", map.get("host"));
		assertEquals("9999", map.get("port"));
		assertEquals("firefox", map.get("browserType"));
		assertEquals("D:\\sahi\\sahi.suite", map.get("suite"));
		assertEquals("http://demo.example/demo/", map.get("startURL"));
		assertEquals("node1.example:9999|node2.example:9999", map.get("nodes"));
		
		// This set uses browserDeviceParams in place of browserType and adds more options, so the
		// parser must accept any option name rather than a fixed list. A value with a space
		// ("custom Value") or regex characters must stay one whole value.
		String[] args1={"-host","localhost","-port","9999","-browserDeviceParams","firefox","-suite","drun_issue.sah","-startURL","http://demo.example/demo/","-nodes","localhost:9999","-scriptsPathMaster","scripts/","-ignorePattern",".*(svn|copied).*","-customField","custom Value","-userDefinedId","Some Id","-tags","all"};
		HashMap<String,String> map1=Utils.parseCLInput(args1);
		assertEquals("localhost", map1.get("host"));
		assertEquals("9999", map1.get("port"));
		assertEquals("firefox", map1.get("browserDeviceParams"));
		assertEquals("drun_issue.sah", map1.get("suite"));
		assertEquals("http://demo.example/demo/", map1.get("startURL"));
		assertEquals("localhost:9999", map1.get("nodes"));
		assertEquals("scripts/", map1.get("scriptsPathMaster"));
		assertEquals(".*(svn|copied).*", map1.get("ignorePattern"));
		assertEquals("custom Value", map1.get("customField"));
		assertEquals("Some Id", map1.get("userDefinedId"));
		assertEquals("all", map1.get("tags"));

		
		// No result is checked here, so this part passes as long as parsing the combined "__" and
		// ";" device value does not throw. How that value is split is checked in
		// testGetSuiteInfos.
		String[] args2={"-host","localhost","-port","9999","-browserDeviceParams","firefox__android:TA93300WI0__ios:platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A;none","-suite","drun_issue.sah","-startURL","http://demo.example/demo/","-nodes","localhost:9999","-scriptsPathMaster","scripts/","-ignorePattern",".*(svn|copied).*","-customField","custom Value","-userDefinedId","Some Id"};
		Utils.parseCLInput(args2);
		
		// There is no -nodes option here, and tags holds the "testcases:" form that the next call
		// rewrites.
		String[] args3={"-host","localhost","-port","9999","-browserDeviceParams","firefox","-suite","drun_issue.sah","-startURL","http://demo.example/demo/","-tags","testcases:loginSuccess"};
		HashMap<String,String> map3=Utils.parseCLInput(args3);
		assertEquals("localhost", map3.get("host"));
		assertEquals("9999", map3.get("port"));
		assertEquals("firefox", map3.get("browserDeviceParams"));
		assertEquals("drun_issue.sah", map3.get("suite"));
		assertEquals("http://demo.example/demo/", map3.get("startURL"));
		// With tags = "testcases:loginSuccess", the call leaves tags as "" and stores
		// "loginSuccess" under testcases, so the text after "testcases:" becomes its own option.
		DSahiRunner.addTestCasesFromTagsParam(map3);
		assertEquals("", map3.get("tags"));
		assertEquals("loginSuccess", map3.get("testcases"));
		

	   }
	/**
	 * Covers both layouts of browserDeviceParams, each with one browser and with two browsers
	 * joined by "+".
	 */
	public void testGetSuiteInfos() throws Exception {
		String[] args2={"-host","localhost","-port","9999","-browserDeviceParams","firefox__android:TA93300WI0__ios:platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A;none","-suite","drun_issue.sah","-startURL","http://demo.example/demo/","-nodes","localhost:9999","-scriptsPathMaster","scripts/","-ignorePattern",".*(svn|copied).*","-customField","custom Value","-userDefinedId","Some Id"};
		Utils.parseCLInput(args2);
		
		// In the positional layout, "firefox" comes before the first "__", the Android device
		// follows "android:", and the iOS value follows "ios:" up to ";". The start mode "none"
		// comes after ";". The "=" and "," inside the iOS value must be kept, and one browser
		// gives one SuiteInfo.
		List<SuiteInfo> suiteInfos=DSahiRunner.getSuiteInfos(Utils.parseCLInput(args2));
		assertEquals(1, suiteInfos.size());
		
		assertEquals("firefox", suiteInfos.get(0).browserType());
		assertEquals("TA93300WI0", suiteInfos.get(0).androidDevice());
		assertEquals("platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A", suiteInfos.get(0).iOSDevice());
		assertEquals("none", suiteInfos.get(0).startWith());
		
		// With "firefox+ie", the "+" yields two SuiteInfo entries in the given order, and both
		// carry the same device and start-mode values.
		String[] args={"-host","localhost","-port","9999","-browserDeviceParams","firefox+ie__android:TA93300WI0__ios:platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A;none","-suite","drun_issue.sah","-startURL","http://demo.example/demo/","-nodes","localhost:9999","-scriptsPathMaster","scripts/","-ignorePattern",".*(svn|copied).*","-customField","custom Value","-userDefinedId","Some Id"};
		Utils.parseCLInput(args);
		suiteInfos=DSahiRunner.getSuiteInfos(Utils.parseCLInput(args));
		assertEquals(2, suiteInfos.size());
		
		assertEquals("firefox", suiteInfos.get(0).browserType());
		assertEquals("TA93300WI0", suiteInfos.get(0).androidDevice());
		assertEquals("platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A", suiteInfos.get(0).iOSDevice());
		assertEquals("none", suiteInfos.get(0).startWith());
		
		assertEquals("ie", suiteInfos.get(1).browserType());
		assertEquals("TA93300WI0", suiteInfos.get(1).androidDevice());
		assertEquals("platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A", suiteInfos.get(1).iOSDevice());
		assertEquals("none", suiteInfos.get(1).startWith());
		
		// In the labeled layout, the keys Browser, AndroidDevice, iosDevice and StartMode are
		// separated by ";". The iOS value holds "," and "=" but no ";", so it stays whole.
		String[] args3={"-host","localhost","-port","9999","-browserDeviceParams","Browser:firefox;AndroidDevice:TA93300WI0;iosDevice:platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A;StartMode:BROWSER","-suite","drun_issue.sah","-startURL","http://demo.example/demo/","-nodes","localhost:9999","-scriptsPathMaster","scripts/","-ignorePattern",".*(svn|copied).*","-customField","custom Value","-userDefinedId","Some Id"};
		Utils.parseCLInput(args3);
		suiteInfos=DSahiRunner.getSuiteInfos(Utils.parseCLInput(args3));
		assertEquals(1, suiteInfos.size());
		
		assertEquals("firefox", suiteInfos.get(0).browserType());
		assertEquals("TA93300WI0", suiteInfos.get(0).androidDevice());
		assertEquals("platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A", suiteInfos.get(0).iOSDevice());
		assertEquals("BROWSER", suiteInfos.get(0).startWith());
		
		// "+" splits browsers in the labeled layout too, keeping the order "firefox" then "chrome"
		// with the shared device values.
		String[] args4={"-host","localhost","-port","9999","-browserDeviceParams","Browser:firefox+chrome;AndroidDevice:TA93300WI0;iosDevice:platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A;StartMode:BROWSER","-suite","drun_issue.sah","-startURL","http://demo.example/demo/","-nodes","localhost:9999","-scriptsPathMaster","scripts/","-ignorePattern",".*(svn|copied).*","-customField","custom Value","-userDefinedId","Some Id"};
		Utils.parseCLInput(args4);
		suiteInfos=DSahiRunner.getSuiteInfos(Utils.parseCLInput(args4));
		assertEquals(2, suiteInfos.size());
		
		assertEquals("firefox", suiteInfos.get(0).browserType());
		assertEquals("TA93300WI0", suiteInfos.get(0).androidDevice());
		assertEquals("platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A", suiteInfos.get(0).iOSDevice());
		assertEquals("BROWSER", suiteInfos.get(0).startWith());
		
		assertEquals("chrome", suiteInfos.get(1).browserType());
		assertEquals("TA93300WI0", suiteInfos.get(1).androidDevice());
		assertEquals("platform=iOS Simulator,id=141A3A42-3DF8-4BA4-A932-4D5DDE58034A", suiteInfos.get(1).iOSDevice());
		assertEquals("BROWSER", suiteInfos.get(1).startWith());
		
	   }
	}
