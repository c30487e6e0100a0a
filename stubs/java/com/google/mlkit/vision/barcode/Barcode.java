package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

/** Stand-in of ML Kit's Barcode: what ZXing read (see BarcodeScanner). */
public class Barcode {
    private final String rawValue;
    private final Rect boundingBox;

    Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
