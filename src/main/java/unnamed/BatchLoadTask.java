package unnamed;

import android.content.Context;
import android.os.PowerManager;

import androidx.documentfile.provider.DocumentFile;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * Loads the picked folder's batch on the worker thread (BatchActivity.loadBatch), keeping the
 * device awake until the batch finishes. The folder's name becomes the batch path of the report.
 */
public final class BatchLoadTask extends BackgroundTask<Object> {
    private final BatchActivity activity;

    public BatchLoadTask(BatchActivity activity) {
        this.activity = activity;
        BatchActivity.batchPath = DocumentFile.fromTreeUri(activity, BatchActivity.batchUri).getName();
    }

    @Override
    public void onPreExecute() {
        BatchActivity.running = true;
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        activity.wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ImageAnalysisToolset:batch");
        activity.wakeLock.acquire(30 * 60 * 1000L);
    }

    @Override
    public Object call() {
        BatchActivity.loadBatch(activity, BatchActivity.batchUri);
        return null;
    }
}
