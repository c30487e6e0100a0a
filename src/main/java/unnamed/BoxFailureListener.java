package unnamed;

import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;

/**
 * The on-device face boxes failed: the busy signs go and the failure is logged; the cloud task
 * still reports its own result.
 */
public final class BoxFailureListener implements OnFailureListener {
    private final FaceInsightActivity activity;

    public BoxFailureListener(FaceInsightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        activity.progressBar.setVisibility(View.GONE);
        activity.faceOverlay.setVisibility(View.GONE);
        AppUtils.logError(activity, FaceInsightActivity.TAG, "Face boxes failed: " + e + "\n");
    }
}
