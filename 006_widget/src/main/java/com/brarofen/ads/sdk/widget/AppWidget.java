/*
 * Shows one interstitial app ad at a time, either built by newInstance or inflated straight from a
 * layout. onFinishInflate wires the child views, logs a start event, resumes at the static
 * nextPosition and starts fetching. Fetched pages are appended to appInfoList. update drops apps
 * already shown, then shows the item at position, asks for more, or wraps to the start. Showing an
 * item records it, reports an impression and advances nextPosition. Installing starts a download
 * and fades the view out, and the fade ends by clicking close.
 */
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
import com.brarofen.ads.sdk.loader.AppListAdapter;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.loader.ShowTimeManager;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.ImageCache;
import com.brarofen.ads.sdk.utils.NetworkUtils;
import com.brarofen.ads.sdk.utils.ParamsStringRequest;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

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
  private ImageLoader imageLoader;
  private NetworkImageView icon;
  private TextView title;
  private TextView subTitle;
  private TextView description;
  private Button installButton;
  private Button nextButton;
  /**
   * Index into appInfoList of the ad to show; it starts at 0 unless nextPosition moves it.
   */
  private int position;
  /**
   * Static, so every instance shares it: each shown ad sets it to the following index, and a later
   * instance picks it up in onFinishInflate.
   */
  private static int nextPosition = -1;
  private RequestQueue requestQueue;
  private boolean inFadeOut;
  private View closeButton;
  private Fetcher fetcher;
  /**
   * Both this field and position start at 0, so an empty first page counts as an exhausted list at
   * position 0.
   */
  private int lastTryFetch;
  private AppInfo currentAppInfo;
  private String tag_;
  private Fetcher.ResultHandler fetchCallback = new Fetcher.ResultHandler() {
    private List<AppInfo> loaded = new ArrayList<AppInfo>();

    @Override
    public int resolveCount(String cursor, int limit, int total) {
      loaded = AppInfo.parseApps(cursor);
      int size = loaded != null ? loaded.size() : 0;
      // An empty page right after a reload for the current position means nothing is left, so the
      // view fades out and closes. For example, a fresh widget at position 0 that gets an empty
      // first page matches lastTryFetch 0 and fades.
      if (size == 0 && position == lastTryFetch) {
        fadeOut();
      }
      return size;
    }

    @Override
    public void onResult(String cursor, int limit, int total) {
      // Pages accumulate here, and nothing in this callback clears earlier ones.
      appInfoList.addAll(loaded);
      update();
    }

    @Override
    public void onFailed(String cursor, int limit, int total) {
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
    ResourceUtils.init(context);
    // The tag is stored in preferences because loadData reads it from there, and that read also
    // covers views inflated straight from a layout.
    ConfigPrefs.putString(context, "tag", tag);
    // The static flag is raised only around the inflate call, because onFinishInflate runs inside
    // that call before the fields below can be set.
    inflatingAsWidget = true;
    // parent supplies layout params only; the caller must add the returned view itself.
    AppWidget widget =
        (AppWidget)LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("wdj_app_widget_view"),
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
    // Views inflated outside newInstance see false here and log as fullscreen.
    showAsWidget = inflatingAsWidget;

    ResourceUtils.init(getContext());
    DownloadManager.getInstance();
    DownloadManager.init(getContext());
    // With no network, a short message is shown and a hosting Activity is finished; the setup
    // below still runs.
    if (!NetworkUtils.isNetworkConnected(getContext())) {
      Toast.makeText(getContext(), ResourceUtils.getStringId("netop_network_error"), Toast.LENGTH_SHORT).show();

      if (getContext() instanceof Activity) {
        ((Activity) getContext()).finish();
      }
    }

    // The empty view stays visible until showAdItem or showBigPicture hides it.
    findViewById(ResourceUtils.getIdId("app_widget_empty_view")).setVisibility(View.VISIBLE);

    // The session is created before the start event so that the event belongs to it.
    LogHelper.createSessionId(getContext());

    LogHelper.logAdEvent(getContext(),
        null, // AppInfo null
        showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen,
        LogHelper.RequestStatus.start, // active
        // request
        null, // No error
        null); // NO ext info

    icon = (NetworkImageView)findViewById(ResourceUtils.getIdId("app_widget_icon"));
    title = (TextView)findViewById(ResourceUtils.getIdId("app_widget_title"));
    subTitle = (TextView)findViewById(ResourceUtils.getIdId("app_widget_sub_title"));
    description = (TextView)findViewById(ResourceUtils.getIdId("app_widget_description"));
    nextButton = (Button)findViewById(ResourceUtils.getIdId("app_widget_next_button"));
    installButton = (Button)findViewById(ResourceUtils.getIdId("app_widget_install_button"));
    closeButton = (View)findViewById(ResourceUtils.getIdId("app_widget_close_button"));
    // The next button is hidden, so its onClick branch runs only if something else makes it
    // visible.
    nextButton.setVisibility(GONE);
    findViewById(ResourceUtils.getIdId("app_widget_install_button")).setOnClickListener(this);
    findViewById(ResourceUtils.getIdId("app_widget_close_button")).setOnClickListener(this);
    setOnClickListener(this);
    AdTouchListener.attach(this, null, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, null, null);
    setFocusable(true);
    setClickable(true);

    // Values 0 and -1 both leave position at 0; only an ad shown earlier moves it.
    if (nextPosition > 0) {
      position = nextPosition;
    }

    // Records are loaded before fetching because update filters against them.
    ShowTimeManager.loadRecords(getContext());
    loadData();
  }

  public void refresh() {
    // Does nothing until an ad has been shown.
    if (currentAppInfo == null) {
      return;
    }
    installButton.setText("立即安装");
    DownloadManager.getInstance().setListener(currentAppInfo, downloadProgressCallback);
  }

  private void loadData() {
    // The null check on the queue makes this run at most once per instance.
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(getContext());
      imageLoader = new ImageLoader(requestQueue, ImageCache.getInstance());
      fetcher = new Fetcher(requestQueue, fetchCallback);
      fetcher.setContext(getContext());
      fetcher.setAdFormat(Fetcher.AdFormat.interstitial, ConfigPrefs.getString(getContext(), "tag"));
      fetcher.loadNext();
    }
  }

  private void update() {
    // Apps shown before are removed from appInfoList itself, not just skipped.
    ShowTimeManager.filterShown(getContext(), Fetcher.AdFormat.interstitial, appInfoList);
    // If every app has been shown, the records are cleared so that the next page can show those
    // apps again.
    if (appInfoList.isEmpty()) {
      ShowTimeManager.clearRecords(getContext());
      fetcher.loadNext();
      return;
    }

    // Example: with 3 items at position 3, the first pass reloads and stores 3 in lastTryFetch; if
    // the next update still has 3 items, position wraps to 0 and the first ad shows again.
    if (appInfoList.size() > position) {
      showAdItem();
    } else if (position != lastTryFetch) {
      lastTryFetch = position;
      fetcher.reload();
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
    // When the app has creatives, the big-picture layout replaces the text layout, so the text
    // fields and download listener are set only when there are none.
    boolean bigPic = showBigPicture();
    if (!bigPic) {
      findViewById(ResourceUtils.getIdId("wdj_app_widget_content_view")).setVisibility(View.VISIBLE);
      findViewById(ResourceUtils.getIdId("app_widget_empty_view")).setVisibility(View.GONE);
      title.setText(currentAppInfo.title);
      AppListAdapter.bindDownloadCount(subTitle, currentAppInfo);
      icon.setImageUrl(currentAppInfo.iconPath, imageLoader);

      description
          .setText((!TextUtils.isEmpty(currentAppInfo.editorComment) && !currentAppInfo.editorComment.contains("null"))
              ? currentAppInfo.editorComment : currentAppInfo.description);
      installButton.setText("立即安装");
      DownloadManager.getInstance().setListener(currentAppInfo, downloadProgressCallback);
    }

    Map<String, String> extInfo = new HashMap<String, String>();
    extInfo.put("current_position", position + "");

    // Saving right after recording lets filterShown and later instances skip this app.
    ShowTimeManager.recordShow(currentAppInfo);
    ShowTimeManager.saveRecords(getContext());
    LogHelper.logAdEvent(getContext(),
        currentAppInfo, // AppInfo
        showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen,
        LogHelper.RequestStatus.succeedInShow, null, // No error
        extInfo);

    // report after the dialog shown
    requestQueue.add(new ParamsStringRequest(currentAppInfo.impressionUrl, null, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
      }
    }, null));

    // Set even if the view closes right after, so a new instance starts at the next ad.
    nextPosition = position + 1;
  }

  private void fadeOut() {
    // A fade that is already running is not restarted.
    if (inFadeOut)
      return;
    Animation aa = new AlphaAnimation(1, 0);
    aa.setInterpolator(new AccelerateInterpolator());
    // Waits 500 ms, then fades over 1500 ms along an accelerating curve.
    aa.setStartOffset(500);
    aa.setDuration(1500);
    aa.setAnimationListener(new Animation.AnimationListener() {
      public void onAnimationStart(Animation animation) {
        inFadeOut = true;
      }

      public void onAnimationEnd(Animation animation) {
        setVisibility(View.GONE);
        inFadeOut = false;
        // Reuses the close branch of onClick: log the close, then call the caller's listener or
        // finish the Activity.
        closeButton.performClick();
      }

      public void onAnimationRepeat(Animation animation) {
      }
    });
    this.startAnimation(aa);
    // Taps are disabled at once, so the fading view takes no more clicks.
    setFocusable(false);
    setClickable(false);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (ResourceUtils.getIdId("app_widget_next_button") == id) {
      // Moving on re-runs update, which may reload or wrap to 0.
      position++;
      update();
    } else if (ResourceUtils.getIdId("app_widget_install_button") == id) {
      TextView tv = (TextView)v;
      if (DownloadManager.isInstallable(tv, currentAppInfo)) {
        if (!AppListAdapter.installIfDownloaded(v.getContext(), currentAppInfo)) {
          // The network is checked only after the downloaded-file path, so a finished download can
          // still install offline.
          if (!NetworkUtils.isNetworkConnected(getContext())) {
            Toast.makeText(getContext(), ResourceUtils.getStringId("netop_network_error"), Toast.LENGTH_SHORT).show();
            return;
          }

          tv.setText("下载中");
          LogHelper.logAdEvent(v.getContext(), currentAppInfo, showAsWidget? LogHelper.AdType.interstitial_widget :
                LogHelper.AdType.interstitial_fullscreen, null, LogHelper.AdAction.download,
              null);
          currentAppInfo.loadIcon(icon);
          DownloadManager.getInstance().startDownload(currentAppInfo, downloadProgressCallback);
          // Starting a download ends the ad with a fade.
          fadeOut();
        }
      }
    } else if (ResourceUtils.getIdId("app_widget_close_button") == id
        || ResourceUtils.getIdId("wdj_big_interstitial_close_button") == id) {
      // Both the normal close button and the big-picture close button land here.
      LogHelper.logAdEvent(v.getContext(), currentAppInfo,
          showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, null,
          LogHelper.AdAction.close, null);
      if (closeButtonClickedListener != null) {
        // A listener passed to newInstance replaces the default, which casts the context to an
        // Activity and finishes it.
        closeButtonClickedListener.onClick(v);
      } else {
        ((Activity)getContext()).finish();
      }
    } else {
      // Any other click, on the widget body or the big picture, opens the detail view only while
      // position points into the list.
      if (appInfoList.size() > position) {
        AdWidgetFragment.show(getContext(), showAsWidget ? LogHelper.AdType.interstitial_widget :
            LogHelper.AdType.interstitial_fullscreen, currentAppInfo);
      }
    }
  }

  /**
   * Shared by refresh, showAdItem and the install click, so every download event for the current
   * app updates installButton.
   */
  DownloadManager.DownloadListener downloadProgressCallback = new DownloadManager.DownloadListener() {
    @Override
    public void onCancelled(DownloadManager.DownloadItem task) {
      if (!isThisDownload(task.appInfo.downloadUrl))
        return;
      installButton.setText("立即安装");
    }

    @Override
    public void onProgress(DownloadManager.DownloadItem task) {
      if (!isThisDownload(task.appInfo.downloadUrl))
        return;
      installButton.setText("下载中");
      // Progress also fades the view out; fadeOut ignores repeat calls while a fade runs.
      AppWidget.this.fadeOut();
    }

    @Override
    public void onFinished(DownloadManager.DownloadItem task) {
      if (!isThisDownload(task.appInfo.downloadUrl))
        return;
      installButton.setText("立即安装");
    }
  };
  private boolean showAsWidget;

  /** Set while newInstance inflates, so that onFinishInflate already logs as a widget. */
  private static boolean inflatingAsWidget;
  private View.OnClickListener closeButtonClickedListener;

  boolean isThisDownload(String url) {
    // Compares against the current ad, so events for an app shown earlier stop matching once
    // another app is current.
    return !TextUtils.isEmpty(url) && Fetcher.AdFormat.compareUrlIgnoreAdFormat(url, currentAppInfo.downloadUrl);
  }

  private NetworkImageView bigPicture;
  private View closeButtonInBigPicture;

  private boolean showBigPicture() {
    // A non-empty creatives array picks the big-picture layout and hides both the content view and
    // the empty view. Otherwise the big layout is hidden, and false tells showAdItem to fill the
    // text layout.
    if (currentAppInfo != null && currentAppInfo.creatives != null && currentAppInfo.creatives.length > 0) {
      findViewById(ResourceUtils.getIdId("wdj_app_widget_content_view")).setVisibility(View.GONE);
      findViewById(ResourceUtils.getIdId("app_widget_empty_view")).setVisibility(View.GONE);
      findViewById(ResourceUtils.getIdId("wdj_big_interstitial_layout")).setVisibility(View.VISIBLE);
      bigPicture = (NetworkImageView) findViewById(ResourceUtils.getIdId("wdj_ad_interstitial_big_picture"));
      bigPicture.setAppInfo(currentAppInfo, imageLoader);
      bigPicture.setOnClickListener(this);
      closeButtonInBigPicture = findViewById(ResourceUtils.getIdId("wdj_big_interstitial_close_button"));
      closeButtonInBigPicture.setOnClickListener(this);
      return true;
    } else {
      findViewById(ResourceUtils.getIdId("wdj_big_interstitial_layout")).setVisibility(View.GONE);
    }
    return false;
  }
}
