package unnamed;

import android.widget.Toast;

import tk.elrirex.imageanalysistoolset.BatchActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Tells, on the UI thread, that the picked folder holds no files.
 */
public final class NoFilesRunnable implements Runnable {
    private final BatchActivity activity;

    public NoFilesRunnable(BatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.batch_no_files, Toast.LENGTH_LONG).show();
    }
}
