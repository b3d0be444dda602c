/*
 * Shows one interstitial app ad at a time, either inflated as a widget through newInstance or
 * declared in an activity layout. onFinishInflate finds the child views, logs a start event and
 * sets up the Fetcher. Fetched items are appended to appInfoList and filtered against
 * ShowTimeManager's shown records. The item at position is then bound, recorded as shown, logged
 * and reported to its impression URL. The static nextPosition makes a later instance start one
 * past the ad shown last. Starting a download, or progress on it, fades the view out and then
 * fires the close path.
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

public class AppWidget extends FrameLayout implements View.OnClickListener {

	private static final String TAG = AppWidget.class.getSimpleName();

	private NetworkImageView icon;
	private TextView title;
	private TextView subTitle;
	private TextView description;
	private Button nextButton;
	private Button installButton;
	private View closeButton;

	/**
	 * Index into appInfoList of the ad to show. lastTryFetch is the position that last asked for a
	 * reload, so each position asks at most once in a row.
	 */
	private int position;
	private int lastTryFetch;
	/**
	 * Shared by all instances: set to position + 1 whenever an ad is shown, and read when the next
	 * widget inflates. Both -1 and 0 leave the new widget at position 0.
	 */
	private static int nextPosition = -1;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private Fetcher fetcher;
	private View.OnClickListener closeButtonClickedListener;

	/**
	 * Blocks a second fade while one is running, for example from repeated onProgress events.
	 */
	private boolean inFadeOut;
	private boolean showAsWidget;

	/** Set while newInstance inflates, so that onFinishInflate already logs as a widget. */
	private static boolean inflatingAsWidget;

	// currently displayed ad
	private AppInfo currentAppInfo;
	private List<AppInfo> appInfoList = new ArrayList<AppInfo>();

	private Fetcher.ResultHandler fetchCallback = new Fetcher.ResultHandler() {
		private List<AppInfo> appInfos = new ArrayList<AppInfo>();

		@Override
		public int resolveCount(String json, int position, int limit) {
			appInfos = AppInfo.parseApps(json);
			int size = appInfos != null ? appInfos.size() : 0;
			if (size == 0) {
				// An empty result while position equals lastTryFetch is treated as the end of the
				// ads, so the widget fades out and then closes.
				if (AppWidget.this.position == lastTryFetch) {
					fadeOut();
				}
			}
			return size;
		}

		@Override
		public void onResult(String json, int position, int limit) {
			// Batches are appended, so existing positions keep pointing at the same ads across
			// reloads.
			appInfoList.addAll(appInfos);
			update();
		}
	};

	public AppWidget(Context context) {
		super(context);
	}

	public AppWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static AppWidget newInstance(Context context, ViewGroup parent) {
		return newInstance(context, parent, null);
	}

	public static AppWidget newInstance(Context context, ViewGroup parent, View.OnClickListener closeButtonClickedListener) {
		ResourceUtils.init(context);
		// attachToRoot is false, so the caller adds the view. onFinishInflate runs inside this
		// call, before the fields below are assigned; it reads inflatingAsWidget instead.
		inflatingAsWidget = true;
		AppWidget appWidget = (AppWidget) LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("wdj_app_widget_view"), parent, false);
		inflatingAsWidget = false;
		appWidget.closeButtonClickedListener = closeButtonClickedListener;
		// Set again here so that events after inflation also log as a widget.
		appWidget.showAsWidget = true;
		return appWidget;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.d(TAG, "App widget is onFinishInflate");
		// A widget inflated from another layout leaves inflatingAsWidget false and logs as full
		// screen.
		showAsWidget = inflatingAsWidget;
		ResourceUtils.init(getContext());
		DownloadManager.getInstance();
		DownloadManager.init(getContext());
		// Without a network only a toast is shown; loading still goes ahead.
		if (!NetworkUtils.isNetworkConnected(getContext())) {
			Toast.makeText(getContext(), ResourceUtils.getStringId("netop_network_error"), Toast.LENGTH_SHORT).show();
		}
		LogHelper.createSessionId(getContext());
		LogHelper.logAdEvent(getContext(), null, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, LogHelper.RequestStatus.start, null, null);

		icon = (NetworkImageView) findViewById(ResourceUtils.getIdId("app_widget_icon"));
		title = (TextView) findViewById(ResourceUtils.getIdId("app_widget_title"));
		subTitle = (TextView) findViewById(ResourceUtils.getIdId("app_widget_sub_title"));
		description = (TextView) findViewById(ResourceUtils.getIdId("app_widget_description"));
		nextButton = (Button) findViewById(ResourceUtils.getIdId("app_widget_next_button"));
		installButton = (Button) findViewById(ResourceUtils.getIdId("app_widget_install_button"));
		closeButton = findViewById(ResourceUtils.getIdId("app_widget_close_button"));

		// only one item is shown, so the next button stays hidden
		nextButton.setVisibility(View.GONE);
		findViewById(ResourceUtils.getIdId("app_widget_install_button")).setOnClickListener(this);
		findViewById(ResourceUtils.getIdId("app_widget_close_button")).setOnClickListener(this);
		setOnClickListener(this);
		setFocusable(true);
		setClickable(true);
		if (nextPosition > 0) {
			position = nextPosition;
		}
		// Shown records are loaded before loadData, so update can filter against them.
		ShowTimeManager.loadRecords(getContext());
		loadData();
	}

	public void refresh() {
		if (currentAppInfo == null) {
			return;
		}
		installButton.setText("立即安装");
		DownloadManager.getInstance().setListener(currentAppInfo, downloadProgressCallback);
	}

	private void loadData() {
		// The null check means setup and the first request happen at most once for each instance.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getContext());
			imageLoader = new ImageLoader(requestQueue, new ImageCache());
			fetcher = new Fetcher(requestQueue, fetchCallback);
			fetcher.setContext(getContext());
			fetcher.setAdFormat(Fetcher.AdFormat.interstitial, ConfigPrefs.getString(getContext(), "current_tag"));
			fetcher.loadNext();
		}
	}

	private void update() {
		// Ads already shown are removed first. If that empties the list, the records are cleared
		// and a fresh batch is requested, and this call still continues to the checks below.
		ShowTimeManager.filterShown(getContext(), Fetcher.AdFormat.interstitial, appInfoList);
		if (appInfoList.isEmpty()) {
			ShowTimeManager.clearRecords(getContext());
			fetcher.loadNext();
		}
		// There are three outcomes. A position in range is shown and its impression is sent; the
		// first miss at a position requests a reload; a repeated miss shows the last ad. Example:
		// with 3 items and position 5, the first pass reloads and sets lastTryFetch to 5; if
		// nothing new has arrived by the next update, position becomes 2.
		if (appInfoList.size() > position) {
			showAdItem();
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("current_position", position + "");
			// The record is saved at once, so a widget created later filters this ad out.
			ShowTimeManager.recordShow(currentAppInfo);
			ShowTimeManager.saveRecords(getContext());
			LogHelper.logAdEvent(getContext(), currentAppInfo, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, LogHelper.RequestStatus.succeedInShow, null, extra);

			//send report request after showing the ad
			ParamsStringRequest request = new ParamsStringRequest(currentAppInfo.impressionUrl,
                    null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    //do nothing
                }
            }, null) ;
			requestQueue.add(request);
		} else if (position != lastTryFetch) {
			lastTryFetch = position;
			fetcher.reload();
		} else {
			position = appInfoList.size() - 1;
			showAdItem();
			Log.d(TAG, "Show the last Ad again when no more can be loaded, at position - " + position);
		}
	}

	private void showAdItem() {
		// show content view
		findViewById(ResourceUtils.getIdId("wdj_app_widget_content_view")).setVisibility(View.VISIBLE);
		findViewById(ResourceUtils.getIdId("app_widget_empty_view")).setVisibility(View.GONE);

		// position must be inside appInfoList; update checks the size first or moves position to
		// the last index.
		currentAppInfo = appInfoList.get(position);
		title.setText(currentAppInfo.title);
		AppListAdapter.bindDownloadCount(subTitle, currentAppInfo);
		icon.setImageUrl(currentAppInfo.iconPath, imageLoader);
		// The editor comment is used unless it is empty or contains "null"; otherwise the description.
		description.setText(!TextUtils.isEmpty(currentAppInfo.editorComment) && !currentAppInfo.editorComment.contains("null") ? currentAppInfo.editorComment : currentAppInfo.description);
		installButton.setText("立即安装");
		DownloadManager.getInstance().setListener(currentAppInfo, downloadProgressCallback);
		nextPosition = position + 1;
	}

	/**
	 * The fade waits 500 ms, then fades to transparent over 1500 ms. When it ends, the view is
	 * hidden and the close button is clicked in code, so the close event is logged and the
	 * listener or activity finish runs. The view itself stops taking clicks and focus as soon as
	 * the fade starts.
	 */
	private void fadeOut() {
		if (inFadeOut) {
			return;
		}
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setStartOffset(500);
		animation.setDuration(1500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				inFadeOut = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
				inFadeOut = false;
				closeButton.performClick();
			}
		});
		startAnimation(animation);
		setFocusable(false);
		setClickable(false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (ResourceUtils.getIdId("app_widget_next_button") == id) {
			// This branch is reachable only if the next button is made visible; it moves on one
			// item and runs update again.
			position++;
			update();
		} else if (ResourceUtils.getIdId("app_widget_install_button") == id) {
			TextView tv = (TextView) v;
			// The download needs the button state to allow it and installIfDownloaded to return
			// false. With no network, a toast is shown and nothing is logged or started.
			if (DownloadManager.isInstallable(tv, currentAppInfo) && !AppListAdapter.installIfDownloaded(v.getContext(), currentAppInfo)) {
				if (!NetworkUtils.isNetworkConnected(getContext())) {
					Toast.makeText(getContext(), ResourceUtils.getStringId("netop_network_error"), Toast.LENGTH_SHORT).show();
					return;
				}
				tv.setText("下载中");
				LogHelper.logAdEvent(v.getContext(), currentAppInfo, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, null, LogHelper.AdAction.download, null);
				currentAppInfo.loadIcon(icon);
				DownloadManager.getInstance().startDownload(currentAppInfo, downloadProgressCallback);
				fadeOut();
			}
		} else if (ResourceUtils.getIdId("app_widget_close_button") == id) {
			LogHelper.logAdEvent(v.getContext(), currentAppInfo, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, null, LogHelper.AdAction.close, null);
			// Without a listener the context must be an Activity, which is then finished.
			if (closeButtonClickedListener != null) {
				closeButtonClickedListener.onClick(v);
			} else {
				((Activity) getContext()).finish();
			}
		} else if (appInfoList.size() > position) {
			AdWidgetFragment.show(getContext(), showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, currentAppInfo);
		}
	}

	/**
	 * refresh, showAdItem and the install click all share this listener, and isThisDownload
	 * filters out events for other downloads.
	 */
	DownloadManager.DownloadListener downloadProgressCallback = new DownloadManager.DownloadListener() {

		@Override
		public void onCancelled(DownloadManager.DownloadItem event) {
			if (!isThisDownload(event.appInfo.downloadUrl)) {
				return;
			}
			installButton.setText("立即安装");
		}

		@Override
		public void onFinished(DownloadManager.DownloadItem event) {
			if (!isThisDownload(event.appInfo.downloadUrl)) {
				return;
			}
			installButton.setText("立即安装");
		}

		@Override
		public void onProgress(DownloadManager.DownloadItem event) {
			if (!isThisDownload(event.appInfo.downloadUrl)) {
				return;
			}
			installButton.setText("下载中");
			// Any progress on the current ad's download also fades the widget out; inFadeOut stops
			// repeated events from restarting the fade.
			fadeOut();
		}

	};

	boolean isThisDownload(String url) {
		// This goes through compareUrlIgnoreAdFormat rather than String.equals, and an empty or
		// null event URL never matches.
		return !TextUtils.isEmpty(url) && Fetcher.AdFormat.compareUrlIgnoreAdFormat(url, currentAppInfo.downloadUrl);
	}

}
