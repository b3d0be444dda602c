/*
 * Builds a self-scrolling banner of app ads and keeps it filled from a paged server list. The
 * constructor reads the display timing for the tag, sets up the shared request queue, the image
 * loader and the Fetcher, and inflates a hidden view. show attaches that view and starts the first
 * load. Fetch results replace the list on page 0 and are appended otherwise, which also makes the
 * view visible. Selecting the last item asks the fetcher for more, and each bound item handles
 * install, download and detail clicks.
 */
package com.brarofen.ads.sdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarofen.ads.sdk.config.InitResponseHandler;
import com.brarofen.ads.sdk.fragment.AdWidgetFragment;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.AppListAdapter;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.ImageCache;
import com.brarofen.ads.sdk.utils.ParamsStringRequest;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.utils.SdkContext;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class AdBanner {
  private static final String TAG = AdBanner.class.getSimpleName();
  /**
   * Configured delay and period are used only when above this value. For example, a delay of 500
   * falls back to SLIDE_DELAY_TIME of 10000 ms, while 3000 is kept.
   */
  private static final long MIN_TICK_TIME = 999L;
  private static final long SLIDE_DELAY_TIME = 1000l * 10l;

  private ScrollBannerView containerView;
  private ViewGroup parentView;
  private Context context;
  private BannerAdapter adapter;
  private List<AppInfo> bannerInfos = new ArrayList<AppInfo>();
  private RequestQueue requestQueue;
  private ImageLoader imageLoader;
  private static final String URL = "https://adslist.example/network/v2/banner/list";
  private Fetcher fetcher;
  /**
   * resolveCount parses the response and keeps the apps in results. onResult then pushes whichever
   * list the latest resolveCount saved, and page 0 means a fresh list.
   */
  private Fetcher.ResultHandler fetchCallback = new Fetcher.ResultHandler() {

    private List<AppInfo> results = new ArrayList<AppInfo>();

    @Override
    public int resolveCount(String data, int page, int total) {
      results = AppInfo.parseApps(data);
      return results != null ? results.size() : 0;
    }

    @Override
    public void onResult(String data, int page, int load) {
      if (AdBanner.this.adapter != null) {
        AdBanner.this.update(results, page == 0);
      }
    }
  };
  private long delay;
  private long period;
  private String tag;
  // No position has asked for more yet, not even the first.
  private int lastTryFetch = -1;

  public AdBanner(Context context, String tag) {
    this.tag = tag;
    this.context = context;
    init();
  }

  public View getView() {
    return containerView;
  }

  /**
   * Becomes visible on first data. With overwrite the old entries are dropped; otherwise new apps
   * are appended. Either way the adapter gets the whole list again.
   */
  private void update(List<AppInfo> newOnes, boolean overwrite) {
    containerView.setVisibility(View.VISIBLE);
    if (overwrite) {
      bannerInfos.clear();
    }
    bannerInfos.addAll(newOnes);
    adapter.setData(bannerInfos, ResourceUtils.getLayoutId("wdj_ad_banner_item_layout"));
  }

  private void init() {
    // ResourceUtils must be initialised before inflate, which looks up layout and view ids by
    // name.
    ResourceUtils.init(context);
    DownloadManager.getInstance();
    DownloadManager.init(context);
    InitResponseHandler.AdDisplayConfig displayConfig =
        InitResponseHandler.getDisplayConfig(context, tag);
    this.delay = displayConfig.delay;
    this.period = displayConfig.period;
    // Every banner uses the SDK's one request queue.
    requestQueue = SdkContext.getRequestQueue(context);
    imageLoader = new ImageLoader(requestQueue, new ImageCache());
    fetcher = new Fetcher(requestQueue, fetchCallback);
    fetcher.setUrl(URL);
    fetcher.setContext(context);
    fetcher.setAdFormat(Fetcher.AdFormat.banner, tag);
    // parentView is still null here because show has not run yet, so the layout is inflated
    // without a parent.
    inflate(context, parentView);
  }

  /**
   * Also starts the first fetch; the banner stays hidden until results arrive through update.
   */
  public View show(ViewGroup container) {
    this.parentView = container;
    if (parentView != null) {
      parentView.addView(containerView);
    }
    fetcher.loadNext();
    return containerView;
  }

  private void inflate(Context context, ViewGroup container) {
    LayoutInflater inflater = LayoutInflater.from(context);
    containerView = (ScrollBannerView) inflater
        .inflate(ResourceUtils.getLayoutId("wdj_ad_banner_layout"), null);
    // Delay and period pass through getDelay and getPeriod, so the view never gets a tick of 999
    // ms or less.
    containerView.setTickTime((int) getDelay(), (int) getPeriod());
    adapter = new BannerAdapter(containerView);
    containerView.setScrollBannerAdapter(adapter);
    AdTouchListener.attach(containerView, null, LogHelper.AdType.banner, null, tag);
    containerView.setVisibility(View.GONE);
  }
  
  public void stopAutoScroll() {
    if (containerView != null) {
      containerView.stopAutoScroll();
    }
  }

  public void startAutoScroll() {
    if (containerView != null) {
      containerView.startAutoScroll();
    }
  }

  class BannerAdapter extends ScrollBannerView.ScrollBannerAdapter {

    public BannerAdapter(ScrollBannerView view) {
      super(view);
    }

    /**
     * Each selection logs a shown event and requests the impression URL; the response is ignored
     * and no error listener is set.
     */
    @Override
    protected void onItemSelected(int position, AppInfo appInfo) {
      if (appInfo == null) {
        return;
      }
      LogHelper.logAdEvent(context, appInfo, LogHelper.AdType.banner,
          LogHelper.RequestStatus.succeedInShow, null, null);
      requestQueue.add(new ParamsStringRequest(appInfo.impressionUrl, null,
          new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
              //ignore
            }
          }, null));
      //仅仅在最后才拉取更多
      if (position == bannerInfos.size() - 1 && position != lastTryFetch) {
        // Runs only once per last position. Reselecting the same last item does not reload, but
        // after new items are appended the last position moves and another reload can happen. For
        // example, with 5 items, selecting index 4 reloads once.
        fetcher.reload();
        lastTryFetch = position;
      }
    }

    @Override
    protected void bindItemView(View view, int position, AppInfo data) {
      // A new holder is made on every bind; it lives on only through the click listeners it sets
      // on the view.
      new BannerItemHolder(view, data, imageLoader);
    }

  }

  class BannerItemHolder implements View.OnClickListener {

    TextView titleView;
    TextView subTitleView;
    Button actionButton;
    NetworkImageView iconView;

    private AppInfo appInfo;

    /**
     * Binds title, tagline and icon, sets the button to its install label, and routes clicks on
     * both the button and the whole item to onClick.
     */
    BannerItemHolder(View adView, AppInfo appInfo, ImageLoader imageLoader) {
      this.appInfo = appInfo;
      iconView = (NetworkImageView) adView.findViewById(ResourceUtils.getIdId("banner_ad_icon"));
      titleView = (TextView) adView.findViewById(ResourceUtils.getIdId("banner_ad_title"));
      subTitleView = (TextView) adView.findViewById(ResourceUtils.getIdId("banner_ad_sub_title"));
      actionButton =
          (Button) adView.findViewById(ResourceUtils.getIdId("banner_ad_action_button"));

      actionButton.setText("安装");
      titleView.setText(appInfo.title);
      subTitleView.setText(appInfo.tagline);
      iconView.setImageUrl(appInfo.iconPath, imageLoader);
      actionButton.setOnClickListener(this);
      adView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      if (ResourceUtils.getIdId("banner_ad_action_button") == v.getId()) {

        // Acts only if DownloadManager reports the app installable. An already downloaded package
        // is installed; otherwise a download starts, is logged, and the banner moves to the next
        // item.
        if (DownloadManager.isInstallable((TextView) v, appInfo)) {
          boolean installed = AppListAdapter.installIfDownloaded(v.getContext(), appInfo);
          if (!installed) {
            actionButton.setText("下载中");
            LogHelper.logAdEvent(v.getContext(), appInfo, LogHelper.AdType.banner, null,
                LogHelper.AdAction.download, null);
            appInfo.loadIcon(iconView);
            DownloadManager.getInstance().startDownload(appInfo,
                new DownloadManager.DownloadListener() {

              @Override
              public void onFinished(DownloadManager.DownloadItem item) {
                // Listeners compare download URLs, so the label changes only for this holder's
                // app. It shows the downloading label on progress and the install label on finish
                // or cancel.
                if (!isSameApp(item.appInfo.downloadUrl))
                  return;
                actionButton.setText("安装");
              }

              @Override
              public void onProgress(DownloadManager.DownloadItem item) {
                if (!isSameApp(item.appInfo.downloadUrl))
                  return;
                actionButton.setText("下载中");
              }

              @Override
              public void onCancelled(DownloadManager.DownloadItem item) {
                if (!isSameApp(item.appInfo.downloadUrl))
                  return;
                actionButton.setText("安装");
              }
            });
            containerView.scrollToNext();
          }
        }

      } else {
        // Any click other than the action button opens the detail view for this app and logs it as
        // another click.
        Log.d(TAG, "The other click in AdBanner.");
        AdWidgetFragment.show(v.getContext(), LogHelper.AdType.banner, appInfo);
        LogHelper.logAdEvent(v.getContext(), appInfo, LogHelper.AdType.banner, null,
            LogHelper.AdAction.otherClicks, null);
      }
    }

    /**
     * An empty or null URL never matches, even when this app's own URL is empty too.
     */
    boolean isSameApp(String url) {
      return !TextUtils.isEmpty(url) && url.equals(appInfo.downloadUrl);
    }
  }

  private long getDelay() {
    return delay > MIN_TICK_TIME ? delay : SLIDE_DELAY_TIME;
  }

  private long getPeriod() {
    return period > MIN_TICK_TIME ? period : SLIDE_DELAY_TIME;
  }

}
