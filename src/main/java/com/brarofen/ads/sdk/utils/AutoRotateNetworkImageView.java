/*
 * Fits screenshots into a portrait box: a bitmap wider than it is tall is turned 90 degrees before
 * it is shown, and any other bitmap is shown as given.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A screenshot view with a portrait box: a landscape screenshot is turned upright to fill it.
 */
public class AutoRotateNetworkImageView extends NetworkImageView {

  public AutoRotateNetworkImageView(Context context) {
    super(context);
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    // Square and portrait bitmaps are left alone, and null passes straight through to the
    // superclass.
    if (bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
      Matrix matrix = new Matrix();
      // Turned 90 degrees clockwise: for example, 1280x720 becomes 720x1280. The final true
      // filters the rotated pixels, and each landscape bitmap gets a new copy.
      matrix.postRotate(90);
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
          true);
    }
    super.setImageBitmap(bitmap);
  }
}
