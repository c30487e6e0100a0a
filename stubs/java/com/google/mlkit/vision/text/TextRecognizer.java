package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

import standin.DetectorClient;
import standin.Tesseract;

/** Stand-in of ML Kit's TextRecognizer: hands the image on to tesseract (standin.Tesseract). */
public class TextRecognizer extends DetectorClient<Text> {
    TextRecognizer() {
        super(null);
    }

    @Override
    protected Text detect(InputImage image) throws Exception {
        Tesseract.Result result = Tesseract.recognize(image.getArgb(), image.getUprightWidth(), image.getUprightHeight());
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Tesseract.Block block : result.blocks) {
            // Only block text and box are kept; ML Kit's blocks also hold lines and elements.
            blocks.add(new Text.TextBlock(block.text(), box(block)));
        }
        return new Text(result.text(), blocks);
    }

    private static Rect box(Tesseract.Box box) {
        return new Rect(box.left, box.top, box.right, box.bottom);
    }
}
