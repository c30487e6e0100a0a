package com.google.mlkit.vision.label.defaults;

import com.google.mlkit.vision.label.ImageLabelerOptionsBase;

/** Stand-in of ML Kit's ImageLabelerOptions: the default labeler's options. */
public class ImageLabelerOptions extends ImageLabelerOptionsBase {
    public static final ImageLabelerOptions DEFAULT_OPTIONS = new Builder().build();

    private ImageLabelerOptions(Builder builder) {
        super(builder);
    }

    public static class Builder extends ImageLabelerOptionsBase.Builder<Builder> {
        @Override
        public ImageLabelerOptions build() {
            return new ImageLabelerOptions(this);
        }
    }
}
