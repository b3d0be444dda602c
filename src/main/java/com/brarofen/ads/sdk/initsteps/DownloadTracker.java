/*
 * Exposes a Set computed on each access rather than a copy kept in sync. iterator snapshots
 * DownloadManager's items and collects their app MD5s, while size reads the item count directly.
 * The context-only start initialises DownloadManager; the app-key start does nothing.
 */
package com.brarofen.ads.sdk.initsteps;

import android.content.Context;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.loader.DownloadManager;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The downloads in progress, by the MD5 of their apk: a live view of DownloadManager's downloads,
 * which this step gives the application context.
 */
public class DownloadTracker extends Ads.InitStep {

  public static final Set<String> downloadingMd5s = new AbstractSet<String>() {
    @Override
    public Iterator<String> iterator() {
      List<String> md5s = new ArrayList<String>();
      for (DownloadManager.DownloadItem item :
          new ArrayList<DownloadManager.DownloadItem>(
              DownloadManager.getInstance().downloadItems.values())) {
        md5s.add(item.appInfo.md5);
      }
      return md5s.iterator();
    }

    @Override
    public int size() {
      // Counted from the map itself, so it can differ from a later iteration if a download ends in
      // between.
      return DownloadManager.getInstance().downloadItems.size();
    }
  };

  @Override
  protected void onStart(Context context) throws Exception {
    DownloadManager.init(context);
  }

  @Override
  protected void onStart(Context context, String appKey, String channel) throws Exception {
    // downloads need no app key
  }
}
