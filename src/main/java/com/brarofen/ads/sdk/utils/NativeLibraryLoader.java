/*
 * Loads a native library by name, first with System.loadLibrary. If that fails, it extracts the
 * matching .so for the device's ABI from the app's own APK into the cache directory and loads it
 * by path. Any failure of the fallback is wrapped in LibraryLoadException.
 */
package com.brarofen.ads.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibraryLoader {

  @SuppressWarnings("serial")
  private static class LibraryLoadException extends Exception {

    public LibraryLoadException(String detailMessage, Throwable ex) {
      super(detailMessage, ex);
    }

  }

  /**
   * libName has no "lib" prefix or ".so" suffix: "foo" tries System.loadLibrary("foo"), then looks
   * for libfoo.so in the APK.
   */
  public static void loadLibrary(Context context, String libName) throws LibraryLoadException {
    try {
      System.loadLibrary(libName);
    } catch (UnsatisfiedLinkError e) {
      try {
        loadBundledLibrary(context, "lib" + libName + ".so");
      } catch (Exception e1) {
        throw new LibraryLoadException("load library failed & hack library failed too", e1);
      }
    }
  }

  // Extracts the library for the device ABI from the APK into the cache dir and loads it.
  private static void loadBundledLibrary(Context context, String soname)
      throws LibraryLoadException {
    try {
      String sourceApkPath =
          context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
      ZipFile sourceApkFile = new ZipFile(sourceApkPath);
      try {
        List<String> abis = new ArrayList<String>();
        // This matches entries of the form lib/<abi>/<soname> whose abi is a prefix of
        // Build.CPU_ABI; a CPU_ABI of "armeabi-v7a" matches both "armeabi" and "armeabi-v7a".
        for (Enumeration<? extends ZipEntry> zipEnts = sourceApkFile.entries(); zipEnts
            .hasMoreElements();) {
          String entName = zipEnts.nextElement().getName();
          String[] sp = entName.split("/");
          if (sp.length == 3 && "lib".equals(sp[0]) && soname.equals(sp[2])
              && Build.CPU_ABI.startsWith(sp[1])) {
            abis.add(sp[1]);
          }
        }
        // Sorting by length makes the last element the longest matching prefix, so "armeabi-v7a"
        // wins over "armeabi".
        Collections.sort(abis, new Comparator<String>() {
          @Override
          public int compare(String a, String b) {
            return a.length() - b.length();
          }
        });
        if (abis.size() == 0) {
          throw new Exception("no right abi found");
        }
        String abi = abis.get(abis.size() - 1);
        File outSo = new File(context.getCacheDir(), soname);
        String entryName = "lib/" + abi + '/' + soname;
        ZipEntry zipEntry = sourceApkFile.getEntry(entryName);
        InputStream inStream = sourceApkFile.getInputStream(zipEntry);
        try {
          IoUtils.copyToFile(inStream, outSo);
        } finally {
          IoUtils.closeQuietly(inStream);
        }
        // System.load takes an absolute path, since the cache directory is not on the library
        // search path.
        System.load(outSo.getAbsolutePath());
      } finally {
        IoUtils.closeQuietly(sourceApkFile);
      }
    } catch (PackageManager.NameNotFoundException e) {
      throw new LibraryLoadException("get apk path failed", e);
    } catch (IOException e) {
      throw new LibraryLoadException("copy native so failed", e);
    } catch (Throwable e) {
      throw new LibraryLoadException("wtf?", e);
    }
  }

}
