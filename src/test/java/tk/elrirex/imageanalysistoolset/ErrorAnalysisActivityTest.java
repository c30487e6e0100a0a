/*
 * Robolectric tests that drive ErrorAnalysisActivity through several flows: loading an image
 * (handed in, picked from the gallery, taken with the camera, or cropped first), redrawing its
 * error levels from the slider, moving the split between original and preview by touch, saving,
 * and its menus, drawer and back handling. Most tests build a synthetic picture with testImage,
 * store it as PNG behind a FileProvider URI, and open the activity on it with start, which waits
 * until processedBitmap is set. The FileProvider cache is emptied before each test because each
 * test's folders differ. level gives the mean brightness inside or outside the pasted rectangle,
 * which the error-level assertions compare.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.FileHelper;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class ErrorAnalysisActivityTest {
    // the pasted region, in 8 px JPEG blocks
    private static final int X0 = 64, Y0 = 64, X1 = 192, Y1 = 128;

    /**
     * FileProvider keeps each authority's folders in a static cache, and every test has other
     * folders: the cache is emptied and the provider made again.
     */
    @Before
    public void freshFileProvider() throws Exception {
        // The field is private and static, so it is opened by reflection and read with a null
        // receiver.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // A fresh provider is built from the manifest entry for the app's authority. GET_META_DATA
        // makes the resolved info carry the provider's meta-data, which FileProvider reads its
        // folder paths from when it is created.
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("tk.elrirex.imageanalysistoolset.provider", PackageManager.GET_META_DATA));
    }

    /** Noise saved as JPEG at quality 90, with one region pasted in from a save at quality 100. */
    private static Uri testImage() throws Exception {
        // A fixed seed gives the same noise on every run, so the level thresholds in the tests
        // hold each time.
        Random random = new Random(1);
        int[] noise = new int[256 * 256];
        for (int i = 0; i < noise.length; i++) {
            // i % 256 is the column and i / 256 the row. v rises with the column and adds up to 31
            // of noise: at x = 0 it lies in 64..95, at x = 255 in 191..222, so every channel stays
            // within 0..255.
            int v = 64 + i % 256 / 2 + random.nextInt(32);
            // This builds an opaque pixel with red v, green 255 − v and blue equal to the row.
            // Shifts bind tighter than |, so no parentheses are needed.
            noise[i] = 0xff000000 | v << 16 | (255 - v) << 8 | (i / 256);
        }
        Bitmap raw = Bitmap.createBitmap(noise, 256, 256, Bitmap.Config.ARGB_8888);
        // The JPEG-90 decode is copied into a mutable ARGB_8888 bitmap because setPixels below
        // writes into it.
        Bitmap image = jpeg(raw, 90).copy(Bitmap.Config.ARGB_8888, true);
        // The same raw pixels at quality 100 carry a different compression loss than the
        // quality-90 pixels around them, and pastedRegionStandsOutInThePreview expects that
        // difference to show.
        Bitmap pasted = jpeg(raw, 100);
        // The region is 128 x 64 = 8192 pixels. 128 serves as both the row stride and the copy
        // width, in getPixels and in setPixels.
        int[] region = new int[(X1 - X0) * (Y1 - Y0)];
        pasted.getPixels(region, 0, X1 - X0, X0, Y0, X1 - X0, Y1 - Y0);
        image.setPixels(region, 0, X1 - X0, X0, Y0, X1 - X0, Y1 - Y0);
        // Saving as PNG keeps the mixed pixels without another lossy pass, so both compression
        // histories reach the activity.
        return save(image, new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pasted.png"));
    }

    /**
     * Writes the bitmap as PNG, where the quality argument is ignored, and returns a content URI
     * under the test authority. The file must lie inside a folder that provider is configured for.
     */
    private static Uri save(Bitmap image, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "tk.elrirex.imageanalysistoolset.provider", file);
    }

    /**
     * Round-trips the bitmap through an in-memory JPEG and returns the decoded result, compression
     * loss included.
     */
    private static Bitmap jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }

    /** Mean channel level inside (or outside) the pasted region. */
    private static double level(Bitmap bitmap, boolean inside) {
        // Adds red, green and blue of each selected pixel and counts three values per pixel, so
        // the result is the mean channel level on a 0..255 scale.
        long sum = 0, count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // A pixel is skipped when its membership in the region differs from inside, so one
                // loop serves both sides. For a 256 x 256 image the inside has 8192 pixels and the
                // outside 57344, so count is never zero there.
                if ((x >= X0 && x < X1 && y >= Y0 && y < Y1) != inside) continue;
                int p = bitmap.getPixel(x, y);
                sum += (p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff);
                count += 3;
            }
        // The cast makes the division floating point rather than truncating to a whole level.
        return sum / (double) count;
    }

    /**
     * The condition is checked again after ToolSteps.await returns, so a wait that ends without it
     * fails the test instead of letting it run on.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        ToolSteps.await(done);
        assertTrue(done.getAsBoolean());
    }

    private static ErrorAnalysisActivity start(Uri handedIn) throws Exception {
        // Camera permission is granted first: with it denied, a handed-in image waits for the
        // grant (see aHandedInImageWaitsForTheCameraGrant), and the wait below would not end.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorAnalysisActivity.class);
        if (handedIn != null) intent.putExtra("imagePathExtra", handedIn);
        ErrorAnalysisActivity activity = Robolectric.buildActivity(ErrorAnalysisActivity.class, intent).setup().get();
        // Without a handed-in image there is nothing to wait for, so the activity is returned
        // right after setup.
        if (handedIn != null) waitFor(() -> activity.processedBitmap != null);
        return activity;
    }

    private static Bitmap preview(ErrorAnalysisActivity activity) {
        // This assumes the preview view holds a BitmapDrawable; the cast fails otherwise.
        return ((BitmapDrawable) activity.previewImageView.getDrawable()).getBitmap();
    }

    @Test
    public void pastedRegionStandsOutInThePreview() throws Exception {
        ErrorAnalysisActivity activity = start(testImage());
        Bitmap ela = preview(activity);
        assertEquals(256, ela.getWidth());
        // The message shows both levels if the check fails. The pasted region must read over three
        // times brighter than the rest of the error-level image.
        assertTrue(level(ela, true) + " vs " + level(ela, false), level(ela, true) > 3 * level(ela, false));
        // After loading, the original view shows originalBitmap, the controls are visible, and the
        // progress bar and imageView are gone.
        assertEquals(activity.originalBitmap, ((BitmapDrawable) activity.originalImageView.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, activity.controlsLayout.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.GONE, activity.imageView.getVisibility());
    }

    @Test
    public void sliderAmplifiesAndResetRestores() throws Exception {
        ErrorAnalysisActivity activity = start(testImage());
        Bitmap first = preview(activity);
        SeekBar slider = activity.seekBar;
        // setProgress alone is not a finished drag, so the listener's onStopTrackingTouch is
        // invoked by hand to make the activity redraw at 120.
        slider.setProgress(120);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // A new preview bitmap, compared by reference, marks the redraw as done.
        waitFor(() -> preview(activity) != first);
        // At 120 the outside of the region reads more than five times brighter than in the first
        // preview.
        assertTrue(level(preview(activity), false) > 5 * level(first, false));
        assertTrue(activity.infoTextView.getText().toString().contains("120"));

        Bitmap amplified = preview(activity);
        // Reset puts the slider back to 12, and the outside level then matches the first preview's
        // within 0.001, so 12 is the level the first load used.
        shadowOf(activity).clickMenuItem(R.id.action_reset_error_analysis_settings);
        waitFor(() -> preview(activity) != amplified);
        assertEquals(12, slider.getProgress());
        assertEquals(level(first, false), level(preview(activity), false), 0.001);
    }

    @Test
    public void touchMovesTheSplit() throws Exception {
        ErrorAnalysisActivity activity = start(testImage());
        // A positive width shows that layout has run.
        int width = activity.originalImageView.getWidth();
        assertTrue(width > 0);
        // until the first touch the split is in the middle, and the preview image lines up with the original
        assertEquals(width / 2, activity.previewFrame.getLayoutParams().width);
        assertEquals(width, activity.previewImageView.getLayoutParams().width);
        // This sends a down touch at x = 40, y = 300; idling the main looper lets the relayout
        // happen.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The frame narrows to 40 while the image inside keeps the full width, so the preview is
        // clipped at the touch and stays aligned with the original.
        assertEquals(40, activity.previewFrame.getWidth());
        assertEquals(width, activity.previewImageView.getWidth());
    }

    @Test
    public void saveWritesTheOriginalBesideItsErrorLevels() throws Exception {
        // With no image loaded, save only shows the already-saved toast.
        ErrorAnalysisActivity empty = start(null);
        shadowOf(empty).clickMenuItem(R.id.action_save);
        assertEquals(empty.getString(R.string.error_picture_already_saved), ShadowToast.getTextOfLatestToast());

        ErrorAnalysisActivity activity = start(testImage());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Formatting ela_saved with an empty argument leaves the text before the path, so
        // stripping that prefix from the toast yields the saved file's path.
        String prefix = activity.getString(R.string.ela_saved, "");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        Bitmap saved = BitmapFactory.decodeFile(ShadowToast.getTextOfLatestToast().toString().substring(prefix.length()));
        // 512 = 256 + 256: the original is on the left and the error levels on the right.
        assertEquals(512, saved.getWidth());
        // (70, 70) lies inside the pasted region. Its original pixel must sit at the same spot,
        // and its error-level pixel 256 columns to the right.
        assertEquals(activity.originalBitmap.getPixel(70, 70), saved.getPixel(70, 70));
        assertEquals(activity.processedBitmap.getPixel(70, 70), saved.getPixel(256 + 70, 70));
    }

    @Test
    public void galleryAndCameraPicksLoad() throws Exception {
        ErrorAnalysisActivity activity = start(null);
        // The round button's dialog offers the gallery on its positive button, which starts an
        // activity for result with request code 7.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, gallery.requestCode);
        // The picked URI comes back as the result's data.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(testImage()));
        waitFor(() -> activity.processedBitmap != null);

        // the camera asks for its permission first, then writes the photo file
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The negative button of the same dialog chooses the camera.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the camera denied, the permission request is recorded as an activity started for
        // result with code 2.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The grant is delivered straight to the callback, which then starts the capture with code
        // 9.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture result carries no data, so the photo is written where
        // FileHelper.getPhotoFile points before the result arrives. Its 100 px width tells the new
        // image apart from the 256 px one.
        save(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), FileHelper.getPhotoFile(activity));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> activity.originalBitmap.getWidth() == 100);
    }

    @Test
    public void aHandedInImageWaitsForTheCameraGrant() throws Exception {
        // With the camera denied at launch, the handed-in image is not processed; a permission
        // request with code 7 is made instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<ErrorAnalysisActivity> controller = Robolectric.buildActivity(ErrorAnalysisActivity.class,
                new Intent().putExtra("imagePathExtra", testImage())).setup();
        ErrorAnalysisActivity activity = controller.get();
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The pause and resume repeat the lifecycle that a closing permission dialog causes, and
        // only after that is processing awaited.
        controller.pause().resume();     // as when the permission dialog closes
        waitFor(() -> activity.processedBitmap != null);
    }

    @Test
    public void cropSettingCropsTheImageFirst() throws Exception {
        // Camera mode on sends new pictures through the crop step.
        PrefsHelper.setCameraMode(RuntimeEnvironment.getApplication(), true);
        Uri wide = save(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888),
                new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "wide.png"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ErrorAnalysisActivity activity = Robolectric.buildActivity(ErrorAnalysisActivity.class,
                new Intent().putExtra("imagePathExtra", wide)).setup().get();
        // The handed-in picture starts the crop with request code 69 instead of loading directly.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(69, crop.requestCode);
        // The created cropper's result code and intent are fed back. The asserted 100 x 100 size
        // shows the 200 x 100 picture came back square.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitFor(() -> activity.processedBitmap != null);
        assertEquals(100, activity.originalBitmap.getWidth());
        assertEquals(100, activity.originalBitmap.getHeight());

        ToolSteps.pickFromGallery(activity, wide);     // a picked picture goes to the crop step too
        assertEquals(69, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private static String message(Dialog dialog) {
        // Reads the text of the platform message view that the alert dialog fills.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void menuItemsDrawerAndBack() throws Exception {
        ErrorAnalysisActivity activity = start(null);
        // Information, help and about each open a dialog whose message is checked; settings is
        // checked by its title instead.
        shadowOf(activity).clickMenuItem(R.id.action_information);
        assertEquals(activity.getString(R.string.ela_information), message(ShadowDialog.getLatestDialog()));
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals(activity.getString(R.string.help_canvas_msg), message(ShadowDialog.getLatestDialog()));
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(activity.getString(R.string.about_version, "0.2.1"), message(ShadowDialog.getLatestDialog()));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.settings_title), title.getText().toString());

        NavigationView drawerMenu = activity.findViewById(R.id.lateral_menu);
        // The colorimeter item in the drawer starts ColorimeterActivity.
        activity.onNavigationItemSelected(drawerMenu.getMenu().findItem(R.id.colorimeter));
        assertEquals(ColorimeterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // While the drawer is open, back closes it instead of leaving.
        activity.getOnBackPressedDispatcher().onBackPressed();
        for (int i = 0; i < 50; i++) { // Robolectric draws nothing, so the closing slide is stepped here
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // then back goes on as usual
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With the drawer closed, no enabled callback remains, so back handling falls through to
        // the default.
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
    }
}
