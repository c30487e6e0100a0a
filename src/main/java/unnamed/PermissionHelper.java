package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Util class for checking permissions. */
public final class PermissionHelper {

  /** Receives the outcome of request. */
  public interface Callback extends ActivityCompat.OnRequestPermissionsResultCallback {
  }

  /** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
  public static void request(Activity activity, String[] permissions, int requestCode) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }

  private static void grantUriToActivities(Context context, Intent intent, Uri uri) {
    // On newer releases this does nothing, so callers there must grant access through the intent's
    // flags.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
      // Up to KitKat, grant read access to every activity that can handle the intent.
      List<ResolveInfo> intentApps =
              context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      // Grants read access to every package that resolves the intent, not only to the one the user
      // later picks.
      for (ResolveInfo resolveInfo : intentApps) {
        String packageName = resolveInfo.activityInfo.packageName;
        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    }
  }

  private static void revokeUri(Context context, Uri uri) {
    // Removes read access for this URI from every package it was granted to.
    context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  public static boolean isPermissionResultGranted(
          int requestCode, int expectedRequestCode, int[] grantResults) {
    // The request code must be the one asked for, and only the first result is checked;
    // an empty grantResults gives false.
    return requestCode == expectedRequestCode
            && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
  }


  /**
   * Determines if permissions are needed and if so, requests all required permissions.
   *
   * @return if all permissions have been granted.
   */
  public static boolean requestPermissionsIfNeeded(
          Activity activity, int requestCode, String... permissions) {
    // Returns true when nothing needed requesting; false means a request was started and its
    // outcome arrives later through the permission result callback.
    boolean allGranted = true;
    List<String> permissionsToRequest = new ArrayList<>();
    int granted = 1;
    for (String permission : permissions) {
      int permissionGranted = ContextCompat.checkSelfPermission(activity, permission)
              == PackageManager.PERMISSION_GRANTED
              ? 1 : 0;
      // Bitwise AND keeps granted at 1 only while every permission so far is granted; with no
      // permissions it stays 1.
      granted &= permissionGranted;

      if (permissionGranted == 0) {
        // Only missing permissions are requested, so already granted ones are not asked for again.
        permissionsToRequest.add(permission);
      }
    }
    if (granted != 1) {
      ActivityCompat.requestPermissions(
              activity,
              permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
              requestCode);
      allGranted = false;
    }
    return allGranted;
  }

}
