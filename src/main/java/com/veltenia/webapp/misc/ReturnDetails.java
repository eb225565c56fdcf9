package com.veltenia.webapp.misc;

/**
 * Describes one API return value; the constructor replaces the field defaults, so type may end up
 * null, and "filepath" in subType marks a file path.
 */
public class ReturnDetails {
	private String type = "string";
	private String subType = "";
	private String details;
	
	public ReturnDetails(String type, String subType, String details) {
		this.type = type;
		this.subType = subType;
		this.details = details;
	}
	
	public String getType() {
		return type;
	}
	public String getSubType() {
		return subType;
	}
	public String getDetails() {
		return details;
	}
	
	public boolean isSubTypeFilePath() {
		return "filepath".equals(subType);
	}
}
