/*
 * A bound service whose binder is returned from onBind and also published in the static
 * downloadManager while the service exists. onCreate initialises DownloadManager before publishing
 * it, so the first download call finds it ready. download converts the ad with toAppInfo and
 * starts it without a listener. setAppKey stores the key in ConfigPrefs under appId.
 */
package com.brarofen.ads.sdk.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brarofen.ads.sdk.IAppDownloadManager;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.models.Ad;
import com.brarofen.ads.sdk.utils.ConfigPrefs;

/**
 * The download service SharedData binds: its manager hands each ad to the SDK's DownloadManager.
 */
public class AppDownloadService extends Service {

  /** The running service's manager; null while the service is not created. */
  public static IAppDownloadManager downloadManager;

  /**
   * One binder per service instance, created with the service.
   */
  private final IAppDownloadManager.Stub binder = new IAppDownloadManager.Stub() {
    @Override
    public void download(Ad ad) {
      DownloadManager.getInstance().startDownload(ad.toAppInfo(), null);
    }

    @Override
    public void setAppKey(String appKey) {
      ConfigPrefs.putString(AppDownloadService.this, "appId", appKey);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    DownloadManager.init(this);
    downloadManager = binder;
  }

  @Override
  public void onDestroy() {
    // Cleared on destroy, so readers of the static field see null rather than the binder of a
    // destroyed service.
    downloadManager = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
