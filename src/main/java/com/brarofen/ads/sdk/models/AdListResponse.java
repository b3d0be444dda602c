/*
 * Carries the ads of one list answer.
 */
package com.brarofen.ads.sdk.models;

import java.util.List;

/**
 * The ad server's answer to an AdRequests list request.
 */
public class AdListResponse {

  public List<Ad> ads;
}
