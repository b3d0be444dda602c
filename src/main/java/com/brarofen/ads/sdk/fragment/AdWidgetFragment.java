/*
 * Shows a confirmation view for one advertised app and lets the user start its download or dismiss
 * it. The static show method starts the container activity with the app and ad type as extras, and
 * newInstance puts the same two values into fragment arguments. onCreate reads them back and tags
 * the app's impression and download URLs with the confirm format. onCreateView builds a per-view
 * Volley queue and image loader, binds the views and calls populateViews, which logs the display
 * and fires the impression request. Both buttons close the screen through the activity's back
 * handling.
 */
package com.brarofen.ads.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brarofen.ads.sdk.AppWidgetContainerActivity;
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
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class AdWidgetFragment extends Fragment implements View.OnClickListener {
    private NetworkImageView iconView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView descriptionView;
    private Button downloadButton;
    private TextView cancelButton;
    private AppInfo appInfo;
    private View rootView;

    private LogHelper.AdType adType = LogHelper.AdType.list;

    protected ImageLoader imageLoader;

    private RequestQueue requestQueue;

    /**
     * The ad type travels as its ordinal, so the receiver must decode it with values().
     * FLAG_ACTIVITY_NEW_TASK is added only when the context is not an Activity, because starting
     * an activity from any other context needs a task.
     */
    public static void show(Context context, LogHelper.AdType adType, AppInfo appInfo) {
        Intent intent = new Intent("show_ad_widget_to_confirm");
        intent.putExtra("adType", adType.ordinal());
        intent.setClass(context, AppWidgetContainerActivity.class);
        intent.putExtra("data_appInfo", appInfo);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static AdWidgetFragment newInstance(Bundle args) {
        AdWidgetFragment fragment = new AdWidgetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These keys must match the ones onCreate reads: "data_appInfo" for the parcelable and
     * "adType" for the enum ordinal.
     */
    public static AdWidgetFragment newInstance(AppInfo appInfo, LogHelper.AdType adType) {
        Bundle args = new Bundle();
        args.putParcelable("data_appInfo", appInfo);
        args.putInt("adType", adType.ordinal());
        return newInstance(args);
    }

    /**
     * Stores AppInfo.copy of the given app and then rewrites that object's impression and download
     * URLs with the confirm tag before any view uses them.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = AppInfo.copy(appInfo);
        applyConfirmFormat();
    }

    private void applyConfirmFormat() {
        appInfo.impressionUrl =
                Fetcher.AdFormat.tagUrlWithAdFormat(appInfo.impressionUrl, Fetcher.AdFormat.confirm);
        appInfo.downloadUrl =
                Fetcher.AdFormat.tagUrlWithAdFormat(appInfo.downloadUrl, Fetcher.AdFormat.confirm);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        if (data != null) {
            appInfo = data.getParcelable("data_appInfo");
            // getInt returns 0 when the key is absent, so a missing ad type falls back to the
            // first constant. An ordinal beyond the enum's size throws.
            adType = LogHelper.AdType.values()[data.getInt("adType")];
            setAppInfo(appInfo);
        }
        // Finishing the host activity is the only handling for a missing app, and the error is
        // logged after the finish request.
        if (appInfo == null) {
            getActivity().finish();
            Log.e("AdWidgetFragment", "No appInfo provided, close the UI.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated without a parent, because the fragment framework attaches the returned view to
        // the container itself.
        rootView =
                inflater.inflate(ResourceUtils.getLayoutId("wdj_fragment_ad_widget"),
                        null);

        // Each view gets its own queue and image loader, and onDestroyView stops this queue.
        requestQueue = Volley.newRequestQueue(getActivity());
        imageLoader = new ImageLoader(requestQueue, new ImageCache());

        iconView =
                (NetworkImageView) rootView.findViewById(ResourceUtils
                        .getIdId("wdj_ad_widget_icon"));
        titleView =
                (TextView) rootView.findViewById(ResourceUtils
                        .getIdId("wdj_ad_widget_title"));
        subTitleView =
                (TextView) rootView.findViewById(ResourceUtils
                        .getIdId("wdj_ad_widget_sub_title"));

        descriptionView =
                (TextView) rootView.findViewById(ResourceUtils
                        .getIdId("wdj_ad_widget_description"));

        cancelButton =
                (TextView) rootView.findViewById(ResourceUtils
                        .getIdId("wdj_ad_widget_cancel"));
        downloadButton =
                (Button) rootView.findViewById(ResourceUtils
                        .getIdId("wdj_ad_widget_download"));
        // One listener serves both buttons, and onClick tells them apart by id.
        cancelButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        populateViews();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The queue belongs to this view, so it stops with it.
        requestQueue.stop();
        super.onDestroyView();
    }

    /**
     * Requires onCreateView to have bound the views and built the queue, and requires appInfo to
     * be set.
     */
    public void populateViews() {

        iconView.setImageUrl(appInfo.iconPath, imageLoader);

        titleView.setText(getActivity().getString(
                ResourceUtils.getStringId("wdj_ad_confirm_title"),
                appInfo.title));

        // The subtitle is the formatted install count, then two spaces, then the size text from
        // AppListAdapter.formatSize.
        StringBuilder subTitle = new StringBuilder();
        subTitle.append(String.format(getActivity().getString(
                ResourceUtils.getStringId("download_count")),
                appInfo.installedCount));
        subTitle.append("  ");
        subTitle.append(AppListAdapter.formatSize((double) appInfo.appSize));
        subTitleView.setText(subTitle.toString());

        // The editor comment is preferred. When it is empty or contains the text "null" anywhere,
        // the HTML description is rendered and flattened to plain text instead; for example, an
        // editor comment of "null" falls back.
        String description = appInfo.editorComment;
        if (TextUtils.isEmpty(description) || description.contains("null")) {
            description = Html.fromHtml(appInfo.description).toString();
        }
        descriptionView.setText(description);

        // Passes null as this app's listener to the shared DownloadManager, then records that the
        // confirm dialog was shown.
        DownloadManager.getInstance().setListener(appInfo, null);
        LogHelper.logAdEvent(getActivity(), appInfo, adType, null,
                LogHelper.AdAction.showConfirmDialog, null);

        // track impression Url
        requestQueue.add(new ParamsStringRequest(appInfo.impressionUrl,
                null, new Response.Listener<String>() {
                    // The impression reply is ignored and no error listener is passed; only
                    // sending the request matters.
                    @Override
                    public void onResponse(String response) {
                    }
                }, null));
    }

    @Override
    public void onClick(View view) {
        // Ids are looked up by resource name at runtime through ResourceUtils, so they are
        // compared with == rather than in a switch.
        int viewId = view.getId();
        if (ResourceUtils.getIdId("wdj_ad_widget_download") == viewId) {

            // Only when installIfDownloaded returns false is the click logged, the icon reloaded
            // and a download started. When it returns true, none of that happens.
            if (!AppListAdapter.installIfDownloaded(view.getContext(), appInfo)) {
                LogHelper.logAdEvent(getActivity(), appInfo, adType, null,
                        LogHelper.AdAction.downloadInConfirm, null);
                appInfo.loadIcon(iconView);
                DownloadManager.getInstance().startDownload(appInfo, null);
            }
            // The screen closes after a download click whether or not a download began.
            getActivity().onBackPressed();
        } else if (ResourceUtils.getIdId("wdj_ad_widget_cancel") == viewId) {
            getActivity().onBackPressed();
        }
    }
}
