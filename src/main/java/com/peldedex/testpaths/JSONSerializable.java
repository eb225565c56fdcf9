package com.peldedex.testpaths;

/**
 * Implementations return the JSON text itself, not a map.
 */
public interface JSONSerializable {
	/**
	 * Returns a JSON Representation of the instance of the class that implements this interface 
	 * @return String
	 */
	public String toJSON();
}
