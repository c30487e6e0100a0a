/*
 * Robolectric tests of the real-time detection screen. Each test starts RealtimeDetectionActivity
 * with a DETECTION_MODEL extra, hands a synthetic frame to the shadow camera, then polls until
 * speech or overlay drawing appears. setUp adds a back camera, grants all requested permissions,
 * turns speech on, sets a 320x240 target resolution and clears the activity's static camera and
 * model fields. Helpers draw pictures, convert them to NV21, count overlay pixels of a colour and
 * read the last spoken text.
 */
package tk.elrirex.imageanalysistoolset.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import tk.elrirex.imageanalysistoolset.R;
import tk.elrirex.imageanalysistoolset.realtime.config.SettingsActivity;
import unnamed.ImageLabelProcessor;
import unnamed.ObjectDetectionProcessor;
import unnamed.Preferences;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealtimeDetectionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start() and reused by tests that pause, stop or restart the same activity.
     */
    private ActivityController<RealtimeDetectionActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Robolectric reports no cameras until one is registered. Id 0 faces back;
        // lensSwitchesToTheFrontCamera adds a front camera as id 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Grants every permission the manifest requests, so start-up is never held at a permission
        // request.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Preferences.setTts(app, true);
        // 320x240 is the same size as the frames picture() draws.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_camerax_target_resolution), "320x240").commit();
        // Static fields are not reset when a new activity is built, so they are cleared here to
        // keep one test's camera or model out of the next.
        RealtimeDetectionActivity.camera = null;
        RealtimeDetectionActivity.modelUris = null;
        RealtimeDetectionActivity.selectedModelUri = null;
    }

    @Test
    public void labelsAreSpokenAndListed() {
        RealtimeDetectionActivity activity = start(0);
        feed(activity, picture(Color.RED, null));
        waitFor(() -> spoken() != null);
        assertTrue(spoken(), spoken().contains("red"));
        assertTrue(marks(activity, Color.WHITE) > 0);
    }

    @Test
    public void objectsAreBoxedAndNamed() {
        RealtimeDetectionActivity activity = start(1);
        feed(activity, picture(Color.BLUE, null));
        waitFor(() -> spoken() != null);
        assertEquals("blue", spoken());
        assertTrue(marks(activity, Color.GREEN) > 0);
    }

    @Test
    public void textIsReadAndSpoken() {
        RealtimeDetectionActivity activity = start(2);
        feed(activity, picture(Color.WHITE, "HELLO"));
        waitFor(() -> spoken() != null);
        assertEquals("HELLO", spoken());
        assertTrue(marks(activity, Color.GREEN) > 0);
    }

    @Test
    public void facesAreBoxedAndCounted() {
        RealtimeDetectionActivity activity = start(3);
        // The assertion expects the realtime_faces string formatted with a count of 1.
        feed(activity, picture(0xffd0a080, null));
        waitFor(() -> spoken() != null);
        assertEquals(app.getString(R.string.realtime_faces, 1), spoken());
        assertTrue(marks(activity, Color.GREEN) > 0);
    }

    @Test
    public void poseIsDrawnWithTheAcceleratorCode() {
        // A negative model value. The assertions expect useAccelerator to be set and spinner
        // position 4 to be selected, and no speech to follow.
        RealtimeDetectionActivity activity = start(-14);
        assertTrue(RealtimeDetectionActivity.useAccelerator);
        assertEquals(4, activity.modelSpinner.getSelectedItemPosition());
        feed(activity, picture(Color.BLUE, null));
        waitFor(() -> marks(activity, Color.GREEN) > 0);
        assertEquals(null, spoken());
    }

    @Test
    public void customModesRunTheModelFromTFModels() throws Exception {
        // Custom models are files under TFModels in the app's external files directory. After
        // start-up the file found here must be the selected model.
        File models = new File(app.getExternalFilesDir(null), "TFModels");
        models.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(models, "mine.tflite"))) {
            // A non-empty file; anUnreadableModelShowsTheLoadError expects an empty file to fail
            // instead.
            out.write(new byte[] {1, 2, 3});
        }
        RealtimeDetectionActivity activity = start(0);
        waitFor(() -> RealtimeDetectionActivity.selectedModelUri != null);
        assertEquals("mine.tflite", PrefsHelper.getModelName(app));

        activity.modelSpinner.setSelection(5);
        // Flushing the main looper lets the spinner's selection listener run before the processor
        // type is checked.
        idle(0);
        assertTrue(activity.imageProcessor instanceof ImageLabelProcessor);
        assertEquals(app.getString(R.string.tf_into), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        feed(activity, picture(Color.RED, null));
        waitFor(() -> spoken() != null);
        assertTrue(spoken().contains("red"));

        activity.modelSpinner.setSelection(6);
        idle(0);
        assertTrue(activity.imageProcessor instanceof ObjectDetectionProcessor);
        feed(activity, picture(Color.BLUE, null));
        // The condition checks for "blue" exactly, because the earlier "red" text is still the
        // last spoken text until the new mode speaks.
        waitFor(() -> "blue".equals(spoken()));
    }

    @Test
    public void customModesWithoutAModelFallBackToLabels() {
        RealtimeDetectionActivity activity = start(6);
        // Nothing here can be polled, so a fixed 100 ms pause gives background work time before
        // the assertions.
        idle(100);
        assertEquals(0, activity.modelSpinner.getSelectedItemPosition());
        assertTrue(activity.imageProcessor instanceof ImageLabelProcessor);
        assertEquals("...", PrefsHelper.getModelName(app));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnreadableModelShowsTheLoadError() throws Exception {
        File models = new File(app.getExternalFilesDir(null), "TFModels");
        models.mkdirs();
        new File(models, "empty.tflite").createNewFile();
        RealtimeDetectionActivity activity = start(0);
        waitFor(() -> RealtimeDetectionActivity.selectedModelUri != null);
        activity.modelSpinner.setSelection(5);
        idle(0);
        assertEquals(app.getString(R.string.model_load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lensSwitchesToTheFrontCamera() {
        // Registers id 1 facing front. In lensFacing, 0 means front and 1 means back (CameraX
        // numbering), the reverse of Camera.CameraInfo. So the assertions expect lensFacing 0
        // while the opened device id is 1.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        RealtimeDetectionActivity activity = start(1);
        activity.facingToggle.performClick();
        idle(0);
        assertEquals(0, activity.lensFacing);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        feed(activity, picture(Color.BLUE, null));
        waitFor(() -> "blue".equals(spoken()));
    }

    @Test
    public void missingLensKeepsTheBackCamera() {
        // With DebugMode on, the test expects the missing-lens message to appear as a toast. Only
        // setUp's back camera exists.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DebugMode", true).commit();
        RealtimeDetectionActivity activity = start(1);
        // Kept so assertSame can show that the toggle did not reopen the camera.
        Camera device = RealtimeDetectionActivity.camera.device;
        activity.facingToggle.performClick();
        idle(0);
        assertEquals(1, activity.lensFacing);
        assertSame(device, RealtimeDetectionActivity.camera.device);
        assertEquals("This device does not have lens with facing: 0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flashAndVoiceToggles() {
        RealtimeDetectionActivity activity = start(1);
        Camera device = RealtimeDetectionActivity.camera.device;
        Camera.Parameters parameters = device.getParameters();
        // Declares torch as a supported flash mode, so the toggle's torch request can take effect
        // on the device parameters.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        device.setParameters(parameters);
        activity.flashToggle.performClick();
        idle(0);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, RealtimeDetectionActivity.camera.device.getParameters().getFlashMode());
        assertTrue(RealtimeDetectionActivity.flashEnabled);

        // Voice starts checked because setUp turned speech on. One click turns it off, so the
        // overlay still draws but nothing is spoken.
        assertTrue(activity.vocalToggle.isChecked());
        activity.vocalToggle.performClick();
        feed(activity, picture(Color.BLUE, null));
        waitFor(() -> marks(activity, Color.GREEN) > 0);
        assertEquals(null, spoken());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsAreSavedAndUsedOnReturn() throws Exception {
        File models = new File(app.getExternalFilesDir(null), "TFModels");
        models.mkdirs();
        new File(models, "a.tflite").createNewFile();
        new File(models, "b.tflite").createNewFile();
        RealtimeDetectionActivity activity = start(1);
        waitFor(() -> RealtimeDetectionActivity.selectedModelUri != null);
        // Which of the two files is selected first is not fixed, so the test chooses the other one
        // to make the change visible.
        String other = PrefsHelper.getModelName(app).equals("a.tflite") ? "b.tflite" : "a.tflite";

        activity.findViewById(R.id.settings_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses and stops the detection activity, as happens when another activity opens over it.
        // The settings activity is then built from the captured intent.
        controller.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings.get().findViewById(R.id.show_preview).performClick();
        ((Spinner) settings.get().findViewById(R.id.target_resolution)).setSelection(2);
        Spinner model = settings.get().findViewById(R.id.custom_model);
        model.setSelection(((ArrayAdapter<String>) model.getAdapter()).getPosition(other));
        // Destroying settings is where the assertions expect the chosen model to be saved and to
        // reach selectedModelUri.
        settings.pause().stop().destroy();
        assertEquals(other, PrefsHelper.getModelName(app));
        assertTrue(RealtimeDetectionActivity.selectedModelUri.toString().endsWith(other));

        // Returning restarts, starts and resumes the activity. The new camera must then have a
        // preview surface and, from resolution position 2, a preview width of 640.
        controller.restart().start().resume();
        idle(0);
        Camera device = RealtimeDetectionActivity.camera.device;
        assertNotNull(shadowOf(device).getPreviewDisplay());
        assertEquals(640, device.getParameters().getPreviewSize().width);
    }

    /**
     * ShadowCamera.addCameraInfo makes the id visible to Camera.getNumberOfCameras and
     * Camera.getCameraInfo.
     */
    private void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private RealtimeDetectionActivity start(int model) {
        controller = Robolectric.buildActivity(RealtimeDetectionActivity.class,
                new Intent().putExtra(RealtimeDetectionActivity.DETECTION_MODEL, model)).setup();
        // Runs the work the activity posted during setup before a test touches it.
        idle(0);
        return controller.get();
    }

    /** A 320x240 picture: white, with a 160x120 block of the colour in the middle, or the text. */
    private static Bitmap picture(int color, String text) {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(color);
        // The block spans (80,60) to (240,180), which is 160x120 in the middle. With text, the
        // paint becomes black and the colour argument is not used, so text pictures are black on
        // white with a 64 px font and the baseline at y 150.
        if (text == null) {
            canvas.drawRect(80, 60, 240, 180, paint);
        } else {
            paint.setColor(Color.BLACK);
            paint.setTextSize(64);
            canvas.drawText(text, 40, 150, paint);
        }
        return bitmap;
    }

    /** Hands the picture to the open camera as an NV21 preview frame. */
    private void feed(RealtimeDetectionActivity activity, Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        // NV21 is w*h luma bytes followed by w*h/2 interleaved V,U bytes at half resolution. For
        // 320x240 that is 76800 + 38400 = 115200 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = picture.getPixel(x, y), r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                // BT.601 luma: a red pixel (255,0,0) gives round(76.245) = 76.
                nv21[y * w + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                // Chroma is written only when both x and y are even, giving one V,U pair for each
                // 2x2 block. Each chroma row holds w bytes, so row y/2 starts at w*h + y/2*w.
                // Bytes x and x+1 hold V then U, the NV21 order.
                if (((x | y) & 1) == 0) {
                    // Clamping matters: for red, V is 0.5*255 + 128 = 255.5, which rounds to 256
                    // and is clamped to 255. Without the clamp, the byte cast would wrap it to 0.
                    nv21[w * h + y / 2 * w + x] = (byte) Math.max(0, Math.min(255, Math.round(0.5 * r - 0.419 * g - 0.081 * b + 128)));
                    // For red, U is -0.169*255 + 128 = 84.905, which rounds to 85.
                    nv21[w * h + y / 2 * w + x + 1] = (byte) Math.max(0, Math.min(255, Math.round(-0.169 * r - 0.331 * g + 0.5 * b + 128)));
                }
            }
        }
        // Robolectric calls the preview callback registered on the open camera, on this thread, as
        // if the camera had delivered the frame.
        shadowOf(RealtimeDetectionActivity.camera.device).invokePreviewCallback(nv21);
    }

    /** How many pixels of the colour the overlay draws. */
    private static int marks(RealtimeDetectionActivity activity, int color) {
        // The overlay must already be laid out: Bitmap.createBitmap throws for a width or height
        // of 0. Only pixels exactly equal to the colour are counted.
        Bitmap shot = Bitmap.createBitmap(activity.graphicOverlay.getWidth(), activity.graphicOverlay.getHeight(), Bitmap.Config.ARGB_8888);
        activity.graphicOverlay.draw(new Canvas(shot));
        int count = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                count += shot.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    /** What was said last; the test stands in for the speech engine, which starts at once. */
    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Without an engine, onInit is never called on its own. Until something is spoken, each
        // call sends SUCCESS again, so the activity's init listener can run more than once.
        if (tts != null && shadowOf(tts).getLastSpokenText() == null) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 1200 rounds of a 25 ms sleep plus a looper flush, about 30 seconds. The final
        // assertion makes a timeout fail the test.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            idle(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long millis) {
        try {
            // Sleeping lets background detection threads progress before the main looper's pending
            // work runs. An interrupt is turned into a test failure.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
