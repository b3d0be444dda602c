/*
 * Holds one advertised app, built by parseApps from a JSON array through Gson's Response.App
 * shape, copied with copy, and passed between components as a Parcelable. writeToParcel and
 * readFromParcel handle the same fields in the same order, so a change to one must be made in the
 * other. For display, matchCreativeForView picks a creative URL that fits an ImageView's size,
 * parsing sizes from file names lazily and caching them. loadIcon keeps a scaled bitmap of a
 * view's current drawable behind a weak reference that getIcon reads.
 */
package com.brarofen.ads.sdk.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppInfo implements Parcelable {

  public int bidId;
  public int appSize;

  public String title;
  public String tagline;
  public String downloadUrl;
  public String iconPath;

  public String description;
  public String editorComment;
  public String installedCount;
  public String packageName;
  public String impressionUrl;
  public boolean featured;
  public String versionName;
  public String[] screenshots;
  public int rank;
  public String md5;
  public String[] creatives;

  /**
   * Weak, so the bitmap can be reclaimed; getIcon then returns null until loadIcon runs again.
   */
  private WeakReference<Bitmap> iconRef;
  /**
   * Built on the first matchCreative call and never rebuilt, so later changes to creatives are not
   * reflected.
   */
  private List<CreativesInfo> creativesList;

  static class CreativesInfo {
    String url;
    /**
     * width and height stay 0 when the file name gives no size.
     */
    int width;
    int height;
  }

  /**
   * A creative's size is read from the end of its file name, as in "banner_640_320.jpg".
   */
  private void parseCreatives() {
    if (creativesList != null) {
      return;
    }
    if (creatives != null && creatives.length > 0) {
      creativesList = new ArrayList<CreativesInfo>();
      for (String url : creatives) {
        CreativesInfo info = new CreativesInfo();
        info.url = url;
        try {
          // For example, "banner_640_320.jpg" splits into "banner", "640" and "320.jpg", giving
          // height 320 and width 640. A URL with no underscore leaves both at 0.
          String[] split = url.split("_");
          if (split != null && split.length > 1) {
            int length = split.length;
            info.height = Integer.parseInt(stripExtension(split[length - 1]));
            info.width = Integer.parseInt(stripExtension(split[length - 2]));
          }
        } catch (Exception e) {
          Log.w("AppInfo", e);
        }
        creativesList.add(info);
      }
    }
  }

  private String stripExtension(String filename) {
    // Keeps the text before the first dot, so "320.jpg" gives "320".
    String[] split = filename.split("\\.");
    return split[0];
  }

  /**
   * Picks the widest landscape creative that fits a landscape view, or the tallest portrait one
   * that fits a portrait view; the first creative when none fits.
   */
  private String matchCreative(int viewWidth, int viewHeight) {
    parseCreatives();
    // A square view counts as portrait, and so does a creative whose width equals its height.
    boolean landscape = viewWidth > viewHeight;
    // Starts with a null URL and zero size, so any fitting creative of positive size replaces it.
    // For example, a 720×400 view with 640×320, 1024×500 and 300×600 picks 640×320, because 1024
    // is too wide and 300×600 is portrait.
    CreativesInfo bestMatch = new CreativesInfo();
    if (creativesList != null && !creativesList.isEmpty()) {
      for (CreativesInfo creative : creativesList) {
        if ((creative.width > creative.height) == landscape) {
          if (landscape) {
            if (creative.width <= viewWidth && creative.width > bestMatch.width) {
              bestMatch = creative;
            }
          } else {
            if (creative.height <= viewHeight && creative.height > bestMatch.height) {
              bestMatch = creative;
            }
          }
        }
      }
      // Nothing fit the orientation and size, so the first creative in list order is used.
      if (bestMatch.url == null) {
        bestMatch = creativesList.get(0);
      }
    }
    Log.d("AppInfo", viewWidth + " * " + viewHeight + " Matched creative: " + bestMatch.url);
    // Null when there are no creatives.
    return bestMatch.url;
  }

  public String matchCreativeForView(ImageView view) {
    // A view not yet laid out reports 0×0. That counts as portrait with no room, so the first
    // creative is returned.
    return matchCreative(view.getWidth(), view.getHeight());
  }

  public AppInfo(Parcel in) {
    readFromParcel(in);
  }

  public AppInfo() {
  }


  public Bitmap getIcon() {
    if (iconRef != null) {
      return iconRef.get();
    }
    return null;
  }

  public void loadIcon(ImageView networkImageView) {
    if (networkImageView == null) {
      return;
    }
    // The view's current drawable is scaled to the platform's notification large-icon size.
    Bitmap icon =
        AppInfo.drawableToBitmap(networkImageView.getDrawable(),
            (int) networkImageView.getContext().getResources().getDimension(
                android.R.dimen.notification_large_icon_width), (int) networkImageView.getContext().getResources()
                .getDimension(android.R.dimen.notification_large_icon_height));
    // A view with no drawable stores a reference to null.
    iconRef = new WeakReference<Bitmap>(icon);
  }

  public static Bitmap drawableToBitmap(Drawable drawable,
      int width, int height) {
    if (drawable == null) {
      return null;
    }

    Bitmap bitmap = null;
    if (drawable instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    // A non-positive size falls back to the intrinsic size, then to 1, so bitmap creation never
    // gets a zero size.
    if (width <= 0) {
      width = drawable.getIntrinsicWidth();
      width = width > 0 ? width : 1;
    }
    if (height <= 0) {
      height = drawable.getIntrinsicHeight();
      height = height > 0 ? height : 1;
    }

    // Other drawables are painted onto a new ARGB_8888 bitmap filling the canvas; bitmap drawables
    // are scaled without filtering.
    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    } else {
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    return bitmap;
  }

  @Override
  public String toString() {
    return packageName;
  }

  /**
   * Shallow: the arrays are shared, and the icon and parsed creatives are not carried over.
   */
  public static AppInfo copy(AppInfo appInfo) {
    AppInfo r = new AppInfo();
    r.bidId = appInfo.bidId;
    r.appSize = appInfo.appSize;

    r.title = appInfo.title;
    r.tagline = appInfo.tagline;
    r.downloadUrl = appInfo.downloadUrl;
    r.iconPath = appInfo.iconPath;

    r.description = appInfo.description;
    r.editorComment = appInfo.editorComment;
    r.installedCount = appInfo.installedCount;
    r.packageName = appInfo.packageName;
    r.impressionUrl = appInfo.impressionUrl;
    r.featured = appInfo.featured;
    r.versionName = appInfo.versionName;
    r.screenshots = appInfo.screenshots;
    r.rank = appInfo.rank;
    r.md5 = appInfo.md5;
    r.creatives = appInfo.creatives;
    return r;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Log.d("AppInfo", "Read to write parcel.");
    // This order must match readFromParcel exactly; any mismatch shifts every later field.
    dest.writeInt(bidId);
    dest.writeInt(appSize);
    dest.writeString(title);
    dest.writeString(tagline);
    dest.writeString(downloadUrl);
    dest.writeString(iconPath);

    dest.writeString(description);
    dest.writeString(editorComment);
    dest.writeString(installedCount);
    dest.writeString(packageName);
    dest.writeString(impressionUrl);
    // The boolean is written as a byte, and any non-zero byte reads back as true.
    dest.writeByte((byte) (featured ? 1 : 0));
    dest.writeString(versionName);
    dest.writeStringArray(screenshots);
    dest.writeInt(rank);
    dest.writeString(md5);
    dest.writeStringArray(creatives);
  }

  private void readFromParcel(Parcel in) {
    this.bidId = in.readInt();
    this.appSize = in.readInt();
    this.title = in.readString();
    this.tagline = in.readString();
    this.downloadUrl = in.readString();
    this.iconPath = in.readString();

    this.description = in.readString();
    this.editorComment = in.readString();
    this.installedCount = in.readString();
    this.packageName = in.readString();
    this.impressionUrl = in.readString();
    this.featured = in.readByte() != 0;
    this.versionName = in.readString();
    this.screenshots = in.createStringArray();
    this.rank = in.readInt();
    this.md5 = in.readString();
    this.creatives = in.createStringArray();

    Log.d("AppInfo", "AppInfo read from Parcel: " + this.toString());
  }

  /**
   * Parcelable needs this public static CREATOR; it rebuilds each object through the Parcel
   * constructor.
   */
  public static final Parcelable.Creator CREATOR = new Creator() {
    @Override
    public AppInfo createFromParcel(Parcel in) {
      return new AppInfo(in);
    }

    @Override
    public AppInfo[] newArray(int size) {
      return new AppInfo[size];
    }
  };

  /**
   * Gson target shapes; parseApps reads only an array of App.
   */
  public static class Response {

    public static class AppList {
      public App[] apps;
      public Category category;
    }

    public static class Category {
    }

    public static class App {
      public String packageName;
      public int appId;
      public String title;
      public String iconPath;
      public String tagline;
      public int superior;
      public String description;
      public String downloadUrl;
      public int appsize;
      public String md5;
      public String versionName;
      public String installedCountStr;
      public String editorComment;
      public String imprUrl;
      public int bidId;
      public String[] screenshots;
      public int rank;
      public String[] creatives;
    }

    public static class ApkInfo {
      public int bytes;
      public DownLoadInfo downloadUrl;
      public int superior;
      public String versionName;
    }

    public static class DownLoadInfo {
      public String url;
    }

    public static class IconInfo {
      public String px256;
    }
  }

  public static List<AppInfo> parseApps(String json) {
    // Null or empty input gives null, while malformed JSON or an empty array gives an empty list,
    // so callers see two different results for "no apps".
    if (TextUtils.isEmpty(json)) {
      return null;
    }

    List<AppInfo> apps = new ArrayList<AppInfo>();
    Gson gson = new Gson();
    try {
      // Expects a top-level JSON array of app objects.
      Response.App[] r = gson.fromJson(json, Response.App[].class);
      if (r != null && r.length > 0) {
        for (Response.App a : r) {
          AppInfo app = new AppInfo();
          app.bidId = a.bidId;
          app.title = a.title;
          app.tagline = a.tagline;
          app.packageName = a.packageName;
          app.installedCount = a.installedCountStr;
          app.description = a.description;
          app.impressionUrl = a.imprUrl;
          app.editorComment = a.editorComment;
          app.iconPath = a.iconPath;
          app.downloadUrl = a.downloadUrl;
          app.appSize = a.appsize;
          app.versionName = a.versionName;
          // Only a superior value of 1 marks the app as featured.
          app.featured = a.superior == 1;
          app.screenshots = a.screenshots;
          app.rank = a.rank;
          app.md5 = a.md5;
          app.creatives = a.creatives;
          apps.add(app);
        }
      }
    } catch (JsonSyntaxException jse) {
      Log.w("AppInfo", "jsonSyntaxException..");
      jse.printStackTrace();
    }

    return apps;
  }
}
