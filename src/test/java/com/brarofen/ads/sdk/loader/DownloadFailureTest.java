package com.brarofen.ads.sdk.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.StandIn;
import com.brarofen.ads.sdk.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Downloads that end cancelled or never start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

  @Test
  public void aWrongMd5EndsCancelledAndTellsTheListener() throws Exception {
    Context context = StandIn.initSdk();
    StandIn.mountStorage();
    // Takes the third app of the first list page, so that page has to hold at least three apps.
    AppInfo app = StandIn.loadApps(context, Fetcher.AdFormat.list).get(2);
    // Replaces the expected digest, so the downloaded file fails its check and the manager cancels
    // the download.
    app.md5 = "0123456789abcdef0123456789abcdef";
    final AtomicReference<DownloadManager.DownloadItem> cancelled =
        new AtomicReference<DownloadManager.DownloadItem>();
    // init has to come before getInstance. The wait is on the listener rather than the looper,
    // because the download runs against the live server.
    DownloadManager.init(context);
    DownloadManager.getInstance().startDownload(app, new Listener() {
      @Override
      public void onCancelled(DownloadManager.DownloadItem item) {
        cancelled.set(item);
      }
    });
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return cancelled.get() != null;
      }
    });
    assertEquals("下载失败, 请检查网络稍后重试!", ShadowToast.getTextOfLatestToast());
    assertEquals(DownloadManager.DownloadState.CANCELLED, cancelled.get().state);
    // Once cancelled, the app is no longer tracked under its bidId.
    assertNull(DownloadManager.getInstance().getAppInfo(app.bidId));

    // a cancelled download takes no later state
    cancelled.get().updateState(DownloadManager.DownloadState.FINISHED, 100);
    assertEquals(DownloadManager.DownloadState.CANCELLED, cancelled.get().state);
  }

  @Test
  public void shortStorageStopsTheDownloadBeforeItStarts() throws Exception {
    Context context = StandIn.initSdk();
    StandIn.mountStorage();
    // Overrides the generous counts from mountStorage with tiny ones, so free-space checks fail.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
    AppInfo app = StandIn.loadApps(context, Fetcher.AdFormat.list).get(0);

    Button button = new Button(context);
    button.setText("安装");
    // With the install label and no room, isInstallable refuses and shows the storage toast.
    assertFalse(DownloadManager.isInstallable(button, app));
    assertEquals("没有足够的存储空间!", ShadowToast.getTextOfLatestToast());
    try {
      FileUtil.generateSaveFile(context, app);
      throw new AssertionError("no exception");
    } catch (FileUtil.GenerateSaveFileException e) {
      // The save-file step fails with this status instead of returning a file.
      assertEquals(498, e.getStatus());
    }
    // started all the same, it ends cancelled at once
    DownloadManager.init(context);
    final AtomicReference<DownloadManager.DownloadItem> cancelled =
        new AtomicReference<DownloadManager.DownloadItem>();
    DownloadManager.getInstance().startDownload(app, new Listener() {
      @Override
      public void onCancelled(DownloadManager.DownloadItem item) {
        cancelled.set(item);
      }
    });
    // Right after startDownload nothing is tracked, yet the listener runs only once the main
    // looper does, so the looper must idle before the state is checked.
    assertNull(DownloadManager.getInstance().getAppInfo(app.bidId));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(DownloadManager.DownloadState.CANCELLED, cancelled.get().state);

    StandIn.mountStorage();
    // With the generous counts restored, the same button is installable again; relabelled with the
    // downloading text it is refused, so the button's text also decides.
    assertTrue(DownloadManager.isInstallable(button, app));
    button.setText("下载中");
    assertFalse(DownloadManager.isInstallable(button, app));
  }

  /**
   * No-op listener, so each test overrides only onCancelled.
   */
  private static class Listener implements DownloadManager.DownloadListener {
    @Override
    public void onCancelled(DownloadManager.DownloadItem item) {
    }

    @Override
    public void onProgress(DownloadManager.DownloadItem item) {
    }

    @Override
    public void onFinished(DownloadManager.DownloadItem item) {
    }
  }
}
