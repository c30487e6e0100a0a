package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * Stand-in of ML Kit's InputImage: the picture as ARGB pixels, turned upright by its rotation, for
 * the detector stand-ins.
 */
public class InputImage {
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int[] argb;

    private InputImage(int[] pixels, int width, int height, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        if (rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        int turns = (rotationDegrees / 90 % 4 + 4) % 4;
        argb = turns == 0 ? pixels : new int[pixels.length];
        for (int y = 0; turns != 0 && y < height; y++) {
            for (int x = 0; x < width; x++) {
                // clockwise: a quarter turn sends (x, y) to (height - 1 - y, x)
                int to = turns == 1 ? x * height + height - 1 - y
                        : turns == 2 ? (height - 1 - y) * width + width - 1 - x
                        : (width - 1 - x) * height + y;
                argb[to] = pixels[y * width + x];
            }
        }
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new InputImage(pixels, w, h, rotationDegrees);
    }

    /** Stand-in: the upright pixels, row by row. */
    public int[] getArgb() {
        return argb;
    }

    /** Stand-in: the upright width. */
    public int getUprightWidth() {
        return rotationDegrees % 180 == 0 ? width : height;
    }

    /** Stand-in: the upright height. */
    public int getUprightHeight() {
        return rotationDegrees % 180 == 0 ? height : width;
    }
}
