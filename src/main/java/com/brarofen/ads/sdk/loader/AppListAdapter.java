/*
 * Backs a list of app-wall ads: it holds filtered AppInfo rows, inflates and binds each row,
 * reports each bound row as an impression, and drives a per-row install or download button.
 * appendApps fills the list, and getView reuses or inflates a row whose AppViewHolder tag carries
 * an AppItemState. bindView rebinds that state and registers a download listener for the row's
 * app. The shared downloadClickListener reads the AppItemState from the button tag and either
 * installs an already downloaded APK or starts a download, and the listener callbacks then update
 * the progress bar or drop the finished app from the list.
 */
package com.brarofen.ads.sdk.loader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.FileUtil;
import com.brarofen.ads.sdk.utils.ParamsStringRequest;
import com.brarofen.ads.sdk.utils.RecentAppTracker;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.brarofen.ads.sdk.widget.AdTouchListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {

  /**
   * Rows shown, in display order: replaced on a cache load, appended to otherwise, and shrunk by
   * one when a row's download finishes.
   */
  private List<AppInfo> apps = new ArrayList<AppInfo>();
  /**
   * When null, bindView loads no icons and neither logs nor requests impressions.
   */
  private AdImageHost callback;
  private String adTag;
  private Context context;
  /**
   * Receives a message with what set to 100 when appendApps is given an empty list.
   */
  private Handler mHandler;

  public void setHandler(Handler mHandler) {
    this.mHandler = mHandler;
  }

  private List<String> shownNames = new ArrayList<String>();

  public void setAdTag(String adTag) {
    this.adTag = adTag;
  }

  public AppListAdapter(Context context) {
    this.context = context;
  }

  @Override public int getCount() {
    return apps.size();
  }

  public AppInfo getAppInfo(int index) {
    return apps.get(index);
  }

  @Override public Object getItem(int i) {
    return getAppInfo(i);
  }

  @Override public long getItemId(int i) {
    return i;
  }

  /**
   * A recycled view is assumed to come from createItemView, because bindView casts its tag to
   * AppViewHolder.
   */
  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    if (view == null) {
      view = createItemView(i, viewGroup);
    }
    bindView(view, i);
    return view;
  }

  protected View createItemView(int i, ViewGroup viewGroup) {
    View view = LayoutInflater.from(viewGroup.getContext())
        .inflate(ResourceUtils.getLayoutId("wdj_app_item_in_ads_view"), viewGroup, false);
    view.setTag(new AppViewHolder(view));
    AdTouchListener.attach(view, null, LogHelper.AdType.list, null, null);
    return view;
  }

  public void setCallback(AdImageHost callback) {
    this.callback = callback;
  }

  /**
   * A cache load replaces the current rows while any other load appends. In both cases
   * ShowTimeManager filters out apps already shown for the app-wall format before they are added.
   * The empty check and the RecentAppTracker refresh use the unfiltered list passed in, so a
   * non-empty batch that filters down to nothing sends no message.
   */
  public void appendApps(List<AppInfo> apps, boolean fromCache) {
    if (fromCache) {
      this.apps.clear();
    }
    this.apps.addAll(ShowTimeManager.filterShown(context, Fetcher.AdFormat.appwall, apps));
    if (fromCache) {
      RecentAppTracker.refreshLastApps(context, adTag, apps);
    }
    //send handler msg to parent handler
    if(apps.isEmpty() && mHandler != null){
      Message msg = Message.obtain();
      msg.what = 100;
      mHandler.sendMessage(msg);
    }
    notifyDataSetChanged();
  }

  /**
   * The highlight is keyed by row position, not by app, so after a row is removed a different app
   * can take the highlighted slot.
   */
  private void updateBackground(View view, int i) {
    // Highlight the item if its index is tracked for the current tag
    if (RecentAppTracker.hasIndex(adTag, i)) {
      view.setBackgroundResource(
          ResourceUtils.getDrawableId("wdj_ad_card_background_highlight"));
    } else {
      view.setBackgroundResource(
          ResourceUtils.getDrawableId("wdj_ads_card_background_normal"));
    }
  }

  /**
   * Runs on every getView, recycled views included, so each call overwrites the row's text, icon
   * and button state and records another show. Scrolling back to a row logs and requests its
   * impression again.
   */
  protected void bindView(View view, int i) {
    updateBackground(view, i);

    AppInfo info = getAppInfo(i);
    AppViewHolder viewHolder = (AppViewHolder) view.getTag();

    viewHolder.titleView.setText(info.title);
    viewHolder.subTitleView.setText(info.tagline);
    if (callback != null) callback.loadImage(viewHolder.iconView, info.iconPath);
    // Rebinding registers a new download listener for this app, tied to the current holder.
    viewHolder.itemState.bind(i, info, viewHolder);
    ShowTimeManager.recordShow(info);

    // Log ad show
    if (callback != null && !TextUtils.isEmpty(info.impressionUrl)) {
      LogHelper.logAdEvent(context, info, LogHelper.AdType.list,
          LogHelper.RequestStatus.succeedInShow, null, null);

      // The impression URL is requested and its response ignored, and no error listener is given,
      // so failures are not handled here.
      callback.getRequestQueue()
          .add(new ParamsStringRequest(info.impressionUrl, null, new Response.Listener<String>() {

            @Override public void onResponse(String s) {
              // Note: Nothing to do.
            }
          }, null));
    }
  }

  /**
   * The text is a leading space, the localized download-count format filled with installedCount,
   * two spaces, then the formatted size.
   */
  public static void bindDownloadCount(TextView downloadCountView, AppInfo app) {
    if (downloadCountView == null) {
      return;
    }
    SpannableStringBuilder ssb = new SpannableStringBuilder(" ");
    ssb.append(
        String.format(downloadCountView.getContext().getString(ResourceUtils.getStringId("download_count")), app.installedCount)
        + "  " + formatSize(app.appSize));
    downloadCountView.setText(ssb);
  }

  /**
   * The thresholds use strict greater-than, so exactly 1048576 bytes gives 1024.0KB, while 1572864
   * bytes exceeds 1048576 and gives 1.5MB. Zero or negative sizes give 0KB. DecimalFormat takes
   * the default locale's symbols, so the decimal separator may be a comma.
   */
  public static String formatSize(double sizeInBytes) {
    StringBuilder sb = new StringBuilder();

    DecimalFormat df = new DecimalFormat("0.0");

    if (sizeInBytes <= 0) {
      sb.append("0KB");
    } else if (sizeInBytes > 1024 * 1024 * 1024) {
      sb.append(df.format((double) sizeInBytes / (1024 * 1024 * 1024)) + "GB");
    } else if (sizeInBytes > 1024 * 1024) {
      sb.append(df.format((double) sizeInBytes / (1024 * 1024)) + "MB");
    } else {
      sb.append(df.format((double) sizeInBytes / 1024) + "KB");
    }

    return sb.toString();
  }

  /**
   * Returns true only after launching the installer, when an archive at the app's save path parses
   * and its versionName equals the ad's. A missing or unparsable file, a different version or a
   * save-path failure returns false, so the click handler downloads instead.
   */
  public static boolean installIfDownloaded(Context context, AppInfo info) {
    String apkPath;
    PackageInfo pkgInfo;
    try {
      apkPath = FileUtil.getSaveFilePath(context, info);
      pkgInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
    } catch (NullPointerException e) {
      return false;
    } catch (FileUtil.GenerateSaveFileException e) {
      e.printStackTrace();
      return false;
    }
    if (pkgInfo != null && TextUtils.equals(pkgInfo.versionName, info.versionName)) {
      startInstall(context, apkPath);
      return true;
    }
    return false;
  }

  public static void startInstall(Context context, String filePath) {
    context.startActivity(buildInstallIntent(filePath));
  }

  public static Intent buildInstallIntent(String filePath) {
    // Make the apk world-readable so the package installer can open it
    setFilePermissions("644", filePath);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
    return intent;
  }

  /**
   * Failures are only printed, so the install intent is still built if chmod fails or the wait is
   * interrupted.
   */
  private static void setFilePermissions(String permission, String path) {
    try {
      String[] command = {"chmod", permission, path};
      Runtime runtime = Runtime.getRuntime();
      // The install waits for the mode change; destroy closes the process's streams.
      Process process = runtime.exec(command);
      process.waitFor();
      process.destroy();
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Created once per inflated row and kept as the view tag, so the findViewById lookups run only
   * at inflation.
   */
  class AppViewHolder {

    TextView titleView;
    TextView subTitleView;
    TextView descriptionView;
    NetworkImageView iconView;
    Button actionButton;
    ProgressBar progressBar;

    AppItemState itemState;

    AppViewHolder(View view) {
      titleView = (TextView) view.findViewById(ResourceUtils.getIdId("title"));
      subTitleView = (TextView) view.findViewById(ResourceUtils.getIdId("sub_title"));
      iconView = (NetworkImageView) view.findViewById(ResourceUtils.getIdId("icon"));
      descriptionView = (TextView) view.findViewById(ResourceUtils.getIdId("description"));
      actionButton = (Button) view.findViewById(ResourceUtils.getIdId("action_button"));
      progressBar = (ProgressBar) view.findViewById(ResourceUtils.getIdId("download_progress"));
      // The description view is always hidden in these rows.
      descriptionView.setVisibility(View.GONE);

      itemState = new AppItemState();
    }
  }

  /**
   * One per row holder, reused across rebinds; the action button's tag points back to it so the
   * shared click listener can find the row's app and listener.
   */
  class AppItemState {

    AppInfo appInfo;
    AppViewHolder viewHolder;
    DownloadManager.DownloadListener downloadListener;

    void bind(int position, final AppInfo appInfo, final AppViewHolder viewHolder) {

      this.appInfo = appInfo;
      this.viewHolder = viewHolder;

      // Resets to the idle label and hidden progress before the new listener can report progress
      // for this app.
      viewHolder.actionButton.setText("安装");
      viewHolder.progressBar.setVisibility(View.GONE);

      downloadListener = new DownloadManager.DownloadListener() {

        @Override public void onCancelled(DownloadManager.DownloadItem item) {
          resetState(item.appInfo.downloadUrl);
        }

        @Override public void onProgress(DownloadManager.DownloadItem item) {
          updateProgress(item.appInfo.downloadUrl, item.progress);
        }

        @Override public void onFinished(DownloadManager.DownloadItem item) {
          removeItem(item.appInfo.downloadUrl, item.filePath);
        }
      };

      DownloadManager.getInstance().setListener(appInfo, downloadListener);

      viewHolder.actionButton.setTag(this);
      viewHolder.actionButton.setOnClickListener(downloadClickListener);
    }

    /**
     * Callbacks may arrive for a URL other than the one now bound, for instance after the row was
     * recycled, so updates apply only when the URL matches the bound app, ignoring the ad format.
     * Empty URLs never match.
     */
    boolean matchesUrl(String url) {
      return !TextUtils.isEmpty(url) &&
          Fetcher.AdFormat.compareUrlIgnoreAdFormat(url, appInfo.downloadUrl);
    }

    void updateProgress(String itemUrl, int progress) {
      if (matchesUrl(itemUrl)) {
        viewHolder.actionButton.setText("下载中");
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setProgress(progress);
      }
    }

    void resetState(String itemUrl) {
      if (matchesUrl(itemUrl)) {
        viewHolder.actionButton.setText("安装");
        viewHolder.progressBar.setVisibility(View.GONE);
      }
    }

    /**
     * Drops the bound app from the list once its download finishes and refreshes the list, which
     * shifts later rows up by one position.
     */
    void removeItem(String itemUrl, String itemPath) {
      if (matchesUrl(itemUrl)) {
        viewHolder.actionButton.setText("安装");
        viewHolder.progressBar.setVisibility(View.GONE);
        apps.remove(appInfo);
        AppListAdapter.this.notifyDataSetChanged();
      }
    }
  }

  View.OnClickListener downloadClickListener = new View.OnClickListener() {

    // If the button state allows it, an already downloaded APK of the same version is installed
    // directly; otherwise the download action is logged, the icon is loaded and a download starts
    // with this row's listener.
    @Override public void onClick(View view) {
      AppItemState itemState = (AppItemState) view.getTag();

      if (DownloadManager.isInstallable((TextView) view, itemState.appInfo)) {
        if (installIfDownloaded(view.getContext(), itemState.appInfo)) {
          return;
        }
        LogHelper.logAdEvent(context,
            itemState.appInfo, LogHelper.AdType.list, null, LogHelper.AdAction.download, null);
        itemState.appInfo.loadIcon(itemState.viewHolder.iconView);
        DownloadManager.getInstance().startDownload(itemState.appInfo, itemState.downloadListener);
      }
    }
  };

  public interface AdImageHost {

    void loadImage(NetworkImageView iconView, String iconPath);

    RequestQueue getRequestQueue();
  }
}
