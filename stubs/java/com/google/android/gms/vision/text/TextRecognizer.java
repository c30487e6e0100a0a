package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;

import standin.Tesseract;

/**
 * Stand-in for Mobile Vision's TextRecognizer (Google Play services is not here): reads the text
 * of a frame by handing its grey levels on to Debian's tesseract (standin.Tesseract), one
 * TextBlock a block of text, keyed by its place in reading order. When tesseract cannot run, it
 * finds nothing, as the real recognizer does before its engine is ready.
 */
public class TextRecognizer extends Detector<TextBlock> {

    private TextRecognizer() {
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        int width = frame.getMetadata().getWidth(), height = frame.getMetadata().getHeight();
        ByteBuffer grey = frame.getGrayscaleImageData();
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int level = grey.get(i) & 0xff;
            argb[i] = 0xff000000 | level << 16 | level << 8 | level;
        }
        SparseArray<TextBlock> blocks = new SparseArray<>();
        try {
            for (Tesseract.Block block : Tesseract.recognize(argb, width, height).blocks) {
                blocks.append(blocks.size(), new TextBlock(block.text()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return blocks;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
