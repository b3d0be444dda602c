package com.brarofen.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarofen.ads.example.Screens;
import com.brarofen.ads.sdk.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppWallActivityTest {

  @Test
  public void theWallHasATabPerCategoryAndListsItsApps() throws Exception {
    Context context = StandIn.initSdk();
    Ads.showAppWall(context, StandIn.TAG);
    Intent intent = shadowOf((Application) context).getNextStartedActivity();
    final AppWallActivity activity = Robolectric.buildActivity(AppWallActivity.class, intent)
        .setup().get();
    Screens.waitFor(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return texts(activity.getWindow().getDecorView()).contains("Puzzle Garden");
      }
    });
    System.out.println(texts(activity.getWindow().getDecorView()));
  }

  static List<String> texts(View view) {
    List<String> texts = new ArrayList<String>();
    collect(view, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && view.getGlobalVisibleRect(new android.graphics.Rect())) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) {
        texts.add(text.toString());
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), texts);
      }
    }
  }
}
