package unnamed;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

/**
 * Keeps the camera provider of the real-time screen across the activity's re-creation.
 */
public final class CameraViewModel extends AndroidViewModel {
    public final Application application;
    /** Null until the provider is first asked for. */
    public MutableLiveData<CameraProvider> cameraProvider;

    public CameraViewModel(@NonNull Application application) {
        super(application);
        this.application = application;
    }
}
