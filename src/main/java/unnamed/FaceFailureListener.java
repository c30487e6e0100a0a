package unnamed;

import android.view.View;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.Locale;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * On-device face detection failed.
 */
public final class FaceFailureListener implements OnFailureListener {
    private FaceInsightActivity faceActivity;
    private String[] errorMessage;

    /**
     * The face screen's mode 0 without the cloud: as detectFaces' own catch block, with the
     * action text offering the details until they are shown.
     */
    public FaceFailureListener(FaceInsightActivity activity, String[] errorMessage) {
        this.faceActivity = activity;
        this.errorMessage = errorMessage;
    }

    @Override
    public void onFailure(Exception e) {
        if (faceActivity != null) {
            showFailure(faceActivity, e);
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
