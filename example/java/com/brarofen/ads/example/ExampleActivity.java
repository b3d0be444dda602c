/*
 * Builds the host screen in code. onCreate first initialises the SDK, then stacks four buttons
 * above two containers. Each button hands this activity and the fixed tag to one of Ads' show
 * calls. The banner call is given bannerContainer to fill. The widget call returns a view that the
 * click adds to widgetContainer, and the widget's close listener empties that container again.
 * Both containers are fields because the click listeners read them later, after onCreate has
 * assigned them.
 */
package com.brarofen.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brarofen.ads.sdk.Ads;
import com.brarofen.ads.sdk.widget.AppWidget;

/**
 * The example host app: it initialises the SDK with its app id and secret, and has a button for
 * each of the SDK's screens.
 */
public class ExampleActivity extends Activity {

  public static final String APP_ID = "example-app-id";
  public static final String SECRET = "example-secret-key";
  public static final String TAG = "0123456789abcdef0123456789abcdef";

  private FrameLayout widgetContainer;
  private FrameLayout bannerContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("Ads SDK example");
    try {
      // Runs before any button exists, so no show call can reach an SDK that was never
      // initialised. A checked failure is rethrown unchecked, so the activity fails to start
      // instead of running without the SDK.
      Ads.init(this, APP_ID, SECRET);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    addButton(root, "App wall", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Ads.showAppWall(ExampleActivity.this, TAG);
      }
    });
    addButton(root, "Interstitial", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Ads.showAppWidget(ExampleActivity.this, null, TAG, Ads.ShowMode.FULL_SCREEN);
      }
    });
    addButton(root, "Interstitial widget", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The view returned here is added to widgetContainer on the next line. The listener passed
        // along removes it by emptying that container.
        AppWidget widget = Ads.showAppWidget(ExampleActivity.this, widgetContainer, TAG,
            Ads.ShowMode.WIDGET, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                widgetContainer.removeAllViews();
              }
            });
        widgetContainer.addView(widget);
      }
    });
    addButton(root, "Banner", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Ads.showBannerAd(ExampleActivity.this, bannerContainer, TAG);
      }
    });
    bannerContainer = new FrameLayout(this);
    root.addView(bannerContainer, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    widgetContainer = new FrameLayout(this);
    // Height 0 with weight 1 gives the widget container all the vertical space left below the
    // buttons and the banner.
    root.addView(widgetContainer, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
  }

  /**
   * Buttons are appended in call order, so their on-screen order is the order of the addButton
   * calls, all above the two containers.
   */
  private void addButton(LinearLayout root, String text, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(listener);
    root.addView(button);
  }
}
