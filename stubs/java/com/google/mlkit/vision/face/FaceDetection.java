package com.google.mlkit.vision.face;

/** Stand-in of ML Kit's FaceDetection: makes the detector stand-in (see FaceDetector). */
public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
