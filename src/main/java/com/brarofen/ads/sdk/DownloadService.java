/*
 * A started service that checks on the main looper, every five seconds, whether DownloadManager
 * still holds downloads. Each start command initialises DownloadManager and restarts that
 * five-second countdown.
 */
package com.brarofen.ads.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brarofen.ads.sdk.loader.DownloadManager;

/**
 * Keeps the app's process running while DownloadManager downloads: started with the first
 * download, it stops itself once no download is left.
 */
public class DownloadService extends Service {

  private static final long CHECK_INTERVAL = 5000L;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private final Runnable stopWhenIdle = new Runnable() {
    @Override
    public void run() {
      // Reads downloadItems directly; the check runs on the main looper, as onStartCommand does.
      if (DownloadManager.getInstance().downloadItems.isEmpty()) {
        stopSelf();
      } else {
        handler.postDelayed(this, CHECK_INTERVAL);
      }
    }
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DownloadManager.init(this);
    // Removing first keeps at most one pending check, so repeated starts don't stack timers.
    handler.removeCallbacks(stopWhenIdle);
    handler.postDelayed(stopWhenIdle, CHECK_INTERVAL);
    // Not sticky: the system does not recreate the service after killing its process.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(stopWhenIdle);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
