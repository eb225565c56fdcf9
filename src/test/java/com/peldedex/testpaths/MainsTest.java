package com.peldedex.testpaths;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MainsTest {

	private static String runMain(Class<?> cls) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			cls.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void mainsRun() throws Exception {
		String[] lines = runMain(ScriptUtils.class).split("\\R");
		// Each "$name<digits>" match splits into entity and index groups.
		assertEquals("30 : 38 : $custom2", lines[3]);
		assertEquals("$custom", lines[4]);
		assertEquals("2", lines[5]);
		// The keyword rename is carried over to each indexed instance.
		assertEquals("Create $custom keyword renamed", lines[11]);
		assertEquals("Create $custom2 keyword renamed", lines[13]);
		assertEquals("Create $custom3 keyword renamed", lines[15]);

		// Ant playback reads no engine settings, so no download URL is configured.
		assertEquals("null", runMain(TFCConfig.class).trim());
	}
}
