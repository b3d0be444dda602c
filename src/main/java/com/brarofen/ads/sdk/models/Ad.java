/*
 * A plain data holder filled from one ad of a list answer; toAppInfo copies it into the AppInfo
 * shape the rest of the SDK uses.
 */
package com.brarofen.ads.sdk.models;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.loader.AppInfo;

/**
 * One ad of an ad list, as the ad server answers it; AdSource fills in where it was loaded.
 */
public class Ad {

  public int bidId;
  public String packageName;
  public String title;
  public String tagline;
  public String description;
  public String editorComment;
  public String iconPath;
  public String downloadUrl;
  public String imprUrl;
  public String md5;
  public String versionName;
  /**
   * Boxed, so it can be absent from the answer.
   */
  public Integer appsize;
  public String installedCountStr;
  public String[] screenshots;
  /** The interstitial's banner pictures. */
  public String[] banner;

  public String tag;
  public String category;
  public Ads.AdFormat adFormat;
  public int posInList;

  /**
   * The same app as the SDK's screens and DownloadManager know it.
   */
  public AppInfo toAppInfo() {
    AppInfo app = new AppInfo();
    app.bidId = bidId;
    app.packageName = packageName;
    app.title = title;
    app.tagline = tagline;
    app.description = description;
    app.editorComment = editorComment;
    app.iconPath = iconPath;
    app.downloadUrl = downloadUrl;
    // imprUrl is renamed to impressionUrl here.
    app.impressionUrl = imprUrl;
    app.md5 = md5;
    app.versionName = versionName;
    // A missing size becomes 0, so FileUtil.generateSaveFile then compares the free space against
    // 0 for this ad.
    app.appSize = appsize == null ? 0 : appsize;
    app.installedCount = installedCountStr;
    // The same array objects are assigned, not copies, so a change through either object is seen
    // through the other.
    app.screenshots = screenshots;
    // The banner pictures become the AppInfo's creatives.
    app.creatives = banner;
    return app;
  }
}
