/*
 * Robolectric tests of the barcode screen from end to end. Images carrying a QR code drawn with
 * ZXing are handed in by intent, gallery and camera, and the tests check the listed text, the
 * green box, copy, web search, save and speech. The live scanner is driven by registering a back
 * camera, creating its preview surface and feeding synthetic NV21 frames until it shows a graphic
 * or finishes. Permission flows are exercised by denying the camera first and then replaying
 * onRequestPermissionsResult with the request code the screen used.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import tk.elrirex.imageanalysistoolset.camera.GraphicOverlay;
import tk.elrirex.imageanalysistoolset.scancode.BarcodeCaptureActivity;
import unnamed.BarcodeGraphic;
import unnamed.ExternalStorage;
import unnamed.Preferences;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealMediaBitmap.class)
public class BarcodeDetectorActivityTest {
    /**
     * The Robolectric application, used here for files, permissions, preferences and the
     * clipboard.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A white w x h image with a QR code of the text in it (none for null). */
    private static Bitmap code(String text, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // The code is a square as wide as the shorter side, drawn from the top-left corner. At
            // 200 x 200 it fills the whole image; in a wider preview frame the right-hand part
            // stays white.
            int side = Math.min(w, h);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int x = 0; x < side; x++) {
                for (int y = 0; y < side; y++) {
                    // Only set bits are painted black, and every other pixel keeps the white
                    // background.
                    if (m.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    private Uri file(String text, String name) throws Exception {
        // Each image is a 200 x 200 PNG in the app's external Pictures folder. The camera step
        // relies on the screen reading temp.jpg from there, since it receives no data intent.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            code(text, 200, 200).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private BarcodeDetectorActivity start(Uri image) {
        // All three permissions are granted first, so setup reads a handed-in image at once
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The image Uri travels in the imagePathExtra extra, and setup drives the activity through
        // creation to resumed.
        return Robolectric.buildActivity(BarcodeDetectorActivity.class,
                new Intent(app, BarcodeDetectorActivity.class).putExtra("imagePathExtra", image)).setup().get();
    }

    private static String text(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_content)).getText().toString();
    }

    /** Taps the round button, then the chooser's button. */
    private static void choose(Activity activity, int button) {
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the caller looks for
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the scanner of the intent on a back camera and makes its preview surface. */
    private static BarcodeCaptureActivity scanner(Intent scan) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera with id 0 is registered, so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.preview);
        // Each callback registered on the fake surface holder is told the surface was created, as
        // a device would do when the preview view appears.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return scanner;
    }

    /** Feeds preview frames (NV21) showing the code until the scanner shows a graphic or finishes. */
    private static GraphicOverlay<BarcodeGraphic> feed(BarcodeCaptureActivity scanner, String text) throws Exception {
        // The private cameraSource field, and the camera field inside it, are read reflectively to
        // reach the Camera whose preview callback takes the frames.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] pixels = new int[size.width * size.height];
        code(text, size.width, size.height).getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter size per
        // channel, so it needs 1.5 bytes per pixel; a 640 x 480 frame would take 460800 bytes.
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Luma takes the low byte of each ARGB pixel, which is 0 for black and 255 for white.
            // Chroma bytes are set to 128, the neutral value, so the frame carries no colour.
            nv21[i] = (byte) (i < pixels.length ? pixels[i] & 0xff : 128);
        }
        GraphicOverlay<BarcodeGraphic> overlay = scanner.findViewById(R.id.graphicOverlay);
        // Up to 1200 frames 25 ms apart, about 30 s, give the detector time. The loop stops early
        // once a graphic appears or the scanner finishes, as it does with auto-return.
        for (int i = 0; i < 1200 && overlay.getGraphics().isEmpty() && !scanner.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(nv21);
            Thread.sleep(25);
            // Idling after each frame runs whatever was posted to the main thread, so new graphics
            // or finishing show up in the loop condition.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return overlay;
    }

    @Test
    public void barcodesInAnImageFromIntentGalleryOrCameraAreListedAndBoxed() throws Exception {
        BarcodeDetectorActivity activity = start(file("intent", "code.png"));
        // Results of the image path end in a newline, unlike the live scan result checked in the
        // second test.
        assertEquals("Barcodes found:\n\nintent\n", text(activity));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view)).getDrawable()).getBitmap();
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        boolean boxed = false;
        // At least one pixel must be exactly Color.GREEN, the box drawn around the found code.
        for (int p : pixels) boxed |= p == Color.GREEN;
        assertTrue(boxed);

        choose(activity, AlertDialog.BUTTON_POSITIVE);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Feeding the gallery's own intent back, with a Uri as data, makes the screen load that
        // image.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("gallery", "g.png")));
        assertEquals("Barcodes found:\n\ngallery\n", text(activity));

        choose(activity, AlertDialog.BUTTON_NEGATIVE);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera result arrives with no data, so the picture must already sit at temp.jpg
        // before the result is delivered.
        file("camera", "temp.jpg");
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("Barcodes found:\n\ncamera\n", text(activity));

        // tap copies, long tap searches the web, the menu saves and speaks
        activity.findViewById(R.id.text_content).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        // A tap copies the shown result, trailing newline included.
        assertEquals("camera\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.text_content).performLongClick();
        assertEquals(Intent.ACTION_WEB_SEARCH, shadowOf(activity).getNextStartedActivity().getAction());
        // Saving needs mounted external storage, and the text file is expected under
        // ExternalStorage.externalRoot in ImageAnalysisToolset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        File[] saved = new File(ExternalStorage.externalRoot, "ImageAnalysisToolset").listFiles((d, n) -> n.endsWith(".txt"));
        assertEquals("camera\n", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        shadowOf(activity).clickMenuItem(R.id.action_redo);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test fires the engine's init callback with SUCCESS itself; only after that is the
        // spoken text checked.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("camera\n", tts.getLastSpokenText());
    }

    @Test
    public void liveScanOpensOnceTheCameraIsGrantedAndReturnsTheTappedCode() throws Exception {
        BarcodeDetectorActivity activity = start(null);
        // With the camera denied, choosing the live scan asks for the permission under request
        // code 9001 instead of opening the scanner.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        choose(activity, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(9001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Pops one entry off the queue of plainly started activities before the permission is
        // granted.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Replaying the grant under 9001 makes the screen start the scanner for a result, with
        // auto focus on.
        activity.onRequestPermissionsResult(9001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(scan.getBooleanExtra("AutoFocus", false));

        BarcodeCaptureActivity scanner = scanner(scan);
        BarcodeGraphic graphic = feed(scanner, "live").getGraphics().get(0);
        assertFalse(scanner.isFinishing());
        // The tap goes to the centre of the code's box, mapped by the graphic into view
        // coordinates, so the overlay finds that barcode.
        float x = graphic.translateX(graphic.getBarcode().getBoundingBox().exactCenterX());
        float y = graphic.translateY(graphic.getBarcode().getBoundingBox().exactCenterY());
        GraphicOverlay<?> overlay = scanner.findViewById(R.id.graphicOverlay);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent are handed back to the barcode screen, as the
        // system would on finish.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("Barcodes found:\n\nlive", text(activity));
    }

    @Test
    public void aHandedInImageIsReadOnceThePermissionsAreGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        BarcodeDetectorActivity activity = Robolectric.buildActivity(BarcodeDetectorActivity.class,
                new Intent(app, BarcodeDetectorActivity.class).putExtra("imagePathExtra", file("later", "later.png"))).setup().get();
        // Request code 1 is the screen's request for the permissions to read a handed-in image;
        // the image is read only once the grant arrives.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Barcodes found:\n\nlater\n", text(activity));
    }

    @Test
    public void autoReturnEndsTheScanAtTheFirstCode() throws Exception {
        // Auto-return is switched on before the scanner starts, so the first detected code
        // finishes it without a tap.
        Preferences.setBarcodeScanAutoReturn(app, true);
        BarcodeCaptureActivity scanner = scanner(new Intent(app, BarcodeCaptureActivity.class));
        feed(scanner, "auto");
        assertTrue(scanner.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());
        // The barcode comes back as a Parcelable extra named Barcode, with the decoded text in
        // displayValue.
        Barcode barcode = shadowOf(scanner).getResultIntent().getParcelableExtra("Barcode");
        assertEquals("auto", barcode.displayValue);
    }

    @Test
    public void imageWithoutCodeAndCancelledScanSayWhy() throws Exception {
        BarcodeDetectorActivity activity = start(file(null, "blank.png"));
        // A plain white image yields the no-barcode message instead of an empty list.
        assertEquals("No barcode found.", text(activity));

        choose(activity, AlertDialog.BUTTON_NEUTRAL);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        BarcodeCaptureActivity scanner = scanner(scan);
        // Backing out of the scanner without a code makes the screen report the status CANCELED.
        scanner.onBackPressed();
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("The scan failed: CANCELED", text(activity));
    }
}
