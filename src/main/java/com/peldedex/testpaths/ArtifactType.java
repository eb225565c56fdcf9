/*
 * Lists the artifact kinds. Each kind has a display name and a stable integer stored in the
 * database through the DbEnumValue getter. The enum can be looked up by name or by number, and it
 * gives the plural word for each kind.
 */
package com.peldedex.testpaths;

import io.ebean.annotation.DbEnumType;
import io.ebean.annotation.DbEnumValue;

import java.util.HashMap;
import java.util.Map;

public enum ArtifactType {

	FLOWCHART("FLOWCHART", 0), ENTITY("ENTITY", 1), SCREEN("SCREEN",
			2), KEYWORD("KEYWORD", 3), DATASETS("DATASETS",4), CALLBACK("CALLBACK",5), COMBOPATH("COMBOPATH",52), SCRIPT("SCRIPT",101);

	/**
	 * Built once when the class loads from every constant's number, so valueOfNumber needs no
	 * scan. The numbers are not contiguous (for example 52 and 101).
	 */
	private static final Map<Integer, ArtifactType> BY_NUMBER = new HashMap<>();

	static {
		for (ArtifactType e : values()) {
			BY_NUMBER.put(e.typeNum, e);
		}
	}

	private final String name;
	private final int typeNum;

	private ArtifactType(String name, int num) {
		this.name = name;
		this.typeNum = num;
	}

	/**
	 * The name is matched case-insensitively: "keyword" gives KEYWORD. An unknown name throws
	 * IllegalArgumentException.
	 */
	public static ArtifactType valueOfName(String name) {
		return Enum.valueOf(ArtifactType.class, name.toUpperCase());
	}

	/**
	 * Returns null for a number that no constant uses.
	 */
	public static ArtifactType valueOfNumber(int num) {
		return BY_NUMBER.get(num);
	}

	@DbEnumValue(storage = DbEnumType.INTEGER)
	public int getTypeNumber() {
		return this.typeNum;
	}

	public String getTypeName() {
		return this.name;
	}

	/**
	 * ENTITY gives "entities", DATASETS stays "datasets", and the rest add an s, so FLOWCHART
	 * gives "flowcharts".
	 */
	public String getArtifactType() {
		String artifactType = this.name().toLowerCase();
		if (this == ArtifactType.ENTITY) {
			artifactType = "entities";
		} else if (this != ArtifactType.DATASETS) {
			artifactType += "s";
		}
		return artifactType;
	}
}
