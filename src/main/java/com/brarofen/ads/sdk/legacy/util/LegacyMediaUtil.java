/*
 * Computes the MD5 of the first signing certificate's bytes through AESUtil.md5Digest. It returns
 * an empty string when the package lookup or the read fails.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brarofen.ads.sdk.utils.AESUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Facts about the media, the app that shows the ads.
 */
public class LegacyMediaUtil {

  /**
   * @return the lowercase hex MD5 of the app's signing certificate, or "" when it has none
   */
  public static String getMediaMd5(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNATURES);
      if (info.signatures == null || info.signatures.length == 0) {
        return "";
      }
      // Only the first signature is used when the app has several.
      return AESUtil.md5Digest(new ByteArrayInputStream(info.signatures[0].toByteArray()));
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("LegacyMediaUtil", e);
    } catch (IOException e) {
      Log.w("LegacyMediaUtil", e);
    }
    return "";
  }
}
