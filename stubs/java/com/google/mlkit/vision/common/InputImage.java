package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

/**
 * Stand-in of ML Kit's InputImage: the picture as ARGB pixels, turned upright by its rotation, for
 * the detector stand-ins. getWidth and getHeight give the size as handed in, before the rotation.
 */
public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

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

    /** A camera frame; NV21 only (BT.601 to RGB). */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21) {
            throw new IllegalArgumentException("Unsupported image format: " + format);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int luma = 1192 * Math.max(0, (data[y * width + x] & 0xff) - 16);
                int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                pixels[y * width + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return new InputImage(pixels, width, height, rotationDegrees);
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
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
