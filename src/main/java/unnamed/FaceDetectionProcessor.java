/*
 * Detects faces in live frames with an ML Kit detector built from the given options. detect passes
 * each frame to that detector. draw adds one ResultGraphic per face, carrying its box, its
 * landmark points and a smile label, and returns the face-count text. close releases the detector
 * once frames stop.
 */
package unnamed;

import android.content.Context;
import android.graphics.RectF;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.List;

import tk.elrirex.imageanalysistoolset.R;
import tk.elrirex.imageanalysistoolset.utility.graphic.GraphicOverlay;

/**
 * Live faces: a box each with its landmarks and how much it smiles; the number of faces spoken. ML
 * Kit has no accelerator switch for the face detector, so useAccelerator changes nothing here.
 */
public final class FaceDetectionProcessor extends VisionProcessor<List<Face>> {
    private final FaceDetector detector;

    public FaceDetectionProcessor(Context context, FaceDetectorOptions options, boolean useAccelerator) {
        super(context);
        detector = FaceDetection.getClient(options);
    }

    @Override
    protected Task<List<Face>> detect(InputImage image) {
        return detector.process(image);
    }

    @Override
    protected String draw(List<Face> faces, GraphicOverlay overlay) {
        for (Face face : faces) {
            List<FaceLandmark> landmarks = face.getAllLandmarks();
            // The landmarks are flattened into x, y pairs, with landmark i at indices 2i and 2i +
            // 1.
            float[] points = new float[2 * landmarks.size()];
            for (int i = 0; i < landmarks.size(); i++) {
                points[2 * i] = landmarks.get(i).getPosition().x;
                points[2 * i + 1] = landmarks.get(i).getPosition().y;
            }
            // ML Kit gives null here when smile classification is off in the options, and the
            // graphic then gets no label.
            Float smiling = face.getSmilingProbability();
            overlay.add(new ResultGraphic(overlay, new RectF(face.getBoundingBox()), points,
                    smiling == null ? null : context.getString(R.string.realtime_smiling, Math.round(smiling * 100)), 0));
        }
        // With no faces the summary is an empty string, not a zero count.
        return faces.isEmpty() ? "" : context.getString(R.string.realtime_faces, faces.size());
    }

    @Override
    protected void close() {
        detector.close();
    }
}
