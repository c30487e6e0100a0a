package unnamed;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The project's own small camera layer over the platform camera (android.hardware.Camera): lists
 * the device's cameras and binds use cases (Preview, ImageAnalysis) to one open camera. Each bind
 * and unbind sets the camera up again for what stays bound (its frames stop while nothing is); the
 * camera closes when another one is bound or the lifecycle owner stops, so the owner binds again
 * when it resumes.
 */
public final class CameraProvider implements LifecycleEventObserver {
    private static final String TAG = "CameraProvider";
    public final CameraX cameraX = new CameraX();
    private final Context context;
    private final LinkedHashSet<UseCase> useCases = new LinkedHashSet<>();
    private Camera camera;
    private LifecycleOwner owner;
    /** Where the frames go when no preview is bound: the camera delivers none without a surface. */
    private SurfaceTexture offscreen;

    private CameraProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The provider, ready at once: the platform camera needs no set-up. */
    public static ListenableFuture<CameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new CameraProvider(context));
    }

    /**
     * Binds the use cases to the first camera the selector keeps (IllegalArgumentException when
     * none), for as long as the owner runs; use cases bound before move to that camera.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... bound) {
        int id = selector.filter(cameraX.cameraRepository.getCameras()).iterator().next();
        if (this.owner != owner) {
            if (this.owner != null) {
                this.owner.getLifecycle().removeObserver(this);
            }
            this.owner = owner;
            owner.getLifecycle().addObserver(this);
        }
        if (camera != null && camera.id != id) {
            close();
        }
        if (camera == null) {
            camera = new Camera(id);
        }
        useCases.addAll(Arrays.asList(bound));
        configure();
        return camera;
    }

    public void unbind(UseCase... unbound) {
        useCases.removeAll(Arrays.asList(unbound));
        if (camera != null) {
            configure();
        }
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
            useCases.clear();
            close();
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            source.getLifecycle().removeObserver(this);
            owner = null;
        }
    }

    private void close() {
        if (camera != null) {
            camera.device.setPreviewCallback(null);
            camera.device.stopPreview();
            camera.device.release();
            camera = null;
        }
    }

    /**
     * Sets the open camera up for the bound use cases: NV21 frames at the preview size nearest the
     * analysis' target resolution, turned upright for the screen's rotation, shown on the preview's
     * surface, handed to the analysis.
     */
    private void configure() {
        android.hardware.Camera device = camera.device;
        device.stopPreview();
        if (useCases.isEmpty()) {
            device.setPreviewCallback(null);
            return;
        }
        Preview preview = null;
        ImageAnalysis analysis = null;
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) {
                preview = (Preview) useCase;
            } else {
                analysis = (ImageAnalysis) useCase;
            }
        }
        android.hardware.Camera.Parameters parameters = device.getParameters();
        List<android.hardware.Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (analysis != null && analysis.targetResolution != null && sizes != null) {
            Size target = analysis.targetResolution;
            android.hardware.Camera.Size nearest = sizes.get(0);
            for (android.hardware.Camera.Size size : sizes) {
                if (Math.abs(size.width * size.height - target.getWidth() * target.getHeight())
                        < Math.abs(nearest.width * nearest.height - target.getWidth() * target.getHeight())) {
                    nearest = size;
                }
            }
            parameters.setPreviewSize(nearest.width, nearest.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        device.setParameters(parameters);
        final android.hardware.Camera.Size size = device.getParameters().getPreviewSize();

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(camera.id, info);
        int display = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        boolean front = info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        final int rotation = front ? (info.orientation + display) % 360 : (info.orientation - display + 360) % 360;
        // the front camera's preview is shown mirrored
        device.setDisplayOrientation(front ? (360 - rotation) % 360 : rotation);
        try {
            if (preview != null && preview.surface != null) {
                device.setPreviewDisplay(preview.surface);
            } else {
                if (offscreen == null) {
                    offscreen = new SurfaceTexture(0);
                }
                device.setPreviewTexture(offscreen);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot show the preview", e);
        }
        final ImageAnalysis frames = analysis;
        device.setPreviewCallback(frames == null ? null : (data, c) ->
                frames.deliver(new ImageAnalysis.Frame(data, size.width, size.height, rotation)));
        device.startPreview();
    }

    /** The camera system of the device. */
    public static final class CameraX {
        public final CameraRepository cameraRepository = new CameraRepository();
    }

    /** The device's cameras. */
    public static final class CameraRepository {
        /** The platform ids of every camera. */
        public LinkedHashSet<Integer> getCameras() {
            LinkedHashSet<Integer> ids = new LinkedHashSet<>();
            for (int id = 0; id < android.hardware.Camera.getNumberOfCameras(); id++) {
                ids.add(id);
            }
            return ids;
        }
    }

    /** What can be bound to a camera: a Preview or an ImageAnalysis. */
    public abstract static class UseCase {
        UseCase() {
        }
    }
}
