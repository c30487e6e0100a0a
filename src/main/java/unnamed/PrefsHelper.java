package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import tk.elrirex.imageanalysistoolset.R;

/**
 * Preferences of the newer screens, stored in the default shared preferences.
 */
public final class PrefsHelper {
    private static final String MAX_IMAGE_WIDTH = "MaxImageWidth";
    private static final String MAX_IMAGE_HEIGHT = "MaxImageHeight";
    private static final String CAMERA_MODE = "CameraMode";
    private static final String MODEL_NAME = "ModelName";
    private static final int DEFAULT_MAX_SIZE = 1024;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getMaxImageWidth(Context context) {
        return prefs(context).getInt(MAX_IMAGE_WIDTH, DEFAULT_MAX_SIZE);
    }

    public static int getMaxImageHeight(Context context) {
        return prefs(context).getInt(MAX_IMAGE_HEIGHT, DEFAULT_MAX_SIZE);
    }

    /**
     * Stores each size that is above zero.
     */
    public static void setMaxImageSize(Context context, int width, int height) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (width > 0) {
            editor.putInt(MAX_IMAGE_WIDTH, width);
        }
        if (height > 0) {
            editor.putInt(MAX_IMAGE_HEIGHT, height);
        }
        editor.apply();
    }

    /**
     * Camera mode: a picked image goes through the crop step before it is loaded.
     */
    public static boolean isCameraMode(Context context) {
        return prefs(context).getBoolean(CAMERA_MODE, false);
    }

    public static void setCameraMode(Context context, boolean cameraMode) {
        prefs(context).edit().putBoolean(CAMERA_MODE, cameraMode).apply();
    }

    /**
     * The custom model file chosen for the TF modes; "..." means none.
     */
    public static String getModelName(Context context) {
        return prefs(context).getString(MODEL_NAME, "...");
    }

    public static void setModelName(Context context, String modelName) {
        prefs(context).edit().putString(MODEL_NAME, modelName).apply();
    }

    /**
     * What is new in this version; the progress bar and executor are not needed for a text the
     * app holds.
     */
    public static void showNews(Activity activity, ProgressBar progressBar, TaskExecutor executor) {
        AppUtils.showInfoDialog(activity, "News", null,
                activity.getString(R.string.menu_news) + " " + BuildConfig.VERSION_NAME,
                activity.getString(R.string.news_text));
    }

    /** Index into array_lang_codes of the language the batch translates into; 0 is the device's. */
    public static int getTargetLanguageIndex(Context context) {
        return prefs(context).getInt(TARGET_LANGUAGE, 0);
    }

    public static void setTargetLanguageIndex(Context context, int index) {
        prefs(context).edit().putInt(TARGET_LANGUAGE, index).apply();
    }

    /** Whether the batch report goes into a file in the folder instead of being shared. */
    public static boolean isSaveToFileEnabled(Context context) {
        return prefs(context).getBoolean(SAVE_TO_FILE, false);
    }

    public static void setSaveToFileEnabled(Context context, boolean saveToFile) {
        prefs(context).edit().putBoolean(SAVE_TO_FILE, saveToFile).apply();
    }

    private static final String TARGET_LANGUAGE = "TargetLanguage";
    private static final String SAVE_TO_FILE = "SaveToFile";

    /**
     * Puts the settings of the newer screens (these, and the switches of the preferences dialog)
     * back to their defaults on the executor while the progress bar shows, then says so. Other
     * stored values, such as the subscription state, stay.
     */
    public static void resetSettings(final Activity activity, final ProgressBar progressBar, TaskExecutor executor) {
        executor.execute(new BackgroundTask<Object>() {
            private int visibility;

            @Override
            public void onPreExecute() {
                visibility = progressBar.getVisibility();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public Object call() {
                SharedPreferences.Editor editor = prefs(activity).edit();
                for (String key : new String[]{MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, CAMERA_MODE, MODEL_NAME, TARGET_LANGUAGE,
                        SAVE_TO_FILE, "Toasts", "CloudDetection", "DebugMode", "DetectionMarkers"}) {
                    editor.remove(key);
                }
                return editor.commit();
            }

            @Override
            public void onPostExecute(Object result) {
                progressBar.setVisibility(visibility);
                Toast.makeText(activity, R.string.batch_settings_reset, Toast.LENGTH_LONG).show();
            }
        });
    }
}
