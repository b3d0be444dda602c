/*
 * Hosts the tabbed app wall and the ad detail and confirm screens in one fragment container. Each
 * incoming intent, at creation and through onNewIntent, goes to handleIntent. handleIntent picks a
 * fragment from the intent's action and from the app info carried in the intent or found through
 * its bidId. When that commits nothing on a fresh start, the activity opens a new log session and
 * shows the tabbed list instead.
 */
package com.brarofen.ads.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.brarofen.ads.sdk.fragment.AdWidgetFragment;
import com.brarofen.ads.sdk.fragment.AppDetailFragment;
import com.brarofen.ads.sdk.fragment.TabsFragment;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.loader.DownloadManager;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.NetworkUtils;
import com.brarofen.ads.sdk.utils.ResourceUtils;

/** 集成了广告墙核心模块。 */
public class AppWallActivity extends FragmentActivity {

  private View container;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("AppWallActivity", "AppWallActivity created.");
    ResourceUtils.init(this);

    // Must come before setContentView, which Android requires for window features.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(ResourceUtils.getLayoutId("wdj_activity_app_wall"));

    findViewById(ResourceUtils.getIdId("wdj_ads_title_bar"))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });

    // Only warns; loading continues without a connection.
    if (!NetworkUtils.isNetworkConnected(this)) {
      Toast.makeText(this, ResourceUtils.getStringId("netop_network_error"), Toast.LENGTH_SHORT)
          .show();
    }
    DownloadManager.getInstance();
    DownloadManager.init(this);
    container = findViewById(ResourceUtils.getIdId("container"));
    // handleIntent runs on every creation. The tab list is added only when handleIntent committed
    // nothing and there is no saved state, because restored fragments come back on their own.
    if (!handleIntent(getIntent()) && savedInstanceState == null) {
      LogHelper.createSessionId(this);
      LogHelper.logAdEvent(this, null, LogHelper.AdType.list, LogHelper.RequestStatus.start, null,
          null);
      Bundle arguments = new Bundle();
      // Null when the wall was opened without a tag.
      arguments.putString("tag", getIntent().getStringExtra("tag"));
      TabsFragment adWallFragment = new TabsFragment();
      adWallFragment.setArguments(arguments);

      getSupportFragmentManager().beginTransaction()
          .replace(ResourceUtils.getIdId("container"), adWallFragment, "ad-wall-tab-fragments")
          .commit();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.d("AppWallActivity", "AppWallActivity onNewIntent.");
    // The new intent is not stored with setIntent, so getIntent still returns the launch intent.
    handleIntent(intent);
    super.onNewIntent(intent);
  }

  private boolean handleIntent(Intent intent) {
    Log.d("AppWallActivity", "AppWallActivity handleIntent.");
    if (intent != null) {
      String action = intent.getAction();
      int bidId = intent.getIntExtra("bidId", -1);
      AppInfo appInfo = intent.getParcelableExtra("data_appInfo");
      // Falls back to DownloadManager when no app info was sent; a missing bidId looks up -1.
      if (appInfo == null) appInfo = DownloadManager.getInstance().getAppInfo(bidId);

      if (appInfo != null) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if ("show_ads_detail".equals(action)) {
          AppDetailFragment appDetailFragment =
              (AppDetailFragment) fragmentManager.findFragmentByTag("AppDetailFragment");
          if (appDetailFragment == null) {
            appDetailFragment =
                AppDetailFragment.newInstance(appInfo,
                    LogHelper.AdType.values()[intent.getIntExtra("adType", 0)]);
          } else {
            appDetailFragment.setAppInfo(appInfo);
          }


          Fragment f = fragmentManager.findFragmentByTag("ads_AppListFragment");
          // Over a visible list, the detail is pushed onto the back stack so that Back returns to
          // the list. A detail already visible is refilled in place, leaving the transaction
          // empty. Otherwise the container is replaced outright.
          if (f != null && f.isVisible()) {
            ft.replace(ResourceUtils.getIdId("container"), appDetailFragment,
                "AppDetailFragment").addToBackStack("");

          } else if (appDetailFragment.isVisible()) {
            appDetailFragment.populateViews();
          } else {
            ft.replace(ResourceUtils.getIdId("container"), appDetailFragment,
                "AppDetailFragment");
          }
        } else if ("show_ad_widget_to_confirm".equals(action)) {
          AdWidgetFragment widget =
              AdWidgetFragment.newInstance(appInfo,
                  LogHelper.AdType.values()[intent.getIntExtra("adType", 0)]);
          ft.replace(ResourceUtils.getIdId("container"), widget, "AdWidgetFragment");
        }
        // Returns true only when a fragment change was committed, so the in-place refill reports
        // false. commitAllowingStateLoss lets a commit that arrives after the state was saved go
        // through instead of throwing.
        if (!ft.isEmpty()) {
          ft.commitAllowingStateLoss();
          return true;
        }
      }
    }
    return false;
  }
}
