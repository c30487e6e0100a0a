package unnamed;

import android.graphics.Bitmap;

import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.api.services.vision.v1.model.Landmark;
import com.google.api.services.vision.v1.model.Position;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Mode 2, the golden ratio test: each face's landmarks measured in the cloud and scored by
 * FaceInsightActivity.goldenRatioScore (10 is best).
 */
public final class CloudFaceTask extends VisionTask {
    private final Bitmap bitmap;

    public CloudFaceTask(FaceInsightActivity activity, Bitmap bitmap) {
        super(activity);
        // A copy, so that the face boxes drawn on the shown picture meanwhile are not uploaded.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object call() throws IOException {
        Object[] parsed = FaceInsightActivity.parseResponse(activity,
                VisionClient.annotateImage(activity, bitmap, VisionClient.FEATURE_FACE_DETECTION));
        List<FaceAnnotation> faces = (List<FaceAnnotation>) parsed[1];
        if (faces == null) {
            return new Object[]{parsed[0], null, null};
        }
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            Map<String, Position> p = landmarks(faces.get(i));
            // The jaw lines, the chain mouth < nose < eyes (each to the chin), the face's length
            // and width, and the eye-nose and mouth-nose pairs.
            float score = FaceInsightActivity.goldenRatioScore(
                    distance(p, "LEFT_EAR_TRAGION", "CHIN_GNATHION"),
                    distance(p, "RIGHT_EAR_TRAGION", "CHIN_GNATHION"),
                    distance(p, "NOSE_BOTTOM_CENTER", "CHIN_GNATHION"),
                    distance(p, "FOREHEAD_GLABELLA", "CHIN_GNATHION"),
                    distance(p, "LEFT_EAR_TRAGION", "RIGHT_EAR_TRAGION"),
                    distance(p, "MIDPOINT_BETWEEN_EYES", "CHIN_GNATHION"),
                    distance(p, "MOUTH_CENTER", "CHIN_GNATHION"),
                    distance(p, "LEFT_EYE", "NOSE_TIP"), distance(p, "RIGHT_EYE", "NOSE_TIP"),
                    distance(p, "MOUTH_LEFT", "NOSE_BOTTOM_CENTER"),
                    distance(p, "MOUTH_RIGHT", "NOSE_BOTTOM_CENTER"));
            rows.add(String.format(Locale.US, "Face #%d -> %s: %.2f / 10", i + 1,
                    activity.getString(R.string.golden_ratio_score), score));
        }
        return new Object[]{parsed[0], rows, null};
    }

    /**
     * The face's landmark positions by type.
     */
    static Map<String, Position> landmarks(FaceAnnotation face) {
        Map<String, Position> positions = new HashMap<>();
        if (face.getLandmarks() != null) {
            for (Landmark landmark : face.getLandmarks()) {
                positions.put(landmark.getType(), landmark.getPosition());
            }
        }
        return positions;
    }

    /**
     * The distance in the picture's plane; a missing landmark counts as the origin.
     */
    private static float distance(Map<String, Position> positions, String from, String to) {
        Position a = positions.get(from), b = positions.get(to);
        float ax = a == null ? 0 : SingleFaceTask.number(a.getX()), ay = a == null ? 0 : SingleFaceTask.number(a.getY());
        float bx = b == null ? 0 : SingleFaceTask.number(b.getX()), by = b == null ? 0 : SingleFaceTask.number(b.getY());
        return (float) Math.hypot(ax - bx, ay - by);
    }
}
