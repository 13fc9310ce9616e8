/*
 * Holds one process-wide map from CacheKey to the last OK status reply. TmcService reads and fills
 * it, and removes entries on apply, renew and report. Entries are never dropped on a timer.
 */
package com.welnotix.cert.tmc;

import java.util.HashMap;
import java.util.Map;

public class FnStatusCache {

  private static FnStatusCache instance = new FnStatusCache();

  private Map<CacheKey, FnStatusResponse> entries = new HashMap<>();

  public static FnStatusCache getInstance() {
    return instance;
  }

  private FnStatusCache() {
  }

  public void put(CacheKey key, FnStatusResponse r) {
    entries.put(key, r);
  }

  public FnStatusResponse get(CacheKey key) {
    return entries.get(key);
  }

  /**
   * Removing an absent key does nothing.
   */
  public void remove(CacheKey key) {
    if (entries.containsKey(key)) {
      entries.remove(key);
    }
  }
}
