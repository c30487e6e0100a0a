package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import tk.elrirex.imageanalysistoolset.ErrorAnalysisActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * The round button of the error level analysis screen: asks for the image source. The gallery
 * answers on request 7; the camera first needs its permission (request 2), then answers on 9.
 */
public class ViewClickListener implements View.OnClickListener {
    private final Activity activity;

    public ViewClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The gallery and camera results crop first when the crop setting is on.
        ErrorAnalysisActivity.cropEnabled = PrefsHelper.isCameraMode(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_select_prompt)
                .setPositiveButton(R.string.dialog_select_gallery, (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        activity.startActivityForResult(Intent.createChooser(intent,
                                activity.getString(R.string.request_image_title)), 7);
                    } catch (RuntimeException e) {
                        Dialogs.showCancelableMessage(activity, activity.getString(R.string.error_dialog_title),
                                activity.getString(R.string.error_select_source));
                    }
                })
                .setNegativeButton(R.string.dialog_select_camera, (dialog, which) -> {
                    try {
                        if (PermissionHelper.requestPermissionsIfNeeded(activity, 2, Manifest.permission.CAMERA))
                            FileHelper.takePhoto(activity);
                    } catch (RuntimeException e) {
                        Dialogs.showCancelableMessage(activity, activity.getString(R.string.error_dialog_title),
                                activity.getString(R.string.error_read_camera));
                    }
                })
                .show();
    }
}
