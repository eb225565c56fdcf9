package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Filter implements JSONSerializable {

  private String id;
  private TreeMap<String, Object> combo;


  /**
   * Note that this constructor is not safe for use when filters already exist!
   */
  public Filter(TreeMap<String, Object> combo) {
    this.id = getNewFilterId();
    this.combo = combo;
  }

  /**
   * The id comes from the combo and the existing filters through Utils.
   */
  public Filter(TreeMap<String, Object> combo, Map<String, Filter> filters) {
    this.id = Utils.getNewFilterId(combo, filters);
    this.combo = combo;
  }
  
  public Filter(String id, TreeMap<String, Object> combo) {
    this.id = id;
    this.combo = combo;
  }

  @Override
  public String toJSON() {
    Map<String, Object> map = new HashMap<>();
    map.put("id", id);
    map.put("combo", combo);
    return Utils.toJSON(map);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Map<String, Object> getCombo() {
    return combo;
  }

  public void setCombo(TreeMap<String, Object> combo) {
    this.combo = combo;
  }

  public static String getNewFilterId() {
    return "fltUID_" + Utils.getUUID();
  }

  /**
   * Returns the first match in the map's iteration order, or null if none match.
   */
  public static Filter getFilterFromCombo(Map<String, Filter> filters, Map<String, Object> combo, String entityName) {
    for (Filter filter : filters.values()) {
      Map<String, Object> filterCombo = filter.getCombo();
      if (isMatchingCombo(filterCombo, combo, entityName)) {
        return filter;
      }
    }
    return null;
  }

  /**
   * Keys without a '.' are always checked. A dotted key is checked only when the text between its
   * first character and the '.' equals name; for example "$order.total" checks against "order".
   * Values are compared with equals, by value.
   */
  private static boolean isMatchingCombo(Map<String, Object> comboOne, Map<String, Object> comboTwo, final String name) {
    // make sure both combos have the same number of keys
    if (comboOne.size() != comboTwo.size()) {
      return false;
    }

    for (String key : comboTwo.keySet()) {
      int separatorIndex = key.indexOf(".");
      if ( ((separatorIndex < 0) || (name.equals(key.substring(1, separatorIndex)))) 
           && !(comboOne.containsKey(key) && Objects.equals(comboOne.get(key), comboTwo.get(key)))) {
        return false;
      }
    }
    return true;
  }
}
