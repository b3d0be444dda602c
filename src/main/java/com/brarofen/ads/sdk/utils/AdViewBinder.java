/*
 * Fills views inside a container or dialog from an Ad's fields, one binder per view id. bindView
 * and bindDialog find the view by getViewId(), cast it to TView and call bindWithCallback, which
 * by default just calls bindAd. Each static binder fixes an id and overrides bindAd, or, for the
 * icon, bindWithCallback so that a Picasso Callback can be passed. A false result means the layout
 * has no view with that id.
 */
package com.brarofen.ads.sdk.utils;

import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.SharedData;
import com.brarofen.ads.sdk.initsteps.DownloadTracker;
import com.brarofen.ads.sdk.initsteps.InstalledAppTracker;
import com.brarofen.ads.sdk.models.Ad;

import java.text.DecimalFormat;

public abstract class AdViewBinder<TView extends View> {

  public abstract int getViewId();

  /**
   * The cast is unchecked, so a view of the wrong type fails only when the binder's override uses
   * it.
   */
  public boolean bindView(Ad ad, View container) {
    View adView = container.findViewById(getViewId());
    if (adView != null) {
      bindWithCallback((TView) adView, ad, null);
      return true;
    }
    return false;
  }

  public boolean bindDialog(Ad ad, Dialog dialog) {
    View adView = dialog.findViewById(getViewId());
    if (adView != null) {
      bindWithCallback((TView) adView, ad, null);
      return true;
    }
    return false;
  }

  /**
   * The default ignores the callback.
   */
  protected void bindWithCallback(TView adView, Ad ad, Object callback) {
    bindAd(adView, ad);
  }

  protected void bindAd(TView view, Ad ad) {
  }

  public static final AdViewBinder<ImageView> iconBinder = new AdViewBinder<ImageView>() {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_icon;
    }

    @Override
    protected void bindWithCallback(ImageView adView, Ad ad, Object callback) {
      if (!TextUtils.isEmpty(ad.iconPath)) {
        if (callback instanceof Callback) {
          SharedData.picasso.load(ad.iconPath).into(adView, (Callback) callback);
        } else {
          SharedData.picasso.load(ad.iconPath).into(adView);
        }
      }
    }
  };

  public static final AdViewBinder<TextView> titleBinder = new AdViewBinder<TextView>() {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_title;
    }

    @Override
    protected void bindAd(TextView adView, Ad ad) {
      adView.setText(ad.title);
    }
  };

  public static final AdViewBinder<TextView> descriptionBinder = new AdViewBinder<TextView>() {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_description;
    }

    @Override
    protected void bindAd(TextView adView, Ad ad) {
      // editorComment is shown when present; otherwise tagline is shown, whatever it holds.
      if (!AdUtils.isEmpty(ad.editorComment)) {
        adView.setText(ad.editorComment);
      } else {
        adView.setText(ad.tagline);
      }
    }
  };

  public static final AdViewBinder<TextView> taglineBinder = new AdViewBinder<TextView>() {
    @Override
    public int getViewId() {
      // This is the same view id as descriptionBinder, but an empty tagline leaves the existing
      // text in place.
      return R.id.wdj_ad_description;
    }

    @Override
    protected void bindAd(TextView adView, Ad ad) {
      if (!AdUtils.isEmpty(ad.tagline)) {
        adView.setText(ad.tagline);
      }
    }
  };

  public static final AdViewBinder<TextView> htmlDescriptionBinder = new AdViewBinder<TextView>() {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_description;
    }

    @Override
    protected void bindAd(TextView adView, Ad ad) {
      // The description is parsed as HTML, so its markup becomes styled text.
      adView.setText(Html.fromHtml(ad.description));
    }
  };

  public static final AdViewBinder<TextView> subTitleBinder = new AdViewBinder<TextView>() {
    // The thresholds are binary: 1024, 2^20 and 2^30 bytes.
    private final DecimalFormat sizeFormat = new DecimalFormat("#.##");
    private final float KILO = 1024f;
    private final float MEGA = (1 << 20);
    private final float GIGA = (1 << 30);

    @Override
    public int getViewId() {
      return R.id.wdj_ad_sub_title;
    }

    @Override
    protected void bindAd(TextView adView, Ad ad) {
      adView.setText(buildSubTitle(ad));
    }

    // A null appsize yields only the install text. 500 gives "500B …". 1536 gives 1536/1024 = 1.5,
    // so "1.5K …". The "#.##" pattern keeps at most two decimals and drops trailing zeros, so
    // 2097152 gives "2M …".
    private String buildSubTitle(Ad ad) {
      String downloadStr =
          String.format(
              SharedData.appContext.getResources().getText(R.string.install_format)
                  .toString(),
              ad.installedCountStr);
      if (ad.appsize == null) {
        return downloadStr;
      }
      if (ad.appsize.intValue() < KILO) {
        return String.format("%dB %s", ad.appsize, downloadStr);
      } else if (ad.appsize.intValue() < MEGA) {
        return String.format("%sK %s", sizeFormat.format(ad.appsize.intValue() / KILO), downloadStr);
      } else if (ad.appsize.intValue() < GIGA) {
        return String.format("%sM %s", sizeFormat.format(ad.appsize.intValue() / MEGA), downloadStr);
      } else {
        return String.format("%sG %s", sizeFormat.format(ad.appsize.intValue() / GIGA), downloadStr);
      }
    }
  };

  public static final AdViewBinder<View> installBinder = new AdViewBinder<View>() {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_install;
    }

    @Override
    protected void bindAd(View adView, Ad ad) {
      // Downloading is checked first, so an ad that is both downloading and installed shows
      // "downloading". The view is enabled only when neither applies.
      if (DownloadTracker.downloadingMd5s.contains(ad.md5)) {
        adView.setEnabled(false);
        if (adView instanceof TextView) {
          ((TextView) adView).setText(R.string.downloading);
        }
      } else if (InstalledAppTracker.installedPackages.contains(ad.packageName)) {
        adView.setEnabled(false);
        if (adView instanceof TextView) {
          ((TextView) adView).setText(R.string.installed);
        }
      } else {
        adView.setEnabled(true);
        if (adView instanceof TextView) {
          ((TextView) adView).setText(R.string.install);
        }
      }
    }
  };
}
