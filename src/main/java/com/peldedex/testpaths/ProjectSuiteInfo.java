/*
 * Carries a suite's ddcsv path, tags and ddcsv UID and writes them as a JSON object with those
 * three keys.
 */
package com.peldedex.testpaths;

import java.util.HashMap;

public class ProjectSuiteInfo implements JSONSerializable {

  private String ddcsvPath;
  private String tags;
  private String ddcsvUID;

  public ProjectSuiteInfo() {
  }

  public ProjectSuiteInfo(String ddcsvPath, String tags, String ddcsvUID) {
    this.ddcsvPath = ddcsvPath;
    this.tags = tags;
    this.ddcsvUID = ddcsvUID;
  }

  public String getDdcsvPath() {
    return ddcsvPath;
  }

  public void setDdcsvPath(String ddcsvPath) {
    this.ddcsvPath = ddcsvPath;
  }

  public String getTags() {
    return tags;
  }

  public void setTags(String tags) {
    this.tags = tags;
  }

  public String getDdcsvUID() {
    return ddcsvUID;
  }

  public void setDdcsvUID(String ddcsvUID) {
    this.ddcsvUID = ddcsvUID;
  }

  @Override
  public String toJSON() {
    // A plain HashMap, so key order is not fixed; null fields are still written as keys.
    HashMap<String, Object> map = new HashMap<>();
    map.put("ddcsvPath", ddcsvPath);
    map.put("tags", tags);
    map.put("ddcsvUID", ddcsvUID);
    return Utils.toJSON(map);
  }

}
