/*
 * Loads a native library, first through the system loader and otherwise by extracting the `.so`
 * from the installed apk and loading it by absolute path. `loadLibrary` tries `System.loadLibrary`
 * and, only on `UnsatisfiedLinkError`, calls `loadHackedLibrary`. That method scans the apk's zip
 * entries for the matching ABI, copies the chosen entry into the cache directory and calls
 * `System.load` on the copy.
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

public class NativeLibLoader {

  private static class LibraryLoadException extends Exception {
    public LibraryLoadException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Tries the system loader first. On UnsatisfiedLinkError it extracts lib<name>.so from the app's
   * own apk.
   */
  public static void loadLibrary(Context context, String libName) throws LibraryLoadException {
    try {
      // Takes the bare name, without the "lib" prefix or ".so" suffix, which the fallback adds
      // itself.
      System.loadLibrary(libName);
    } catch (UnsatisfiedLinkError e) {
      // fall back to extracting the library from the apk
      try {
        // Any fallback failure is wrapped again here, so the caller's exception holds the
        // fallback's `LibraryLoadException` as its cause.
        loadHackedLibrary(context, "lib" + libName + ".so");
      } catch (Exception e1) {
        throw new LibraryLoadException("load library failed & hack library failed too", e1);
      }
    }
  }

  private static void loadHackedLibrary(Context context, String libFileName)
      throws LibraryLoadException {
    try {
      String sourceDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
      ZipFile apkFile = new ZipFile(sourceDir);
      try {
        List<String> abiList = new ArrayList<String>();
        Enumeration<? extends ZipEntry> e = apkFile.entries();
        while (e.hasMoreElements()) {
          ZipEntry entry = e.nextElement();
          // Only entries exactly three levels deep count. For example, "lib/armeabi-v7a/libfoo.so"
          // splits into lib, armeabi-v7a and libfoo.so, and its ABI is kept when `Build.CPU_ABI`
          // starts with it.
          String[] dirs = entry.getName().split("/");
          if (dirs.length == 3 && "lib".equals(dirs[0]) && libFileName.equals(dirs[2])
              && Build.CPU_ABI.startsWith(dirs[1])) {
            abiList.add(dirs[1]);
          }
        }
        // Sorted by ascending length, so the last entry is the longest matching prefix:
        // "armeabi-v7a" wins over "armeabi".
        Collections.sort(abiList, new Comparator<String>() {
          @Override
          public int compare(String lhs, String rhs) {
            return compareByLength(lhs, rhs);
          }

          public int compareByLength(String lhs, String rhs) {
            return lhs.length() - rhs.length();
          }
        });
        if (abiList.size() == 0) {
          // A plain `Exception`, turned into a `LibraryLoadException` by the `Throwable` catch
          // below.
          throw new Exception("no right abi found");
        }

        String targetAbi = abiList.get(abiList.size() - 1);
        // Copied into the cache dir under the plain file name, because System.load needs an
        // absolute file path.
        File targetFile = new File(context.getCacheDir(), libFileName);
        // The entry name is rebuilt from an ABI found during the scan, so it names an entry that
        // exists.
        InputStream target = apkFile.getInputStream(apkFile.getEntry("lib/" + targetAbi + '/' + libFileName));
        try {
          IoUtils.copyToFile(target, targetFile);
        } finally {
          IoUtils.closeQuietly(target);
        }
        System.load(targetFile.getAbsolutePath());
      } finally {
        IoUtils.closeQuietly(apkFile);
      }
    } catch (PackageManager.NameNotFoundException e) {
      throw new LibraryLoadException("get apk path failed", e);
    } catch (IOException e) {
      throw new LibraryLoadException("copy native so failed", e);
    } catch (Throwable e) {
      // Catches whatever the two catches above do not, including the no-ABI exception and errors
      // thrown by `System.load`.
      throw new LibraryLoadException("wtf?", e);
    }
  }

}
