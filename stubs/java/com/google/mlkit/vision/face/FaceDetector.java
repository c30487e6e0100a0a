package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

import standin.DetectorClient;
import standin.ImageRegions;

/**
 * Stand-in of ML Kit's FaceDetector: faces are the image's foreground regions (ImageRegions) at
 * least minFaceSize of the image wide, landmarks at fixed points of the box. An eye is open, and a
 * face smiles, by the share of pixels unlike the face's colour around the eye and in the mouth band;
 * the head turns by how far the box stands from the image's centre (up to 30 degrees).
 */
public class FaceDetector extends DetectorClient<List<Face>> {
    /** Landmark types with their place in the box (x, y as shares of its width and height). */
    private static final int[] TYPES = {FaceLandmark.LEFT_EYE, FaceLandmark.RIGHT_EYE, FaceLandmark.NOSE_BASE,
            FaceLandmark.MOUTH_LEFT, FaceLandmark.MOUTH_RIGHT, FaceLandmark.MOUTH_BOTTOM, FaceLandmark.LEFT_EAR,
            FaceLandmark.RIGHT_EAR, FaceLandmark.LEFT_CHEEK, FaceLandmark.RIGHT_CHEEK};
    private static final float[] PLACES = {0.68f, 0.4f, 0.32f, 0.4f, 0.5f, 0.6f, 0.62f, 0.75f, 0.38f, 0.75f,
            0.5f, 0.82f, 0.95f, 0.5f, 0.05f, 0.5f, 0.72f, 0.62f, 0.28f, 0.62f};

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        super(null);
        this.options = options;
    }

    @Override
    protected List<Face> detect(InputImage image) {
        int[] argb = image.getArgb();
        int width = image.getUprightWidth(), height = image.getUprightHeight();
        List<ImageRegions.Region> regions = new ArrayList<>();
        List<Rect> boxes = new ArrayList<>();
        for (ImageRegions.Region region : ImageRegions.regions(argb, width, height)) {
            if (region.right - region.left >= options.minFaceSize * width) {
                regions.add(region);
                boxes.add(new Rect(region.left, region.top, region.right, region.bottom));
            }
        }
        List<Integer> ids = options.tracking ? track(boxes) : null;
        List<Face> faces = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            Rect box = boxes.get(i);
            int color = regions.get(i).color;
            List<FaceLandmark> landmarks = new ArrayList<>();
            for (int t = 0; options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL && t < TYPES.length; t++) {
                landmarks.add(new FaceLandmark(TYPES[t], new PointF(box.left + PLACES[2 * t] * box.width(),
                        box.top + PLACES[2 * t + 1] * box.height())));
            }
            Float smiling = null, leftEyeOpen = null, rightEyeOpen = null;
            if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
                smiling = unlike(argb, width, color, box, 0.5f, 0.75f, 0.2f, 0.05f);
                leftEyeOpen = unlike(argb, width, color, box, 0.68f, 0.4f, 0.1f, 0.1f);
                rightEyeOpen = unlike(argb, width, color, box, 0.32f, 0.4f, 0.1f, 0.1f);
            }
            faces.add(new Face(box, ids != null ? ids.get(i) : null, landmarks, smiling, leftEyeOpen, rightEyeOpen,
                    60 * (0.5f - box.exactCenterY() / height), 60 * (box.exactCenterX() / width - 0.5f)));
        }
        return faces;
    }

    /**
     * The share of the pixels of a window of the box (centre and half sizes as shares of the box)
     * whose colour is far from the face's (the Vision stand-in server's faces too).
     */
    public static float unlike(int[] argb, int width, int color, Rect box, float cx, float cy, float halfW, float halfH) {
        int left = (int) (box.left + (cx - halfW) * box.width()), right = (int) (box.left + (cx + halfW) * box.width());
        int top = (int) (box.top + (cy - halfH) * box.height()), bottom = (int) (box.top + (cy + halfH) * box.height());
        int count = 0, total = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = argb[y * width + x];
                total++;
                if (Math.abs((pixel >> 16 & 0xff) - (color >> 16 & 0xff)) + Math.abs((pixel >> 8 & 0xff) - (color >> 8 & 0xff))
                        + Math.abs((pixel & 0xff) - (color & 0xff)) > 96) {
                    count++;
                }
            }
        }
        return total == 0 ? 0 : count / (float) total;
    }
}
