/*
 * Runs an ML Kit pose detector in stream mode on each frame and draws all landmark positions of
 * the found pose as one point graphic. draw returns an empty string, and close releases the
 * detector.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseDetectorOptionsBase;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

import java.util.List;

import tk.elrirex.imageanalysistoolset.utility.graphic.GraphicOverlay;

/**
 * Live pose: the body's landmarks as points; nothing is spoken. With useAccelerator the detector
 * may run on the GPU as well.
 */
public final class PoseDetectionProcessor extends VisionProcessor<Pose> {
    private final PoseDetector detector;

    public PoseDetectionProcessor(Context context, boolean useAccelerator) {
        super(context);
        // STREAM_MODE is ML Kit's mode for consecutive video frames.
        PoseDetectorOptions.Builder builder = new PoseDetectorOptions.Builder().setDetectorMode(PoseDetectorOptionsBase.STREAM_MODE);
        if (useAccelerator) {
            // The setting is a preference passed to ML Kit, which decides the hardware used.
            builder.setPreferredHardwareConfigs(PoseDetectorOptionsBase.CPU_GPU);
        }
        detector = PoseDetection.getClient(builder.build());
    }

    @Override
    protected Task<Pose> detect(InputImage image) {
        return detector.process(image);
    }

    @Override
    protected String draw(Pose pose, GraphicOverlay overlay) {
        List<PoseLandmark> landmarks = pose.getAllPoseLandmarks();
        // Positions are flattened into x,y pairs, so landmark i sits at 2i and 2i+1. When no pose
        // is found, the list is empty and an empty array is drawn.
        float[] points = new float[2 * landmarks.size()];
        for (int i = 0; i < landmarks.size(); i++) {
            points[2 * i] = landmarks.get(i).getPosition().x;
            points[2 * i + 1] = landmarks.get(i).getPosition().y;
        }
        overlay.add(new ResultGraphic(overlay, null, points, null, 0));
        return "";
    }

    @Override
    protected void close() {
        detector.close();
    }
}
