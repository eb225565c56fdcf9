package com.peldedex.valai.core.util;

/**
 * A key and its value, e.g. one option of a JSP select list.
 */
public class KeyValue {

	private final String key;

	private final Object value;

	public KeyValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
