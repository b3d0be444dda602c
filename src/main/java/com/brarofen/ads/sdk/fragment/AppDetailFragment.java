/*
 * Shows the full details of one advertised app: icon, title with an optional featured badge,
 * install count and size, HTML description, a row of screenshots and an install button. Arguments
 * carry the app and ad type, and onCreate tags the app's URLs with the detail format. onCreateView
 * retains the instance and creates a per-view Volley queue and image loader, shared by the icon
 * and every screenshot. It then calls populateViews, which attaches downloadListener to the shared
 * DownloadManager, logs the view and fires the impression request. The listener keeps the install
 * button's label in step with download state.
 */
package com.brarofen.ads.sdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.AppListAdapter;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.loader.Fetcher;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.AutoRotateNetworkImageView;
import com.brarofen.ads.sdk.utils.ImageCache;
import com.brarofen.ads.sdk.utils.ParamsStringRequest;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class AppDetailFragment extends Fragment {

  /**
   * These package-private views are bound in onCreateView, and installButton is also written by
   * downloadListener.
   */
  Button installButton;
  NetworkImageView iconView;
  TextView titleView;
  TextView subTitleView;
  TextView descriptionView;
  private LinearLayout imageGallery;
  private AppInfo appInfo;
  private View rootView;

  protected ImageLoader imageLoader;

  private RequestQueue requestQueue;

  private LogHelper.AdType adType = LogHelper.AdType.list;

  /**
   * Tags the impression and download URLs of the copied app with the detail format, so every
   * request this screen makes uses the tagged URLs.
   */
  public void setAppInfo(AppInfo appInfo) {
    this.appInfo = AppInfo.copy(appInfo);
    applyDetailFormat();
  }

  private void applyDetailFormat() {
    appInfo.impressionUrl =
        Fetcher.AdFormat.tagUrlWithAdFormat(appInfo.impressionUrl, Fetcher.AdFormat.detail);
    appInfo.downloadUrl =
        Fetcher.AdFormat.tagUrlWithAdFormat(appInfo.downloadUrl, Fetcher.AdFormat.detail);
  }

  /**
   * This overload is public, so callers can pass their own bundle, but the bundle must hold
   * "data_appInfo" and "adType" as onCreate expects.
   */
  public static AppDetailFragment newInstance(Bundle args) {
    AppDetailFragment fragment = new AppDetailFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public static AppDetailFragment newInstance(AppInfo appInfo, LogHelper.AdType adType) {
    Bundle args = new Bundle();
    args.putParcelable("data_appInfo", appInfo);
    args.putInt("adType", adType.ordinal());
    return newInstance(args);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle data = getArguments();

    if (data != null) {
      appInfo = data.getParcelable("data_appInfo");
      // A missing "adType" reads as 0 and maps to the first constant.
      adType = LogHelper.AdType.values()[data.getInt("adType")];
      setAppInfo(appInfo);
    }
    if (appInfo == null) {
      getActivity().finish();
      Log.e("AppDetailFragment", "No appInfo provided, close the UI.");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Retaining the instance keeps appInfo and adType across configuration changes, since a
    // retained fragment's onCreate is not called again.
    setRetainInstance(true);
    rootView =
        inflater.inflate(ResourceUtils.getLayoutId("wdj_fragment_ads_detail"),
            null);
    requestQueue = Volley.newRequestQueue(this.getActivity());
    imageLoader = new ImageLoader(requestQueue, new ImageCache());
    iconView =
        (NetworkImageView) rootView.findViewById(ResourceUtils
            .getIdId("app_detail_icon"));
    titleView =
        (TextView) rootView.findViewById(ResourceUtils
            .getIdId("app_detail_app_title"));
    subTitleView =
        (TextView) rootView.findViewById(ResourceUtils
            .getIdId("app_detail_app_sub_title"));
    descriptionView =
        (TextView) rootView.findViewById(ResourceUtils
            .getIdId("app_detail_description_area"));
    installButton =
        (Button) rootView.findViewById(ResourceUtils
            .getIdId("app_detail_install_button"));
    installButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TextView button = (TextView) view;
        // Nothing happens unless DownloadManager.isInstallable accepts the button and app. When it
        // does, the screen closes whether or not a download started.
        if (DownloadManager.isInstallable(button, appInfo)) {
          if (!AppListAdapter.installIfDownloaded(view.getContext(), appInfo)) {
            // Sets the same text that onProgress uses, before the first progress callback arrives.
            button.setText("\u4e0b\u8f7d\u4e2d");
            LogHelper.logAdEvent(getActivity(), appInfo, adType, null,
                LogHelper.AdAction.downloadInDetail, null);
            // Passing downloadListener lets the install button follow this download.
            DownloadManager.getInstance().startDownload(appInfo,
                downloadListener);
          }
          getActivity().onBackPressed();
        }
      }
    });

    populateViews();
    return rootView;
  }

  @Override
  public void onDestroyView() {
    // The queue belongs to this view, so it stops with it.
    requestQueue.stop();
    super.onDestroyView();
  }

  public void populateViews() {
    iconView.setImageUrl(appInfo.iconPath, imageLoader);

    // A featured app gets a drawable at the right end of the title.
    titleView.setText(appInfo.title + " ");
    if (appInfo.featured) {
      titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceUtils
          .getDrawableId("wdj_superior_app_icon"), 0);
    }
    // Built like the confirm widget's subtitle: install count format, two spaces, then the
    // formatted size.
    StringBuilder subTitle = new StringBuilder();
    subTitle.append(String.format(
        getActivity().getString(ResourceUtils
            .getStringId("download_count")), appInfo.installedCount));
    subTitle.append("  ");
    subTitle.append(AppListAdapter.formatSize((double) appInfo.appSize));
    subTitleView.setText(subTitle.toString());

    // Keeps the HTML formatting as a styled Spanned rather than flattening it to a string.
    descriptionView.setText(Html.fromHtml(appInfo.description));

    populateGallery();

    // Must run after the views exist, because the listener writes to installButton.
    DownloadManager.getInstance().setListener(appInfo, downloadListener);

    LogHelper.logAdEvent(getActivity(), appInfo, adType, null, LogHelper.AdAction.viewDetail, null);

    // track impression Url
    requestQueue.add(new ParamsStringRequest(appInfo.impressionUrl, null,
        new Response.Listener<String>() {
          // The impression reply is ignored and no error listener is given.
          @Override
          public void onResponse(String response) {
          }
        }, null));
  }

  /**
   * onProgress writes the same label the click handler sets, while onCancelled and onFinished both
   * restore a second label.
   */
  DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
    @Override
    public void onCancelled(DownloadManager.DownloadItem item) {
      installButton.setText("\u5b89\u88c5");
    }

    @Override
    public void onProgress(DownloadManager.DownloadItem item) {
      installButton.setText("\u4e0b\u8f7d\u4e2d");
    }

    @Override
    public void onFinished(DownloadManager.DownloadItem item) {
      installButton.setText("\u5b89\u88c5");
    }
  };

  /**
   * Each screenshot gets a fixed width and height from dimension resources and a right-hand gap.
   * FIT_XY stretches the image to that box regardless of its aspect ratio.
   */
  private ImageView createScreenshotView(String src) {
    AutoRotateNetworkImageView imageView =
        new AutoRotateNetworkImageView(getActivity());
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(getActivity().getResources()
            .getDimensionPixelSize(
                ResourceUtils.getDimenId("screenshot_width")),
            getActivity().getResources().getDimensionPixelSize(
                ResourceUtils.getDimenId("screenshot_height")));
    // Compute a margin
    int margin =
        getActivity().getResources().getDimensionPixelOffset(
            ResourceUtils.getDimenId("wallpaper_divider_width"));
    params.setMargins(0, 0, margin, 0);
    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    imageView.setLayoutParams(params);
    imageView.setImageUrl(src, imageLoader);
    return imageView;
  }

  private void populateGallery() {
    imageGallery =
        (LinearLayout) rootView.findViewById(ResourceUtils
            .getIdId("app_detail_image_gallery"));
    // Clearing first keeps repeated calls from stacking duplicate screenshots.
    imageGallery.removeAllViews();
    // Null and empty screenshot arrays both hide the gallery.
    if (appInfo.screenshots == null || appInfo.screenshots.length == 0) {
      imageGallery.setVisibility(View.GONE);
      return;
    }
    for (String src : appInfo.screenshots) {
      ImageView imgView = createScreenshotView(src);
      imageGallery.addView(imgView);
    }
  }
}
