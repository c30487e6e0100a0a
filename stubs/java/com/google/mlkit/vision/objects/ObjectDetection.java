package com.google.mlkit.vision.objects;

/** Stand-in of ML Kit's ObjectDetection: makes the detector stand-in (see ObjectDetector). */
public final class ObjectDetection {
    private ObjectDetection() {
    }

    public static ObjectDetector getClient(ObjectDetectorOptionsBase options) {
        return new ObjectDetector(options);
    }
}
