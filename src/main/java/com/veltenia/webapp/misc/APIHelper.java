/*
 * Loads every API definition once, when the class initializes: apis.json is read from the
 * classpath, parsed as a JSON array, and each element becomes an API stored under its action.
 * getApi is a plain map lookup, returning null for an unknown action; a later entry with the same
 * action replaces an earlier one.
 */
package com.veltenia.webapp.misc;

import com.peldedex.testpaths.EntityGenerator;
import com.peldedex.testpaths.Utils;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class APIHelper {
	
	private static HashMap<String, API> apiMap = new HashMap<String, API>();

	static {
		load();
	}
	
	private static void load() {
		String json = getApisFromJsonFile();
		Object loaded = Utils.parseJSON(json);
		NativeArray stepsAr = (NativeArray)loaded;
		for (Object id : stepsAr.getIds()) {
			int index = (Integer)id;
			NativeObject stepObj = (NativeObject)stepsAr.get(index, null);
			API api = new API(stepObj);
			apiMap.put(api.action, api);
		}
	}
	
	public static String getApisFromJsonFile() {
		try {
		URL res = EntityGenerator.class.getClassLoader().getResource("apis.json");
		if (Utils.isAntPlayback()) {
			Utils.createFileSystem(res);
		}
		Path filePath = Paths.get(res.toURI());
	    return Utils.readFile(filePath);
		} catch(URISyntaxException e) {
			e.printStackTrace();
		}
	    // A bad resource URI is printed and yields null.
	    return null;
	}
	
	public static API getApi(String action) {
		return apiMap.get(action);
	}
}
