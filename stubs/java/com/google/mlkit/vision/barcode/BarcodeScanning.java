package com.google.mlkit.vision.barcode;

/** Stand-in of ML Kit's BarcodeScanning: makes the scanner stand-in (see BarcodeScanner). */
public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
