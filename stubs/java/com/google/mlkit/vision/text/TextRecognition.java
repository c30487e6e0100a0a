package com.google.mlkit.vision.text;

/** Stand-in of ML Kit's TextRecognition: makes the recognizer stand-in (see TextRecognizer). */
public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer();
    }
}
