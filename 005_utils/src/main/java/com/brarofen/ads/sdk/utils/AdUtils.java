/*
 * Static helpers: one starts an ad's download after logging a download event, and one tests
 * whether a string is empty.
 */
package com.brarofen.ads.sdk.utils;

import android.os.RemoteException;
import android.widget.Toast;

import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.ServiceRegistry;
import com.brarofen.ads.sdk.events.MuceActivityEvent;
import com.brarofen.ads.sdk.models.Ad;

public class AdUtils {
  
  /**
   * The same as startDownloadAt with position 0.
   */
  public static void startDownload(Ad ad, int downloadSrc, int actionType, boolean fromOrigin) {
    startDownloadAt(ad, downloadSrc, actionType, fromOrigin, 0);
  }

  /**
   * The event is posted before the download call, so it is logged even when download throws
   * RemoteException; the toast shows only when the call returns.
   */
  public static void startDownloadAt(Ad ad, int downloadSrc, int actionType, boolean fromOrigin, int position) {
    ServiceRegistry.eventBus.post(MuceActivityEvent
        .createDownloadEvent(ad, position, downloadSrc, actionType, fromOrigin));
    try {
      ServiceRegistry.downloadService.download(ad);
      Toast.makeText(ServiceRegistry.context, R.string.start_download, Toast.LENGTH_SHORT).show();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * null, "" and the literal text "null" all count as empty.
   */
  public static boolean isNullOrEmpty(final String s) {
    return s == null || s.length() == 0 || s.equals("null");
  }

}
