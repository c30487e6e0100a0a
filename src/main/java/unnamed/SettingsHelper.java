package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Switches of the newer screens, stored in the default shared preferences.
 */
public final class SettingsHelper {
    private static final String TOASTS = "Toasts";
    private static final String CLOUD_DETECTION = "CloudDetection";
    private static final String DEBUG_MODE = "DebugMode";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isToastEnabled(Context context) {
        return prefs(context).getBoolean(TOASTS, true);
    }

    public static void setToastEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(TOASTS, enabled).apply();
    }

    /**
     * Cloud detection: the face screen asks Cloud Vision when this is on and the network is up.
     */
    public static boolean isCloudDetectionEnabled(Context context) {
        return prefs(context).getBoolean(CLOUD_DETECTION, true);
    }

    public static void setCloudDetectionEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(CLOUD_DETECTION, enabled).apply();
    }

    public static boolean isDebugMode(Context context) {
        return prefs(context).getBoolean(DEBUG_MODE, false);
    }
}
