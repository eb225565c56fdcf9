/*
 * Checks EntityGenerator on the shipped generators: the metadata key set, email suggestions,
 * invalid emails and passwords, and variable resolution in entity attributes, both from extra
 * parameters and from the entity's own attributes. A further test flips the engine's playback flag
 * by reflection to load valid values, and one checks that a variable naming another entity is kept
 * as written.
 */
package com.peldedex.testpaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Entity test data for the editor, on the generators shipped in src/main/resources/generators.
 */
public class EntityGeneratorTest {

	/**
	 * Both metadata tests expect exactly this key set, so any change to the shipped generators
	 * must be made here too.
	 */
	private static final List<String> TYPES = Arrays.asList("boolean", "date", "email", "list", "number", "phone", "simpletext", "text");

	@Test
	public void editorDataFromShippedGenerators() throws Exception {
		// This build has no web controller, so the generators load by name (Ant playback).
		assertTrue(Utils.isAntPlayback());
		EntityGenerator gen = EntityGenerator.getInstance(9001L);

		NativeObject meta = (NativeObject) Utils.parseJSON(gen.getAllGeneratorsMetadata());
		assertEquals(new HashSet<>(TYPES), meta.keySet());
		assertEquals("Email", ((NativeObject) meta.get("email")).get("label"));

		assertTrue(gen.generateDataSuggestions("email", "{\"prefix\":\"ann\",\"domains\":[\"corp.org\"]}").matches("ann\\d{5}@corp\\.org"));

		List<String> invalidEmails = values(gen.generateInvalidValues("email", "{\"prefix\":\"ann\"}"));
		assertTrue(invalidEmails.contains("") && invalidEmails.contains("ann@"));
		// Each invalid password breaks at least one rule of a valid one.
		for (String pw : values(gen.generateInvalidValues("password", "{\"minLength\":8}"))) {
			// A password meeting all five rules (at least 8 chars, upper case, lower case, digit,
			// other sign), such as Abcdef1!, fails the test.
			assertFalse(pw, pw.length() >= 8 && pw.matches(".*[A-Z].*") && pw.matches(".*[a-z].*") && pw.matches(".*\\d.*")
					&& pw.matches(".*[^A-Za-z0-9].*"));
		}

		// {{$name}} comes from the extra parameters, {{$this.attr}} from the entity's own attribute.
		Attribute name = new Attribute("name", "a1", "simpletext");
		name.setProps(props("{\"value\":\"{{$first}}\"}"));
		Attribute email = new Attribute("email", "a2", "email");
		// The prefix points at the name attribute, whose value is itself {{$first}}, so resolving
		// it takes two steps: {{$this.name}}, then {{$first}}, then ann.
		email.setProps(props("{\"domains\":[\"{{$company}}.org\"],\"prefix\":\"{{$this.name}}\"}"));
		Map<String, Attribute> attrs = new LinkedHashMap<>();
		attrs.put("a1", name);
		attrs.put("a2", email);
		EntityType user = new EntityType("7", "user", attrs);
		Map<String, Object> extra = new HashMap<>();
		extra.put("first", "ann");
		extra.put("company", "acme");

		// Every prop is resolved, also those after a list prop.
		assertTrue(gen.generateDataSuggestions(user, email, extra).matches("ann\\d{5}@acme\\.org"));
		// {{$this.email}} produces a fresh email, and {{$missing}}, absent from extra, resolves to
		// nothing, which is why the text ends with "by ann".
		assertTrue(gen.resolveVariables("{{$this.email}} by {{$first}}{{$missing}}", user, extra).matches("ann\\d{5}@acme\\.org by ann"));
	}

	/**
	 * The timeout makes a resolveVariables call that never returns fail instead of hanging the
	 * build.
	 */
	@Test(timeout = 10000)
	public void variableOfAnotherEntityIsLeftAsItIs() throws Exception {
		EntityType user = new EntityType("7", "user", new LinkedHashMap<>());
		assertEquals("{{$company.name}} x", EntityGenerator.getInstance(9001L).resolveVariables("{{$company.name}} x", user, new HashMap<>()));
	}

	@Test
	public void validValuesInWebMode() throws Exception {
		// The editor runs in the web app, where valid values are loaded too.
		Field antPlayback = com.peldedex.valai.core.util.Utils.class.getDeclaredField("isAntPlayback");
		antPlayback.setAccessible(true);
		// The finally block sets the flag back to true, the state editorDataFromShippedGenerators
		// asserts, so later tests in the same JVM are not affected.
		antPlayback.set(null, false);
		try {
			EntityGenerator gen = EntityGenerator.getInstance(9002L);
			assertEquals(new HashSet<>(TYPES), ((NativeObject) Utils.parseJSON(gen.getAllGeneratorsMetadata())).keySet());
			assertTrue(values(gen.generateValidValues("email", "{}")).contains("first.last@example.com"));
		} finally {
			antPlayback.set(null, true);
		}
	}

	private static Map<String, Object> props(String json) {
		// Copies the parsed object into a LinkedHashMap, keeping the JSON key order.
		return new LinkedHashMap<>((NativeObject) Utils.parseJSON(json));
	}

	private static List<String> values(String json) {
		List<String> values = new java.util.ArrayList<>();
		for (Object o : (NativeArray) Utils.parseJSON(json)) {
			// Expects a JSON array of objects, each holding a string "value".
			values.add((String) ((NativeObject) o).get("value"));
		}
		return values;
	}
}
