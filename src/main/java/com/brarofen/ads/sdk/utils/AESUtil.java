/*
 * getTokenIV makes a fresh IV for each request, and encode encrypts that request's data with it
 * under a key derived from the stored secret. md5Digest is a separate helper that streams any
 * input into a lowercase hex MD5; HashUtils uses it for strings.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request data for the ad server and digests downloaded files.
 *
 * <p>The data is encrypted with AES/CBC/PKCS5Padding. The key is the MD5 of the secretKey that
 * Ads.init stored, the IV the 16 characters that travel with the request as "IV", and the result
 * is Base64 without line breaks. The ad server, knowing the app's secret, decrypts it the same way.
 */
public class AESUtil {

  private static final String IV_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  /**
   * A single SecureRandom shared by all calls; SecureRandom can be used from several threads.
   */
  private static final SecureRandom random = new SecureRandom();

  /**
   * @return a new random IV of 16 letters and digits
   */
  public static String getTokenIV() {
    // 16 characters because the CBC IV must be 16 bytes, the AES block size. All 62 characters are
    // ASCII, so 16 characters become exactly 16 UTF-8 bytes.
    StringBuilder iv = new StringBuilder(16);
    for (int i = 0; i < 16; i++) {
      iv.append(IV_CHARS.charAt(random.nextInt(IV_CHARS.length())));
    }
    return iv.toString();
  }

  public static String encode(Context context, String iv, String data) throws Exception {
    String secretKey = ConfigPrefs.getString(context, "secretKey");
    // MD5 gives 16 bytes, so the key is AES-128.
    byte[] key = MessageDigest.getInstance("MD5").digest(secretKey.getBytes("UTF-8"));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The iv passed in must encode to 16 bytes, otherwise init throws.
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
        new IvParameterSpec(iv.getBytes("UTF-8")));
    // NO_WRAP keeps the output on one line so it can travel as a single param. For example, 20
    // bytes of data pad to 32 bytes, which become 44 Base64 characters.
    return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
  }

  /**
   * Reads the stream to its end; the caller closes it.
   *
   * @return the lowercase hex MD5 of the stream's bytes
   */
  public static String md5Digest(InputStream input) throws IOException {
    MessageDigest digest;
    try {
      // Every Java platform must provide MD5, so this is treated as an unchecked failure.
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    // Read in 8 KB chunks, so even an apk-sized stream is never held in memory at once.
    byte[] buf = new byte[8192];
    int len;
    while ((len = input.read(buf)) != -1) {
      digest.update(buf, 0, len);
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) {
      // Masking turns the signed byte into 0..255, so byte -1 prints "ff". Two digits per byte
      // make 0x0a print "0a", for 32 characters in all.
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }
}
