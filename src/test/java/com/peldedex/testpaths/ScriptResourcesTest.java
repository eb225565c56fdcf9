package com.peldedex.testpaths;

import static org.junit.Assert.assertNotNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * The JavaScript shipped on the class path compiles in Rhino.
 */
public class ScriptResourcesTest {

	@Test
	public void commonScriptAndGeneratorsCompile() throws Exception {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			for (String name : new String[] { "sahi_tfc_common.js", "generators/boolean.js", "generators/date.js", "generators/email.js",
					"generators/list.js", "generators/number.js", "generators/phone.js", "generators/simpletext.js", "generators/text.js" }) {
				try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
					assertNotNull(name, in);
					cx.compileString(new String(in.readAllBytes(), StandardCharsets.UTF_8), name, 1, null);
				}
			}
		} finally {
			Context.exit();
		}
	}
}
