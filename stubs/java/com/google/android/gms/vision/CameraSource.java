/*
 * Opens the android.hardware.Camera of the chosen facing and picks the supported preview size
 * closest to the requested one by summed width and height difference. It then hands NV21 preview
 * frames to the detector on a single worker thread. Build it, call start, then call stop or
 * release.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for Mobile Vision's CameraSource (Google Play services is not here): shows the preview
 * of an android.hardware.Camera and hands its frames (NV21) to the detector on one worker thread.
 * A frame that arrives while the last one is still being read is dropped.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private boolean autoFocus;
    private String flashMode;

    private Camera camera;
    private Size previewSize;
    private ExecutorService worker;
    private final AtomicBoolean busy = new AtomicBoolean();

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource source;

        /**
         * The context is ignored and neither argument is checked here, whereas the Mobile Vision
         * builder throws IllegalArgumentException for a null context or detector.
         */
        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        /**
         * No range check here; the Mobile Vision builder throws IllegalArgumentException for a
         * width or height that is not positive or is too large.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            source.autoFocus = autoFocus;
            return this;
        }

        /** A Camera.Parameters flash mode (torch, off, ...), or null to leave the camera's own. */
        public Builder setFlashMode(String flashMode) {
            source.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    /** Opens the camera of the chosen facing and starts its preview on the holder's surface. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            id = info.facing == facing ? i : -1;
        }
        if (id < 0) {
            throw new IOException("Could not find requested camera.");
        }
        Camera opened = Camera.open(id);
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                    < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight)) {
                best = size;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        if (autoFocus && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        opened.setParameters(parameters);
        opened.setPreviewDisplay(holder);
        final int width = best.width;
        final int height = best.height;
        worker = Executors.newSingleThreadExecutor();
        opened.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                if (!busy.compareAndSet(false, true)) {
                    return;
                }
                final Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                        .build();
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            detector.receiveFrame(frame);
                        } finally {
                            busy.set(false);
                        }
                    }
                });
            }
        });
        opened.startPreview();
        camera = opened;
        previewSize = new Size(width, height);
        return this;
    }

    /** Stops the preview and frees the camera; start may be called again. */
    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            worker.shutdown();
        }
    }

    /** Stops and frees the detector as well. */
    public void release() {
        stop();
        detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }
}
