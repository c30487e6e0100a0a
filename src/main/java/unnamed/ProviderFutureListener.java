/*
 * Reads the finished camera provider future and stores the result in the view model's
 * cameraProvider. If the future failed or the wait was interrupted, the error is logged and the
 * view model keeps its previous value.
 */
package unnamed;

import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Puts the camera provider into the view model once its future is done.
 */
public final class ProviderFutureListener implements Runnable {
    private final CameraViewModel viewModel;
    private final ListenableFuture<CameraProvider> future;

    public ProviderFutureListener(CameraViewModel viewModel, ListenableFuture<CameraProvider> future) {
        this.viewModel = viewModel;
        this.future = future;
    }

    @Override
    public void run() {
        try {
            viewModel.cameraProvider.setValue(future.get());
        } catch (ExecutionException | InterruptedException e) {
            Log.e("CameraXLivePreview", "Unhandled exception", e);
        }
    }
}
