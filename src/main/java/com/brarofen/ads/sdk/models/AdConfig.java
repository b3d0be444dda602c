/*
 * Holds the ad section of the init config: the AdList of each placement, and the frequency caps.
 */
package com.brarofen.ads.sdk.models;

import java.util.Map;

/**
 * The ad part of the init config: the ad list of each placement and the frequency caps.
 */
public class AdConfig {

  public Map<String, AdList> adlistConfig;
  public FrequencyCaps frequencyCaps;

  public static class FrequencyCaps {
    /**
     * Only the interstitial format has a cap in this model.
     */
    public FrequencyCap interstitial;
  }

  /** At most cap shows of one ad within expiredTime ms of its first show. */
  public static class FrequencyCap {
    public int cap;
    /**
     * For example, cap 3 with expiredTime 86400000 allows three shows within a day of the first
     * show.
     */
    public long expiredTime;
  }
}
