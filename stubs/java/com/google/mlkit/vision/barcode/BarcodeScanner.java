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
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DetectorClient;

/**
 * Stand-in of ML Kit's BarcodeScanner: hands the image on to ZXing (every format it reads, several
 * codes an image); the value type and display value come from ZXing's result parser.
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
            Rect box = null;
            for (ResultPoint point : result.getResultPoints()) {
                int x = (int) point.getX(), y = (int) point.getY();
                if (box == null) {
                    box = new Rect(x, y, x, y);
                }
                box.union(x, y);
            }
            ParsedResult parsed = ResultParser.parseResult(result);
            barcodes.add(new Barcode(result.getText(), parsed.getDisplayResult(), format(result),
                    valueType(parsed), box));
        }
        return barcodes;
    }

    private static int format(Result result) {
        switch (result.getBarcodeFormat()) {
            case CODE_128: return Barcode.FORMAT_CODE_128;
            case CODE_39: return Barcode.FORMAT_CODE_39;
            case CODE_93: return Barcode.FORMAT_CODE_93;
            case CODABAR: return Barcode.FORMAT_CODABAR;
            case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
            case EAN_13: return Barcode.FORMAT_EAN_13;
            case EAN_8: return Barcode.FORMAT_EAN_8;
            case ITF: return Barcode.FORMAT_ITF;
            case QR_CODE: return Barcode.FORMAT_QR_CODE;
            case UPC_A: return Barcode.FORMAT_UPC_A;
            case UPC_E: return Barcode.FORMAT_UPC_E;
            case PDF_417: return Barcode.FORMAT_PDF417;
            case AZTEC: return Barcode.FORMAT_AZTEC;
            default: return Barcode.FORMAT_UNKNOWN;
        }
    }

    private static int valueType(ParsedResult parsed) {
        switch (parsed.getType()) {
            case ADDRESSBOOK: return Barcode.TYPE_CONTACT_INFO;
            case EMAIL_ADDRESS: return Barcode.TYPE_EMAIL;
            case ISBN: return Barcode.TYPE_ISBN;
            case TEL: return Barcode.TYPE_PHONE;
            case PRODUCT: return Barcode.TYPE_PRODUCT;
            case SMS: return Barcode.TYPE_SMS;
            case URI: return Barcode.TYPE_URL;
            case WIFI: return Barcode.TYPE_WIFI;
            case GEO: return Barcode.TYPE_GEO;
            case CALENDAR: return Barcode.TYPE_CALENDAR_EVENT;
            default: return Barcode.TYPE_TEXT;
        }
    }
}
