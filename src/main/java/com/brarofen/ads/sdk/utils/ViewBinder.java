/*
 * Fills one kind of widget in an ad layout from an Ad. Each binder names a view id and a widget
 * class. bindViews walks the container's tree level by level and calls bind on every view matching
 * both, while bindDialog binds the one view a dialog finds by id. Subclasses override either bind
 * overload; the three-argument one receives an extra param, which the binders here read as a
 * Picasso callback or a click listener.
 */
package com.brarofen.ads.sdk.utils;

import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.SharedData;
import com.brarofen.ads.sdk.initsteps.DownloadTracker;
import com.brarofen.ads.sdk.initsteps.InstalledAppTracker;
import com.brarofen.ads.sdk.models.Ad;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public abstract class ViewBinder<TView extends View> {
  private final Class<TView> viewClass;

  /**
   * Two buffers reused across calls: the tree level being checked and the children gathered for
   * the next level.
   */
  private List<View> currentViews = new LinkedList<View>();
  private List<View> nextViews = new LinkedList<View>();

  private void swapBuffers() {
    List<View> tmp = currentViews;
    currentViews = nextViews;
    nextViews = tmp;
  }

  protected ViewBinder(Class<TView> viewClass) {
    assert viewClass != null;
    this.viewClass = viewClass;
  }

  /**
   * Breadth-first over the whole tree, so nested views match too; it binds every match rather than
   * stopping at the first, and returns true if at least one was bound.
   */
  public boolean bindViews(Ad ad, View container, Object param) {
    boolean res = false;
    currentViews.clear();
    currentViews.add(container);

    while (!currentViews.isEmpty()) {
      for (View view : currentViews) {
        if (view instanceof ViewGroup) {
          ViewGroup group = (ViewGroup) view;
          int count = group.getChildCount();
          for (int i = 0; i < count; i++) {
            nextViews.add(group.getChildAt(i));
          }
        }

        if (viewClass.isInstance(view) && view.getId() == getViewId()) {
          res = true;
          bind((TView) view, ad, param);
        }
      }

      // After the swap nextViews holds the level just processed, so clearing it leaves an empty
      // buffer; the loop ends when a level has no children.
      swapBuffers();
      nextViews.clear();
    }

    return res;
  }

  public boolean bindViews(Ad ad, View container) {
    return bindViews(ad, container, null);
  }

  /**
   * Binds at most one view, the one findViewById returns.
   */
  public boolean bindDialog(Ad ad, Dialog dialog) {
    View view = dialog.findViewById(getViewId());
    if (view != null) {
      bind((TView) view, ad, null);
      return true;
    }
    return false;
  }

  public abstract int getViewId();

  /**
   * The default drops param and forwards to the two-argument form, so binders that need no param
   * override only that one.
   */
  protected void bind(TView view, Ad ad, Object param) {
    bind(view, ad);
  }

  protected void bind(TView view, Ad ad) {
  }

  public static final ViewBinder<ImageView> iconBinder = new ViewBinder<ImageView>(ImageView.class) {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_icon;
    }

    @Override
    protected void bind(ImageView view, Ad ad, Object param) {
      if (!TextUtils.isEmpty(ad.iconPath)) {
        // A Picasso Callback passed as param is told when the icon loads or fails.
        if (param instanceof Callback) {
          SharedData.picasso.load(ad.iconPath).into(view, (Callback) param);
        } else {
          SharedData.picasso.load(ad.iconPath).into(view);
        }
      }
    }
  };

  public static final ViewBinder<TextView> titleBinder = new ViewBinder<TextView>(TextView.class) {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_title;
    }

    @Override
    protected void bind(TextView view, Ad ad) {
      view.setText(ad.title);
    }
  };

  /**
   * descriptionOrTaglineBinder, taglineBinder and htmlDescriptionBinder all target the same
   * description id, so a caller picks one per layout.
   */
  public static final ViewBinder<TextView> descriptionOrTaglineBinder =
      new ViewBinder<TextView>(TextView.class) {
        @Override
        public int getViewId() {
          return R.id.wdj_ad_description;
        }

        @Override
        protected void bind(TextView view, Ad ad) {
          // Prefers the editor comment; AdUtils.isEmpty also rejects the text "null".
          if (!AdUtils.isEmpty(ad.editorComment)) {
            view.setText(ad.editorComment);
          } else {
            view.setText(ad.tagline);
          }
        }
      };
  public static final ViewBinder<TextView> taglineBinder =
      new ViewBinder<TextView>(TextView.class) {
        @Override
        public int getViewId() {
          return R.id.wdj_ad_description;
        }

        @Override
        protected void bind(TextView view, Ad ad) {
          // With no tagline, the view keeps whatever text it already had.
          if (!AdUtils.isEmpty(ad.tagline)) {
            view.setText(ad.tagline);
          }
        }
      };

  public static final ViewBinder<TextView> htmlDescriptionBinder =
          new ViewBinder<TextView>(TextView.class) {
        @Override
        public int getViewId() {
          return R.id.wdj_ad_description;
        }

        @Override
        protected void bind(TextView view, Ad ad) {
          view.setText(Html.fromHtml(ad.description));
        }
      };

  public static final ViewBinder<TextView> subTitleBinder = new ViewBinder<TextView>(TextView.class) {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_sub_title;
    }

    @Override
    protected void bind(TextView view, Ad ad) {
      view.setText(buildSubTitle(ad));
    }

    // The size comes first, then the install text built from the install_format string; with no
    // size, only the install text is returned.
    private String buildSubTitle(Ad ad) {
      String res =
          String.format(SharedData.appContext.getResources().getText(R.string.install_format).toString(),
              ad.installedCountStr);
      if (ad.appsize == null) {
        return res;
      } else {
        return String.format("%s %s", formatSize(ad), res);
      }
    }
  };

  /**
   * Picks the unit by powers of 1024 and keeps at most two decimals: 500 gives "500B", 1536 gives
   * "1.5K", 5000000 gives "4.77M", and a null size gives null.
   */
  private static String formatSize(Ad ad) {
    if (ad.appsize == null) {
      return null;
    } else if (ad.appsize.intValue() < 1024f) {  // Bytes
      return String.format("%dB", ad.appsize);
    } else if (ad.appsize.intValue() < 1024f * 1024) {  // Kilobytes
      return String.format("%sK", sizeFormat.format((float) ad.appsize.intValue() / 1024));
    } else if (ad.appsize.intValue() < 1024f * 1024 * 1024) {  // Megabytes
      return String.format("%sM", sizeFormat.format((float) ad.appsize.intValue() / 1024 / 1024));
    } else {  // Gigabytes
      return String.format("%sG", sizeFormat.format((float) ad.appsize.intValue() / 1024 / 1024 / 1024));
    }
  }

  /**
   * Static fields initialise in order, but formatSize runs only when a binder binds, after this is
   * set.
   */
  private static final DecimalFormat sizeFormat = new DecimalFormat("#.##");

  public static final ViewBinder<TextView> sizeBinder = new ViewBinder<TextView>(TextView.class) {
    @Override
    protected void bind(TextView view, Ad ad, Object param) {
      view.setText(formatSize(ad));
    }

    @Override
    public int getViewId() {
      return R.id.wdj_ad_size;
    }
  };

  public static final ViewBinder<TextView> installCountBinder = new ViewBinder<TextView>(TextView.class) {
    @Override
    protected void bind(TextView view, Ad ad, Object param) {
      view.setText(ad.installedCountStr);
    }

    @Override
    public int getViewId() {
      return R.id.wdj_ad_install_count;
    }
  };

  public static final ViewBinder<View> installButtonBinder = new ViewBinder<View>(View.class) {
    @Override
    public int getViewId() {
      return R.id.wdj_ad_install;
    }

    @Override
    protected void bind(View view, Ad ad) {
      // A running download takes precedence over an installed package; either case disables the
      // button, and TextView buttons also get a matching label.
      if (DownloadTracker.downloadingMd5s.contains(ad.md5)) {
        view.setEnabled(false);
        if (view instanceof TextView) {
          ((TextView) view).setText(R.string.downloading);
        }
      } else if (InstalledAppTracker.installedPackages.contains(ad.packageName)) {
        view.setEnabled(false);
        if (view instanceof TextView) {
          ((TextView) view).setText(R.string.installed);
        }
      } else {
        view.setEnabled(true);
        if (view instanceof TextView) {
          ((TextView) view).setText(R.string.install);
        }
      }
    }
  };

  public static final ViewBinder<ImageView> interstitialBannerBinder =
      new ViewBinder<ImageView>(ImageView.class) {
        @Override
        protected void bind(ImageView view, Ad ad, Object param) {
          if (ad.banner != null && ad.banner.length > 0) {
            // param serves as a Picasso callback for the image or as a click listener for the
            // banner; an object implementing both gets both uses.
            if (param instanceof Callback) {
              SharedData.picasso.load(ad.banner[0]).into(view, (Callback) param);
            } else {
              SharedData.picasso.load(ad.banner[0]).into(view);
            }
          }
          if (param instanceof View.OnClickListener) {
            view.setOnClickListener((View.OnClickListener) param);
          }
        }

        @Override
        public int getViewId() {
          return R.id.wdj_ad_interstitial_banner_img;
        }
      };

  public static final ViewBinder<View> clickListenerBinder = new ViewBinder<View>(View.class) {
    @Override
    protected void bind(View view, Ad ad, Object param) {
      // Throws when param is not a listener, so the two-argument bindViews fails if a matching
      // view exists; this binder shares the install id with installButtonBinder.
      if (param instanceof View.OnClickListener) {
        view.setOnClickListener((View.OnClickListener) param);
      } else {
        throw new IllegalArgumentException("param must be OnClickListener");
      }
    }

    @Override
    public int getViewId() {
      return R.id.wdj_ad_install;
    }
  };
}
