package unnamed;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import tk.elrirex.imageanalysistoolset.BatchActivity;
import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * The round button of the newer screens.
 */
public final class FabClickListener implements View.OnClickListener {
    private FaceInsightActivity faceActivity;
    private BatchActivity batchActivity;

    /**
     * The face screen: a photo from the gallery (request 7) or the camera (permission 2, photo 9).
     */
    public FabClickListener(FaceInsightActivity activity) {
        this.faceActivity = activity;
    }

    /**
     * The batch screen: the folder from the system's folder picker (request 3), while no batch
     * runs.
     */
    public FabClickListener(BatchActivity activity) {
        this.batchActivity = activity;
    }

    @Override
    public void onClick(View view) {
        if (faceActivity != null) {
            pickPhoto(faceActivity);
        }
        if (batchActivity != null && !batchActivity.isBusy()) {
            batchActivity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 3);
        }
    }

    private static void pickPhoto(final FaceInsightActivity activity) {
        // The second photo of a pair keeps the first; any other pick starts the mode over.
        if (FaceInsightActivity.selectedMode != 1 || FaceInsightActivity.loadStep != 1) {
            activity.reset();
        }
        // The gallery and camera results crop first when camera mode is on.
        FaceInsightActivity.cameraMode = PrefsHelper.isCameraMode(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_select_prompt)
                .setPositiveButton(R.string.dialog_select_gallery, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                    activity.startActivityForResult(Intent.createChooser(intent,
                            activity.getString(R.string.request_image_title)), 7);
                })
                .setNegativeButton(R.string.dialog_select_camera, (dialog, which) -> {
                    if (PermissionHelper.requestPermissionsIfNeeded(activity, 2, Manifest.permission.CAMERA)) {
                        FileHelper.takePhoto(activity);
                    }
                })
                .show();
    }
}
