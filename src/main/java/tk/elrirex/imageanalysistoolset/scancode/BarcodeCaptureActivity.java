/*
 * Detection runs on the detector's thread. A MultiProcessor hands each barcode to a tracker from
 * BarcodeTrackerFactory, which is given the overlay and this activity as its listener. The camera
 * runs only while the activity is resumed and the surface exists, and both onResume and
 * surfaceCreated try to start it. There are three outcomes: CANCELED is set up front, ERROR is set
 * if the camera fails, and SUCCESS is set with the barcode.
 */
package tk.elrirex.imageanalysistoolset.scancode;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import tk.elrirex.imageanalysistoolset.R;
import tk.elrirex.imageanalysistoolset.camera.GraphicOverlay;
import unnamed.BarcodeGraphic;
import unnamed.BarcodeGraphicTracker;
import unnamed.BarcodeTrackerFactory;
import unnamed.Preferences;

/**
 * Live barcode scanner: the camera preview with a graphic over each barcode in view. The barcode
 * goes back under the "Barcode" extra with CommonStatusCodes.SUCCESS, at once when auto-return is
 * on, else when the user taps its graphic.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, BarcodeGraphicTracker.BarcodeUpdateListener {

    private static final String TAG = BarcodeCaptureActivity.class.getSimpleName();

    /**
     * Built in onCreate, stopped in onPause and surfaceDestroyed, and released only in onDestroy.
     */
    private CameraSource cameraSource;
    private SurfaceView preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    // The camera is started only once the preview surface exists.
    private boolean surfaceAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);

        // Leaving without a barcode (back) reports the scan as cancelled to the caller.
        setResult(CommonStatusCodes.CANCELED);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).build();
        barcodeDetector.setProcessor(new MultiProcessor.Builder<Barcode>(
                new BarcodeTrackerFactory(graphicOverlay, this)).build());
        // The preview size is only a request, and the camera picks a supported size near it. If
        // the "AutoFocus" and "UseFlash" extras are absent they read as false, and a null flash
        // mode leaves the flash unset.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setAutoFocusEnabled(getIntent().getBooleanExtra("AutoFocus", false))
                .setFlashMode(getIntent().getBooleanExtra("UseFlash", false)
                        ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();

        preview.getHolder().addCallback(this);
        graphicOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the lift acts, so each touch picks at most once. Returning true for every
                // event keeps the later events of the gesture coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onTap(event.getX(), event.getY());
                }
                return true;
            }
        });
    }

    private void startCameraSource() {
        // This guard makes the onResume call do nothing until surfaceCreated has run, and
        // surfaceCreated then starts the camera.
        if (!surfaceAvailable) {
            return;
        }
        try {
            cameraSource.start(preview.getHolder());
            // This is the size the camera actually chose, and the overlay scales frame coordinates
            // by the view size over it. With a 1600-wide frame in an 800-wide view, x 400 maps to
            // 200, mirrored for the front camera.
            Size size = cameraSource.getPreviewSize();
            graphicOverlay.setCameraInfo(size.getWidth(), size.getHeight(), cameraSource.getCameraFacing());
        } catch (IOException | RuntimeException e) {
            // No usable camera: the caller shows the scan as failed.
            Log.e(TAG, "Unable to start camera source.", e);
            // The result is replaced with ERROR before the activity closes, so the caller can tell
            // a failed camera from a cancelled scan.
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    /**
     * Returns the barcode whose graphic lies nearest the tap, if any is shown.
     */
    private void onTap(float x, float y) {
        Barcode best = null;
        float bestDistance = Float.MAX_VALUE;
        // getGraphics returns a copy, so trackers adding or removing graphics meanwhile do not
        // disturb this loop. Graphics without a barcode are skipped.
        for (BarcodeGraphic graphic : graphicOverlay.getGraphics()) {
            Barcode barcode = graphic.getBarcode();
            if (barcode != null) {
                Rect box = barcode.getBoundingBox();
                // Each box centre is mapped into view coordinates, the same space as the touch.
                // Squared distances keep the order without a square root. With centres at
                // (100,100) and (300,100) and a tap at (180,100), the values are 6400 and 14400,
                // so the first barcode wins.
                float dx = graphic.translateX(box.exactCenterX()) - x;
                float dy = graphic.translateY(box.exactCenterY()) - y;
                // The comparison is strict, so on a tie the earlier graphic wins. There is no
                // distance limit, so a tap anywhere returns the nearest barcode.
                if (dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    best = barcode;
                }
            }
        }
        // With no barcode graphics shown, a tap does nothing and scanning goes on.
        if (best != null) {
            returnBarcode(best);
        }
    }

    private void returnBarcode(Barcode barcode) {
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        // Called on the detector's thread.
        if (Preferences.isBarcodeScanAutoReturn(this)) {
            // setResult and finish run on the UI thread. When auto-return is off, detections only
            // update the graphics.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    returnBarcode(barcode);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a CameraSource, release also frees the detector given to its builder.
        cameraSource.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        startCameraSource();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared first, so a later onResume does not start the camera on a surface
        // that is gone. surfaceCreated restarts it.
        surfaceAvailable = false;
        cameraSource.stop();
    }
}
