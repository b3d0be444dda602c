/*
 * Maps only the adConfig section of the init answer.
 */
package com.brarofen.ads.sdk.models;

/**
 * The init config as the ad server answers it; InitResponseHandler reads the rest of it.
 */
public class AdInitResponse {

  public AdConfig adConfig;
}
