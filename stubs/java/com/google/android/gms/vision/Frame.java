package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for Mobile Vision's Frame (Google Play services is not here): an image handed to a
 * detector, either a bitmap or camera preview bytes (NV21, whose first width*height bytes are the
 * grey levels).
 */
public class Frame {
    private final Metadata metadata = new Metadata();
    private Bitmap bitmap;
    private ByteBuffer data;

    /** Size and format of a frame. */
    public static class Metadata {
        private int width, height, format = -1;

        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getFormat() { return format; }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            frame.data = null;
            frame.metadata.width = bitmap.getWidth();
            frame.metadata.height = bitmap.getHeight();
            return this;
        }

        /** Camera bytes; format is an ImageFormat (NV21, YV12 or NV16: grey levels first). */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.bitmap = null;
            frame.metadata.width = width;
            frame.metadata.height = height;
            frame.metadata.format = format;
            return this;
        }

        public Frame build() {
            if (frame.bitmap == null && frame.data == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            return frame;
        }
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The bitmap the frame was built from, or null for camera bytes. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** One grey byte a pixel, row by row (width*height bytes). */
    public ByteBuffer getGrayscaleImageData() {
        int w = metadata.width, h = metadata.height;
        if (bitmap == null) {
            return data;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        return ByteBuffer.wrap(grey);
    }
}
