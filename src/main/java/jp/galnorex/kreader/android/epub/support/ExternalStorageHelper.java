/*
 * Finds storage volume paths and checks or requests read access to external storage.
 * listExternalPaths does the core work: it derives paths from the app's external files
 * directories. Only when that yields nothing does it fall back to the SECONDARY_STORAGE
 * environment variable or, failing that, to parsing mount output. The other path methods build on
 * it by taking the first entry, joining the entries, or forming an sdpath query fragment.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import app.valvizo.ReflectFile;
import util001.framework.init.AppStrings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExternalStorageHelper {

  private Context context;

  public ExternalStorageHelper(Context context) {
    this.context = context;
  }

  /**
   * On API levels above S_V2 the permission is treated as granted; otherwise checkSelfPermission
   * decides, with 0 being PERMISSION_GRANTED.
   */
  public static boolean hasStoragePermission(Context context) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
      return true;
    }
    if (androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns true only when the system dialog was actually requested. It returns false on newer API
   * levels, or when a rationale should be shown first, which is left to the caller. The result
   * arrives in the activity's permission callback with request code 88.
   */
  public static boolean requestStoragePermission(Activity activity) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
      return false;
    }
    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.READ_EXTERNAL_STORAGE")) {
      return false;
    }
    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 88);
    return true;
  }

  /**
   * Returns the empty string, not null, when no path is found.
   */
  public String getPrimaryPath(boolean includeInternal) {
    List<String> paths = listExternalPaths(includeInternal);
    return paths.isEmpty() ? "" : paths.get(0);
  }

  /**
   * Puts the separator between paths: ["/a", "/b"] with ":" gives "/a:/b", and an empty list gives
   * "".
   */
  public String joinPaths(String separator) {
    StringBuilder buf = new StringBuilder();
    List<String> paths = getExternalPaths();
    if (paths == null) {
      return null;
    }
    String glu = "";
    for (String path : paths) {
      buf.append(glu);
      buf.append(path);
      glu = separator;
    }
    return buf.toString();
  }

  public String getSdPathQuery() {
    String delimeter;
    // The build variant decides whether the fragment starts a query or continues one.
    if (BuildVariant.isBwBuild()) {
      delimeter = "&sdpath=";
    } else {
      delimeter = "?sdpath=";
    }
    String paths = joinPaths(":");
    if (EpubTextUtils.isNullOrEmpty(paths)) {
      return "";
    }
    return delimeter + paths;
  }

  public List<String> getExternalPaths() {
    return listExternalPaths(false);
  }

  public List<String> listExternalPaths(boolean includeInternal) {
    ReflectFile[] externalDirs = ReflectFile.fromFiles(this.context.getExternalFilesDirs(null));
    KReaderLog.warn("externalDirs : " + Arrays.toString(externalDirs));
    List<String> results = new ArrayList<>();
    try {
      if (externalDirs == null) {
        externalDirs = new ReflectFile[0];
      }
      for (ReflectFile externalDir : externalDirs) {
        String directories = AppStrings.APP_DIR_SUFFIX;
        String pathPrefix = AppStrings.APP_DIR_PREFIX;
        // keep only removable volumes whose path does not end in a volume id
        if (includeInternal) {
          try {
            if (!Environment.isExternalStorageRemovable(externalDir.toFile())) {
              continue;
            }
            if (externalDir.getPath().toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
              continue;
            }
          } catch (IllegalArgumentException | NullPointerException e) {
            // A failure here returns what was collected so far, even if that is empty, and skips
            // the fallback below.
            return results;
          }
        }
        // Removes the segment formed from the prefix, the package name and the suffix from each
        // directory path.
        results.add(externalDir.getPath().replace(pathPrefix + this.context.getPackageName() + directories, ""));
      }
      if (!results.isEmpty()) {
        return results;
      }
    } catch (IllegalArgumentException | NullPointerException e) {
      return results;
    }
    // Reached only when no directory produced a path.
    String secondaryStorage = System.getenv("SECONDARY_STORAGE");
    if (EpubTextUtils.isNullOrEmpty(secondaryStorage)) {
      List<String> result = new ArrayList<>();
      String mountlist = "";
      try {
        Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "mount | grep /dev/block/vold"});
        process.waitFor();
        InputStream is = process.getInputStream();
        byte[] buffer = new byte[1024];
        while (true) {
          int readBytes = is.read(buffer);
          if (readBytes != -1) {
            mountlist = mountlist + new String(buffer, 0, readBytes);
          } else {
            is.close();
            break;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      KReaderLog.warn("mount : " + mountlist);
      // Empty output, including after a failed command, yields an empty list.
      if (mountlist.trim().isEmpty()) {
        return result;
      }
      for (String line : mountlist.split(AppStrings.LINE_SEPARATOR)) {
        // Keeps the third field of each line.
        result.add(line.split(AppStrings.FIELD_SEPARATOR)[2]);
      }
      return result;
    } else {
      return new ArrayList<>(Arrays.asList(secondaryStorage.split(":")));
    }
  }
}
