package com.veltenia.webapp.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The API catalogue read from the shipped apis.json.
 */
public class APIHelperTest {

	@Test
	public void filePathParametersAndReturns() {
		API setFile = APIHelper.getApi("_setFile3");
		assertEquals("_setFile3", setFile.getAction());
		assertFalse(setFile.getParameters().get(0).isSubTypeFilePath());
		assertTrue(setFile.getParameters().get(1).isSubTypeFilePath());
		assertTrue(setFile.getParameters().get(2).isOptional());
		assertTrue(APIHelper.getApi("_getSnapShot").isReturnFilePath());
		assertFalse(APIHelper.getApi("_getText").isReturnFilePath());
		assertNull(APIHelper.getApi("_noSuchApi"));
	}
}
