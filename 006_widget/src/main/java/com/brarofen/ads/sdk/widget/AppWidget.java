package com.brarofen.ads.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.ads.sdk.fragment.AdWidgetFragment;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.loader.a;
import com.brarofen.ads.sdk.loader.b;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.c;
import com.brarofen.ads.sdk.utils.h;
import com.brarofen.ads.sdk.utils.q;
import com.brarofen.ads.sdk.utils.s;
import com.brarofen.ads.sdk.utils.t;
import com.brarofen.ads.sdk.volley.k;
import com.brarofen.ads.sdk.volley.l;
import com.brarofen.ads.sdk.volley.toolbox.NetworkImageView;
import com.brarofen.ads.sdk.volley.toolbox.i;
import com.brarofen.ads.sdk.volley.toolbox.r;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图文广告视图
 * 
 */
public class AppWidget extends FrameLayout implements View.OnClickListener {
  private static final String TAG = AppWidget.class.getSimpleName();
  private i imageLoader;
  private NetworkImageView icon;
  private TextView title;
  private TextView subTitle;
  private TextView description;
  private Button installButton;
  private Button nextButton;
  private int position;
  private static int nextPosition = -1;
  private k requestQueue;
  private boolean inFadeOut;
  private View closeButton;
  private Fetcher fetcher;
  private int lastTryFetch;
  private AppInfo currentAppInfo;
  private String tag_;
  private Fetcher.a fetchCallback = new Fetcher.a() {
    private List<AppInfo> loaded = new ArrayList<AppInfo>();

    @Override
    public int a(String cursor, int limit, int total) {
      loaded = AppInfo.a(cursor);
      int size = loaded != null ? loaded.size() : 0;
      if (size == 0 && position == lastTryFetch) {
        fadeOut();
      }
      return size;
    }

    @Override
    public void b(String cursor, int limit, int total) {
      appInfoList.addAll(loaded);
      update();
    }

    @Override
    public void c(String cursor, int limit, int total) {
      Log.w(TAG, "Loading failed..." + cursor);
    }
  };

  private List<AppInfo> appInfoList = new ArrayList<AppInfo>();

  /**
   * @see AppWidget#newInstance(Context, String, ViewGroup)
   */
  public AppWidget(Context context) {
    super(context);
  }

  /**
   * @see AppWidget#newInstance(Context, String, ViewGroup)
   */
  public AppWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * @see AppWidget#newInstance(Context, String, ViewGroup)
   */
  public AppWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * 获取新的图文广告实例
   * 
   * @param context 上下文
   * @param tag 广告标识
   * @param parent 图文广告显示位置的父容器视图
   */
  public static AppWidget newInstance(Context context, String tag, ViewGroup parent) {
    return newInstance(context, tag, parent, null);
  }

  public static AppWidget newInstance(Context context, String tag, ViewGroup parent, View.OnClickListener onClickListener) { 
    t.a(context);
    q.a(context, "tag", tag);
    inflatingAsWidget = true;
    AppWidget widget =
        (AppWidget)LayoutInflater.from(context).inflate(t.d("wdj_app_widget_view"),
            parent, false);
    inflatingAsWidget = false;
    widget.closeButtonClickedListener = onClickListener;
    widget.showAsWidget = true;
    widget.tag_ = tag;
    return widget;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    Log.d(TAG, "App widget is onFinishInflate");
    showAsWidget = inflatingAsWidget;

    t.a(getContext());
    DownloadManager.a();
    DownloadManager.a(getContext());
    if (!s.a(getContext())) {
      Toast.makeText(getContext(), t.a("netop_network_error"), Toast.LENGTH_SHORT).show();

      if (getContext() instanceof Activity) {
        ((Activity) getContext()).finish();
      }
    }

    findViewById(t.c("app_widget_empty_view")).setVisibility(View.VISIBLE);

    LogHelper.b(getContext());

    LogHelper.a(getContext(),
        null, // AppInfo null
        showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen,
        LogHelper.RequestStatus.start, // active
        // request
        null, // No error
        null); // NO ext info

    icon = (NetworkImageView)findViewById(t.c("app_widget_icon"));
    title = (TextView)findViewById(t.c("app_widget_title"));
    subTitle = (TextView)findViewById(t.c("app_widget_sub_title"));
    description = (TextView)findViewById(t.c("app_widget_description"));
    nextButton = (Button)findViewById(t.c("app_widget_next_button"));
    installButton = (Button)findViewById(t.c("app_widget_install_button"));
    closeButton = (View)findViewById(t.c("app_widget_close_button"));
    nextButton.setVisibility(GONE);
    findViewById(t.c("app_widget_install_button")).setOnClickListener(this);
    findViewById(t.c("app_widget_close_button")).setOnClickListener(this);
    setOnClickListener(this);
    d.a(this, null, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, null, null);
    setFocusable(true);
    setClickable(true);

    if (nextPosition > 0) {
      position = nextPosition;
    }

    a.c(getContext());
    loadData();
  }

  public void refresh() {
    if (currentAppInfo == null) {
      return;
    }
    installButton.setText("立即安装");
    DownloadManager.a().a(currentAppInfo, downloadProgressCallback);
  }

  private void loadData() {
    if (requestQueue == null) {
      requestQueue = r.a(getContext());
      imageLoader = new i(requestQueue, c.b());
      fetcher = new Fetcher(requestQueue, fetchCallback);
      fetcher.a(getContext());
      fetcher.a(Fetcher.AdFormat.interstitial, q.a(getContext(), "tag"));
      fetcher.a();
    }
  }

  private void update() {
    a.a(getContext(), Fetcher.AdFormat.interstitial, appInfoList);
    if (appInfoList.isEmpty()) {
      a.b(getContext());
      fetcher.a();
      return;
    }

    if (appInfoList.size() > position) {
      showAdItem();
    } else if (position != lastTryFetch) {
      lastTryFetch = position;
      fetcher.b();
    } else {
      position = 0;
      showAdItem();
      Log.d(TAG, "End --> Beginning: " + position);
    }
  }

  private void showAdItem() {
    try {
      currentAppInfo = appInfoList.get(position);
    } catch (ArrayIndexOutOfBoundsException e) {
      Log.d(TAG, "size: " + appInfoList.size() + " | index: " + position);
    }

    if (currentAppInfo == null) {
      return;
    }
    boolean bigPic = showBigPicture();
    if (!bigPic) {
      findViewById(t.c("wdj_app_widget_content_view")).setVisibility(View.VISIBLE);
      findViewById(t.c("app_widget_empty_view")).setVisibility(View.GONE);
      title.setText(currentAppInfo.c);
      b.a(subTitle, currentAppInfo);
      icon.setImageUrl(currentAppInfo.f, imageLoader);

      description
          .setText((!TextUtils.isEmpty(currentAppInfo.h) && !currentAppInfo.h.contains("null"))
              ? currentAppInfo.h : currentAppInfo.g);
      installButton.setText("立即安装");
      DownloadManager.a().a(currentAppInfo, downloadProgressCallback);
    }

    Map<String, String> extInfo = new HashMap<String, String>();
    extInfo.put("current_position", position + "");

    a.a(currentAppInfo);
    a.d(getContext());
    LogHelper.a(getContext(),
        currentAppInfo, // AppInfo
        showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen,
        LogHelper.RequestStatus.succeedInShow, null, // No error
        extInfo);

    // report after the dialog shown
    requestQueue.a(new h(currentAppInfo.k, null, new l.b<String>() {
      @Override
      public void a(String response) {
      }
    }, null));

    nextPosition = position + 1;
  }

  private void fadeOut() {
    if (inFadeOut)
      return;
    Animation aa = new AlphaAnimation(1, 0);
    aa.setInterpolator(new AccelerateInterpolator());
    aa.setStartOffset(500);
    aa.setDuration(1500);
    aa.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
        inFadeOut = true;
      }

      public void onAnimationEnd(Animation animation) {
        setVisibility(View.GONE);
        inFadeOut = false;
        closeButton.performClick();
      }

      public void onAnimationRepeat(Animation animation) {
      }
    });
    this.startAnimation(aa);
    setFocusable(false);
    setClickable(false);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (t.c("app_widget_next_button") == id) {
      position++;
      update();
    } else if (t.c("app_widget_install_button") == id) {
      TextView tv = (TextView)v;
      if (DownloadManager.a(tv, currentAppInfo)) {
        if (!b.a(v.getContext(), currentAppInfo)) {
          if (!s.a(getContext())) {
            Toast.makeText(getContext(), t.a("netop_network_error"), Toast.LENGTH_SHORT).show();
            return;
          }

          tv.setText("下载中");
          LogHelper.a(v.getContext(), currentAppInfo, showAsWidget? LogHelper.AdType.interstitial_widget :
                LogHelper.AdType.interstitial_fullscreen, null, LogHelper.AdAction.download,
              null);
          currentAppInfo.a(icon);
          DownloadManager.a().b(currentAppInfo, downloadProgressCallback);
          fadeOut();
        }
      }
    } else if (t.c("app_widget_close_button") == id
        || t.c("wdj_big_interstitial_close_button") == id) {
      LogHelper.a(v.getContext(), currentAppInfo,
          showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, null,
          LogHelper.AdAction.close, null);
      if (closeButtonClickedListener != null) {
        closeButtonClickedListener.onClick(v);
      } else {
        ((Activity)getContext()).finish();
      }
    } else {
      if (appInfoList.size() > position) {
        AdWidgetFragment.a(getContext(), showAsWidget ? LogHelper.AdType.interstitial_widget :
            LogHelper.AdType.interstitial_fullscreen, currentAppInfo);
      }
    }
  }

  DownloadManager.d downloadProgressCallback = new DownloadManager.d() {
    @Override
    public void a(DownloadManager.c task) {
      if (!isThisDownload(task.b_3.e))
        return;
      installButton.setText("立即安装");
    }

    @Override
    public void b(DownloadManager.c task) {
      if (!isThisDownload(task.b_3.e))
        return;
      installButton.setText("下载中");
      AppWidget.this.fadeOut();
    }

    @Override
    public void c(DownloadManager.c task) {
      if (!isThisDownload(task.b_3.e))
        return;
      installButton.setText("立即安装");
    }
  };
  private boolean showAsWidget;

  /** Set while newInstance inflates, so that onFinishInflate already logs as a widget. */
  private static boolean inflatingAsWidget;
  private View.OnClickListener closeButtonClickedListener;

  boolean isThisDownload(String url) {
    return !TextUtils.isEmpty(url) && Fetcher.AdFormat.compareUrlIgnoreAdFormat(url, currentAppInfo.e);
  }

  private NetworkImageView bigPicture;
  private View closeButtonInBigPicture;

  private boolean showBigPicture() {
    if (currentAppInfo != null && currentAppInfo.q != null && currentAppInfo.q.length > 0) {
      findViewById(t.c("wdj_app_widget_content_view")).setVisibility(View.GONE);
      findViewById(t.c("app_widget_empty_view")).setVisibility(View.GONE);
      findViewById(t.c("wdj_big_interstitial_layout")).setVisibility(View.VISIBLE);
      bigPicture = (NetworkImageView) findViewById(t.c("wdj_ad_interstitial_big_picture"));
      bigPicture.setAppInfo(currentAppInfo, imageLoader);
      bigPicture.setOnClickListener(this);
      closeButtonInBigPicture = findViewById(t.c("wdj_big_interstitial_close_button"));
      closeButtonInBigPicture.setOnClickListener(this);
      return true;
    } else {
      findViewById(t.c("wdj_big_interstitial_layout")).setVisibility(View.GONE);
    }
    return false;
  }
}
