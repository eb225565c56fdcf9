/*
 * Holds seven integer limits, taken from a Rhino NativeObject when one is supplied and otherwise
 * kept at their built-in defaults, with a flag telling the two cases apart; toJSON writes all
 * seven under the same keys the constructor reads.
 */
package com.peldedex.testpaths;

import java.util.HashMap;

import org.mozilla.javascript.NativeObject;

public class FlowChartSettings implements JSONSerializable {

  private int maxProceedsPerPath              = 10000;
  private int maxProceedDepth                 = 100   ;
  private int maxProceedsPerDepth             = 1     ;
  private int maxProceedsForFirstDepth        = 1     ;
  private int maxMatchingPaths                = 3     ;
  private int maxPathRepititionsPerComboPath  = 1     ;
  private int maxToggles                      = 2     ;

  /**
   * Turns false only when all seven values were read from settingsObj without an exception.
   */
  private boolean isDefaultSettings           = true  ;
  
  /**
   * A null settingsObj keeps every default.
   */
  public FlowChartSettings(NativeObject settingsObj) {
    if(settingsObj != null) {
      // The reads run in order and each assigns as it goes, so if a later key fails, the earlier
      // fields keep their new values while isDefaultSettings stays true. The (int) cast on the
      // Object returned by get succeeds only for an Integer value; any other value, or null for a
      // missing key, throws into the catch.
      try {
        maxProceedsPerPath              = (int) settingsObj.get("maxProceedsPerPath")             ;
        maxProceedDepth                 = (int) settingsObj.get("maxProceedDepth")                ;
        maxProceedsPerDepth             = (int) settingsObj.get("maxProceedsPerDepth")            ;
        maxProceedsForFirstDepth        = (int) settingsObj.get("maxProceedsForFirstDepth")       ;
        maxMatchingPaths                = (int) settingsObj.get("maxMatchingPaths")               ;
        maxPathRepititionsPerComboPath  = (int) settingsObj.get("maxPathRepititionsPerComboPath") ;
        maxToggles                      = (int) settingsObj.get("maxToggles")                     ;
        
        isDefaultSettings = false;
      } catch (Exception e) {
        // keep the defaults if any setting is missing or not an integer
      }
    }    
  }

  public int getMaxProceedsPerPath() {
    return maxProceedsPerPath;
  }

  public void setMaxProceedsPerPath(int maxProceedsPerPath) {
    this.maxProceedsPerPath = maxProceedsPerPath;
  }

  public int getMaxProceedDepth() {
    return maxProceedDepth;
  }

  public void setMaxProceedDepth(int maxProceedDepth) {
    this.maxProceedDepth = maxProceedDepth;
  }

  public int getMaxProceedsPerDepth() {
    return maxProceedsPerDepth;
  }

  public void setMaxProceedsPerDepth(int maxProceedsPerDepth) {
    this.maxProceedsPerDepth = maxProceedsPerDepth;
  }

  public int getMaxProceedsForFirstDepth() {
    return maxProceedsForFirstDepth;
  }

  public void setMaxProceedsForFirstDepth(int maxProceedsForFirstDepth) {
    this.maxProceedsForFirstDepth = maxProceedsForFirstDepth;
  }

  public int getMaxMatchingPaths() {
    return maxMatchingPaths;
  }

  public void setMaxMatchingPaths(int maxMatchingPaths) {
    this.maxMatchingPaths = maxMatchingPaths;
  }

  public int getMaxPathRepititionsPerComboPath() {
    return maxPathRepititionsPerComboPath;
  }

  public void setMaxPathRepititionsPerComboPath(int maxPathRepititionsPerComboPath) {
    this.maxPathRepititionsPerComboPath = maxPathRepititionsPerComboPath;
  }

  public int getMaxToggles() {
    return maxToggles;
  }

  public void setMaxToggles(int maxToggles) {
    this.maxToggles = maxToggles;
  }

  public boolean isDefaultSettings() {
    return isDefaultSettings;
  }

  /**
   * isDefaultSettings is left out, so the JSON carries only the seven limits, in no fixed key
   * order since a HashMap is used.
   */
  @Override
  public String toJSON() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("maxProceedsPerPath", maxProceedsPerPath);
    map.put("maxProceedDepth", maxProceedDepth);
    map.put("maxProceedsPerDepth", maxProceedsPerDepth);
    map.put("maxProceedsForFirstDepth", maxProceedsForFirstDepth);
    map.put("maxMatchingPaths", maxMatchingPaths);
    map.put("maxPathRepititionsPerComboPath", maxPathRepititionsPerComboPath);
    map.put("maxToggles", maxToggles);
    return Utils.toJSON(map);
  }
}
