package com.google.mlkit.vision.objects;

import android.graphics.Rect;

import java.util.List;

/** Stand-in of ML Kit's DetectedObject: a box and labels (classification on). */
public class DetectedObject {
    private final Rect boundingBox;
    private final List<Label> labels;

    DetectedObject(Rect boundingBox, List<Label> labels) {
        this.boundingBox = boundingBox;
        this.labels = labels;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public List<Label> getLabels() {
        return labels;
    }

    /**
     * ML Kit's Label also has getIndex; this stub keeps only text and confidence.
     */
    public static class Label {
        private final String text;
        private final float confidence;

        Label(String text, float confidence) {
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
}
