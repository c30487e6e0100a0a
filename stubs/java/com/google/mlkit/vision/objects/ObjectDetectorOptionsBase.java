package com.google.mlkit.vision.objects;

/**
 * Stand-in of ML Kit's ObjectDetectorOptionsBase: detector mode (the stand-in detects the same in
 * either), multiple objects, classification.
 */
public abstract class ObjectDetectorOptionsBase {
    public static final int STREAM_MODE = 1;
    public static final int SINGLE_IMAGE_MODE = 2;

    final boolean multipleObjects;
    final boolean classification;

    protected ObjectDetectorOptionsBase(Builder<?> builder) {
        this.multipleObjects = builder.multipleObjects;
        this.classification = builder.classification;
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        private boolean multipleObjects;
        private boolean classification;

        /**
         * The mode is dropped here; in ML Kit it picks stream mode, the default, or single-image
         * detection.
         */
        public B setDetectorMode(int detectorMode) {
            return (B) this;
        }

        public B enableMultipleObjects() {
            this.multipleObjects = true;
            return (B) this;
        }

        public B enableClassification() {
            this.classification = true;
            return (B) this;
        }

        public abstract ObjectDetectorOptionsBase build();
    }
}
