package com.brarofen.ads.sdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarofen.ads.sdk.fragment.AdWidgetFragment;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.c;
import com.brarofen.ads.sdk.utils.h;
import com.brarofen.ads.sdk.utils.t;
import com.brarofen.ads.sdk.volley.k;
import com.brarofen.ads.sdk.volley.l;
import com.brarofen.ads.sdk.volley.toolbox.NetworkImageView;
import com.brarofen.ads.sdk.volley.toolbox.i;
import com.brarofen.ads.sdk.volley.toolbox.r;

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
  private List<AppInfo> bannerInfos = new ArrayList<AppInfo>();
  private Context context;
  private i imageLoader;
  private k requestQueue;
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

  private Fetcher.a fetchCallback = new Fetcher.a() {
    private List<AppInfo> loaded = new ArrayList<AppInfo>();

    @Override
    public int a(String cursor, int limit, int total) {
      loaded = AppInfo.a(cursor);
      return loaded != null ? loaded.size() : 0;
    }

    @Override
    public void b(String cursor, int limit, int total) {
      if (adapter != null) {
        update(loaded, limit == 0);
      }
    }

    @Override
    public void c(String cursor, int limit, int total) {
      Log.w(TAG, "Loading failed..." + cursor);
    }
  };

  private void update(List<AppInfo> appInfos, boolean isFirst) {
    containerView.setVisibility(View.VISIBLE);
    if (isFirst) {
      bannerInfos.clear();
    }
    bannerInfos.addAll(appInfos);
    adapter.a(bannerInfos, t.d("wdj_ad_banner_item_layout"));
  }

  private void init() {
    t.a(context);
    DownloadManager.a();
    DownloadManager.a(context);
    com.brarofen.ads.sdk.a.a.c config = com.brarofen.ads.sdk.a.a.c(context, tag_);
    delay = config.b;
    period = config.c;
    requestQueue = r.a(context);
    imageLoader = new i(requestQueue, c.b());
    fetcher = new Fetcher(requestQueue, fetchCallback);
    fetcher.a(URL);
    fetcher.a(context);
    fetcher.a(Fetcher.AdFormat.banner, tag_);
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
    fetcher.a();
    return containerView;
  }

  private void inflate(Context context, ViewGroup container) {
    containerView = (ScrollBannerView)LayoutInflater.from(context).inflate(
        t.d("wdj_ad_banner_layout"), null);
    containerView.setTickTime((int)getDelay(), (int)getPeriod());
    adapter = new BannerAdapter(containerView);
    containerView.setScrollBannerAdapter(adapter);
    d.a(containerView, null, LogHelper.AdType.banner, null, tag_);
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

  private long getDelay() {
    return delay > MIN_TICK_TIME ? delay : SLIDE_DELAY_TIME;
  }

  private long getPeriod() {
    return period > MIN_TICK_TIME ? period : SLIDE_DELAY_TIME;
  }

  class BannerAdapter extends ScrollBannerView.a {
    public BannerAdapter(ScrollBannerView contentView) {
      super(contentView);
    }

    @Override
    protected void a(int position, AppInfo app) {
      if (app == null) {
        return;
      }

      LogHelper.a(context, app, LogHelper.AdType.banner, LogHelper.RequestStatus.succeedInShow, null,
          null);

      // report
      requestQueue.a(new h(app.k, null, new l.b<String>() {
        @Override
        public void a(String response) {
        }
      }, null));

      if (position == bannerInfos.size() - 1 && position != lastTryFetch) {
        fetcher.b();
        lastTryFetch = position;
      }
    }

    @Override
    protected void a(View convertView, int position, AppInfo app) {
      new ItemHolder(convertView, app, imageLoader);
    }
  }

  class ItemHolder implements View.OnClickListener {
    NetworkImageView icon;
    TextView title;
    TextView subTitle;
    Button button;
    private AppInfo info;

    ItemHolder(View parent, AppInfo app, i imageLoader) {
      info = app;
      icon = (NetworkImageView)parent.findViewById(t.c("banner_ad_icon"));
      title = (TextView)parent.findViewById(t.c("banner_ad_title"));
      subTitle = (TextView)parent.findViewById(t.c("banner_ad_sub_title"));
      button = (Button)parent.findViewById(t.c("banner_ad_action_button"));
      button.setText("安装");
      title.setText(app.c);
      subTitle.setText(app.d);
      icon.setImageUrl(app.f, imageLoader);
      button.setOnClickListener(this);
      parent.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      if (t.c("banner_ad_action_button") == v.getId()) {
        if (DownloadManager.a((TextView)v, info)) {
          if (!com.brarofen.ads.sdk.loader.b.a(v.getContext(), info)) {
            button.setText("下载中");
            LogHelper.a(v.getContext(), info, LogHelper.AdType.banner, null, LogHelper.AdAction.download,
                null);
            info.a(icon);
            DownloadManager.a().b(info, new DownloadManager.d() {
              @Override
              public void a(DownloadManager.c task) {
                if (!isThisDownload(task.b_3.e))
                  return;
                button.setText("安装");
              }

              @Override
              public void b(DownloadManager.c task) {
                if (!isThisDownload(task.b_3.e))
                  return;
                button.setText("下载中");
              }

              @Override
              public void c(DownloadManager.c task) {
                if (!isThisDownload(task.b_3.e))
                  return;
                button.setText("安装");
              }
            });
            containerView.scrollToNext();
          }
        }
      } else {
        Log.d(TAG, "The other click in AdBanner.");
        AdWidgetFragment.a(v.getContext(), LogHelper.AdType.banner, info);
        LogHelper.a(v.getContext(), info, LogHelper.AdType.banner, null, LogHelper.AdAction.otherClicks, null);
      }
    }

    boolean isThisDownload(String url) {
      return !TextUtils.isEmpty(url) && url.equals(info.e);
    }
  }
}
