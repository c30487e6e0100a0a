/*
 * Holds an open platform camera. Both getCameraInfo and getCameraControl return this same object,
 * so flash checks and torch changes reach one device.
 */
package unnamed;

import android.hardware.Camera.Parameters;

import java.util.List;

/**
 * An open platform camera (android.hardware.Camera) as CameraProvider.bindToLifecycle hands it out:
 * its info (flash) and control (torch).
 */
public final class Camera {
    final int id;
    public final android.hardware.Camera device;

    Camera(int id) {
        this.id = id;
        // The device opens here, so each new Camera claims it; CameraProvider.close releases it.
        this.device = android.hardware.Camera.open(id);
    }

    public Camera getCameraInfo() {
        return this;
    }

    public Camera getCameraControl() {
        return this;
    }

    public boolean isFlashAvailable() {
        List<String> modes = device.getParameters().getSupportedFlashModes();
        // Without a flash the list may be null, which gives false.
        return modes != null && modes.contains(Parameters.FLASH_MODE_TORCH);
    }

    public void enableTorch(boolean torch) {
        // setParameters replaces the whole set, so the current one is read and changed first.
        Parameters parameters = device.getParameters();
        parameters.setFlashMode(torch ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
        device.setParameters(parameters);
    }
}
