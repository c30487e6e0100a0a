package com.google.mlkit.vision.pose;

import android.graphics.PointF;

import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

import standin.DetectorClient;
import standin.ImageRegions;

/**
 * Stand-in of ML Kit's PoseDetector: the body is the image's largest foreground region
 * (ImageRegions), its 33 landmarks at fixed points of that box, a figure standing upright and
 * facing the camera; all lie in the frame.
 */
public class PoseDetector extends DetectorClient<Pose> {
    /** x, y of each landmark type in order, as shares of the box's width and height. */
    private static final float[] PLACES = {
            0.5f, 0.08f, 0.53f, 0.06f, 0.55f, 0.06f, 0.57f, 0.06f, 0.47f, 0.06f, 0.45f, 0.06f, 0.43f, 0.06f,
            0.6f, 0.07f, 0.4f, 0.07f, 0.53f, 0.11f, 0.47f, 0.11f, 0.7f, 0.2f, 0.3f, 0.2f, 0.8f, 0.35f,
            0.2f, 0.35f, 0.85f, 0.5f, 0.15f, 0.5f, 0.87f, 0.54f, 0.13f, 0.54f, 0.86f, 0.55f, 0.14f, 0.55f,
            0.83f, 0.53f, 0.17f, 0.53f, 0.62f, 0.52f, 0.38f, 0.52f, 0.63f, 0.73f, 0.37f, 0.73f, 0.63f, 0.93f,
            0.37f, 0.93f, 0.62f, 0.96f, 0.38f, 0.96f, 0.68f, 0.98f, 0.32f, 0.98f};

    PoseDetector() {
        super(null);
    }

    @Override
    protected Pose detect(InputImage image) {
        List<ImageRegions.Region> regions = ImageRegions.regions(image.getArgb(), image.getUprightWidth(), image.getUprightHeight());
        List<PoseLandmark> landmarks = new ArrayList<>();
        if (!regions.isEmpty()) {
            ImageRegions.Region body = regions.get(0);
            for (int type = 0; type < PLACES.length / 2; type++) {
                landmarks.add(new PoseLandmark(new PointF(body.left + PLACES[2 * type] * (body.right - body.left),
                        body.top + PLACES[2 * type + 1] * (body.bottom - body.top))));
            }
        }
        return new Pose(landmarks);
    }
}
