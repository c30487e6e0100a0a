package unnamed;

import androidx.lifecycle.Observer;

import tk.elrirex.imageanalysistoolset.realtime.RealtimeDetectionActivity;

/**
 * Hands the camera provider to the real-time screen when it arrives and, once every permission is
 * granted, binds the camera.
 */
public final class ProviderObserver implements Observer<CameraProvider> {
    private final RealtimeDetectionActivity activity;

    public ProviderObserver(RealtimeDetectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(CameraProvider provider) {
        activity.cameraProvider = provider;
        if (activity.hasAllPermissions()) {
            activity.bindPreview();
        }
    }
}
