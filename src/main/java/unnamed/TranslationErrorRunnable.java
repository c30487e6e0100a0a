package unnamed;

import android.widget.Toast;

import tk.elrirex.imageanalysistoolset.BatchActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Tells, on the UI thread, that a text could not be translated.
 */
public final class TranslationErrorRunnable implements Runnable {
    private final BatchActivity activity;

    public TranslationErrorRunnable(BatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (SettingsHelper.isToastEnabled(activity)) {
            Toast.makeText(activity, R.string.translation_error, Toast.LENGTH_LONG).show();
        }
    }
}
