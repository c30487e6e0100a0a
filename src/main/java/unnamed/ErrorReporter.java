package unnamed;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import tk.elrirex.imageanalysistoolset.R;

/**
 * Failures of the newer screens: logged, and told to the user while toasts are on.
 */
public final class ErrorReporter {

    public static void reportLoadError(Context context, String tag) {
        report(tag, context, R.string.image_picker_error);
    }

    public static void reportProcessingError(Context context, String tag) {
        report(tag, context, R.string.ela_processing_failed);
    }

    /** The crop step answered Ok without its result. */
    public static void reportMissingResult(String tag, Context context) {
        report(tag, context, R.string.ela_crop_no_result);
    }

    private static void report(String tag, Context context, int message) {
        Log.e(tag, context.getString(message));
        if (SettingsHelper.isToastEnabled(context))
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
