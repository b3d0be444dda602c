/*
 * Static helpers for starting an ad download, testing strings for emptiness and reading the screen
 * width.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.os.RemoteException;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.SharedData;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.models.Ad;

public class AdUtils {
  public static void startDownload(Ad ad, int index, int pos, boolean manual) {
    startDownload(ad, index, pos, manual, 0);
  }

  /**
   * The download event is posted before the download starts, so it is sent even when the download
   * manager throws; on RemoteException the trace is printed and no toast appears.
   */
  public static void startDownload(Ad ad, int index, int pos, boolean manual, int automatic) {
    SharedData.bus.post(MuceActivityEvent.createDownloadEvent(ad, automatic, index, pos, manual));
    try {
      SharedData.downloadManager.download(ad);
      Toast.makeText(SharedData.appContext, R.string.start_download, Toast.LENGTH_SHORT).show();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Treats the literal text "null" as empty too.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0 || str.equals("null");
  }

  public static int getScreenWidth(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    return display.getWidth();
  }
}
