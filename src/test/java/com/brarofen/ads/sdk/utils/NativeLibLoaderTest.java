/*
 * Builds a zip with libdemo.so under three ABI folders, each file holding its own ABI name, points
 * the package's sourceDir at it and sets Build.CPU_ABI. It then checks which copy NativeLibLoader
 * and NativeLibraryLoader each extract to the cache dir. With CPU_ABI "armeabi-v7a", both
 * "armeabi" and "armeabi-v7a" are prefixes of it, and the file must hold "armeabi-v7a", the longer
 * match.
 */
package com.brarofen.ads.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {

  @Test
  public void aLibraryMissingFromThePathComesFromTheApkForTheLongestMatchingAbi()
      throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File apk = new File(context.getCacheDir().getParentFile(), "app.apk");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
    for (String abi : new String[] {"armeabi", "armeabi-v7a", "x86"}) {
      zip.putNextEntry(new ZipEntry("lib/" + abi + "/libdemo.so"));
      zip.write(abi.getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    zip.close();
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
        .applicationInfo.sourceDir = apk.getPath();
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");

    File extracted = new File(context.getCacheDir(), "libdemo.so");
    for (int i = 0; i < 2; i++) {
      // The copy is deleted before each loader runs, so the second one cannot pass by reading the
      // first one's file.
      extracted.delete();
      try {
        if (i == 0) {
          NativeLibLoader.loadLibrary(context, "demo");
        } else {
          NativeLibraryLoader.loadLibrary(context, "demo");
        }
        // fail throws AssertionError, which is not an Exception, so the catch below lets it
        // through.
        fail("a text file loaded as a library");
      } catch (Exception expected) {
        // the copy is no real library, so System.load refuses it
      }
      assertEquals("armeabi-v7a",
          new String(Files.readAllBytes(extracted.toPath()), StandardCharsets.UTF_8));
    }
  }
}
