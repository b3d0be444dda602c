package com.brarofen.ads.sdk;

/**
 * Keys of the SDK's preferences.
 */
public enum SpKey {
  /** The init config, as the ad server answered it (see config.InitResponseHandler). */
  ADS_CONFIG
}
