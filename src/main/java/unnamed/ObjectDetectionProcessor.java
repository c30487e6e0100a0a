/*
 * Runs an ML Kit object detector on each frame, draws one box per detected object and returns the
 * label names joined by commas for the caller. close releases the detector.
 */
package unnamed;

import android.content.Context;
import android.graphics.RectF;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.DetectedObject;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.elrirex.imageanalysistoolset.utility.graphic.GraphicOverlay;

/**
 * Live objects (built-in or custom model): a box each with its best label, the labels spoken. ML
 * Kit has no accelerator switch for object detectors, so useAccelerator changes nothing here.
 */
public final class ObjectDetectionProcessor extends VisionProcessor<List<DetectedObject>> {
    private final ObjectDetector detector;

    public ObjectDetectionProcessor(Context context, ObjectDetectorOptionsBase options, boolean useAccelerator) {
        super(context);
        detector = ObjectDetection.getClient(options);
    }

    @Override
    protected Task<List<DetectedObject>> detect(InputImage image) {
        return detector.process(image);
    }

    @Override
    protected String draw(List<DetectedObject> objects, GraphicOverlay overlay) {
        List<String> names = new ArrayList<>();
        for (DetectedObject object : objects) {
            String text = null;
            // Only the first label of an object is shown and named. An object without labels still
            // gets its box, with no text, and adds nothing to the returned names.
            if (!object.getLabels().isEmpty()) {
                DetectedObject.Label label = object.getLabels().get(0);
                // A confidence of 0.42 reads as "Cup 42%".
                text = String.format(Locale.US, "%s %.0f%%", label.getText(), label.getConfidence() * 100);
                names.add(label.getText());
            }
            // Row 0 is passed for every object, and the box is copied into a RectF so the graphic
            // gets float coordinates.
            overlay.add(new ResultGraphic(overlay, new RectF(object.getBoundingBox()), null, text, 0));
        }
        return String.join(", ", names);
    }

    @Override
    protected void close() {
        detector.close();
    }
}
