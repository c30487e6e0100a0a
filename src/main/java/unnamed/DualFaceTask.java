/*
 * Runs cloud face detection on two photos and compares the first face of each. call sends both
 * bitmaps to VisionClient.annotateImage one after the other and reads each reply through
 * FaceInsightActivity.parseResponse. It stops with null rows when either photo has no face,
 * reporting photo 1's problem before photo 2's. Otherwise it builds one description row per face
 * and a similarity row. similarity, box and place turn the two annotations into a single
 * percentage.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.api.services.vision.v1.model.Position;
import com.google.api.services.vision.v1.model.Vertex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Mode 1: the first face of each of two photos, found in the cloud, and how alike they are. The
 * photos are only read.
 */
public final class DualFaceTask extends VisionTask {
    /**
     * A likelihood's index in this list is its rank from 0 to 5, so two ranks differ by at most 5.
     */
    private static final List<String> LEVELS = Arrays.asList("UNKNOWN", "VERY_UNLIKELY", "UNLIKELY",
            "POSSIBLE", "LIKELY", "VERY_LIKELY");
    private final Bitmap first, second;

    public DualFaceTask(FaceInsightActivity activity, Bitmap first, Bitmap second) {
        super(activity);
        this.first = first;
        this.second = second;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object call() throws IOException {
        Object[] one = FaceInsightActivity.parseResponse(activity,
                VisionClient.annotateImage(activity, first, VisionClient.FEATURE_FACE_DETECTION));
        Object[] two = FaceInsightActivity.parseResponse(activity,
                VisionClient.annotateImage(activity, second, VisionClient.FEATURE_FACE_DETECTION));
        // Slot 1 of each parsed reply holds the face list, which is null or empty when no face
        // came back.
        List<FaceAnnotation> a = (List<FaceAnnotation>) one[1], b = (List<FaceAnnotation>) two[1];
        if (a == null || a.isEmpty()) {
            return new Object[]{one[0], null, null};
        }
        if (b == null || b.isEmpty()) {
            return new Object[]{two[0], null, null};
        }
        ArrayList<String> rows = new ArrayList<>();
        rows.add(SingleFaceTask.describe("Photo #1", a.get(0)));
        rows.add(SingleFaceTask.describe("Photo #2", b.get(0)));
        rows.add(String.format(Locale.US, "%s -> %.1f%%", activity.getString(R.string.similarity),
                similarity(a.get(0), b.get(0))));
        // The first reply's slot 0 goes back with the rows, even though both photos were read.
        return new Object[]{one[0], rows, null};
    }

    /**
     * 100 less the mean difference, in percent, of the landmarks' places within each face's box
     * and of the four expression likelihoods.
     */
    static float similarity(FaceAnnotation a, FaceAnnotation b) {
        // Only landmark types found in both faces are compared, so count depends on how many types
        // match.
        Map<String, Position> pa = CloudFaceTask.landmarks(a), pb = CloudFaceTask.landmarks(b);
        float[] boxA = box(a), boxB = box(b);
        float difference = 0;
        int count = 0;
        for (Map.Entry<String, Position> entry : pa.entrySet()) {
            Position p = entry.getValue(), q = pb.get(entry.getKey());
            if (q != null) {
                // Each landmark is placed as a fraction of its own face's box, so faces of
                // different sizes can still match. The gap between the two places is capped at 1,
                // so one far-off point adds no more than one full miss.
                difference += Math.min(1f, (float) Math.hypot(
                        place(p.getX(), boxA[0], boxA[2]) - place(q.getX(), boxB[0], boxB[2]),
                        place(p.getY(), boxA[1], boxA[3]) - place(q.getY(), boxB[1], boxB[3])));
                count++;
            }
        }
        String[][] likelihoods = {{a.getJoyLikelihood(), b.getJoyLikelihood()},
                {a.getSorrowLikelihood(), b.getSorrowLikelihood()},
                {a.getAngerLikelihood(), b.getAngerLikelihood()},
                {a.getSurpriseLikelihood(), b.getSurpriseLikelihood()}};
        for (String[] pair : likelihoods) {
            // An unknown or null likelihood gets index -1, which Math.max turns into 0, the same
            // as UNKNOWN. For joy VERY_LIKELY (5) against UNLIKELY (2), this adds 3 / 5 = 0.6.
            difference += Math.abs(Math.max(0, LEVELS.indexOf(pair[0])) - Math.max(0, LEVELS.indexOf(pair[1]))) / 5f;
            count++;
        }
        // count is at least 4 from the likelihoods, so the division is never by zero. A mean
        // difference of 0.2 gives 100 * (1 - 0.2) = 80.
        return 100 * (1 - difference / count);
    }

    /**
     * The face box {left, top, width, height} from the face's polygon.
     */
    private static float[] box(FaceAnnotation face) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = 0, bottom = 0;
        for (Vertex v : face.getFdBoundingPoly().getVertices()) {
            // A vertex the service left without a coordinate counts as 0 on that axis.
            float x = v.getX() == null ? 0 : v.getX(), y = v.getY() == null ? 0 : v.getY();
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x);
            bottom = Math.max(bottom, y);
        }
        // Width and height are kept at least 1, so place never divides by zero on a flat box.
        return new float[]{left, top, Math.max(1, right - left), Math.max(1, bottom - top)};
    }

    private static float place(Float value, float start, float length) {
        // The value's offset from the box's start as a share of its length: x 150 in a box
        // starting at 100 and 200 wide gives 0.25.
        return (SingleFaceTask.number(value) - start) / length;
    }
}
