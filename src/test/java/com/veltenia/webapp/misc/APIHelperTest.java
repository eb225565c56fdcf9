/*
 * Checks API descriptions looked up by action name in the apis.json catalogue and how a
 * KeywordStep uses them. A file-path argument given as a string is rewritten under the project's
 * files folder in the script and recorded in the resource map that getStepScript fills.
 */
package com.veltenia.webapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldedex.testpaths.KeywordStep;
import com.peldedex.testpaths.Utils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The API catalogue read from the shipped apis.json.
 */
public class APIHelperTest {

	@Test
	public void filePathParametersAndReturns() {
		// Parameter flags by position: index 1 is a file path and index 2 is optional.
		API setFile = APIHelper.getApi("_setFile3");
		assertEquals("_setFile3", setFile.getAction());
		assertFalse(setFile.getParameters().get(0).isSubTypeFilePath());
		assertTrue(setFile.getParameters().get(1).isSubTypeFilePath());
		assertTrue(setFile.getParameters().get(2).isOptional());
		assertTrue(APIHelper.getApi("_getSnapShot").isReturnFilePath());
		assertFalse(APIHelper.getApi("_getText").isReturnFilePath());
		// An unknown action name gives null.
		assertNull(APIHelper.getApi("_noSuchApi"));

		// A keyword step resolves the file-path argument under the project's files folder and
		// ships the file with the script.
		Object params = Utils.parseJSON("[{\"paramMode\":\"code\",\"customValue\":\"_file(\\\"up\\\")\"},"
				+ "{\"paramMode\":\"string\",\"customValue\":\"docs/a.txt\"}]");
		Map<String, String> resources = new HashMap<>();
		String script = new KeywordStep(null, null, null, null, "_setFile3", false, params).getStepScript(resources).toString();
		assertTrue(script, script.contains("_setFile3(_file(\"up\"), \"../../../files/docs/a.txt\");"));
		// getStepScript fills the resource map as a side effect, keyed by the same relative path
		// that appears in the script.
		assertTrue(resources.containsKey("../../../files/docs/a.txt"));
	}
}
