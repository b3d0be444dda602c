/*
 * Shows a horizontally paging banner of app ads inside a view group the caller supplies. show
 * inflates a ViewPager backed by an InfinitePagerAdapter that wraps BannerPagerAdapter, then asks
 * the Fetcher for the first batch. The Fetcher's result handler parses the JSON, replaces or
 * extends the adapter's items and restarts the auto-slide timer. A java.util.Timer posts
 * Pager_Scroll to a main-thread Handler at the configured delay and period, and each page
 * selection is passed back to the Fetcher. Building the last item asks for another batch, and
 * tapping an item's action button starts a download and moves the banner on.
 */
package com.brarofen.ads.sdk.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.widget.infiniteviewpager.InfinitePagerAdapter;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Call show after construction; show relies on the fetcher and adapters that the constructor
 * builds through init.
 */
public class AdBanner {

  private static final String TAG = AdBanner.class.getSimpleName();
  private static final String URL = "https://adslist.brarofen.com/network/v2/banner/list";

  private ImageLoader imageLoader;
  RequestQueue requestQueue;
  Context context;
  private Fetcher fetcher;
  private ViewGroup parentView;
  /**
   * The ViewPager reads this adapter only through infiniteAdapter, so a change to its items must
   * be followed by notifying infiniteAdapter, as update does.
   */
  BannerPagerAdapter adapter;
  private ViewPager containerView;
  /**
   * resolveCount parses and keeps the list, and onResult shows it, so onResult relies on
   * resolveCount having run first for the same response. A null parse counts as zero items.
   */
  private Fetcher.ResultHandler fetchCallback = new Fetcher.ResultHandler() {
    private List<AppInfo> appInfos = new ArrayList<AppInfo>();

    @Override
    public int resolveCount(String json, int position, int limit) {
      appInfos = AppInfo.parseApps(json);
      return appInfos != null ? appInfos.size() : 0;
    }

    @Override
    public void onResult(String json, int position, int limit) {
      if (adapter != null) {
        // Position 0 means a first page, so the adapter's list is replaced; any later position
        // appends to it. The slide timer restarts after every batch.
        update(appInfos, position == 0);
        autoSlide();
      }
    }
  };

  public AdBanner(Context pContext, String tag) {
    super();
    mTag = tag;
    context = pContext;
    init();
  }

  /**
   * containerView already exists here, because results only arrive after show calls loadNext.
   * inflate hides the pager until the first data comes. On a clean load, page 0 is reported to the
   * Fetcher by hand, because ViewPager does not call onPageSelected for the page it starts on.
   */
  private void update(List<AppInfo> appInfos, boolean isClean) {
    containerView.setVisibility(View.VISIBLE);
    adapter.updateItems(appInfos, isClean);
    infiniteAdapter.notifyDataSetChanged();
    if (isClean) {
      onPageChangeListener.onPageSelected(0);
    }
  }

  /**
   * ResourceUtils has to be initialised before inflate looks up layouts by name. The tag's display
   * config supplies the slide delay and period; getDelay and getPeriod fall back to 10 seconds
   * when a value is zero or negative.
   */
  private void init() {
    ResourceUtils.init(context);
    DownloadManager.getInstance();
    DownloadManager.init(context);
    InitResponseHandler.AdDisplayConfig config = InitResponseHandler.getDisplayConfig(context, mTag);
    delay_time=config.delay;
    period_time=config.period;
    adapter = new BannerPagerAdapter();
    infiniteAdapter=new InfinitePagerAdapter(adapter);
    requestQueue = Volley.newRequestQueue(context);
    imageLoader = new ImageLoader(requestQueue, new ImageCache());
    fetcher = new Fetcher(requestQueue, fetchCallback);
    fetcher.setUrl(URL);
    fetcher.setContext(context);
    fetcher.setAdFormat(Fetcher.AdFormat.banner,mTag );

  }

  /**
   * Each call inflates a new ViewPager and adds it to parent when parent is non-null. The returned
   * view stays GONE until update applies the first batch.
   */
  public View show(ViewGroup parent) {
    parentView = parent;
    inflate(context, parentView);
    fetcher.loadNext();
    return containerView;
  }

  private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      fetcher.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };
  private InfinitePagerAdapter infiniteAdapter;
  private long delay_time;
  private long period_time;
  private String mTag;

  private void inflate(Context pContext, ViewGroup parent) {
    // Inflating with a null root drops the layout's own root layout params, so parent.addView
    // gives the pager the parent's default params.
    containerView = (ViewPager) LayoutInflater.from(pContext).inflate(
            ResourceUtils.getLayoutId("wdj_ad_banner_layout"), null);
    containerView.setAdapter(infiniteAdapter);
	containerView.setVisibility(View.GONE);
    if (parent != null) {
      parent.addView(containerView);
    }
    containerView.setOnPageChangeListener(onPageChangeListener);
    // The slide timer stops while the banner is off screen and starts again when it is back.
    containerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        // swipeTimer stays null until the first batch arrives, so reattaching before any data does
        // not start sliding.
        if (swipeTimer != null) {
          autoSlide();
        }
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        if (swipeTimer != null) {
          // A cancelled Timer cannot be scheduled again, which is why autoSlide always creates a
          // new one.
          swipeTimer.cancel();
        }
      }
    });
  }

  class BannerPagerAdapter extends PagerAdapter {

    List<AppInfo> items = new ArrayList<AppInfo>();

    /**
     * isClean replaces the whole list; otherwise the batch is appended, so items from successive
     * fetches build up in order. Example: 5 items followed by a non-clean batch of 3 give 8 pages.
     */
    void updateItems(List<AppInfo> items, boolean isClean) {
      if (isClean) {
        this.items.clear();
      }
      this.items.addAll(items);
      notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = null;
      // A position past the end adds no view, and null is returned.
      if (items.size() > position) {
        AppInfo appInfo = items.get(position);
        view = LayoutInflater.from(container.getContext()).inflate(
                ResourceUtils.getLayoutId("wdj_ad_banner_item_layout"), null);
        new BannerItemHolder(view, appInfo, imageLoader);
        view.setTag(appInfo);
        container.addView(view);
      }
      // Building the last real item requests one more batch, and lastTryFetch stops that same
      // position from asking again when the pager rebuilds it. Example: with 5 items, building
      // position 4 reloads once and sets lastTryFetch to 4; once 3 more arrive, position 7 is the
      // next one to ask.
      if (position == items.size() - 1 && position != lastTryFetch) {
        fetcher.reload();
        lastTryFetch = position;
      }
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      if (object instanceof View) {
        container.removeView((View) object);
      }

    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the item view itself as the key, so an identity comparison is
      // enough.
      return view == object;
    }

  }

  class BannerItemHolder implements View.OnClickListener {

    NetworkImageView iconView;
    TextView titleView;
    TextView subTitleView;
    Button actionButton;
    private AppInfo appInfo;

    BannerItemHolder(View itemView, AppInfo appInfo, ImageLoader pImageLoader) {
      this.appInfo = appInfo;
      iconView = (NetworkImageView) itemView.findViewById(ResourceUtils.getIdId("banner_ad_icon"));
      titleView = (TextView) itemView.findViewById(ResourceUtils.getIdId("banner_ad_title"));
      subTitleView = (TextView) itemView.findViewById(ResourceUtils.getIdId("banner_ad_sub_title"));
      actionButton = (Button) itemView.findViewById(ResourceUtils.getIdId("banner_ad_action_button"));
      actionButton.setText("安装");
      titleView.setText(appInfo.title);
      subTitleView.setText(appInfo.tagline);
      iconView.setImageUrl(appInfo.iconPath, pImageLoader);
      actionButton.setOnClickListener(this);
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // The action button and the rest of the item share this listener, and the view id tells them
      // apart.
      if (ResourceUtils.getIdId("banner_ad_action_button") == view.getId()) {
        // A download starts only when isInstallable accepts the button state and
        // installIfDownloaded returns false.
        if (DownloadManager.isInstallable((TextView) view, appInfo)
                && !AppListAdapter.installIfDownloaded(view.getContext(),
                appInfo)) {
          actionButton.setText("下载中");
          LogHelper.logAdEvent(view.getContext(), appInfo,
                  LogHelper.AdType.banner,
                  null, LogHelper.AdAction.download, null);
          appInfo.loadIcon(iconView);
          DownloadManager.getInstance().startDownload(appInfo, new DownloadManager.DownloadListener() {

            @Override
            public void onCancelled(DownloadManager.DownloadItem event) {
              // The listener can receive events for other downloads, so each callback first checks
              // that the event's URL matches this item's URL.
              if (!isThisDownload(event.appInfo.downloadUrl)) {
                return;
              }
              actionButton.setText("安装");
            }

            @Override
            public void onFinished(DownloadManager.DownloadItem event) {
              if (!isThisDownload(event.appInfo.downloadUrl)) {
                return;
              }
              actionButton.setText("安装");
            }

            @Override
            public void onProgress(DownloadManager.DownloadItem event) {
              if (!isThisDownload(event.appInfo.downloadUrl)) {
                return;
              }
              actionButton.setText("下载中");
            }

          });
          // After a download starts, the banner moves one page on at once and the timer restarts,
          // so the next automatic slide waits a full delay.
          showNext();
        }
      } else {
        Log.d(TAG, "The other click in AdBanner.");
        AdWidgetFragment.show(view.getContext(), LogHelper.AdType.banner, appInfo);
        LogHelper.logAdEvent(view.getContext(), appInfo, LogHelper.AdType.banner, null,
                LogHelper.AdAction.otherClicks, null);
      }
    }

    boolean isThisDownload(String url) {
      // This is an exact string match, and an empty or null URL never matches.
      return !TextUtils.isEmpty(url) && url.equals(appInfo.downloadUrl);
    }

  }

  // No position has asked for more yet, not even the first.
  private int lastTryFetch = -1;

  Runnable Pager_Scroll = new Runnable() {
    public void run() {
      // Nothing scrolls while there are no items; otherwise the pager moves one page forward with
      // smooth scrolling.
      if(adapter.getCount() > 0){
        int cur = containerView.getCurrentItem();
        containerView.setCurrentItem(++cur,true);
      }

    }
  };

  Timer swipeTimer;
  private static final long SLIDE_DELAY_TIME=10000;
  /**
   * Example: delay 0 and period 3000 give a first slide after the 10000 ms default and a slide
   * every 3 s after that.
   */
  private long getDelay(){
    return  delay_time>0?delay_time:SLIDE_DELAY_TIME;
  }
  private long getPeriod(){
    return period_time>0?period_time:SLIDE_DELAY_TIME;
  }
  /**
   * Cancelling any earlier timer first leaves only one running. The TimerTask runs on the Timer's
   * own thread, so it only posts Pager_Scroll to the main looper, where views may be changed.
   */
  private void autoSlide() {
    if (swipeTimer != null) {
      swipeTimer.cancel();
    }
    swipeTimer = new Timer();
    swipeTimer.schedule(new TimerTask() {
      public void run() {
        uiHandler.post(Pager_Scroll);
      }
    }, getDelay(), getPeriod());
  }

  private Handler uiHandler = new Handler(Looper.getMainLooper());

  private void showNext() {
    uiHandler.post(Pager_Scroll);
    autoSlide();
  }
}
