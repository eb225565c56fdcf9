/*
 * Accumulates timing and combo-path counts for a whole run and, for each original path id, in a
 * child Stats kept in a sorted map. The per-id setters update the child and add the same amount to
 * the top-level totals, so top-level counts are sums over paths. toJSON nests the child map under
 * pathTimes.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Stats implements JSONSerializable {
  private int comboPathCount = 0;
  private long startTime = 0;
  private long totalTime = 0;
  private Map<Integer, Stats> pathTimes = new TreeMap();
  private int uniqueCount;

  public void start() {
    this.startTime = System.nanoTime();
  }

  public void stop() {
    // Adds elapsed nanoseconds divided by 1,000,000 with integer truncation, so repeated
    // start/stop pairs sum whole milliseconds; for example, 2,500,000 ns adds 2.
    this.totalTime = totalTime + (System.nanoTime() - startTime) / 1000000;
  }

  public void setComboPathCount(int cpCount) {
    this.comboPathCount = cpCount;
  }

  public void start(int origPathId) {
    // Map access is synchronized on pathTimes. stop and the setters need start(id)
    // first, or they throw NullPointerException.
    synchronized (pathTimes) {
      if (!this.pathTimes.containsKey(origPathId)) {
        Stats stats = new Stats();
        this.pathTimes.put(origPathId, stats);
      }
      pathTimes.get(origPathId).start();
    }
  }

  public void stop(int origPathId) {
    synchronized (pathTimes) {
      pathTimes.get(origPathId).stop();
    }
  }

  /**
   * The child's count is overwritten but the top-level count is added to, so calling this twice
   * for one id counts both values in the total.
   */
  public void setComboPathCount(int origPathId, int cpCount) {
    synchronized (pathTimes) {
      this.pathTimes.get(origPathId).setComboPathCount(cpCount);
      this.comboPathCount = this.comboPathCount + cpCount;
    }
  }

  @Override
  public String toJSON() {
    Map<String, Object> map = new HashMap();
    map.put("totalTime", this.totalTime);
    map.put("comboPathCount", this.comboPathCount);
    map.put("uniqueCount", uniqueCount);
    map.put("pathTimes", this.pathTimes);
    return Utils.toJSON(map);
  }


  public void setDedupComboPathCount(int origPathId, int uniqueCount) {
    synchronized (pathTimes) {
      this.pathTimes.get(origPathId).setDedupComboPathCount(uniqueCount);
      this.uniqueCount = this.uniqueCount + uniqueCount;
    }
  }

  private void setDedupComboPathCount(int uniqueCount) {
    this.uniqueCount = uniqueCount;
  }
}
