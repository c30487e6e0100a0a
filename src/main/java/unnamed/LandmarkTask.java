package unnamed;

import android.graphics.Bitmap;

import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.EntityAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.LandmarkDetectorActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Mode 3: the landmarks of one photo in the cloud, as "[score%] name" rows.
 */
public final class LandmarkTask extends VisionTask {
    private final Bitmap bitmap;

    public LandmarkTask(FaceInsightActivity activity, Bitmap bitmap) {
        super(activity);
        // A copy, so that the face boxes drawn on the shown picture meanwhile are not uploaded.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public Object call() throws IOException {
        List<EntityAnnotation> landmarks = VisionClient.annotateImage(activity, bitmap,
                VisionClient.FEATURE_LANDMARK_DETECTION).getResponses().get(0).getLandmarkAnnotations();
        if (landmarks == null || landmarks.isEmpty()) {
            return new Object[]{activity.getString(R.string.negative_result), null, null};
        }
        ArrayList<String> rows = new ArrayList<>();
        ArrayList<BoundingPoly> polygons = new ArrayList<>();
        LandmarkDetectorActivity.addLandmarks(landmarks, rows, new ArrayList<>(), polygons);
        return new Object[]{activity.getString(R.string.landmarks_found), rows, polygons};
    }
}
