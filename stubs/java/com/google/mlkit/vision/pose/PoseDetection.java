package com.google.mlkit.vision.pose;

/** Stand-in of ML Kit's PoseDetection: makes the detector stand-in (see PoseDetector). */
public final class PoseDetection {
    private PoseDetection() {
    }

    public static PoseDetector getClient(PoseDetectorOptionsBase options) {
        return new PoseDetector();
    }
}
