/*
 * Holds one artifact's metadata record (project dir, type, name, file path, MD5 hash, conflict
 * type and optional environment) and flattens it to a string map or JSON. The constructor fixes
 * every field except info and derives the artifact directory from the type. toJSON serializes
 * whatever toMap builds.
 */
package in.co.torlevia.metadata;

import java.util.HashMap;
import java.util.Map;

import net.sf.torlevia.util.Utils;

public class FCMetadataInfo {
	private final String projectDir;
	private final String artifactType;
	private final String artifactName;
	private final String artifactDir;
	private final String filePath;
	private final String md5Hash;
	private final String conflictType;
	private final String env;
	
	private String info;

	/**
	 * artifactType must not be null, because it is upper-cased at once. The directory rule below
	 * tests the raw value passed in, not the upper-cased field.
	 */
	public FCMetadataInfo(String projectDir, String artifactType, String artifactName, String filePath, String md5Hash,
						  String conflictType, String env) {
		this.projectDir = projectDir;
		this.artifactType = artifactType.toUpperCase();
		this.artifactName = artifactName;
		this.filePath = filePath;
		this.md5Hash = md5Hash;
		this.conflictType = conflictType;
		this.env = env;

		// Examples: "entity" gives "entities", "flow" gives "FLOWS", and "datasets" gives
		// "DATASETS". An upper-case "ENTITY" fails the first test and gives "ENTITYS".
		if(artifactType.equals("entity")){
			artifactDir = "entities";
		}else if(!artifactType.equals("datasets")) {
			artifactDir = this.artifactType + "s";
		}else{
			artifactDir = this.artifactType;
		}
	}

	public String getProjectDir() {
		return projectDir;
	}

	public String getArtifactType() {
		return artifactType;
	}

	public String getArtifactName() {
		return artifactName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getMd5Hash() {
		return md5Hash;
	}

	public String getConflictType() {
		return conflictType;
	}

	public String getEnv() {
		return env;
	}
	
	public Map<String,String> toMap(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("pDir", projectDir);
		map.put("artifactType", artifactType);
		map.put("artifactDir", artifactDir);
		map.put("artifactName", artifactName);
		map.put("filePath", filePath);
		map.put("md5", md5Hash);
		map.put("conflictType", conflictType);
		// env is the only key left out when null. info is never put in the map, so it is absent
		// from toJSON as well.
		if( env != null ){
			map.put("env", env);
		}
		return map;		
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}	
	
	public String toJSON(){
		Map<String, String> map = toMap();
		return Utils.toJSON(map, false);
	}
	
}
