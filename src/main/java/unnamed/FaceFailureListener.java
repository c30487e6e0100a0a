package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * A detection job of a screen failed. For the batch, the image's item fails and the batch checks
 * whether it is done.
 */
public final class FaceFailureListener implements OnFailureListener {
    private BatchActivity batchActivity;
    private BatchActivity.BatchQueueItem batchItem;

    public FaceFailureListener(BatchActivity activity, BatchActivity.BatchQueueItem item) {
        this.batchActivity = activity;
        this.batchItem = item;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        if (batchActivity != null) {
            Log.e(BatchActivity.TAG, "Job failed on " + batchItem.name, e);
            batchItem.status = 3;
            batchActivity.checkDone();
        }
    }
}
