package unnamed;

import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.Locale;

import tk.elrirex.imageanalysistoolset.BatchActivity;
import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * On-device detection failed: a face on the face screen, any job of an image on the batch screen.
 */
public final class FaceFailureListener implements OnFailureListener {
    private FaceInsightActivity faceActivity;
    private String[] errorMessage;
    private BatchActivity batchActivity;
    private BatchActivity.BatchQueueItem batchItem;

    /**
     * The face screen's mode 0 without the cloud: as detectFaces' own catch block, with the
     * action text offering the details until they are shown.
     */
    public FaceFailureListener(FaceInsightActivity activity, String[] errorMessage) {
        this.faceActivity = activity;
        this.errorMessage = errorMessage;
    }

    /**
     * The batch screen: the image's item fails and the batch checks whether it is done.
     */
    public FaceFailureListener(BatchActivity activity, BatchActivity.BatchQueueItem item) {
        this.batchActivity = activity;
        this.batchItem = item;
    }

    @Override
    public void onFailure(Exception e) {
        if (faceActivity != null) {
            showFailure(faceActivity, e);
        }
        if (batchActivity != null) {
            Log.e(BatchActivity.TAG, "Job failed on " + batchItem.name, e);
            batchItem.status = 3;
            batchActivity.checkDone();
        }
    }

    private void showFailure(FaceInsightActivity activity, Exception e) {
        activity.progressBar.setVisibility(View.GONE);
        activity.faceOverlay.setVisibility(View.GONE);
        errorMessage[0] = activity.getString(R.string.confirm_no_face);
        if (FaceInsightActivity.showDetailedError) {
            activity.statusText.setText(String.format(Locale.US, "%s\n\n%s", errorMessage[0],
                    activity.getString(R.string.advanced_error_report)));
        } else {
            activity.statusText.setText(errorMessage[0]);
            activity.actionText.setText(R.string.show_details);
            activity.actionText.setVisibility(View.VISIBLE);
        }
        AppUtils.logError(activity, FaceInsightActivity.TAG, "Face Detection Engine Error: " + e + "\n");
    }
}
