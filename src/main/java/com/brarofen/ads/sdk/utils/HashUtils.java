/*
 * Turns a string into its lowercase hex MD5, reusing the streaming digest of AESUtil on an
 * in-memory copy of the UTF-8 bytes.
 */
package com.brarofen.ads.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One-way digests of device identifiers, so that the raw values never leave the device.
 */
public class HashUtils {

  /**
   * @return the lowercase hex MD5 of the text's UTF-8 bytes
   */
  public static String hash(String text) {
    try {
      // The result is always 32 hex characters, whatever the length of the text.
      return AESUtil.md5Digest(new ByteArrayInputStream(text.getBytes("UTF-8")));
    } catch (UnsupportedEncodingException e) {
      // Neither exception can happen for UTF-8 and a byte array stream, so both are rethrown
      // unchecked.
      throw new IllegalStateException(e);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
