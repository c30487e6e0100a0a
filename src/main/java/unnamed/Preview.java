package unnamed;

import android.view.SurfaceHolder;

/**
 * Shows the camera's picture on a surface (the PreviewView's holder).
 */
public final class Preview extends CameraProvider.UseCase {
    SurfaceHolder surface;

    public void setSurfaceProvider(SurfaceHolder surface) {
        this.surface = surface;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
