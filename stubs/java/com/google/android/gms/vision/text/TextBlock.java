package com.google.android.gms.vision.text;

/**
 * Stand-in for Mobile Vision's TextBlock (Google Play services is not here): a block of text the
 * TextRecognizer stand-in read, its lines parted by newlines.
 */
public class TextBlock {
    private final String value;

    TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
