/*
 * Holds one advertised app as parsed from a JSON array of app entries, and moves it between
 * components as a Parcelable. parseAppList maps each Gson-decoded Response.App onto a new AppInfo.
 * writeToParcel and readFromParcel carry the same public fields in one fixed order, while the
 * cached icon bitmap and the parsed creative list stay local to the instance. matchCreativeForView
 * lazily parses the creatives URLs for their trailing width and height, then picks one whose
 * orientation and size suit the view.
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
    
    private static final String TAG = "AppInfo";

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
    public String imprUrl;
    public boolean superior;
    public String versionName;
    public String[] screenshots;
    public int rank;
    public String md5;
    public String[] creatives;
    
    /**
     * Held weakly, so getBitmap can return null once the bitmap is collected; it is neither
     * parceled nor copied.
     */
    private WeakReference<Bitmap> bitmapRef;
    /**
     * Built once by parseCreatives from creatives and reused afterwards, so later changes to
     * creatives are not picked up. It stays null until creatives has at least one entry, and
     * parsing is then retried on each match.
     */
    private List<CreativesInfo> creativesList;
    
    /**
     * Width and height stay 0 when the URL carries no parsable size.
     */
    static class CreativesInfo {
        String url;
        int width;
        int height;
    }
    
    /**
     * Reads the size from the last two underscore-separated parts of each URL, dropping any
     * extension: "banner_320_50.jpg" gives width 320 and height 50. A URL with no underscore, or
     * with a non-numeric part, keeps 0 for the missing size and is still added, because the parse
     * exception is only logged. Height is parsed first, so a URL whose height parses but whose
     * width does not keeps the height.
     */
    private void parseCreatives() {
        if (creativesList != null) {
            return;
        }
        if (creatives != null && creatives.length > 0) {
            creativesList = new ArrayList<AppInfo.CreativesInfo>();
            for (String urlstring : creatives) {
                CreativesInfo info = new CreativesInfo();
                info.url = urlstring;
                try {
                    String[] split = urlstring.split("_");
                    if (split != null && split.length > 1) {
                        int length = split.length;
                        info.height = Integer.parseInt(stripExtension(split[length - 1]));
                        info.width = Integer.parseInt(stripExtension(split[length - 2]));
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                creativesList.add(info);
            }
        }
    }
    
    /**
     * Keeps the text before the first dot, so "50.jpg" becomes "50", and a part with no dot is
     * returned whole.
     */
    private String stripExtension(String filename) {
        String[] split = filename.split("\\.");
        return split[0];
    }
    
    /**
     * Starts from the first creative and replaces it only with one of the view's orientation that
     * fits inside the view (width for landscape, height otherwise) and is larger than the current
     * pick. For a 400x100 view and creatives 320x50, 728x90 and 300x250, the 728 is too wide and
     * 300x250 is portrait, so 320x50 is returned. The first creative is kept even if it passes
     * neither test, and with no creatives the returned URL is null.
     */
    private String matchCreative(int viewWidth, int viewHeight) {
        parseCreatives();
        boolean landscape = viewWidth > viewHeight;
        CreativesInfo bestMatch = new CreativesInfo();
        if (creativesList != null && !creativesList.isEmpty()) {
            bestMatch = creativesList.get(0);
            for (CreativesInfo creative : creativesList) {
                // A square creative and a square view both count as not landscape.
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
        }
        Log.d(TAG, viewWidth + " * " + viewHeight + " Matched creative: " + bestMatch.url);
        return bestMatch.url;
    }
    
    public AppInfo(Parcel in) {
        readFromParcel(in);
    }
    
    public AppInfo() {
    }
    
    public Bitmap getBitmap() {
        if (bitmapRef != null) {
            return bitmapRef.get();
        }
        return null;
    }
    
    /**
     * Renders the view's current drawable at the platform's notification large icon size and keeps
     * only a weak reference to the result.
     */
    public void setBitmapFromView(ImageView iconView) {
        if (iconView == null) {
            return;
        }
        bitmapRef = new WeakReference<Bitmap>(drawableToBitmap(iconView.getDrawable(),
                (int) iconView.getContext().getResources().getDimension(android.R.dimen.notification_large_icon_width),
                (int) iconView.getContext().getResources().getDimension(android.R.dimen.notification_large_icon_height)));
    }
    
    /**
     * Reuses the pixels of a BitmapDrawable by scaling them without filtering. Any other drawable,
     * or a BitmapDrawable without a bitmap, is drawn onto a fresh ARGB_8888 bitmap. Non-positive
     * sizes fall back to the intrinsic size and then to 1, since createBitmap needs positive
     * dimensions.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        // 取 drawable 的长宽
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        if (width <= 0) {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            width = intrinsicWidth > 0 ? intrinsicWidth : 1;
        }
        if (height <= 0) {
            int intrinsicHeight = drawable.getIntrinsicHeight();
            height = intrinsicHeight > 0 ? intrinsicHeight : 1;
        }
        Bitmap resultBitmap;
        if (bitmap == null) {
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            resultBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
        return resultBitmap;
    }
    
    /**
     * Uses the view's laid-out size. Before layout that is 0 by 0, so the view counts as portrait,
     * no creative can replace the first one, and the first creative's URL is returned.
     */
    public String matchCreativeForView(ImageView view) {
        return matchCreative(view.getWidth(), view.getHeight());
    }

    @Override
    public String toString() {
        return packageName;
    }
    
    /**
     * Shallow copy of the public data fields: the screenshots and creatives arrays are shared with
     * rawInfo, and the bitmap reference and parsed creative list start empty.
     */
    public static AppInfo copy(AppInfo rawInfo) {
        AppInfo info = new AppInfo();
        info.bidId = rawInfo.bidId;
        info.appSize = rawInfo.appSize;
        info.title = rawInfo.title;
        info.tagline = rawInfo.tagline;
        info.downloadUrl = rawInfo.downloadUrl;
        info.iconPath = rawInfo.iconPath;
        info.description = rawInfo.description;
        info.editorComment = rawInfo.editorComment;
        info.installedCount = rawInfo.installedCount;
        info.packageName = rawInfo.packageName;
        info.imprUrl = rawInfo.imprUrl;
        info.superior = rawInfo.superior;
        info.versionName = rawInfo.versionName;
        info.screenshots = rawInfo.screenshots;
        info.rank = rawInfo.rank;
        info.md5 = rawInfo.md5;
        info.creatives = rawInfo.creatives;
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Log.d("AppInfo", "Read to write parcel.");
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
        dest.writeString(imprUrl);
        dest.writeByte((byte) (superior ? 1 : 0));
        dest.writeString(versionName);
        dest.writeStringArray(screenshots);
        dest.writeInt(rank);
        dest.writeString(md5);
        dest.writeStringArray(creatives);
    }

    private void readFromParcel(Parcel in) {
        bidId = in.readInt();
        appSize = in.readInt();
        title = in.readString();
        tagline = in.readString();
        downloadUrl = in.readString();
        iconPath = in.readString();
        description = in.readString();
        editorComment = in.readString();
        installedCount = in.readString();
        packageName = in.readString();
        imprUrl = in.readString();
        superior = in.readByte() != 0;
        versionName = in.readString();
        screenshots = in.createStringArray();
        rank = in.readInt();
        md5 = in.readString();
        creatives = in.createStringArray();
        Log.d("AppInfo", "AppInfo read from Parcel: " + toString());
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }

    };

    /**
     * Gson targets: field names must match the JSON keys. Int flags such as superior stay ints
     * here and are converted in parseAppList.
     */
    public static class Response {
        public static class IconInfo {
            public String px256;
        }

        public static class DownLoadInfo {
            public String url;
        }

        public static class ApkInfo {
            public int bytes;
            public String versionName;
            public int superior;
            public DownLoadInfo downloadUrl;
        }

        public static class Category {
        }

        public static class AppList {
            public App[] apps;

            public Category category;
        }

        public static class App {
            public int appId;

            public String tagline;
            public String title;
            public String packageName;
            public String iconPath;
            public String downloadUrl;
            public String description;
            public String editorComment;
            public String installedCountStr;
            public String imprUrl;
            public int appsize;
            public String versionName;
            public int superior;
            public int bidId;
            public String[] screenshots;
            public int rank;
            public String md5;
            public String[] creatives;
        }
    }

    /**
     * Expects a top-level JSON array of app objects. Returns null for null or empty input, but an
     * empty list for malformed JSON, since the syntax error is thrown before any entry is added.
     * Renamed fields are mapped by hand: installedCountStr goes to installedCount, appsize to
     * appSize, and superior equal to 1 becomes true, with any other value false.
     */
    public static List<AppInfo> parseAppList(String responseStr) {
        if (TextUtils.isEmpty(responseStr)) {
            return null;
        }

        List<AppInfo> appInfosList = new ArrayList<AppInfo>();
        Gson gson = new Gson();

        try {
            Response.App[] grid_apps = gson.fromJson(responseStr, Response.App[].class);
            if (grid_apps != null && grid_apps.length > 0) {
                for (Response.App grid_app : grid_apps) {
                    AppInfo appInfo = new AppInfo();
                    appInfo.bidId = grid_app.bidId;
                    appInfo.title = grid_app.title;
                    appInfo.tagline = grid_app.tagline;
                    appInfo.packageName = grid_app.packageName;
                    appInfo.installedCount = grid_app.installedCountStr;
                    appInfo.description = grid_app.description;

                    appInfo.imprUrl = grid_app.imprUrl;

                    appInfo.editorComment = grid_app.editorComment;
                    appInfo.iconPath = grid_app.iconPath;
                    appInfo.downloadUrl = grid_app.downloadUrl;

                    appInfo.appSize = grid_app.appsize;
                    appInfo.versionName = grid_app.versionName;
                    appInfo.superior = grid_app.superior == 1;
                    appInfo.screenshots = grid_app.screenshots;
                    appInfo.rank = grid_app.rank;
                    appInfo.md5 = grid_app.md5;
                    appInfo.creatives = grid_app.creatives;
                    appInfosList.add(appInfo);
                }
            }
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "jsonSyntaxException..");
            e.printStackTrace();
        }
        return appInfosList;
    }
    
}
