/*
 * Handles the face list from a successful on-device detection. Each constructor sets either the
 * face screen or a batch item, and onSuccess serves whichever one is set. On the face screen it
 * hides the progress views, then shows either the no-faces text or one row of attributes per face,
 * drawing boxes when the markers preference is on. In a batch, it stores each face's box and a
 * text line in the item, marks the item finished and asks the batch to check whether it is done.
 */
package unnamed;

import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.face.Face;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.elrirex.imageanalysistoolset.BatchActivity;
import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Faces found on the device.
 */
public final class FaceSuccessListener implements OnSuccessListener<List<Face>> {
    private FaceInsightActivity faceActivity;
    /**
     * This is the caller's one-element array, so the message written into it is seen by whatever
     * holds the same array.
     */
    private String[] errorMessage;
    private BatchActivity batchActivity;
    private BatchActivity.BatchQueueItem batchItem;

    /**
     * The face screen's mode 0 without the cloud: the faces and their attributes as result rows,
     * boxes drawn when the overlay is on; no face puts the no-faces text in the shared slot.
     */
    public FaceSuccessListener(FaceInsightActivity activity, String[] errorMessage) {
        this.faceActivity = activity;
        this.errorMessage = errorMessage;
    }

    /**
     * The batch screen: a line per face with its smile and open-eye probabilities as the image's
     * result, the boxes in the item's rects.
     */
    public FaceSuccessListener(BatchActivity activity, BatchActivity.BatchQueueItem item) {
        this.batchActivity = activity;
        this.batchItem = item;
    }

    @Override
    public void onSuccess(List<Face> faces) {
        if (faceActivity != null) {
            showFaces(faceActivity, faces);
        }
        if (batchActivity != null) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < faces.size(); i++) {
                Face face = faces.get(i);
                // Boxes are added to whatever the item's rects already hold.
                batchItem.rects.add(face.getBoundingBox());
                text.append(batchActivity.getString(R.string.batch_face, i + 1, percent(face.getSmilingProbability()),
                        percent(face.getLeftEyeOpenProbability()), percent(face.getRightEyeOpenProbability()))).append('\n');
            }
            // trim removes the last newline. An image with no faces ends with an empty result but
            // is still marked finished.
            batchItem.result = text.toString().trim();
            // The status is set before checkDone so the check counts this item as finished.
            batchItem.status = 2;
            batchActivity.checkDone();
        }
    }

    private void showFaces(FaceInsightActivity activity, List<Face> faces) {
        activity.progressBar.setVisibility(View.GONE);
        activity.faceOverlay.setVisibility(View.GONE);
        if (faces.isEmpty()) {
            errorMessage[0] = activity.getString(R.string.no_faces);
            activity.statusText.setText(errorMessage[0]);
            // Returning here leaves out showResults, so no rows are shown for a picture without
            // faces.
            return;
        }
        if (Preferences.isDetectionMarkers(activity)) {
            BoxSuccessListener.drawBoxes(activity, faces);
        }
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            Face face = faces.get(i);
            rows.add("Face #" + (i + 1)
                    + "\nSmiling -> " + percent(face.getSmilingProbability())
                    + "\nLeft eye open -> " + percent(face.getLeftEyeOpenProbability())
                    + "\nRight eye open -> " + percent(face.getRightEyeOpenProbability())
                    + String.format(Locale.US, "\nHead angles -> x %.1f, y %.1f, z %.1f",
                    face.getHeadEulerAngleX(), face.getHeadEulerAngleY(), face.getHeadEulerAngleZ())
                    + "\nTracking id -> " + face.getTrackingId());
        }
        VisionTask.showResults(activity, activity.getString(R.string.located), rows);
    }

    private static String percent(Float probability) {
        // For example, 0.456 gives "46%". A probability the detector did not compute is null and
        // shows as "?".
        return probability == null ? "?" : Math.round(probability * 100) + "%";
    }
}
