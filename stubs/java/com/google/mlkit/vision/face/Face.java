package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in of ML Kit's Face (see FaceDetector): a box, landmarks (landmark mode all), the
 * probabilities (classification mode all, else null), head angles and a tracking id (tracking on).
 */
public class Face {
    private final Rect boundingBox;
    private final Integer trackingId;
    private final List<FaceLandmark> landmarks;
    private final Float smilingProbability;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final float headEulerAngleX;
    private final float headEulerAngleY;

    Face(Rect boundingBox, Integer trackingId, List<FaceLandmark> landmarks, Float smilingProbability,
         Float leftEyeOpenProbability, Float rightEyeOpenProbability, float headEulerAngleX, float headEulerAngleY) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.landmarks = landmarks;
        this.smilingProbability = smilingProbability;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return trackingId;
    }

    public List<FaceLandmark> getAllLandmarks() {
        return landmarks;
    }

    public FaceLandmark getLandmark(int landmarkType) {
        for (FaceLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) {
                return landmark;
            }
        }
        return null;
    }

    public Float getSmilingProbability() {
        return smilingProbability;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    /** Stand-in: no roll is read from the picture. */
    public float getHeadEulerAngleZ() {
        // ML Kit reports here the head's roll, its tilt in the image plane in degrees; this stub
        // gives 0 for every face.
        return 0;
    }
}
