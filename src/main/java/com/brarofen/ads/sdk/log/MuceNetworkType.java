/*
 * Pairs each network kind with a fixed int code; getIntValue returns that code rather than the
 * ordinal, so reordering the constants keeps the codes.
 */
package com.brarofen.ads.sdk.log;

/**
 * The network a log session was created on, as the log server counts it.
 */
public enum MuceNetworkType {
  NONE(0), WIFI(1), MOBILE(2);

  private final int intValue;

  MuceNetworkType(int intValue) {
    this.intValue = intValue;
  }

  public int getIntValue() {
    return intValue;
  }
}
