package com.google.mlkit.vision.pose;

import java.util.List;

/** Stand-in of ML Kit's Pose (see PoseDetector): its landmarks, none when no body was found. */
public class Pose {
    private final List<PoseLandmark> landmarks;

    Pose(List<PoseLandmark> landmarks) {
        this.landmarks = landmarks;
    }

    public List<PoseLandmark> getAllPoseLandmarks() {
        return landmarks;
    }
}
