/*
 * Keeps values by string key in one synchronized HashMap; get returns null for a missing key, and
 * put replaces any earlier value.
 */
package com.peldedex.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A thread-safe map from key to any object.
 */
public class CacheBase {

	private final Map<String, Object> cache = Collections.synchronizedMap(new HashMap<>());

	public Object get(String key) {
		return cache.get(key);
	}

	public void put(String key, Object value) {
		cache.put(key, value);
	}

	public void remove(String key) {
		cache.remove(key);
	}
}
