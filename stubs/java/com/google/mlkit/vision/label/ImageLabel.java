package com.google.mlkit.vision.label;

/** Stand-in of ML Kit's ImageLabel: a name and its confidence. */
public class ImageLabel {
    private final String text;
    private final float confidence;

    ImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }
}
