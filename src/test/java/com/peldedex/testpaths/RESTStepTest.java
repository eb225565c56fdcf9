/*
 * Runs the script that RESTStep generates for a parametrized POST body inside Rhino and records
 * what it sends. The script runs against stub RESTRequest, log and assertion functions. The
 * expected JSON shows that the templated key and value were resolved from script variables and
 * that the notnull assertion received the response code.
 */
package com.peldedex.testpaths;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class RESTStepTest {

	/**
	 * A REST body parameter whose key and value are both templates: the script is valid and sends each as itself; a
	 * notnull assertion needs no value.
	 */
	@Test
	public void bodyParameterTemplatesAndANotNullAssertion() {
		Object state = Utils.parseJSON("{\"request\":{\"url\":\"http://127.0.0.1/api\",\"method\":\"POST\",\"isParametrizedBody\":true,"
				+ "\"bodyParams\":[[\"{{$field}}\",\"{{$qty}}\"]]},\"variables\":{},\"assertions\":{\"status\":[{\"key\":\"code\",\"assertType\":\"notnull\"}]}}");
		String script = new RESTStep(null, null, null, null, "_restCall", false, null, "REST", null, null, state, null).getStepScript(new HashMap<>()).toString();
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			// $field holds 'qty' and $qty holds 3, so the body pair arrives as key qty with the
			// string value "3"; the stub submit returns 201, which _assertNotNull stores in
			// sent.code.
			Object sent = cx.evaluateString(scope, "var $field = 'qty', $qty = 3, sent = {};\n"
					+ "function RESTRequest() { this.setURL = function() {}; this.addToBody = function(k, v) { sent[k] = v; }; this.submit = function() { return {getResponseCode: function() { return 201; }}; }; }\n"
					+ "function _tfcLog() {} function _assertNotNull(v) { sent.code = v; }\n"
					+ script + "\nJSON.stringify(sent);", "rest", 1, null);
			assertEquals(script, "{\"qty\":\"3\",\"code\":201}", sent);
		} finally {
			// Context.exit pairs with the Context.enter above, so it runs in finally even when
			// evaluation throws.
			Context.exit();
		}
	}
}
