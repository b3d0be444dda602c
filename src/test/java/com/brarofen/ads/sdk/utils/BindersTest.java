/*
 * Tests the two sets of binders that write an Ad into views: ViewBinder fills every view with a
 * matching id anywhere under a layout, and AdViewBinder fills the one view found for its id. Both
 * tests bind a fresh Ad from ad() into a layout from layout() and read the results back as text.
 * The installed state is read from the static InstalledAppTracker.installedPackages, so each test
 * adds the package only around the install checks and removes it again afterwards.
 */
package com.brarofen.ads.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarofen.ads.sdk.R;
import com.brarofen.ads.sdk.SharedData;
import com.brarofen.ads.sdk.initsteps.InstalledAppTracker;
import com.brarofen.ads.sdk.models.Ad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindersTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void viewBinderFillsEveryMatchingViewOfTheLayout() {
    SharedData.setup(context);
    // layout() gives one TextView per text id, plus the install Button and the icon ImageView. The
    // nested copy is added last, so findViewById on the outer layout finds the outer views, and
    // the nested check below proves the binder walks the whole tree.
    LinearLayout layout = layout();
    LinearLayout nested = layout();
    layout.addView(nested);
    Ad ad = ad();

    assertTrue(ViewBinder.titleBinder.bindViews(ad, layout));
    assertEquals("Puzzle Garden", text(layout, R.id.wdj_ad_title));
    assertEquals("Puzzle Garden", text(nested, R.id.wdj_ad_title));
    ViewBinder.subTitleBinder.bindViews(ad, layout);
    // The subtitle joins the size, 5 * 1024 * 1024 bytes shown as "5M", with the installed count
    // and its suffix.
    assertEquals("5M 120000次安装", text(layout, R.id.wdj_ad_sub_title));
    ViewBinder.sizeBinder.bindViews(ad, layout);
    assertEquals("5M", text(layout, R.id.wdj_ad_size));
    ViewBinder.descriptionOrTaglineBinder.bindViews(ad, layout);
    // No editorComment is set, so the tagline fills the description.
    assertEquals("Grow a garden", text(layout, R.id.wdj_ad_description));
    ViewBinder.installButtonBinder.bindViews(ad, layout);
    assertEquals("安装", text(layout, R.id.wdj_ad_install));

    InstalledAppTracker.installedPackages.add(ad.packageName);
    ViewBinder.installButtonBinder.bindViews(ad, layout);
    assertEquals("已安装", text(layout, R.id.wdj_ad_install));
    // Once the package is installed, the button shows the other label and is disabled.
    assertFalse(layout.findViewById(R.id.wdj_ad_install).isEnabled());
    InstalledAppTracker.installedPackages.remove(ad.packageName);

    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    };
    ViewBinder.clickListenerBinder.bindViews(ad, layout, listener);
    assertTrue(layout.findViewById(R.id.wdj_ad_install).hasOnClickListeners());
    // A layout without the ids makes bindViews return false, so the boolean tells whether any view
    // was bound.
    assertFalse(ViewBinder.titleBinder.bindViews(ad, new LinearLayout(context)));
  }

  @Test
  public void adViewBinderFillsTheViewOfItsId() {
    SharedData.setup(context);
    LinearLayout layout = layout();
    Ad ad = ad();
    // The literal string "null" has to count as no comment, since the description below still
    // shows the tagline.
    ad.editorComment = "null";

    assertTrue(AdViewBinder.titleBinder.bindView(ad, layout));
    assertEquals("Puzzle Garden", text(layout, R.id.wdj_ad_title));
    AdViewBinder.descriptionBinder.bindView(ad, layout);
    assertEquals("Grow a garden", text(layout, R.id.wdj_ad_description));
    ad.appsize = 1536;
    AdViewBinder.subTitleBinder.bindView(ad, layout);
    // 1536 bytes is 1536 / 1024 = 1.5, shown as "1.5K".
    assertEquals("1.5K 120000次安装", text(layout, R.id.wdj_ad_sub_title));
    InstalledAppTracker.installedPackages.add(ad.packageName);
    AdViewBinder.installBinder.bindView(ad, layout);
    assertEquals("已安装", text(layout, R.id.wdj_ad_install));
    InstalledAppTracker.installedPackages.remove(ad.packageName);
    assertFalse(AdViewBinder.titleBinder.bindView(ad, new LinearLayout(context)));
  }

  private LinearLayout layout() {
    LinearLayout layout = new LinearLayout(context);
    for (int id : new int[] {R.id.wdj_ad_title, R.id.wdj_ad_sub_title, R.id.wdj_ad_size,
        R.id.wdj_ad_description}) {
      TextView view = new TextView(context);
      view.setId(id);
      layout.addView(view);
    }
    Button install = new Button(context);
    install.setId(R.id.wdj_ad_install);
    layout.addView(install);
    ImageView icon = new ImageView(context);
    icon.setId(R.id.wdj_ad_icon);
    layout.addView(icon);
    return layout;
  }

  private static Ad ad() {
    Ad ad = new Ad();
    ad.title = "Puzzle Garden";
    ad.tagline = "Grow a garden";
    ad.packageName = "com.example.puzzlegarden";
    ad.md5 = "0123";
    ad.appsize = 5 * 1024 * 1024;
    ad.installedCountStr = "120000";
    return ad;
  }

  /**
   * The cast throws if the id is missing or the view is not a TextView; the install Button passes
   * because it is a TextView subclass.
   */
  private static String text(View layout, int id) {
    return ((TextView) layout.findViewById(id)).getText().toString();
  }
}
