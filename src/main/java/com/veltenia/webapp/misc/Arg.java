/*
 * Describes one API parameter: its name, type, subtype and whether it may be omitted; the subtype
 * "filepath" marks a file path.
 */
package com.veltenia.webapp.misc;

public class Arg {
	
	private String name;
	private String type = "";
	private String subType = "";
	private boolean optional = false;
	
	public Arg(String name, String type, String subType, boolean optional) {
		this.type = type;
		this.subType = subType;
		this.optional = optional;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public String getSubType() {
		return subType;
	}

	public boolean isOptional() {
		return optional;
	}
	
	public boolean isSubTypeFilePath() {
		return "filepath".equals(subType);
	}
}
