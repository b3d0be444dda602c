/*
 * Shows one interstitial app ad at a time, either inflated through newInstance as a widget or from
 * a layout as a full-screen ad. When inflation finishes, it binds its views, continues after the
 * ad the previous widget showed and starts a Fetcher. fetchCallback collects parsed ads into
 * appInfoList, and update then drops ads already shown, shows the one at position, records the
 * show and sends its impression, or asks for more. An install tap starts a download through
 * DownloadManager, whose callbacks relabel the button, and the widget then fades out and closes by
 * the same path as its close button.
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
import android.view.ViewTreeObserver;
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
import com.brarofen.ads.sdk.loader.DownloadManager.DownloadItem;
import com.brarofen.ads.sdk.loader.DownloadManager.DownloadListener;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.loader.Fetcher.AdFormat;
import com.brarofen.ads.sdk.loader.ShowTimeManager;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.log.LogHelper.AdAction;
import com.brarofen.ads.sdk.log.LogHelper.AdType;
import com.brarofen.ads.sdk.log.LogHelper.RequestStatus;
import com.brarofen.ads.sdk.utils.ImageCache;
import com.brarofen.ads.sdk.utils.NetworkUtils;
import com.brarofen.ads.sdk.utils.ParamsStringRequest;
import com.brarofen.ads.sdk.utils.ConfigPrefs;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.utils.SdkContext;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWidget extends FrameLayout implements View.OnClickListener {
    private static final String TAG = AppWidget.class.getSimpleName();

    /**
     * Shared by all instances: showAdItem stores the index after the shown ad, and the next widget
     * to finish inflating starts there. Values of 0 or less leave position at 0. Example: a widget
     * that showed index 2 makes the next one start at 3.
     */
    private static int nextPosition = -1;

    /**
     * Index into appInfoList of the ad to show; set from nextPosition, moved by the next button,
     * or clamped to the last ad by update.
     */
    private int position;

    private NetworkImageView icon;

    private TextView title;

    private TextView subTitle;

    private TextView description;

    private Button nextButton;

    private Button installButton;

    private View closeButton;

    private ImageLoader imageLoader;

    private RequestQueue requestQueue;

    private Fetcher fetcher;

    /**
     * Position for which fetcher.reload was last requested; starts at 0. update reloads at most
     * once per position, and resolveCount fades the widget out when that reload brings nothing.
     */
    private int lastTryFetch;

    /**
     * Set when the fade animation starts and cleared when it ends; fadeOut returns early while it
     * is set.
     */
    private boolean inFadeOut;

    /**
     * Chooses the widget or full-screen ad type for logs and touch tracking; set from
     * inflatingAsWidget in onFinishInflate and again by newInstance.
     */
    private boolean showAsWidget;

    /** Set while newInstance inflates, so that onFinishInflate already logs as a widget. */
    private static boolean inflatingAsWidget;

    /**
     * Runs for both close buttons and after the fade. When it is null, the context is cast to
     * Activity and finished, so views inflated without newInstance need an Activity context.
     */
    private View.OnClickListener closeButtonClickedListener;

    /**
     * Receives each Fetcher response in two calls. onResult adds what the last resolveCount
     * parsed, so it relies on resolveCount having run first for the same response.
     */
    private Fetcher.ResultHandler fetchCallback = new Fetcher.ResultHandler() {

        private List<AppInfo> pendingAppInfos = new ArrayList<AppInfo>();

        @Override
        public int resolveCount(String response, int start, int size) {
            pendingAppInfos = AppInfo.parseApps(response);
            int count = 0;
            if (pendingAppInfos != null) {
                count = pendingAppInfos.size();
            }

            // An empty reply to the reload that update asked for at this position means no more
            // ads, so the widget fades out and closes. At start both values are 0, so an empty
            // first page also closes it.
            if (count == 0 && position == lastTryFetch) {
                fadeOut();
            }

            return count;
        }

        @Override
        public void onResult(String response, int start, int size) {
            appInfoList.addAll(pendingAppInfos);
            update();
        }
    };

    DownloadListener downloadProgressCallback = new DownloadListener() {
        @Override
        public void onProgress(DownloadItem item) {
            // DownloadManager may report other apps' downloads; only the shown ad's URL, compared
            // ignoring its ad format, changes the button.
            if (!isThisDownload(item.appInfo.downloadUrl)) {
                return;
            }

            installButton.setText("\u4E0B\u8F7D\u4E2D");
            // The first progress report for this ad makes the widget fade out and close.
            fadeOut();
        }

        @Override
        public void onFinished(DownloadItem item) {
            if (!isThisDownload(item.appInfo.downloadUrl)) {
                return;
            }

            // A finished download puts back the label that showAdItem sets.
            installButton.setText("\u7ACB\u5373\u5B89\u88C5");
        }

        @Override
        public void onCancelled(DownloadItem item) {
            if (!isThisDownload(item.appInfo.downloadUrl)) {
                return;
            }

            // A cancelled download also puts back the label that showAdItem sets.
            installButton.setText("\u7ACB\u5373\u5B89\u88C5");
        }
    };

    /**
     * All ads received so far, in arrival order; update removes the ones already shown, and
     * position indexes into what is left.
     */
    private List<AppInfo> appInfoList = new ArrayList<AppInfo>();

    private AppInfo currentAppInfo;

    public AppWidget(Context context) {
        super(context);
    }

    public AppWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Log.d(TAG, "App widget is onFinishInflate");
        // Read here because the logging and touch tracking below need the type before newInstance
        // can set the field.
        showAsWidget = inflatingAsWidget;

        // ResourceUtils must be set up before any of the id lookups below.
        ResourceUtils.init(getContext());
        DownloadManager.getInstance().init(getContext());

        if (!NetworkUtils.isNetworkConnected(getContext())) {
            Toast.makeText(getContext(),
                    ResourceUtils.getStringId("netop_network_error"),
                    Toast.LENGTH_SHORT).show();
        }

        // initialize session id
        LogHelper.createSessionId(getContext());
        // Each inflation opens a new log session and logs a start event before any ad arrives.
        LogHelper.logAdEvent(getContext(), null,
                showAsWidget ? AdType.interstitial_widget : AdType.interstitial_fullscreen,
                RequestStatus.start, null, null);

        icon = (NetworkImageView) findViewById(ResourceUtils.getIdId("app_widget_icon"));
        title = (TextView) findViewById(ResourceUtils.getIdId("app_widget_title"));
        subTitle = (TextView) findViewById(ResourceUtils.getIdId("app_widget_sub_title"));
        description = (TextView) findViewById(ResourceUtils.getIdId("app_widget_description"));
        nextButton = (Button) findViewById(ResourceUtils.getIdId("app_widget_next_button"));
        installButton = (Button) findViewById(ResourceUtils.getIdId("app_widget_install_button"));
        closeButton = findViewById(ResourceUtils.getIdId("app_widget_close_button"));

        // The next button stays hidden, so position moves only through nextPosition and update.
        nextButton.setVisibility(View.GONE);
        findViewById(ResourceUtils.getIdId("app_widget_install_button")).setOnClickListener(this);
        findViewById(ResourceUtils.getIdId("app_widget_close_button")).setOnClickListener(this);
        // A tap on the widget body falls to the last branch of onClick, which opens
        // AdWidgetFragment for the current ad.
        setOnClickListener(this);
        AdTouchListener.attach(this, null,
                showAsWidget ? AdType.interstitial_widget : AdType.interstitial_fullscreen, null, null);
        setFocusable(true);
        setClickable(true);

        if (nextPosition > 0) {
            position = nextPosition;
        }

        // Show records are loaded before the first fetch so that update can filter against them.
        ShowTimeManager.loadRecords(getContext());

        loadData();
    }

    /**
     * Puts back the install label and registers downloadProgressCallback for the current ad again;
     * does nothing before an ad is shown.
     */
    public void refresh() {
        if (currentAppInfo == null) {
            return;
        }

        installButton.setText("\u7ACB\u5373\u5B89\u88C5");
        DownloadManager.getInstance().setListener(currentAppInfo, downloadProgressCallback);
    }

    private void loadData() {
        // The guard builds the queue, image loader and fetcher and requests the first page only
        // once per widget.
        if (requestQueue == null) {
            // Every widget uses the SDK's one request queue.
            requestQueue = SdkContext.getRequestQueue(getContext());
            imageLoader = new ImageLoader(requestQueue, new ImageCache());
            fetcher = new Fetcher(requestQueue, fetchCallback);
            fetcher.setContext(getContext());
            // Requests interstitial ads for the tag stored under current_tag in ConfigPrefs.
            fetcher.setAdFormat(Fetcher.AdFormat.interstitial,
                    ConfigPrefs.getString(getContext(), "current_tag"));
            fetcher.loadNext();
        }
    }

    private void update() {
        // Removes ads already shown. If that leaves nothing, the shown records are cleared and
        // the pages are requested again, so ads repeat only after a full cycle; their arrival
        // updates the widget.
        ShowTimeManager.filterShown(getContext(), AdFormat.interstitial, appInfoList);

        if (appInfoList.isEmpty()) {
            ShowTimeManager.clearRecords(getContext());
            fetcher.loadNext();
            return;
        }

        // Example: with three ads and position 3, the first pass finds no ad, sets lastTryFetch to
        // 3 and reloads. If update then runs with still three ads, the last branch clamps position
        // to 2 and shows that ad again.
        if (appInfoList.size() > position) {
            showAdItem();

            // The position goes into the show event's extra entries.
            Map<String, String> entries = new HashMap<String, String>();
            entries.put("current_position", position + "");
            // The show is recorded and saved at once, so later filtering, in this widget or the
            // next, skips this ad.
            ShowTimeManager.recordShow(currentAppInfo);
            ShowTimeManager.saveRecords(getContext());

            LogHelper
                    .logAdEvent(getContext(), currentAppInfo,
                            showAsWidget ? AdType.interstitial_widget
                                    : AdType.interstitial_fullscreen, RequestStatus.succeedInShow,
                            null, entries);

            // send impression
            requestQueue.add(new ParamsStringRequest(currentAppInfo.impressionUrl, null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {}
                    }, null));
        } else if (position != lastTryFetch) {
            // Remembered so that a second miss at the same position shows the last ad instead of
            // reloading again.
            lastTryFetch = position;
            fetcher.reload();
        } else {
            position = appInfoList.size() - 1;
            showAdItem();
            Log.d(TAG, "Show the last Ad again when no more can be loaded, at position - "
                    + position);
        }
    }

    private void showAdItem() {
        currentAppInfo = appInfoList.get(position);
        if (!showBigPicture()) {
            findViewById(ResourceUtils.getIdId("wdj_app_widget_content_view")).setVisibility(
                    View.VISIBLE);
            findViewById(ResourceUtils.getIdId("app_widget_empty_view")).setVisibility(View.GONE);

            title.setText(currentAppInfo.title);
            AppListAdapter.bindDownloadCount(subTitle, currentAppInfo);
            icon.setImageUrl(currentAppInfo.iconPath, imageLoader);
            // The editor comment is used unless it is empty or contains the text null; otherwise
            // the plain description is shown.
            description.setText(!TextUtils.isEmpty(currentAppInfo.editorComment)
                    && !currentAppInfo.editorComment.contains("null") ? currentAppInfo.editorComment
                    : currentAppInfo.description);

            installButton.setText("\u7ACB\u5373\u5B89\u88C5");
            DownloadManager.getInstance().setListener(currentAppInfo, downloadProgressCallback);
        }

        nextPosition = position + 1;
    }

    /**
     * An ad with creatives is shown as one big picture, the creative that best fits the view; a
     * tap on it opens the confirm screen and its close button closes like the close button.
     */
    private boolean showBigPicture() {
        View bigLayout = findViewById(ResourceUtils.getIdId("wdj_big_interstitial_layout"));
        if (currentAppInfo.creatives == null || currentAppInfo.creatives.length == 0) {
            bigLayout.setVisibility(View.GONE);
            return false;
        }
        findViewById(ResourceUtils.getIdId("wdj_app_widget_content_view")).setVisibility(View.GONE);
        findViewById(ResourceUtils.getIdId("app_widget_empty_view")).setVisibility(View.GONE);
        bigLayout.setVisibility(View.VISIBLE);
        final NetworkImageView bigPicture = (NetworkImageView) findViewById(
                ResourceUtils.getIdId("wdj_ad_interstitial_big_picture"));
        final AppInfo appInfo = currentAppInfo;
        // matchCreativeForView needs the view's size, so the creative is picked after the next
        // layout; requestLayout makes sure one comes even when the size is already set.
        bigPicture.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layouts that come before the view has a size keep the listener
                        // registered. It is removed on the first layout with nonzero width and
                        // height, so the creative is chosen once.
                        if (bigPicture.getWidth() > 0 && bigPicture.getHeight() > 0) {
                            bigPicture.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            bigPicture.setImageUrl(appInfo.matchCreativeForView(bigPicture),
                                    imageLoader);
                        }
                    }
                });
        bigPicture.requestLayout();
        // Its id matches none of the ids that onClick names, so a tap takes the last branch like a
        // tap on the widget.
        bigPicture.setOnClickListener(this);
        findViewById(ResourceUtils.getIdId("wdj_big_interstitial_close_button"))
                .setOnClickListener(this);
        return true;
    }

    private void fadeOut() {
        if (inFadeOut) {
            return;
        }

        // Fades from opaque to clear, starting after 500 ms and lasting 1500 ms, so the widget is
        // gone about 2 seconds after the call.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setStartOffset(500);
        animation.setDuration(1500);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                inFadeOut = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) { /* NOP */}

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
                inFadeOut = false;
                // Closing goes through onClick's close branch, so a close event is logged and then
                // the listener runs or the Activity finishes.
                closeButton.performClick();
            }
        });
        startAnimation(animation);

        // The widget's own body stops taking taps and focus while it fades.
        setFocusable(false);
        setClickable(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (ResourceUtils.getIdId("app_widget_next_button") == id) {
            // Moves to the next ad; update fetches more when position runs past the list.
            position++;
            update();
        } else if (ResourceUtils.getIdId("app_widget_install_button") == id) {
            TextView v = (TextView) view;
            if (DownloadManager.isInstallable(v, currentAppInfo)) {
                // An app that is already downloaded is installed straight away, with no download,
                // log or fade.
                if (AppListAdapter.installIfDownloaded(view.getContext(), currentAppInfo)) {
                    return;
                }

                // Without a network the button keeps its label and the widget stays open.
                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    Toast.makeText(getContext(),
                            ResourceUtils.getStringId("netop_network_error"), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                v.setText("\u4E0B\u8F7D\u4E2D");
                {
                    LogHelper.logAdEvent(view.getContext(), currentAppInfo,
                            showAsWidget ? AdType.interstitial_widget
                                    : AdType.interstitial_fullscreen, null, AdAction.download,
                            null);
                }
                // preload icon
                currentAppInfo.loadIcon(icon);
                // The same callback receives progress for this download, and fadeOut starts
                // closing right away.
                DownloadManager.getInstance().startDownload(currentAppInfo, downloadProgressCallback);
                fadeOut();
            }
        } else if (ResourceUtils.getIdId("app_widget_close_button") == id
                || ResourceUtils.getIdId("wdj_big_interstitial_close_button") == id) {
            {
                LogHelper.logAdEvent(view.getContext(), currentAppInfo,
                        showAsWidget ? AdType.interstitial_widget
                                : AdType.interstitial_fullscreen, null, AdAction.close, null);
            }
            if (closeButtonClickedListener != null) {
                closeButtonClickedListener.onClick(view);
            } else {
                ((Activity) getContext()).finish();
            }
        } else {
            // Until an ad exists at position, taps on the widget do nothing.
            if (appInfoList.size() > position) {
                AdWidgetFragment.show(getContext(), showAsWidget ? AdType.interstitial_widget
                        : AdType.interstitial_fullscreen, currentAppInfo);
            }
        }
    }

    boolean isThisDownload(String downloadUrl) {
        // An empty URL never matches. Otherwise currentAppInfo must be set, which holds once
        // showAdItem has run.
        if (TextUtils.isEmpty(downloadUrl)) {
            return false;
        }
        return AdFormat.compareUrlIgnoreAdFormat(downloadUrl, currentAppInfo.downloadUrl);
    }

    public static AppWidget newInstance(Context context, ViewGroup parent) {
        return newInstance(context, parent, null);
    }

    public static AppWidget newInstance(Context context, ViewGroup parent,
            View.OnClickListener closeButtonClickedListener) {
        ResourceUtils.init(context);
        // The flag is raised only around this inflate call, so AppWidgets inflated elsewhere still
        // read false.
        inflatingAsWidget = true;
        // The layout root must be an AppWidget. attachToRoot is false, so the caller adds the
        // widget to parent.
        AppWidget widget = (AppWidget) LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("wdj_app_widget_view"), parent, false);
        inflatingAsWidget = false;
        widget.closeButtonClickedListener = closeButtonClickedListener;
        widget.showAsWidget = true;
        return widget;
    }
}
