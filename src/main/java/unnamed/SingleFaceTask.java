/*
 * Uploads a private copy of one bitmap to Cloud Vision for face detection and lets
 * FaceInsightActivity.parseResponse split the reply into a status message and a face list. Each
 * face then becomes one text row and one bounding polygon. The result is the three-element array
 * that VisionTask.onPostExecute unpacks: message, rows and polygons, with both lists null when no
 * face list was parsed.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.FaceAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;

/**
 * Mode 0 in the cloud: the faces of one photo and their attributes.
 */
public final class SingleFaceTask extends VisionTask {
    private final Bitmap bitmap;

    public SingleFaceTask(FaceInsightActivity activity, Bitmap bitmap) {
        super(activity);
        // A copy, so that nothing drawn on the shown picture meanwhile is uploaded.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object call() throws IOException {
        Object[] parsed = FaceInsightActivity.parseResponse(activity,
                VisionClient.annotateImage(activity, bitmap, VisionClient.FEATURE_FACE_DETECTION));
        // Element 1 of the parsed array is taken as the face list, and element 0 is passed through
        // unchanged as the status message.
        List<FaceAnnotation> faces = (List<FaceAnnotation>) parsed[1];
        if (faces == null) {
            // Without a face list both lists stay null, which showResults treats as nothing to
            // list and which skips the marker drawing.
            return new Object[]{parsed[0], null, null};
        }
        ArrayList<String> rows = new ArrayList<>();
        ArrayList<BoundingPoly> polygons = new ArrayList<>();
        // Rows and polygons are filled in the same order, so the n-th row describes the face
        // outlined by the n-th polygon; titles count from 1.
        for (int i = 0; i < faces.size(); i++) {
            rows.add(describe("Face #" + (i + 1), faces.get(i)));
            polygons.add(faces.get(i).getFdBoundingPoly());
        }
        return new Object[]{parsed[0], rows, polygons};
    }

    /**
     * One result row: the face's likelihoods, angles and detection confidence.
     */
    static String describe(String title, FaceAnnotation face) {
        // Missing fields never throw: likelihoods fall back to "unknown" and numbers to 0. For
        // example, a face with only a detection confidence of 0.873 shows angles of 0.0 and ends
        // in "Confidence -> 87%", since 87.3 rounds to 87.
        return title
                + "\nJoy -> " + words(face.getJoyLikelihood())
                + "\nSorrow -> " + words(face.getSorrowLikelihood())
                + "\nAnger -> " + words(face.getAngerLikelihood())
                + "\nSurprise -> " + words(face.getSurpriseLikelihood())
                + "\nHeadwear -> " + words(face.getHeadwearLikelihood())
                + "\nBlurred -> " + words(face.getBlurredLikelihood())
                + "\nUnder exposed -> " + words(face.getUnderExposedLikelihood())
                + String.format(Locale.US, "\nAngles -> roll %.1f, pan %.1f, tilt %.1f",
                number(face.getRollAngle()), number(face.getPanAngle()), number(face.getTiltAngle()))
                + "\nConfidence -> " + Math.round(number(face.getDetectionConfidence()) * 100) + "%";
    }

    private static String words(String likelihood) {
        // Turns a name such as VERY_LIKELY into "very likely"; Locale.US keeps the lower-casing
        // independent of the device language.
        return likelihood == null ? "unknown" : likelihood.replace('_', ' ').toLowerCase(Locale.US);
    }

    static float number(Float value) {
        // Unboxes a possibly absent float, reading null as 0.
        return value == null ? 0f : value;
    }
}
