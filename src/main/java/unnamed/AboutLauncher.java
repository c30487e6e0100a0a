/*
 * Reads this package's installed version name and shows it with the app name in an info dialog. If
 * the lookup fails, the version stays empty.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;

import tk.elrirex.imageanalysistoolset.R;

/**
 * The about box: the app's name and version.
 */
public final class AboutLauncher {

    public static void launch(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // "About" only tags the message in the debug log.
        AppUtils.showInfoDialog(activity, "About", null, activity.getString(R.string.app_name),
                activity.getString(R.string.about_version, version));
    }
}
