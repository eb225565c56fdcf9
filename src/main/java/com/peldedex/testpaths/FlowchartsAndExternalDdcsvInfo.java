/*
 * Carries a uid, a dependsOn list and a prerequisites string, all set once in the constructor with
 * no setters, and toJSON writes the three under those keys.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.List;

public class FlowchartsAndExternalDdcsvInfo implements JSONSerializable {

  private String uid;
  private List<String> dependsOn;
  private String prerequisites;

  public FlowchartsAndExternalDdcsvInfo(String uid, List<String> dependsOn, String prerequisites) {
    this.uid = uid;
    // The list is stored as passed, so later changes by the caller show through getDependsOn and
    // toJSON.
    this.dependsOn = dependsOn;
    this.prerequisites = prerequisites;
  }

  public String getUid() {
    return uid;
  }

  public List<String> getDependsOn() {
    return dependsOn;
  }

  public String getPrerequisites() {
    return prerequisites;
  }

  @Override
  public String toJSON() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("uid", uid);
    map.put("dependsOn", dependsOn);
    map.put("prerequisites", prerequisites);
    return Utils.toJSON(map);
  }
}
