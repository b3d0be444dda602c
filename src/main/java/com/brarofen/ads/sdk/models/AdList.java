/*
 * Holds one placement's categories.
 */
package com.brarofen.ads.sdk.models;

import java.util.LinkedHashMap;

/**
 * The ad list of one placement: category name -> title, in the server's order.
 */
public class AdList {

  /**
   * A LinkedHashMap keeps entries in insertion order, which is the server's order.
   */
  public LinkedHashMap<String, String> categories;
}
