/*
 * Interstitial ad view that shows one app ad at a time, either inflated through newInstance as an
 * embedded widget or from a layout as a full-screen page. onFinishInflate wires the views and
 * starts the first fetch on a shared Volley queue. The fetch callback appends parsed ads to
 * appInfoList and calls update, which shows the ad at position, logs its impression and marks it
 * in AdHistory, or asks for more when position runs past the list. The static nextPosition carries
 * the index after the last shown ad to the next instance, so a new view resumes where the previous
 * one stopped. Install clicks start a download and fade the view out, and the end of the fade
 * clicks the close button.
 */
package com.brarofen.ads.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.brarofen.ads.sdk.AppWallActivity;
import com.brarofen.ads.sdk.loader.AdHistory;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.AppStateHelper;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.BitmapCache;
import com.brarofen.ads.sdk.utils.ConfigUtil;
import com.brarofen.ads.sdk.utils.NetworkUtil;
import com.brarofen.ads.sdk.utils.ResourceUtil;
import com.brarofen.ads.sdk.utils.TextRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWidget extends FrameLayout implements View.OnClickListener {
  private static final String TAG = AppWidget.class.getSimpleName();

  /**
   * Shared by all instances and set to the index after each shown ad; values of 0 or less leave a
   * new instance starting at position 0.
   */
  private static int nextPosition = -1;

  private AppInfo currentAppInfo;

  private Fetcher fetcher;
  private RequestQueue requestQueue;

  /** One request queue serves every widget. */
  private static RequestQueue sharedQueue;

  /** Set while newInstance inflates, so that onFinishInflate already logs as a widget. */
  private static boolean inflatingAsWidget;
  private ImageLoader imageLoader;
  private View closeButton;
  private TextView title;
  private TextView subTitle;
  private TextView description;
  private NetworkImageView icon;
  private Button nextButton;
  private Button installButton;
  /**
   * True from the start of the fade animation to its end; a fadeOut call while it is set does
   * nothing.
   */
  private boolean inFadeOut;

  /**
   * When null, closing finishes the hosting context, which must then be an Activity.
   */
  private View.OnClickListener closeButtonClickedListener;

  public AppWidget(android.content.Context context) {
    super(context);
  }

  public AppWidget(android.content.Context context, android.util.AttributeSet attrs) {
    super(context, attrs);
  }

  public AppWidget(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public static AppWidget newInstance(android.content.Context context, android.view.ViewGroup root) {
    return newInstance(context, root, null);
  }

  /**
   * Inflates against root only for layout params (attachToRoot false), so the caller must add the
   * returned view. The close listener and showAsWidget are set after onFinishInflate has already
   * logged and started loading.
   */
  public static AppWidget newInstance(Context context, ViewGroup root,
      final View.OnClickListener closeButtonClickedListener) {
    ResourceUtil.init(context);
    android.view.LayoutInflater inflater = android.view.LayoutInflater.from(context);
    inflatingAsWidget = true;
    AppWidget widget =
        (AppWidget) inflater
            .inflate(ResourceUtil.getLayoutId("wdj_app_widget_view"), root, false);
    inflatingAsWidget = false;
    widget.closeButtonClickedListener = closeButtonClickedListener;
    widget.showAsWidget = true;
    return widget;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    Log.d(TAG, "App widget is onFinishInflate");
    showAsWidget = inflatingAsWidget;
    ResourceUtil.init(getContext());
    DownloadManager.getInstance();
    DownloadManager.init(getContext());

    if (!NetworkUtil.isNetworkAvailable(getContext())) {
      Toast.makeText(getContext(), ResourceUtil.getString("netop_network_error"),
          Toast.LENGTH_SHORT).show();
    }

    LogHelper.init(getContext());
    LogHelper.log(getContext(), null,
        showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen,
        LogHelper.RequestStatus.start, null, null);

    icon = (NetworkImageView) findViewById(ResourceUtil.getId("app_widget_icon"));
    title = (TextView) findViewById(ResourceUtil.getId("app_widget_title"));
    subTitle = (TextView) findViewById(ResourceUtil.getId("app_widget_sub_title"));
    description = (TextView) findViewById(ResourceUtil.getId("app_widget_description"));
    nextButton = (Button) findViewById(ResourceUtil.getId("app_widget_next_button"));
    installButton = (Button) findViewById(ResourceUtil.getId("app_widget_install_button"));
    closeButton = findViewById(ResourceUtil.getId("app_widget_close_button"));

    // Hidden, though onClick still handles a click on it by stepping position and calling update.
    nextButton.setVisibility(GONE);

    findViewById(ResourceUtil.getId("app_widget_install_button")).setOnClickListener(this);
    findViewById(ResourceUtil.getId("app_widget_close_button")).setOnClickListener(this);
    // The whole view is a click target; clicks that are not on install or close reach the last
    // branch of onClick and open the detail page.
    setOnClickListener(this);

    if (nextPosition > 0) {
      position = nextPosition;
    }

    AdHistory.load(getContext());
    loadData();
  }

  /**
   * Does nothing before the first ad is shown; otherwise resets the install label and rebinds the
   * download callback for the current ad.
   */
  public void refresh() {
    if (currentAppInfo == null) {
      return;
    }
    installButton.setText("立即安装");
    DownloadManager.getInstance().bindCallback(currentAppInfo, downloadProgressCallback);
  }

  private void loadData() {
    // The null check makes this run once per instance; the queue itself is shared by every
    // instance and built on the application context.
    if (requestQueue == null) {
      if (sharedQueue == null) {
        sharedQueue = Volley.newRequestQueue(getContext().getApplicationContext());
      }
      requestQueue = sharedQueue;
      imageLoader = new ImageLoader(requestQueue, new BitmapCache());
      fetcher = new Fetcher(requestQueue, fetchCallback);
      fetcher.setContext(getContext());
      fetcher.setAdFormat(Fetcher.AdFormat.interstitial,
          ConfigUtil.getString(getContext(), "current_tag"));
      fetcher.fetch();
    }
  }

  /**
   * Saves the list, and when it is empty clears the history and fetches again, to show what that
   * brings. If position is in range, the ad is shown and its impression logged. The first time
   * position is out of range, more ads are fetched. If it is out of range at the same position again, the last ad is shown
   * again.
   */
  private void update() {
    AdHistory.save(getContext(), Fetcher.AdFormat.interstitial, appInfoList);
    if (appInfoList.isEmpty()) {
      AdHistory.clear(getContext());
      fetcher.fetch();
      // the answer updates the widget again
      return;
    }

    // E.g. with 3 ads and position 1, ad 1 is shown and nextPosition becomes 2. With position 3,
    // the first pass calls fetchMore and records lastTryFetch = 3; if that reply adds nothing, the
    // view starts fading and the next pass shows ad 2 again.
    if (appInfoList.size() > position) {
      showAdItem();
      Map params = new HashMap();
      params.put("current_position", position + "");
      // The shown mark is committed right away, so it is stored even if the view closes next.
      AdHistory.markShown(currentAppInfo);
      AdHistory.commit(getContext());
      LogHelper.log(getContext(), currentAppInfo,
          showAsWidget ? LogHelper.AdType.interstitial_widget
              : LogHelper.AdType.interstitial_fullscreen, LogHelper.RequestStatus.succeedInShow,
          null, params);
      requestQueue.add(new TextRequest(currentAppInfo.impressionUrl, null,
          new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          //do nothing
        }
      }, null));
    } else if (position != lastTryFetch) {
      lastTryFetch = position;
      fetcher.fetchMore();
    } else {
      position = appInfoList.size() - 1;
      showAdItem();
      Log.d(TAG,
          "Show the last Ad again when no more can be loaded, at position - " + position);
    }
  }

  /**
   * Swaps the empty view for the content view and binds the ad at position, rebinding the download
   * callback so the label follows any download of this ad. The description falls back to summary
   * when empty or when it contains the text null anywhere, e.g. a description of "null" shows the
   * summary.
   */
  private void showAdItem() {
    findViewById(ResourceUtil.getId("wdj_app_widget_content_view")).setVisibility(
        View.VISIBLE);
    findViewById(ResourceUtil.getId("app_widget_empty_view")).setVisibility(View.GONE);
    currentAppInfo = appInfoList.get(position);
    title.setText(currentAppInfo.title);
    AppStateHelper.bindSubTitle(subTitle, currentAppInfo);
    icon.setImageUrl(currentAppInfo.iconUrl, imageLoader);
    description
        .setText(!TextUtils.isEmpty(currentAppInfo.description)
            && !currentAppInfo.description.contains("null") ? currentAppInfo.description
            : currentAppInfo.summary);
    installButton.setText("立即安装");
    DownloadManager.getInstance().bindCallback(currentAppInfo, downloadProgressCallback);
    nextPosition = position + 1;
  }

  /**
   * Fades alpha from 1 to 0 over 1500 ms after a 500 ms offset, so the view is gone about 2 s
   * after the call. At the end it hides the view and clicks the close button, which runs the close
   * branch of onClick: a close is logged and the listener is called or the Activity finished.
   */
  private void fadeOut() {
    if (inFadeOut) {
      return;
    }
    AlphaAnimation anim = new AlphaAnimation(1, 0);
    anim.setInterpolator(new AccelerateInterpolator());
    anim.setStartOffset(500);
    anim.setDuration(1500);
    anim.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        inFadeOut = true;
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        // do nothing
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        AppWidget.this.setVisibility(GONE);
        inFadeOut = false;
        closeButton.performClick();
      }
    });
    startAnimation(anim);
  }

  /**
   * Chooses the logged ad type on every event: interstitial_widget when true,
   * interstitial_fullscreen otherwise.
   */
  private boolean showAsWidget;

  @Override
  public void onClick(final View v) {
    // View ids are resolved by name through ResourceUtil at runtime, so the branches compare
    // against looked-up ids instead of switching on constants.
    final int viewId = v.getId();
    if (ResourceUtil.getId("app_widget_next_button") == viewId) {
      position++;
      update();
    } else if (ResourceUtil.getId("app_widget_install_button") == viewId) {
      TextView view = (TextView) v;
      if (!DownloadManager.shouldDownload(view, currentAppInfo)) {
        return;
      } else if (AppStateHelper.isInstalled(v.getContext(), currentAppInfo)) {
        return;
      } else {
        // Checked after the shouldDownload and installed gates, so the toast only appears when a
        // download would really start.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
          Toast.makeText(getContext(), ResourceUtil.getString("netop_network_error"),
              Toast.LENGTH_SHORT).show();
          return;
        }
        view.setText("下载中");
        LogHelper.log(v.getContext(), currentAppInfo,
            showAsWidget ? LogHelper.AdType.interstitial_widget
                : LogHelper.AdType.interstitial_fullscreen, null, LogHelper.AdAction.download, null);
        DownloadManager.getInstance().download(currentAppInfo, downloadProgressCallback);
        fadeOut();
      }
    } else if (ResourceUtil.getId("app_widget_close_button") == viewId) {
      LogHelper.log(v.getContext(), currentAppInfo,
          showAsWidget ? LogHelper.AdType.interstitial_widget
              : LogHelper.AdType.interstitial_fullscreen, null, LogHelper.AdAction.close, null);
      if (closeButtonClickedListener != null) {
        closeButtonClickedListener.onClick(v);
      } else {
        ((Activity) getContext()).finish();
      }
    } else {
      // Opens the detail page only while position lies inside the list, passing the current ad and
      // the ad type ordinal; NEW_TASK is needed when starting an activity from a context that is
      // not an Activity.
      if (appInfoList.size() > position) {
        Intent intent = new Intent("show_ads_detail");
        intent.putExtra("adType",
            showAsWidget ? LogHelper.AdType.interstitial_widget.ordinal()
                : LogHelper.AdType.interstitial_fullscreen.ordinal());
        intent.setClass(getContext(), AppWallActivity.class);
        intent.putExtra("data_appInfo", currentAppInfo);
        if (!(getContext() instanceof Activity)) {
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
      }
    }
  }

  private int position;
  /**
   * Remembers the position whose out-of-range check last triggered fetchMore; it starts at 0.
   */
  private int lastTryFetch;

  /**
   * An empty result while position equals lastTryFetch means the fetch for this position brought
   * nothing, so the view starts fading out; this also holds on the first fetch, when both are 0.
   * onFetched still calls update afterwards.
   */
  private Fetcher.Callback fetchCallback = new Fetcher.Callback() {
    private List<AppInfo> appInfos = new ArrayList<AppInfo>();

    @Override
    public int parseResponse(String errorMsg, int errorCode, int autoRetriedTimes) {
      appInfos = AppInfo.parseList(errorMsg);
      int count = appInfos != null ? appInfos.size() : 0;
      if (count == 0 && position == lastTryFetch) {
        fadeOut();
      }
      return count;
    }

    @Override
    public void onFetched(String url, int errorCode, int autoRetriedTimes) {
      appInfoList.addAll(appInfos);
      update();
    }
  };

  private List<AppInfo> appInfoList = new ArrayList<AppInfo>();

  /**
   * Shared by install clicks, refresh and showAdItem, and every event is checked against the
   * current ad. Any onDownloading for it also starts the fade-out, so the view closes once its
   * download is running.
   */
  DownloadManager.DownloadCallback downloadProgressCallback = new DownloadManager.DownloadCallback() {
    @Override
    public void onDownloadFinished(DownloadManager.DownloadInfo data) {
      if (!isThisDownload(data.appInfo.downloadUrl)) {
        return;
      }
      installButton.setText("立即安装");
    }

    @Override
    public void onDownloading(DownloadManager.DownloadInfo data) {
      if (!isThisDownload(data.appInfo.downloadUrl)) {
        return;
      }
      installButton.setText("下载中");
      fadeOut();
    }

    @Override
    public void onDownloadFailed(DownloadManager.DownloadInfo data) {
      if (!isThisDownload(data.appInfo.downloadUrl)) {
        return;
      }
      installButton.setText("立即安装");
    }
  };

  /**
   * Uses compareUrlIgnoreAdFormat instead of equals; a null or empty URL never matches. Needs
   * currentAppInfo to be set, which holds once showAdItem has run.
   */
  boolean isThisDownload(String appUrl) {
    return !TextUtils.isEmpty(appUrl)
        && Fetcher.AdFormat.compareUrlIgnoreAdFormat(appUrl, currentAppInfo.downloadUrl);
  }
}
