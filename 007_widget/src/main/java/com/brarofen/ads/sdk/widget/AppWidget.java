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
import com.brarofen.ads.sdk.utils.h;
import com.brarofen.ads.sdk.utils.p;
import com.brarofen.ads.sdk.utils.r;
import com.brarofen.ads.sdk.utils.s;
import com.brarofen.ads.sdk.volley.k;
import com.brarofen.ads.sdk.volley.l;
import com.brarofen.ads.sdk.volley.toolbox.NetworkImageView;
import com.brarofen.ads.sdk.volley.toolbox.i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interstitial ad view that shows one ad at a time. Setup and the first fetch happen in
 * onFinishInflate, so it must be created from its layout.
 */
public class AppWidget extends FrameLayout implements View.OnClickListener {

	private static final String TAG = AppWidget.class.getSimpleName();

	private NetworkImageView icon;
	private TextView title;
	private TextView subTitle;
	private TextView description;
	private Button nextButton;
	private Button installButton;
	private View closeButton;

	private int position;
	private int lastTryFetch;
	/**
	 * Static, so it is shared by every instance in the process. The next widget continues after
	 * the last ad shown, and only values above 0 are used.
	 */
	private static int nextPosition = -1;
	private k requestQueue;
	private i imageLoader;
	private Fetcher fetcher;
	private View.OnClickListener closeButtonClickedListener;

	private boolean inFadeOut;
	private boolean showAsWidget;

	/** Set while newInstance inflates, so that onFinishInflate already logs as a widget. */
	private static boolean inflatingAsWidget;

	// currently displayed ad
	private AppInfo currentAppInfo;
	private List<AppInfo> appInfoList = new ArrayList<AppInfo>();

	private Fetcher.a fetchCallback = new Fetcher.a() {
		private List<AppInfo> appInfos = new ArrayList<AppInfo>();

		@Override
		public int a(String json, int position, int limit) {
			appInfos = AppInfo.a(json);
			int size = appInfos != null ? appInfos.size() : 0;
			// An empty response for the position already requested means nothing more to show, so
			// the widget fades out and closes. With both fields at 0, an empty first response does
			// this.
			if (size == 0) {
				if (AppWidget.this.position == lastTryFetch) {
					fadeOut();
				}
			}
			return size;
		}

		@Override
		public void b(String json, int position, int limit) {
			// Appends, so positions stay stable across pages.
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
		s.a(context);
		// attachToRoot is false, so the caller adds the view. onFinishInflate runs inside this
		// call, before the fields below are assigned; it reads inflatingAsWidget instead.
		inflatingAsWidget = true;
		AppWidget appWidget = (AppWidget) LayoutInflater.from(context).inflate(s.d("wdj_app_widget_view"), parent, false);
		inflatingAsWidget = false;
		appWidget.closeButtonClickedListener = closeButtonClickedListener;
		appWidget.showAsWidget = true;
		return appWidget;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.d(TAG, "App widget is onFinishInflate");
		showAsWidget = inflatingAsWidget;
		s.a(getContext());
		DownloadManager.a();
		DownloadManager.a(getContext());
		// Only warns; loading still proceeds offline.
		if (!r.a(getContext())) {
			Toast.makeText(getContext(), s.a("netop_network_error"), Toast.LENGTH_SHORT).show();
		}
		LogHelper.b(getContext());
		LogHelper.a(getContext(), null, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, LogHelper.RequestStatus.start, null, null);

		icon = (NetworkImageView) findViewById(s.c("app_widget_icon"));
		title = (TextView) findViewById(s.c("app_widget_title"));
		subTitle = (TextView) findViewById(s.c("app_widget_sub_title"));
		description = (TextView) findViewById(s.c("app_widget_description"));
		nextButton = (Button) findViewById(s.c("app_widget_next_button"));
		installButton = (Button) findViewById(s.c("app_widget_install_button"));
		closeButton = findViewById(s.c("app_widget_close_button"));

		// only one item is shown, so the next button stays hidden
		nextButton.setVisibility(View.GONE);
		findViewById(s.c("app_widget_install_button")).setOnClickListener(this);
		findViewById(s.c("app_widget_close_button")).setOnClickListener(this);
		setOnClickListener(this);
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
		// The null check makes loading run once per instance.
		if (requestQueue == null) {
			requestQueue = com.brarofen.ads.sdk.volley.toolbox.r.a(getContext());
			imageLoader = new i(requestQueue, new com.brarofen.ads.sdk.utils.c());
			fetcher = new Fetcher(requestQueue, fetchCallback);
			fetcher.a(getContext());
			fetcher.a(Fetcher.AdFormat.interstitial, p.a(getContext(), "current_tag"));
			fetcher.a();
		}
	}

	private void update() {
		a.a(getContext(), Fetcher.AdFormat.interstitial, appInfoList);
		if (appInfoList.isEmpty()) {
			a.b(getContext());
			fetcher.a();
		}
		// The ad is shown if loaded. Otherwise one more page is requested per position, and after
		// that the last loaded ad is reused. For example, with 3 ads and position 5 already tried,
		// index 2 is shown.
		if (appInfoList.size() > position) {
			showAdItem();
			Map<String, String> extra = new HashMap<String, String>();
			extra.put("current_position", position + "");
			a.a(currentAppInfo);
			a.d(getContext());
			LogHelper.a(getContext(), currentAppInfo, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, LogHelper.RequestStatus.succeedInShow, null, extra);

			//send report request after showing the ad
			h request = new h(currentAppInfo.k,
                    null, new l.b<String>() {
                @Override
                public void a(String response) {
                    //do nothing
                }
            }, null) ;
			requestQueue.a(request);
		} else if (position != lastTryFetch) {
			lastTryFetch = position;
			fetcher.b();
		} else {
			position = appInfoList.size() - 1;
			showAdItem();
			Log.d(TAG, "Show the last Ad again when no more can be loaded, at position - " + position);
		}
	}

	private void showAdItem() {
		// show content view
		findViewById(s.c("wdj_app_widget_content_view")).setVisibility(View.VISIBLE);
		findViewById(s.c("app_widget_empty_view")).setVisibility(View.GONE);

		currentAppInfo = appInfoList.get(position);
		title.setText(currentAppInfo.c);
		b.a(subTitle, currentAppInfo);
		icon.setImageUrl(currentAppInfo.f, imageLoader);
		// Field h is used unless it is empty or contains "null"; otherwise g is used.
		description.setText(!TextUtils.isEmpty(currentAppInfo.h) && !currentAppInfo.h.contains("null") ? currentAppInfo.h : currentAppInfo.g);
		installButton.setText("立即安装");
		DownloadManager.a().a(currentAppInfo, downloadProgressCallback);
		// The next widget created starts at the following ad.
		nextPosition = position + 1;
	}

	private void fadeOut() {
		if (inFadeOut) {
			return;
		}
		// Starts after 500 ms and lasts 1500 ms, so the view is gone about 2 s after the call.
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setStartOffset(500);
		animation.setDuration(1500);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				inFadeOut = true;
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				setVisibility(View.GONE);
				inFadeOut = false;
				// Routes through the close path, so the close is logged and the listener runs or
				// the activity finishes.
				closeButton.performClick();
			}
		});
		startAnimation(animation);
		// Ignores taps while fading.
		setFocusable(false);
		setClickable(false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (s.c("app_widget_next_button") == id) {
			position++;
			update();
		} else if (s.c("app_widget_install_button") == id) {
			TextView tv = (TextView) v;
			if (DownloadManager.a(tv, currentAppInfo) && !b.a(v.getContext(), currentAppInfo)) {
				if (!r.a(getContext())) {
					Toast.makeText(getContext(), s.a("netop_network_error"), Toast.LENGTH_SHORT).show();
					return;
				}
				tv.setText("下载中");
				LogHelper.a(v.getContext(), currentAppInfo, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, null, LogHelper.AdAction.download, null);
				currentAppInfo.a(icon);
				DownloadManager.a().b(currentAppInfo, downloadProgressCallback);
				fadeOut();
			}
		} else if (s.c("app_widget_close_button") == id) {
			LogHelper.a(v.getContext(), currentAppInfo, showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, null, LogHelper.AdAction.close, null);
			if (closeButtonClickedListener != null) {
				closeButtonClickedListener.onClick(v);
			} else {
				((Activity) getContext()).finish();
			}
		} else if (appInfoList.size() > position) {
			AdWidgetFragment.a(getContext(), showAsWidget ? LogHelper.AdType.interstitial_widget : LogHelper.AdType.interstitial_fullscreen, currentAppInfo);
		}
	}

	DownloadManager.c downloadProgressCallback = new DownloadManager.c() {

		@Override
		public void a(DownloadManager.b event) {
			if (!isThisDownload(event.b.e)) {
				return;
			}
			installButton.setText("立即安装");
		}

		@Override
		public void c(DownloadManager.b event) {
			if (!isThisDownload(event.b.e)) {
				return;
			}
			installButton.setText("立即安装");
		}

		@Override
		public void b(DownloadManager.b event) {
			if (!isThisDownload(event.b.e)) {
				return;
			}
			installButton.setText("下载中");
			fadeOut();
		}

	};

	boolean isThisDownload(String url) {
		// Matches the same ad even when its URL carries a different ad format.
		return !TextUtils.isEmpty(url) && Fetcher.AdFormat.compareUrlIgnoreAdFormat(url, currentAppInfo.e);
	}

}
