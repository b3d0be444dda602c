/*
 * Decides where an ad's apk goes and makes room for it. getSaveFilePath only builds the path,
 * while generateSaveFile also checks free space and creates the folder. Both report failure as a
 * GenerateSaveFileException that carries one of the status constants.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.os.Environment;

import com.brarofen.ads.sdk.loader.AppInfo;

import java.io.File;

/**
 * Where an ad's apk is downloaded to: one file per package, in the SDK's folder on external
 * storage.
 */
public class FileUtil {

  /** Not enough free space for the apk. */
  public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498;
  /** No external storage to save to. */
  public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 499;

  /**
   * Carries the status constant, so callers can tell missing storage from missing space.
   */
  public static class GenerateSaveFileException extends Exception {

    private final int status;

    public GenerateSaveFileException(int status, String message) {
      super(message);
      this.status = status;
    }

    public int getStatus() {
      return status;
    }
  }

  /**
   * @return the path the apk of this ad is saved to, whether or not it exists yet
   */
  public static String getSaveFilePath(Context context, AppInfo appInfo)
      throws GenerateSaveFileException {
    // Checked first, so both methods throw STATUS_DEVICE_NOT_FOUND_ERROR while storage is
    // unmounted.
    if (!DeviceUtils.isExternalStorageMounted()) {
      throw new GenerateSaveFileException(STATUS_DEVICE_NOT_FOUND_ERROR,
          "External storage is not mounted");
    }
    File dir = new File(Environment.getExternalStorageDirectory(), "wdj_ads");
    // Named only by package, so a second download of the same package gets the same path.
    return new File(dir, appInfo.packageName + ".apk").getPath();
  }

  /**
   * Makes room for the apk of this ad: checks the free space against the ad's size and creates its
   * folder.
   *
   * @return the path to download the apk to
   */
  public static String generateSaveFile(Context context, AppInfo appInfo)
      throws GenerateSaveFileException {
    String path = getSaveFilePath(context, appInfo);
    // For example, 5000000 free bytes against an appSize of 8000000 throws
    // STATUS_INSUFFICIENT_SPACE_ERROR. An appSize of 0 never fails here.
    if (DeviceUtils.getAvailableStorage() < appInfo.appSize) {
      throw new GenerateSaveFileException(STATUS_INSUFFICIENT_SPACE_ERROR,
          "Not enough space for " + appInfo.appSize + " bytes");
    }
    File dir = new File(path).getParentFile();
    // An existing folder is used as it is. If mkdirs fails, for example because a plain file has
    // that name, it is reported as STATUS_DEVICE_NOT_FOUND_ERROR.
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new GenerateSaveFileException(STATUS_DEVICE_NOT_FOUND_ERROR,
          "Cannot create " + dir);
    }
    // Only the folder exists at this point; the apk file itself is not created.
    return path;
  }
}
