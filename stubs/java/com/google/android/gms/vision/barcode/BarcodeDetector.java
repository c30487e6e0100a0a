package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Mobile Vision's BarcodeDetector (Google Play services is not here): reads every
 * barcode in a frame's grey levels with ZXing. A code keeps its id (key of the result) for as long
 * as the detector lives, so trackers follow it across camera frames.
 */
public final class BarcodeDetector extends Detector<Barcode> {
    /** ZXing format names in the order of the format bits (1 << index). */
    private static final List<String> FORMATS = Arrays.asList("CODE_128", "CODE_39", "CODE_93",
            "CODABAR", "DATA_MATRIX", "EAN_13", "EAN_8", "ITF", "QR_CODE", "UPC_A", "UPC_E",
            "PDF_417", "AZTEC");
    /** ZXing content types in the order of the value formats (index + 1); others are text. */
    private static final List<String> VALUE_FORMATS = Arrays.asList("ADDRESSBOOK",
            "EMAIL_ADDRESS", "ISBN", "TEL", "PRODUCT", "SMS", "TEXT", "URI", "WIFI", "GEO",
            "CALENDAR");
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private final Map<String, Integer> ids = new HashMap<>();

    private BarcodeDetector() {
    }

    public static class Builder {
        /**
         * The context is ignored here, unlike Mobile Vision, whose builder uses it to reach the
         * Play services detector; this builder also lacks setBarcodeFormats, so every format ZXing
         * knows is read.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData().duplicate();
        buffer.rewind();
        byte[] grey = new byte[buffer.remaining()];
        buffer.get(grey);

        SparseArray<Barcode> barcodes = new SparseArray<>();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                            grey, width, height, 0, 0, width, height, false))), HINTS);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result result : results) {
            ResultPoint[] points = result.getResultPoints() == null
                    ? new ResultPoint[0] : result.getResultPoints();
            Point[] corners = new Point[points.length];
            for (int i = 0; i < points.length; i++) {
                corners[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }
            int format = FORMATS.indexOf(result.getBarcodeFormat().name());
            ParsedResult parsed = ResultParser.parseResult(result);
            int valueFormat = VALUE_FORMATS.indexOf(parsed.getType().name());
            Barcode barcode = new Barcode(format < 0 ? 0 : 1 << format, result.getText(),
                    parsed.getDisplayResult(),
                    valueFormat < 0 ? 7 : valueFormat + 1, corners);
            String key = barcode.format + ":" + barcode.rawValue;
            if (!ids.containsKey(key)) {
                ids.put(key, ids.size());
            }
            // The key comes from format and text, not from place, so two copies of one code in a
            // frame land on one key and the later replaces the earlier; the real detector reports
            // each code it finds.
            barcodes.put(ids.get(key), barcode);
        }
        return barcodes;
    }
}
