package com.google.mlkit.vision.objects.defaults;

import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;

/** Stand-in of ML Kit's ObjectDetectorOptions: the default detector's options. */
public class ObjectDetectorOptions extends ObjectDetectorOptionsBase {
    private ObjectDetectorOptions(Builder builder) {
        super(builder);
    }

    public static class Builder extends ObjectDetectorOptionsBase.Builder<Builder> {
        @Override
        public ObjectDetectorOptions build() {
            return new ObjectDetectorOptions(this);
        }
    }
}
