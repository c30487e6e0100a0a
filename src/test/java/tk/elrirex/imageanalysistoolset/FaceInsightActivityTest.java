/*
 * Robolectric tests for FaceInsightActivity across the four modes chosen on modeSpinner: 0 lists
 * the attributes of each face, 1 compares two photos shown side by side, 2 scores faces with
 * goldenRatioScore and draws boxes, and 3 lists landmarks. Before each test a VisionServer is
 * started, its URL is put in the vision.root.url property, and the activity's static fields are
 * reset. Tests pick synthetic face pictures drawn by face through the round button's gallery
 * choice, then use waitForResults to wait until no busy indicator shows. Further tests cover
 * working offline, failed or empty answers, camera capture with cropping, a handed-in photo,
 * saving, speaking and the menus.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.VisionServer;
import unnamed.ExternalStorage;
import unnamed.FileHelper;
import unnamed.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealMediaBitmap.class)
public class FaceInsightActivityTest {
    private VisionServer server;
    private FaceInsightActivity activity;

    @Before
    public void startServer() throws Exception {
        // A new server is started for each test; stopServer stops it and clears the property
        // again.
        server = VisionServer.start();
        System.setProperty("vision.root.url", server.url());
        // Granting camera and storage up front keeps permission prompts out of the flows under
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen keeps its state in static fields, which outlive each test's activity.
        FaceInsightActivity.selectedMode = FaceInsightActivity.loadStep = FaceInsightActivity.selectionCount = 0;
        FaceInsightActivity.recognizedText = "";
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("vision.root.url");
    }

    /** A white picture with a face: a disc of the colour with dark eyes and mouth. */
    private static File face(Context context, String name, int color, int width) throws Exception {
        // Height is always 200. Width varies so that pictures of different sizes can be combined.
        Bitmap bitmap = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // A white colour skips all drawing, giving a blank picture with nothing to detect.
        if (color != Color.WHITE) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(color);
            // For width 200 the disc spans x 40..160 and y 40..160. The eyes are radius-6 dots 18
            // px either side of centre at y 88, and the mouth is a 40 x 7 dark grey bar at y
            // 125..132.
            canvas.drawCircle(width / 2f, 100, 60, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(width / 2f - 18, 88, 6, paint);
            canvas.drawCircle(width / 2f + 18, 88, 6, paint);
            canvas.drawRect(width / 2f - 20, 125, width / 2f + 20, 132, paint);
        }
        // The PNG goes into the app's external pictures folder under the given name.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private FaceInsightActivity start(int mode) {
        // The activity is built without an intent. The selection is applied and the looper idled,
        // so the mode's listener runs before the test goes on.
        activity = Robolectric.buildActivity(FaceInsightActivity.class).setup().get();
        activity.modeSpinner.setSelection(mode);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks the photo through the round button's gallery choice, then waits for the analysis. */
    private void pick(File file) throws Exception {
        // The positive button is the gallery choice, which starts a chooser. The result is
        // returned on that chooser intent, with the file URI as data.
        clickFab(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForResults();
    }

    private void clickFab(int button) {
        // The latest dialog is the one the round button just opened. Idling afterwards runs the
        // work the click posted.
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until neither the scaling, the cloud task nor the on-device detector is busy. */
    private void waitForResults() throws InterruptedException {
        // Each indicator counts as busy while VISIBLE. The extra idle afterwards runs any UI
        // updates posted when the work finished.
        ToolSteps.await(() -> !busy(activity.progressBar) && !busy(activity.loadingBar) && !busy(activity.faceOverlay));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean busy(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private String status() {
        return activity.statusText.getText().toString();
    }

    private String row(int position) {
        // Rows are plain Strings, so the adapter item is cast.
        return (String) activity.resultList.getAdapter().getItem(position);
    }

    private Bitmap preview() {
        return ((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap();
    }

    /**
     * Counts pixels exactly equal to opaque Color.GREEN. The face pictures hold only white, the
     * skin colour and dark grey, so any green comes from boxes the activity drew.
     */
    private static int greenPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int green = 0;
        for (int p : pixels) {
            green += p == Color.GREEN ? 1 : 0;
        }
        return green;
    }

    @Test
    public void oneFaceInTheCloudGivesItsAttributesToSaveAndSpeak() throws Exception {
        start(0);
        pick(face(activity, "one.png", Color.rgb(230, 160, 110), 200));

        assertEquals(activity.getString(R.string.located), status());
        assertEquals(View.VISIBLE, activity.resultList.getVisibility());
        assertEquals(1, activity.resultList.getAdapter().getCount());
        // (?s) lets .* run across line breaks, so the Joy line may carry extra text before
        // Headwear.
        assertTrue(row(0), row(0).matches("(?s)Face #1\nJoy -> \\w+.*\nHeadwear -> .*\nConfidence -> \\d+%"));

        // Save needs mounted external storage, which the shadow is told to report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clickMenuItem(R.id.save_action);
        // One result file with the iat_result_ prefix must appear in the ImageAnalysisToolset
        // folder under ExternalStorage.externalRoot.
        File[] saved = new File(ExternalStorage.externalRoot, "ImageAnalysisToolset")
                .listFiles((folder, name) -> name.startsWith("iat_result_"));
        assertEquals(1, saved.length);
        // The file holds a marked title line, a blank line, the row and another blank line.
        assertEquals("\u25A0 " + activity.getString(R.string.face_title) + "\n\n" + row(0) + "\n\n",
                new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));

        shadowOf(activity).clickMenuItem(R.id.speak_action);
        // The speech engine's init is completed by hand with SUCCESS, after which the shadow
        // records what was spoken.
        shadowOf(FaceInsightActivity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text is the row with '#' and '->' removed, followed by a blank line.
        assertEquals(row(0).replace("#", "").replace("->", "") + "\n\n",
                shadowOf(FaceInsightActivity.textToSpeech).getLastSpokenText());
    }

    @Test
    public void twoPhotosAreShownSideBySideAndCompared() throws Exception {
        start(1);
        // Mode 1 starts out asking for the first photo.
        assertEquals(activity.getString(R.string.select_init), status());
        pick(face(activity, "first.png", Color.rgb(230, 160, 110), 200));
        // After one photo the status turns to caution and no rows are shown yet.
        assertEquals(activity.getString(R.string.caution), status());
        assertEquals(View.GONE, activity.resultList.getVisibility());

        pick(face(activity, "second.png", Color.rgb(110, 160, 230), 150));
        // 350 = 200 + 150, because the two photos are placed side by side.
        assertEquals(350, preview().getWidth());
        assertEquals(activity.getString(R.string.located), status());
        assertEquals(3, activity.resultList.getAdapter().getCount());
        assertTrue(row(0), row(0).startsWith("Photo #1\nJoy -> "));
        assertTrue(row(1), row(1).startsWith("Photo #2\nJoy -> "));
        // Same features in place, but one face reads angry and the other sad.
        String similarity = row(2).replaceAll(".* -> ([\\d.]+)%", "$1");
        assertTrue(row(2), Float.parseFloat(similarity) > 50 && Float.parseFloat(similarity) < 100);

        // The next pick starts a new pair.
        clickFab(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.select_init), status());
        assertEquals(0, FaceInsightActivity.loadStep);
    }

    @Test
    public void goldenRatioTestScoresTheFaceWithTheBoxesDrawn() throws Exception {
        start(2);
        assertEquals(activity.getString(R.string.camera_test), status());
        pick(face(activity, "golden.png", Color.rgb(230, 160, 110), 200));

        assertEquals(activity.getString(R.string.located), status());
        assertTrue(row(0), row(0).matches("Face #1 -> Golden ratio score: -?\\d+\\.\\d\\d / 10"));
        assertTrue(greenPixels(preview()) > 0);

        // Each pair's balance counts: an uneven pair scores lower than an even one.
        float even = FaceInsightActivity.goldenRatioScore(10, 10, 10, 16.18f, 10, 16.18f, 6.18f, 5, 5, 3, 3);
        assertEquals(10f, even, 0.01f);
        // Changing the first pair to (4, 6) or the second to (2, 3) lowers the score.
        assertTrue(FaceInsightActivity.goldenRatioScore(10, 10, 10, 16.18f, 10, 16.18f, 6.18f, 4, 6, 3, 3) < even);
        assertTrue(FaceInsightActivity.goldenRatioScore(10, 10, 10, 16.18f, 10, 16.18f, 6.18f, 5, 5, 2, 3) < even);
    }

    @Test
    public void landmarkRowsAreSearchedOnTapAndCopiedOnLongTap() throws Exception {
        start(3);
        assertEquals(activity.getString(R.string.test), status());
        pick(face(activity, "place.png", Color.rgb(230, 160, 110), 200));

        assertEquals(activity.getString(R.string.landmarks_found), status());
        String row = row(0);
        // Each row reads "[percent%] name landmark".
        assertTrue(row, row.matches("\\[\\d+\\.\\d+%] \\w+ landmark"));

        ListView list = activity.resultList;
        // A tap starts a web search for the row text after "] ".
        list.performItemClick(null, 0, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals(row.substring(row.indexOf(']') + 2), search.getStringExtra(SearchManager.QUERY));

        // The long-tap listener is called directly; it puts the row from index 8 onward on the
        // clipboard.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row.substring(8), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutNetworkFacesAreFoundOnTheDeviceAndTheCloudModesSaySo() throws Exception {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(0);
        File photo = face(activity, "offline.png", Color.rgb(230, 160, 110), 200);
        pick(photo);

        assertEquals(activity.getString(R.string.located), status());
        // Offline, mode 0 detects on the device, and its row reports smiling and eye-open chances,
        // head angles and a tracking id.
        assertTrue(row(0), row(0).matches("Face #1\nSmiling -> \\d+%\nLeft eye open -> \\d+%\nRight eye open -> \\d+%"
                + "\nHead angles -> .*\nTracking id -> \\d+"));
        assertTrue(greenPixels(preview()) > 0);

        pick(face(activity, "blank.png", Color.WHITE, 200));
        assertEquals(activity.getString(R.string.no_faces), status());

        for (int mode = 1; mode <= 3; mode++) {
            activity.modeSpinner.setSelection(mode);
            shadowOf(Looper.getMainLooper()).idle();
            pick(photo);
            // Mode 1 needs both photos before it reports anything, so the photo is picked twice.
            if (mode == 1) {
                pick(photo);
            }
            // Each cloud mode reports that it needs the network.
            assertEquals(activity.getString(R.string.no_network_overtest), status());
        }
    }

    @Test
    public void failedOrEmptyAnswersOfTheCloudAreShown() throws Exception {
        start(0);
        pick(face(activity, "blank.png", Color.WHITE, 200));
        // The blank picture yields no face, so no rows are shown, and save then only toasts
        // no_results.
        assertEquals(activity.getString(R.string.no_faces), status());
        assertEquals(View.GONE, activity.resultList.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.save_action);
        assertEquals(activity.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());

        // With the server down, the golden-ratio pick reports a network error. A new server is
        // started afterwards, so stopServer has one to stop.
        server.stop();
        activity.modeSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        pick(face(activity, "unsent.png", Color.rgb(230, 160, 110), 200));
        assertEquals(activity.getString(R.string.network_error), status());
        server = VisionServer.start();
    }

    @Test
    public void cameraPhotoIsCroppedFirstInCameraMode() throws Exception {
        // FileProvider keeps the roots of an earlier test's folders; they change with each test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Camera mode routes the captured photo through UCropActivity before analysis.
        PrefsHelper.setCameraMode(RuntimeEnvironment.getApplication(), true);
        start(2);
        // The negative button is the camera choice, which starts an image capture.
        clickFab(AlertDialog.BUTTON_NEGATIVE);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture result has no data, so a 300 x 200 face is copied to the file the activity
        // reads the photo from.
        File photo = FileHelper.getPhotoFile(activity);
        Files.copy(face(activity, "wide.png", Color.rgb(230, 160, 110), 300).toPath(), photo.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper is set up with the crop intent, and its result code and intent are returned
        // to the activity.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitForResults();

        // The cropped preview is square, and a face is still found in it.
        assertEquals(preview().getHeight(), preview().getWidth());
        assertEquals(activity.getString(R.string.located), status());
    }

    @Test
    public void photoHandedInLoadsWhenTheModeIsPicked() throws Exception {
        File photo = face(RuntimeEnvironment.getApplication(), "handed.png", Color.rgb(230, 160, 110), 200);
        activity = Robolectric.buildActivity(FaceInsightActivity.class,
                new Intent().putExtra("imagePathExtra", Uri.fromFile(photo))).setup().get();
        // The handed-in URI is kept in the static imageUri and is not analysed until a mode is
        // picked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(FaceInsightActivity.imageUri);

        // The user picks the mode shown, which CustomSpinner passes on once (Robolectric's setSelection
        // would pass it on twice).
        activity.modeSpinner.getOnItemSelectedListener().onItemSelected(activity.modeSpinner, null, 0, 0);
        waitForResults();
        // imageUri is cleared once the handed-in photo has been analysed.
        assertEquals(null, FaceInsightActivity.imageUri);
        assertTrue(row(0), row(0).startsWith("Face #1\nJoy -> "));
    }

    @Test
    public void menuItemsOpenTheirDialogsAndTheMail() {
        start(0);
        int[] dialogs = {R.id.preferences_action, R.id.about_action, R.id.news_action, R.id.help_action};
        // Comparing with the dialog from before catches an item that opens no new dialog.
        for (int item : dialogs) {
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            shadowOf(activity).clickMenuItem(item);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        }
        shadowOf(activity).clickMenuItem(R.id.feedback_action);
        // Feedback starts an intent that carries the mail intent in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    }
}
