/*
 * Shows a horizontally paging ad banner. The constructor reads per-tag slide timings and builds a
 * shared Volley queue, a Fetcher and an adapter wrapped in an InfinitePagerAdapter; show() then
 * inflates the ViewPager into the holder and starts the first fetch. Fetched lists come back
 * through the fetch callback, which parses them into AppInfo items, feeds them to the adapter and
 * restarts the slide timer. Building the page for the last item asks the fetcher for more. Each
 * selected page logs a shown event and fires its impression URL, and a Timer posts page advances
 * to the main thread while the pager is attached.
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

import com.brarofen.ads.sdk.config.ConfigManager;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.AppStateHelper;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.BitmapCache;
import com.brarofen.ads.sdk.utils.ResourceUtil;
import com.brarofen.ads.sdk.utils.TextRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdBanner {

  private static final String URL = "https://ads.example/network/v2/banner/list";
  private static final String TAG = AdBanner.class.getSimpleName();

  private ViewPager containerView;
  private ViewGroup parentView;
  // No position has asked for more yet, not even the first.
  private int lastTryFetch = -1;
  // One request queue serves every banner.
  private static RequestQueue sharedQueue;
  /**
   * Holds the real ad items; the ViewPager never sees it directly, only through infiniteAdapter,
   * which wraps it.
   */
  BannerAdapter adapter;

  private Fetcher fetcher;
  RequestQueue requestQueue;
  private ImageLoader imageLoader;
  private String tag;

  /**
   * parseResponse runs before onFetched and keeps the parsed list in appInfos, so onFetched always
   * works on the list from the latest parse; the returned count is 0 when parsing gives null.
   */
  private Fetcher.Callback fetchCallback = new Fetcher.Callback() {
    private List<AppInfo> appInfos = new ArrayList<AppInfo>();

    @Override
    public int parseResponse(String errorMsg, int errorCode, int autoRetriedTimes) {
      appInfos = AppInfo.parseList(errorMsg);
      return appInfos != null ? appInfos.size() : 0;
    }

    @Override
    public void onFetched(String url, int errorCode, int autoRetriedTimes) {
      if (adapter != null) {
        // A zero error code replaces the current items and reselects page 0; any other code
        // appends the parsed items after the existing ones.
        update(appInfos, errorCode == 0);
        // Restarting the timer here makes every data arrival reset the slide countdown to the
        // configured delay.
        autoSlide();
      }
    }
  };

  /**
   * Makes the pager visible (inflate leaves it GONE), passes the list to the adapter, then
   * notifies the wrapper the ViewPager is bound to. On replace it calls onPageSelected(0) itself,
   * so the first ad's shown event and impression go out without waiting for a swipe.
   */
  private void update(List<AppInfo> list, boolean replace) {
    containerView.setVisibility(View.VISIBLE);
    adapter.setItems(list, replace);
    infiniteAdapter.notifyDataSetChanged();
    if (replace) {
      onPageChangeListener.onPageSelected(0);
    }
  }

  private com.brarofen.ads.sdk.widget.infiniteviewpager.InfinitePagerAdapter infiniteAdapter;

  /**
   * Must run before show: it builds the adapter, wrapper, queue, image loader and fetcher that
   * show and the callbacks use. Delay and period come from the banner config for this tag; values
   * of 0 or less later fall back to SLIDE_DELAY_TIME in getDelay and getPeriod.
   */
  private void init() {
    ResourceUtil.init(context);
    DownloadManager.getInstance();
    DownloadManager.init(context);
    ConfigManager.BannerConfig config = ConfigManager.getBannerConfig(context, tag);
    delay = config.delay;
    period = config.period;
    adapter = new BannerAdapter();
    infiniteAdapter =
        new com.brarofen.ads.sdk.widget.infiniteviewpager.InfinitePagerAdapter(adapter);
    // The queue is built once per process on the application context rather than the caller's, and
    // every later banner reuses it.
    if (sharedQueue == null) {
      sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
    requestQueue = sharedQueue;
    // Each banner gets its own ImageLoader and BitmapCache on top of the shared queue.
    imageLoader = new ImageLoader(requestQueue, new BitmapCache());
    fetcher = new Fetcher(requestQueue, fetchCallback);
    fetcher.setUrl(URL);
    fetcher.setContext(context);
    fetcher.setAdFormat(Fetcher.AdFormat.banner, tag);
  }

  public AdBanner(Context context, String tag) {
    this.tag = tag;
    this.context = context;
    init();
  }

  /**
   * Holder may be null, in which case the caller must attach the returned pager itself. The pager
   * stays GONE until the first fetch result reaches update.
   */
  public View show(ViewGroup holder) {
    parentView = holder;
    inflate(context, parentView);
    fetcher.fetch();
    return containerView;
  }

  private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      // The position from the infinite wrapper can exceed the real count, so it is reduced modulo
      // size; e.g. with 3 ads, position 7 maps to item 1. With no items nothing is logged.
      int size = adapter.getCount();
      if (size > 0) {
        position = position % size;
      } else {
        // no ad to show yet
        return;
      }
      AppInfo info = adapter.items.get(position);
      if (info == null) {
        return;
      }
      LogHelper.log(context, info, LogHelper.AdType.banner, LogHelper.RequestStatus.succeedInShow,
          null, null);
      // The impression request goes through the shared queue; its response is ignored and no error
      // listener is given.
      requestQueue.add(new TextRequest(info.impressionUrl, null, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          //do nothing
        }
      }, null));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // do nothing.
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      // do nothing.
    }
  };

  private void inflate(Context context, ViewGroup container) {
    LayoutInflater inflater = LayoutInflater.from(context);
    containerView =
        (ViewPager) inflater.inflate(ResourceUtil.getLayoutId("wdj_ad_banner_layout"), null);
    containerView.setAdapter(infiniteAdapter);
    // Hidden until update shows it, so a banner with no ads takes no space in the holder.
    containerView.setVisibility(View.GONE);
    if (container != null) {
      container.addView(containerView);
    }
    containerView.setOnPageChangeListener(onPageChangeListener);
    // The slide timer stops while the banner is off screen and starts again when it is back.
    containerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View v) {
        // Only restarts when autoSlide has already run once, that is after data arrived. A
        // cancelled Timer cannot be rescheduled, so autoSlide builds a fresh one.
        if (swipeTimer != null) {
          autoSlide();
        }
      }

      @Override
      public void onViewDetachedFromWindow(View v) {
        if (swipeTimer != null) {
          swipeTimer.cancel();
        }
      }
    });
  }

  /**
   * Pages over the real ad list; the ViewPager reaches it only through the infinite wrapper.
   */
  class BannerAdapter extends PagerAdapter {
    List<AppInfo> items;

    BannerAdapter() {
      items = new ArrayList<AppInfo>();
    }

    /**
     * replace clears first, so a fresh result drops the old ads; otherwise new ads go after the
     * current ones, e.g. 5 shown plus 5 fetched gives 10 pages.
     */
    void setItems(List<AppInfo> itms, boolean replace) {
      if (replace) {
        items.clear();
      }
      items.addAll(itms);
      notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View item = null;
      if (items.size() > position) {
        AppInfo info = items.get(position);
        item =
            LayoutInflater.from(container.getContext()).inflate(
                ResourceUtil.getLayoutId("wdj_ad_banner_item_layout"), null);
        new BannerItemHolder(item, info, imageLoader);
        item.setTag(info);
        container.addView(item);
      }
      if (position == items.size() - 1 && position != lastTryFetch) {
        fetcher.fetchMore();
        lastTryFetch = position;
      }
      return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // object is whatever instantiateItem returned; the instanceof check passes over the null it
      // returns for positions past the list.
      if (object instanceof View) {
        container.removeView((View) object);
      }
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      // instantiateItem returns the page view itself as the key, so identity comparison is enough.
      return view == o;
    }
  }

  Context context;

  /**
   * Binds one AppInfo to a page's views and takes clicks on both the action button and the rest of
   * the page; the button label switches between the idle label and the downloading label as
   * download events arrive.
   */
  static class BannerItemHolder implements View.OnClickListener {
    private AppInfo appInfo;
    NetworkImageView icon;
    TextView title;
    TextView subTitle;
    Button installButton;

    BannerItemHolder(View view, AppInfo info, ImageLoader imageLoader) {
      this.appInfo = info;
      this.icon = (NetworkImageView) view.findViewById(ResourceUtil.getId("banner_ad_icon"));
      this.title = (TextView) view.findViewById(ResourceUtil.getId("banner_ad_title"));
      this.subTitle = (TextView) view.findViewById(ResourceUtil.getId("banner_ad_sub_title"));
      this.installButton =
          (Button) view.findViewById(ResourceUtil.getId("banner_ad_action_button"));
      this.installButton.setText("安装");
      this.title.setText(info.title);
      this.subTitle.setText(info.subTitle);
      this.icon.setImageUrl(info.iconUrl, imageLoader);
      this.installButton.setOnClickListener(this);
      view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      final int viewId = v.getId();
      if (ResourceUtil.getId("banner_ad_action_button") == viewId) {
        if (!DownloadManager.shouldDownload((TextView) v, appInfo)) {
          return;
        } else if (AppStateHelper.isInstalled(v.getContext(), appInfo)) {
          return;
        } else {
          installButton.setText("下载中");
          LogHelper.log(v.getContext(), appInfo, LogHelper.AdType.banner, null,
              LogHelper.AdAction.download, null);
          DownloadManager.getInstance().download(appInfo, new DownloadManager.DownloadCallback() {
            @Override
            public void onDownloadFinished(DownloadManager.DownloadInfo data) {
              if (!isSameApp(data.appInfo.downloadUrl)) {
                return;
              }
              installButton.setText("安装");
            }

            @Override
            public void onDownloading(DownloadManager.DownloadInfo data) {
              if (!isSameApp(data.appInfo.downloadUrl)) {
                return;
              }
              installButton.setText("下载中");
            }

            @Override
            public void onDownloadFailed(DownloadManager.DownloadInfo data) {
              if (!isSameApp(data.appInfo.downloadUrl)) {
                return;
              }
              installButton.setText("安装");
            }
          });
        }
      } else {
        Log.d(TAG, "The other click in AdBanner.");
        LogHelper.log(v.getContext(), appInfo, LogHelper.AdType.banner, null,
            LogHelper.AdAction.otherClicks, null);
      }
    }

    /**
     * Exact string match on the download URL; a null or empty URL never matches, which keeps each
     * page's label tied to its own app's download events.
     */
    boolean isSameApp(String appUrl) {
      return !TextUtils.isEmpty(appUrl) && appUrl.equals(appInfo.downloadUrl);
    }
  }

  /**
   * Start delay and repeat interval in milliseconds for the slide timer, taken from the banner
   * config.
   */
  private long delay, period;
  /**
   * Timer tasks run on the Timer's own thread, so page changes are posted through this handler to
   * run on the main thread.
   */
  private Handler uiHandler = new Handler(Looper.getMainLooper());

  private long getDelay() {
    return delay > 0 ? delay : SLIDE_DELAY_TIME;
  }

  private long getPeriod() {
    return period > 0 ? period : SLIDE_DELAY_TIME;
  }

  Timer swipeTimer;
  /**
   * Advances one page with animation; the index only grows, and onPageSelected maps it back onto
   * the real items with modulo.
   */
  Runnable Pager_Scroll = new Runnable() {
    @Override
    public void run() {
      if (adapter.getCount() > 0) {
        int currentItem = containerView.getCurrentItem();
        containerView.setCurrentItem(++currentItem, true);
      }
    }
  };
  /**
   * Used for both the first slide and the interval when the config gives 0 or less.
   */
  private static final long SLIDE_DELAY_TIME = 10000L;

  /**
   * Cancels any running timer before creating a new one, so repeated fetch results or reattachment
   * never leave two timers posting slides. E.g. with config delay 0 and period 5000, the first
   * slide comes after 10000 ms and then one every 5000 ms.
   */
  private void autoSlide() {
    if (swipeTimer != null) {
      swipeTimer.cancel();
    }
    swipeTimer = new Timer();
    swipeTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        uiHandler.post(Pager_Scroll);
      }
    }, getDelay(), getPeriod());
  }
}
