package com.google.mlkit.vision.pose;

import android.graphics.PointF;

/** Stand-in of ML Kit's PoseLandmark: a point of a body. */
public class PoseLandmark {
    private final PointF position;

    PoseLandmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
