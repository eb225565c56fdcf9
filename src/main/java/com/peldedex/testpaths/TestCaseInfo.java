package com.peldedex.testpaths;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

/**
 * Name and description of the test case a testcase node opens, or the mark that it ends one.
 * Shared between node copies, so it is not changed after load. Missing strings become "".
 */
public class TestCaseInfo implements JSONSerializable {

	private final String name;
	private final String description;
	private final boolean testCaseEnd;

	public TestCaseInfo(NativeObject obj) {
		name = obj.get("name") != null ? String.valueOf(obj.get("name")) : "";
		description = obj.get("description") != null ? String.valueOf(obj.get("description")) : "";
		testCaseEnd = Boolean.TRUE.equals(obj.get("isTestCaseEnd"));
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isTestCaseEnd() {
		return testCaseEnd;
	}

	@Override
	public String toJSON() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", name);
		map.put("description", description);
		map.put("isTestCaseEnd", testCaseEnd);
		return Utils.toJSON(map);
	}
}
