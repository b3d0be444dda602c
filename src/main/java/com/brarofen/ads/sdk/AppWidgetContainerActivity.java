/*
 * Shows either the interstitial AppWidget or, for a confirm intent that carries app info, an
 * AdWidgetFragment in a separate container, with only one of the two visible. The intent is read
 * only at creation, and onResume refreshes the widget while it is on screen.
 */
package com.brarofen.ads.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.brarofen.ads.sdk.fragment.AdWidgetFragment;
import com.brarofen.ads.sdk.loader.AppInfo;
import com.brarofen.ads.sdk.log.LogHelper;
import com.brarofen.ads.sdk.utils.ResourceUtils;
import com.brarofen.ads.sdk.widget.AppWidget;

/** 集成了插屏广告模块。 */
public class AppWidgetContainerActivity extends FragmentActivity {

  private AppWidget interstitialWidget;
  private View widgetContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ResourceUtils.init(this);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(ResourceUtils.getLayoutId("wdj_activity_app_widget_container"));

    interstitialWidget = (AppWidget) findViewById(ResourceUtils.getIdId("wdj_ad_widget_interstitial"));
    widgetContainer = findViewById(ResourceUtils.getIdId("wdj_ad_widget_container"));
    // Hidden first so that only the branch chosen below makes a view visible.
    interstitialWidget.setVisibility(View.GONE);

    // Without a confirm intent, on a first start as on a recreation, the full interstitial widget
    // is shown in place of the fragment container.
    if (!handleIntent(getIntent())) {
      widgetContainer.setVisibility(View.GONE);
      interstitialWidget.setVisibility(View.VISIBLE);
    }
  }

  private boolean handleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("show_ad_widget_to_confirm".equals(action)) {
        interstitialWidget.setVisibility(View.GONE);
        widgetContainer.setVisibility(View.VISIBLE);
        AppInfo appInfo = intent.getParcelableExtra("data_appInfo");
        // A confirm action without app info still returns false, which switches back to the
        // interstitial widget.
        if (appInfo != null) {
          FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
          AdWidgetFragment widget =
              AdWidgetFragment.newInstance(appInfo,
                  LogHelper.AdType.values()[intent.getIntExtra("adType", 0)]);
          // Replaces any fragment already in the container, so a recreated activity gets a fresh
          // fragment for the same intent.
          ft.replace(widgetContainer.getId(), widget, "AdWidgetFragment");
          ft.commitAllowingStateLoss();
          return true;

        }
      }
    }
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refresh your widget data
    if (interstitialWidget != null && interstitialWidget.isShown()) {
      interstitialWidget.refresh();
    }
  }

}
