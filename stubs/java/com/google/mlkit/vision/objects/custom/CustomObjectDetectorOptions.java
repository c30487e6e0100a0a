package com.google.mlkit.vision.objects.custom;

import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.objects.ObjectDetectorOptionsBase;

/** Stand-in of ML Kit's CustomObjectDetectorOptions: the default options plus a custom model. */
public class CustomObjectDetectorOptions extends ObjectDetectorOptionsBase {
    private final LocalModel localModel;

    private CustomObjectDetectorOptions(Builder builder) {
        super(builder);
        this.localModel = builder.localModel;
    }

    public LocalModel getLocalModel() {
        return localModel;
    }

    /**
     * Unlike ML Kit, this builder has no confidence-threshold or per-object label-count setter.
     */
    public static class Builder extends ObjectDetectorOptionsBase.Builder<Builder> {
        private final LocalModel localModel;

        public Builder(LocalModel localModel) {
            this.localModel = localModel;
        }

        @Override
        public CustomObjectDetectorOptions build() {
            return new CustomObjectDetectorOptions(this);
        }
    }
}
