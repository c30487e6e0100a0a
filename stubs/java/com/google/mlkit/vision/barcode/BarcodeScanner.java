package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DetectorClient;

/**
 * Stand-in of ML Kit's BarcodeScanner: hands the image on to ZXing (every format it reads, several
 * codes an image).
 */
public class BarcodeScanner extends DetectorClient<List<Barcode>> {
    BarcodeScanner() {
        super(null);
    }

    @Override
    protected List<Barcode> detect(InputImage image) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getUprightWidth(), image.getUprightHeight(), image.getArgb())));
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (NotFoundException e) {
            return new ArrayList<>();
        }
        List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            // The box spans only ZXing's result points, such as a QR code's finder pattern
            // centres, so it can be smaller than the box ML Kit reports around the whole code.
            Rect box = null;
            for (ResultPoint point : result.getResultPoints()) {
                int x = (int) point.getX(), y = (int) point.getY();
                if (box == null) {
                    box = new Rect(x, y, x, y);
                }
                box.union(x, y);
            }
            barcodes.add(new Barcode(result.getText(), box));
        }
        return barcodes;
    }
}
