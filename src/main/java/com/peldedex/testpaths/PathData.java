/*
 * Holds the settings of one test path (key, name, dependency data, data-set usage, tags,
 * prerequisites, callbacks and flags) and writes them out as JSON. It is filled either through the
 * full constructor or through the no-argument constructor plus setters; pathKey, dependsPathUID
 * and pathTags have no setters, so only the full constructor sets them.
 */
package com.peldedex.testpaths;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PathData implements JSONSerializable {

  private String[] pathKey;
  private String pathName;
  private String dependsPathUID;
  private Map<String, List<String>> pathDependsOn;
  private DataSetUsage dataSet;
  private String pathTags;
  private boolean isValidationsEnabled = false;
  private String pathPrerequisites;
  private Map<String, CallBack> callBacks;
  /**
   * Three states: null means unset, which getNpPathTCEnabled reports as false and toJSON leaves
   * out.
   */
  private Boolean npPathTCEnabled = null;

  public PathData() {
  }

  public PathData(String[] key, String name, String dependsPathUID, Map<String, List<String>> pathDependsOn, DataSetUsage dataSet, String pathTags,
      boolean isValidationsEnabled, String pathPrerequisites, Map<String, CallBack> callBacks, Boolean npPathTCEnabled) {
    this.pathKey = key;
    this.pathName = name;
    this.dependsPathUID = dependsPathUID;
    this.pathDependsOn = pathDependsOn;
    this.dataSet = dataSet;
    this.pathTags = pathTags;
    this.isValidationsEnabled = isValidationsEnabled;
    this.pathPrerequisites = pathPrerequisites;
    this.callBacks = callBacks;
    this.npPathTCEnabled = npPathTCEnabled;
  }

  public String getPathName() {
    return pathName;
  }

  public void setPathName(String pathName) {
    this.pathName = pathName;
  }

  public String getDependsPathUID() {
    return dependsPathUID;
  }

  public Map<String, List<String>> getPathDependsOn() {
    return pathDependsOn;
  }

  public void setPathDependsOn(Map<String, List<String>> pathDependsOn) {
    this.pathDependsOn = pathDependsOn;
  }

  public DataSetUsage getDataSet() {
    return dataSet;
  }

  public void setDataSet(DataSetUsage dataSet) {
    this.dataSet = dataSet;
  }

  public String getPathTags() {
    return pathTags;
  }

  /**
   * Returns a copy, so callers cannot change the stored key; a key must have been set, since a
   * null array throws here.
   */
  public String[] getPathKey() {
    return Arrays.copyOf(pathKey, pathKey.length);
  }

  public boolean isValidationsEnabled() {
    return isValidationsEnabled;
  }

	public void setValidationsEnabled(boolean isValidationsEnabled) {
		this.isValidationsEnabled = isValidationsEnabled;
	}

  public String getPathPrerequisites() {
    return pathPrerequisites;
  }

  public void setPathPrerequisites(String pathPrerequisites) {
    this.pathPrerequisites = pathPrerequisites;
  }

  public Map<String, CallBack> getCallBacks() {
    return callBacks;
  }

  public void setCallBacks(Map<String, CallBack> callBacks) {
    this.callBacks = callBacks;
  }

  public Boolean getNpPathTCEnabled() {
    // Folds null into false, so callers never receive null.
    return (npPathTCEnabled != null) && npPathTCEnabled;
  }

  public void setNpPathTCEnabled(Boolean npPathTCEnabled) {
    this.npPathTCEnabled = npPathTCEnabled;
  }

  /**
   * pathKey, dependsPathUID and isValidationsEnabled are always written, even when null; the other
   * fields only when non-null. The LinkedHashMap keeps keys in insertion order, and callBacks is
   * written under the key "callbacks".
   */
  @Override
  public String toJSON() {
    HashMap<String, Object> map = new LinkedHashMap<>();
    map.put("pathKey", pathKey);
    if (pathName != null) {
      map.put("pathName", pathName);
    }
    map.put("dependsPathUID", dependsPathUID);
    if (pathDependsOn != null) {
      map.put("pathDependsOn", pathDependsOn);
    }
    if (dataSet != null) {
      map.put("dataSet", dataSet);
    }
    if (pathTags != null) {
      map.put("pathTags", pathTags);
    }
    map.put("isValidationsEnabled", isValidationsEnabled);
    if (pathPrerequisites != null) {
      map.put("pathPrerequisites", pathPrerequisites);
    }
    if (callBacks != null) {
      map.put("callbacks", callBacks);
    }
    if (npPathTCEnabled != null) {
      map.put("npPathTCEnabled", npPathTCEnabled);
    }
    return Utils.toJSON(map);
  }

}
