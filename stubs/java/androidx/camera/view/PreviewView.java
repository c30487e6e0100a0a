package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Stand-in of CameraX's PreviewView (androidx.camera is not served here): a plain SurfaceView whose
 * holder is the surface the project's camera layer (unnamed.Preview) shows the camera on.
 */
public class PreviewView extends SurfaceView {

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceHolder getSurfaceProvider() {
        return getHolder();
    }
}
