/*
 * Covers the element-detection screen using VisionScreenTest's helpers and server. Images come
 * from the gallery chooser, the camera's output Uri, a download from a loopback HTTP server, or a
 * Uri handed in by intent, and each must end in scored labels. The result must then drive web
 * search, the clipboard, file saving, speech and the hand-off to the logo screen. Further tests
 * cover a handed-in image that waits for the camera permission, an answer dropped when its image
 * is replaced, and the API-error and negative texts.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.ExternalStorage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealMediaBitmap.class)
public class ElementDetectorActivityTest extends VisionScreenTest {
    private String labels(ElementDetectorActivity activity) throws InterruptedException {
        // answer reads the labels view, given the loading message; when the list is visible, its
        // first row is added after a space, so the string has the header followed by a row such as
        // [12.3%] red.
        String text = answer(activity.findViewById(R.id.labels), activity.getString(R.string.loading_message));
        ListView list = activity.findViewById(R.id.list_view);
        return list.getVisibility() == ListView.VISIBLE ? text + " " + list.getAdapter().getItem(0) : text;
    }

    static void assertEndsWith(String end, String text) {
        // The text is also the failure message.
        assertTrue(text, text.endsWith(end));
    }

    @Test
    public void galleryImageGivesScoredLabelsWithMarkersToSearchCopySaveSpeakAndHandOn() throws Exception {
        ElementDetectorActivity activity = Robolectric.buildActivity(ElementDetectorActivity.class).setup().get();
        // The source dialog's positive button gives the gallery chooser.
        Intent chooser = pickSource(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri red = picture(activity, Color.RED);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(red));

        String result = labels(activity);
        // The whole string must match: the positive header, a space, a bracketed percentage with
        // decimals, and then the label red.
        assertTrue(result, result.matches(activity.getString(R.string.positive_result) + " \\[\\d+\\.\\d+%] red"));
        // The preview of a plain red picture must show markers as green pixels.
        assertTrue(greenPixels(activity.findViewById(R.id.preview_image_view)) > 0);

        ListView list = activity.findViewById(R.id.list_view);
        // A click on row 0 searches the web for the bare label, without its percentage, and a long
        // click copies that same label.
        list.performItemClick(null, 0, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("red", search.getStringExtra(SearchManager.QUERY));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("red", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Saving needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clickMenuItem(R.id.menu_save_file);
        // The saved file is found by its iat_result_ prefix in the ImageAnalysisToolset folder
        // under the external root, and it holds the first row followed by a blank line.
        File[] saved = new File(ExternalStorage.externalRoot, "ImageAnalysisToolset").listFiles((d, n) -> n.startsWith("iat_result_"));
        assertEquals(list.getAdapter().getItem(0) + "\n\n", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        saved[0].delete();     // ExternalStorage's folder is fixed once a sandbox: leave it empty for other tests

        shadowOf(activity).clickMenuItem(R.id.menu_speak);
        // The speech engine is a static field; its init callback is fired by hand with SUCCESS so
        // that speaking goes ahead.
        shadowOf(ElementDetectorActivity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(ElementDetectorActivity.textToSpeech).getLastSpokenText().endsWith("red\n\n"));

        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Choosing the logo detector in the drawer passes the same picture Uri on under
        // imagePathExtra.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.logoDetector));
        Intent logos = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogoDetectorActivity.class.getName(), logos.getComponent().getClassName());
        assertEquals(red, logos.getParcelableExtra("imagePathExtra"));
    }

    @Test
    public void cameraUrlAndHandedInImagesAreLabelled() throws Exception {
        ElementDetectorActivity activity = Robolectric.buildActivity(ElementDetectorActivity.class).setup().get();
        // The negative button gives the camera intent, whose EXTRA_OUTPUT Uri is where the picture
        // is expected.
        Intent camera = pickSource(activity, AlertDialog.BUTTON_NEGATIVE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The blue PNG is written to that Uri before the result arrives, and the result carries no
        // data, so the screen has to read the output Uri.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(png(Color.BLUE));
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEndsWith("] blue", labels(activity));

        byte[] web = png(Color.YELLOW);
        // Port 0 lets the system choose a free loopback port, and every path answers 200 with the
        // yellow PNG.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, web.length);
            exchange.getResponseBody().write(web);
            exchange.close();
        });
        site.start();
        try {
            // The neutral button opens the URL dialog, whose EditText is the first child of its
            // layout.
            pickSource(activity, AlertDialog.BUTTON_NEUTRAL);
            android.app.AlertDialog urlDialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((LinearLayout) shadowOf(urlDialog).getView()).getChildAt(0))
                    .setText("http://127.0.0.1:" + site.getAddress().getPort() + "/picture.png");
            urlDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            TextView text = activity.findViewById(R.id.labels);
            String before = text.getText().toString();
            ToolSteps.await(() -> !text.getText().toString().equals(before));     // the download runs on its own thread
            assertEndsWith("] yellow", labels(activity));
        } finally {
            // Stopped with no delay, even when an assertion above fails.
            site.stop(0);
        }

        // a picture whose longer side already equals the Image size setting (1200 px)
        byte[] cyan = png(Color.CYAN);
        // Scaling to 1200 by 800 with filtering off keeps the picture a single uniform colour.
        File wide = ToolSteps.save(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(cyan, 0, cyan.length), 1200, 800, false), "wide.png");
        Intent handedIn = new Intent().putExtra("imagePathExtra", Uri.fromFile(wide));
        // A new activity given the file Uri as imagePathExtra labels it without any source dialog.
        activity = Robolectric.buildActivity(ElementDetectorActivity.class, handedIn).setup().get();
        assertEndsWith("] cyan", labels(activity));
    }

    @Test
    public void aHandedInImageWaitsForThePermissions() throws Exception {
        // With the camera permission denied, the handed-in image must wait.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Intent handedIn = new Intent().putExtra("imagePathExtra", picture(RuntimeEnvironment.getApplication(), Color.RED));
        ElementDetectorActivity activity = Robolectric.buildActivity(ElementDetectorActivity.class, handedIn).setup().get();
        // The screen asks for its permissions with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission and delivering the result with that code releases the image that
        // was held back.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEndsWith("] red", labels(activity));
    }

    @Test
    public void theAnswerForAReplacedImageIsDropped() throws Exception {
        ElementDetectorActivity activity = Robolectric.buildActivity(ElementDetectorActivity.class).setup().get();
        Intent chooser = pickSource(activity, AlertDialog.BUTTON_POSITIVE);
        // The two results arrive back to back, so the red answer can come in after the white
        // picture has replaced it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(activity, Color.RED)));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(activity, Color.WHITE)));
        TextView text = activity.findViewById(R.id.labels);
        String negative = activity.getString(R.string.negative_result);
        // The wait ends on the negative text; the checks below show that the red answer neither
        // overwrote it nor drew on the preview.
        ToolSteps.await(() -> text.getText().toString().equals(negative));
        assertEquals(negative, text.getText().toString());
        assertEquals(0, greenPixels(activity.findViewById(R.id.preview_image_view)));     // no red markers on the white picture
    }

    @Test
    public void failedRequestShowsTheApiErrorAndAPlainImageTheNegativeResult() throws Exception {
        // Pointing the vision root at a path under elsewhere/ on the same server makes the request
        // fail.
        System.setProperty("vision.root.url", server.url() + "elsewhere/");
        Intent handedIn = new Intent().putExtra("imagePathExtra", picture(RuntimeEnvironment.getApplication(), Color.RED));
        ElementDetectorActivity activity = Robolectric.buildActivity(ElementDetectorActivity.class, handedIn).setup().get();
        // The error text is the api_connection_error string followed by the request's failure
        // message.
        assertEquals(activity.getString(R.string.api_connection_error) + " API request failed.", labels(activity));

        // Back at the server root, a plain white picture gets the negative result and no list row
        // is added to it.
        System.setProperty("vision.root.url", server.url());
        handedIn = new Intent().putExtra("imagePathExtra", picture(activity, Color.WHITE));
        activity = Robolectric.buildActivity(ElementDetectorActivity.class, handedIn).setup().get();
        assertEquals(activity.getString(R.string.negative_result), labels(activity));
    }
}
