/*
 * Shows a scrolling banner of app ads inside a caller's container. The constructor reads timing
 * config, builds a Volley queue, an image loader and a Fetcher, and inflates a hidden
 * ScrollBannerView. show attaches that view and asks for the first page. Fetched pages flow
 * through fetchCallback into update, which feeds bannerInfos to BannerAdapter and makes the view
 * visible. Selecting the last item asks the fetcher for more, at most once per position. Each
 * bound item gets an ItemHolder whose clicks either start a download or open the detail fragment.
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

/**
 * 横幅广告视图
 * 
 */
public class AdBanner {

  private static final String TAG = AdBanner.class.getSimpleName();
  private static final String URL = "https://adslist.brarofen.com/network/v3/app/list";
  private ScrollBannerView containerView;
  /**
   * Grows as pages arrive and is the list the adapter shows; onItemSelected compares lastTryFetch
   * against its last index.
   */
  private List<AppInfo> bannerInfos = new ArrayList<AppInfo>();
  private Context context;
  private ImageLoader imageLoader;
  private RequestQueue requestQueue;
  private BannerAdapter adapter;
  private Fetcher fetcher;
  // No position has asked for more yet, not even the first.
  private int lastTryFetch = -1;
  private String tag_;

  private ViewGroup parentView;

  public AdBanner(Context context, String tag) {
    tag_ = tag;
    this.context = context;
    init();
  }

  /**
   * 获取横幅广告视图
   * 
   * @return 广告视图
   */
  public View getView() {
    return containerView;
  }

  /**
   * resolveCount leaves the parsed page in loaded, so onResult must follow it for the same
   * response; a null parse counts as 0 items.
   */
  private Fetcher.ResultHandler fetchCallback = new Fetcher.ResultHandler() {
    private List<AppInfo> loaded = new ArrayList<AppInfo>();

    @Override
    public int resolveCount(String cursor, int limit, int total) {
      loaded = AppInfo.parseApps(cursor);
      return loaded != null ? loaded.size() : 0;
    }

    @Override
    public void onResult(String cursor, int limit, int total) {
      if (adapter != null) {
        // A limit of 0 replaces the list with this page, and any other limit appends it; nothing
        // happens while the adapter does not exist yet.
        update(loaded, limit == 0);
      }
    }

    @Override
    public void onFailed(String cursor, int limit, int total) {
      Log.w(TAG, "Loading failed..." + cursor);
    }
  };

  private void update(List<AppInfo> appInfos, boolean isFirst) {
    // The banner stays GONE from inflate until the first page arrives, so an ad slot with no
    // results takes no space.
    containerView.setVisibility(View.VISIBLE);
    if (isFirst) {
      bannerInfos.clear();
    }
    bannerInfos.addAll(appInfos);
    // The whole accumulated list is handed over again each time, not just the new page.
    adapter.setData(bannerInfos, ResourceUtils.getLayoutId("wdj_ad_banner_item_layout"));
  }

  private void init() {
    // Lookups of resources by name need this init first, and inflate below depends on them.
    ResourceUtils.init(context);
    DownloadManager.getInstance();
    DownloadManager.init(context);
    // Timing is read before inflate because inflate passes getDelay and getPeriod to the view.
    InitResponseHandler.AdDisplayConfig config = InitResponseHandler.getDisplayConfig(context, tag_);
    delay = config.delay;
    period = config.period;
    requestQueue = Volley.newRequestQueue(context);
    imageLoader = new ImageLoader(requestQueue, ImageCache.getInstance());
    fetcher = new Fetcher(requestQueue, fetchCallback);
    fetcher.setUrl(URL);
    fetcher.setContext(context);
    fetcher.setAdFormat(Fetcher.AdFormat.banner, tag_);
    // parentView is still null here, since only show sets it; inflate builds the view without a
    // parent either way.
    inflate(context, parentView);
  }

  /**
   * 展示广告
   * 
   * @param container 横幅广告的基础视图，即最外层View
   * @return 横幅广告视图
   */
  public View show(ViewGroup container) {
    parentView = container;
    if (parentView != null) {
      parentView.addView(containerView);
    }
    // Loading starts only here, so a banner that is built but never shown sends no list request.
    fetcher.loadNext();
    return containerView;
  }

  private void inflate(Context context, ViewGroup container) {
    // Inflated with no root, so the view gets layout params only when show adds it to a container.
    containerView = (ScrollBannerView)LayoutInflater.from(context).inflate(
        ResourceUtils.getLayoutId("wdj_ad_banner_layout"), null);
    containerView.setTickTime((int)getDelay(), (int)getPeriod());
    adapter = new BannerAdapter(containerView);
    containerView.setScrollBannerAdapter(adapter);
    AdTouchListener.attach(containerView, null, LogHelper.AdType.banner, null, tag_);
    containerView.setVisibility(View.GONE);
  }

  /**
   * 停止滚动广告
   */
  public void stopAutoScroll() {
    if (containerView != null)
      containerView.stopAutoScroll();
  }

  /**
   * 重新开始滚动广告
   */
  public void startAutoScroll() {
    if (containerView != null)
      containerView.startAutoScroll();
  }

  private static final long MIN_TICK_TIME = 999;
  private static final long SLIDE_DELAY_TIME = 10000;
  private long delay;
  private long period;

  /**
   * Any delay up to 999 falls back to 10000: a config delay of 500 or 0 yields 10000, and one of
   * 3000 stays 3000. getPeriod applies the same rule to period.
   */
  private long getDelay() {
    return delay > MIN_TICK_TIME ? delay : SLIDE_DELAY_TIME;
  }

  private long getPeriod() {
    return period > MIN_TICK_TIME ? period : SLIDE_DELAY_TIME;
  }

  class BannerAdapter extends ScrollBannerView.ScrollBannerAdapter {
    public BannerAdapter(ScrollBannerView contentView) {
      super(contentView);
    }

    @Override
    protected void onItemSelected(int position, AppInfo app) {
      if (app == null) {
        return;
      }

      LogHelper.logAdEvent(context, app, LogHelper.AdType.banner, LogHelper.RequestStatus.succeedInShow, null,
          null);

      // report
      requestQueue.add(new ParamsStringRequest(app.impressionUrl, null, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
        }
      }, null));

      // Only the last item triggers a reload, and only once per index. With 5 items, showing
      // position 4 asks for more and stores 4, so scrolling back to 4 does not ask again; after a
      // page grows the list to 10 items, position 9 can ask.
      if (position == bannerInfos.size() - 1 && position != lastTryFetch) {
        fetcher.reload();
        lastTryFetch = position;
      }
    }

    @Override
    protected void bindItemView(View convertView, int position, AppInfo app) {
      // The holder is not stored anywhere; it stays reachable through the click listeners it sets
      // on the item views.
      new ItemHolder(convertView, app, imageLoader);
    }
  }

  class ItemHolder implements View.OnClickListener {
    NetworkImageView icon;
    TextView title;
    TextView subTitle;
    Button button;
    private AppInfo info;

    ItemHolder(View parent, AppInfo app, ImageLoader imageLoader) {
      info = app;
      icon = (NetworkImageView)parent.findViewById(ResourceUtils.getIdId("banner_ad_icon"));
      title = (TextView)parent.findViewById(ResourceUtils.getIdId("banner_ad_title"));
      subTitle = (TextView)parent.findViewById(ResourceUtils.getIdId("banner_ad_sub_title"));
      button = (Button)parent.findViewById(ResourceUtils.getIdId("banner_ad_action_button"));
      // The action text is reset on every bind, so a reused item view shows the install label even
      // if an earlier app was downloading.
      button.setText("安装");
      title.setText(app.title);
      subTitle.setText(app.tagline);
      icon.setImageUrl(app.iconPath, imageLoader);
      button.setOnClickListener(this);
      parent.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Clicks on the action button try to install or download; a click anywhere else on the item
      // opens the ad detail fragment.
      if (ResourceUtils.getIdId("banner_ad_action_button") == v.getId()) {
        if (DownloadManager.isInstallable((TextView)v, info)) {
          // A true result means an already downloaded file is being installed, so no new download
          // starts.
          if (!AppListAdapter.installIfDownloaded(v.getContext(), info)) {
            button.setText("下载中");
            LogHelper.logAdEvent(v.getContext(), info, LogHelper.AdType.banner, null, LogHelper.AdAction.download,
                null);
            info.loadIcon(icon);
            // Each callback filters by URL, so only events for this holder's app change its
            // button.
            DownloadManager.getInstance().startDownload(info, new DownloadManager.DownloadListener() {
              @Override
              public void onCancelled(DownloadManager.DownloadItem task) {
                if (!isThisDownload(task.appInfo.downloadUrl))
                  return;
                button.setText("安装");
              }

              @Override
              public void onProgress(DownloadManager.DownloadItem task) {
                if (!isThisDownload(task.appInfo.downloadUrl))
                  return;
                button.setText("下载中");
              }

              @Override
              public void onFinished(DownloadManager.DownloadItem task) {
                if (!isThisDownload(task.appInfo.downloadUrl))
                  return;
                button.setText("安装");
              }
            });
            // After a download starts, the banner moves on to the next ad.
            containerView.scrollToNext();
          }
        }
      } else {
        Log.d(TAG, "The other click in AdBanner.");
        AdWidgetFragment.show(v.getContext(), LogHelper.AdType.banner, info);
        LogHelper.logAdEvent(v.getContext(), info, LogHelper.AdType.banner, null, LogHelper.AdAction.otherClicks, null);
      }
    }

    boolean isThisDownload(String url) {
      // Requires an exact URL match; an empty or null URL never matches.
      return !TextUtils.isEmpty(url) && url.equals(info.downloadUrl);
    }
  }
}
