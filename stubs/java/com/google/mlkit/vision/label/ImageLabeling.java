package com.google.mlkit.vision.label;

/** Stand-in of ML Kit's ImageLabeling: makes the labeler stand-in (see ImageLabeler). */
public final class ImageLabeling {
    private ImageLabeling() {
    }

    public static ImageLabeler getClient(ImageLabelerOptionsBase options) {
        return new ImageLabeler(options);
    }
}
