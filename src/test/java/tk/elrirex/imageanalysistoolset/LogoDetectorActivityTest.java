/*
 * Drives LogoDetectorActivity through its image sources, results, settings and menus, using
 * helpers inherited from VisionScreenTest and a local Vision server. Images come from the gallery
 * dialog, from a URL typed into a dialog and served by a throwaway HTTP server, or from an
 * imagePathExtra in the starting intent. Each check reads the result text and, when the list is
 * visible, its first row through the logos helper. Tests also change stored preferences and the
 * vision.root.url system property before building screens.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Preferences;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealMediaBitmap.class)
public class LogoDetectorActivityTest extends VisionScreenTest {

    /**
     * This screen uses resText and resultList rather than the ids ToolSteps reads, hence this
     * helper. It waits through the inherited answer helper and appends the first row only while
     * the list is visible, giving e.g. the logo_found text plus " red logo", or just the not_found
     * text.
     */
    private static String logos(LogoDetectorActivity activity) throws InterruptedException {
        String text = answer(activity.findViewById(R.id.resText), activity.getString(R.string.cloud_vision_running));
        ListView list = activity.findViewById(R.id.resultList);
        return list.getVisibility() == ListView.VISIBLE ? text + " " + list.getAdapter().getItem(0) : text;
    }

    @Test
    public void galleryImageGivesLogosWithMarkersToSearchCopyAndHandOn() throws Exception {
        LogoDetectorActivity activity = Robolectric.buildActivity(LogoDetectorActivity.class).setup().get();
        // The positive button of the source dialog is the gallery path; the chooser intent it
        // queued is answered directly with the test image Uri.
        Intent chooser = pickSource(activity, androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        Uri red = picture(activity, Color.RED);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(red));

        assertEquals(activity.getString(R.string.logo_found) + " red logo", logos(activity));
        // Markers are on by default, so green pixels show a box was drawn.
        assertTrue(greenPixels(activity.findViewById(R.id.showPickedImage)) > 0);
        ListView list = activity.findViewById(R.id.resultList);
        list.performItemClick(null, 0, 0);
        assertEquals("red logo", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("red logo", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_element));
        Intent labels = shadowOf(activity).getNextStartedActivity();
        assertEquals(ElementDetectorActivity.class.getName(), labels.getComponent().getClassName());
        // Switching tools passes the current image Uri on under imagePathExtra, so the next screen
        // starts on the same picture.
        assertEquals(red, labels.getParcelableExtra("imagePathExtra"));
    }

    @Test
    public void speechOfANewImageHoldsNoLogosOfTheOneBefore() throws Exception {
        Preferences.setTts(RuntimeEnvironment.getApplication(), true);
        LogoDetectorActivity activity = Robolectric.buildActivity(LogoDetectorActivity.class).setup().get();
        Intent chooser = pickSource(activity, androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(activity, Color.RED)));
        assertEquals(activity.getString(R.string.logo_found) + " red logo", logos(activity));
        chooser = pickSource(activity, androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(activity, Color.WHITE)));
        assertEquals(activity.getString(R.string.not_found), logos(activity));
        // Engine init is fired by hand only after both images were processed, so the spoken text
        // must come from the second, empty result and not from the red logo.
        shadowOf(LogoDetectorActivity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(activity.getString(R.string.tts_no_data), shadowOf(LogoDetectorActivity.textToSpeech).getLastSpokenText());
    }

    @Test
    public void aWebImageIsDownloadedOffTheMainThread() throws Exception {
        LogoDetectorActivity activity = Robolectric.buildActivity(LogoDetectorActivity.class).setup().get();
        byte[] web = png(Color.RED);
        CountDownLatch go = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // Port 0 takes a free loopback port. The handler blocks on the latch for up to 10 s, so a
        // download run on the main thread would hold the click until the site answered, and
        // answered would already be true after idle.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            try {
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            answered.set(true);
            exchange.sendResponseHeaders(200, web.length);
            exchange.getResponseBody().write(web);
            exchange.close();
        });
        site.start();
        try {
            pickSource(activity, androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL);
            AlertDialog url = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((LinearLayout) shadowOf(url).getView()).getChildAt(0))
                    .setText("http://127.0.0.1:" + site.getAddress().getPort() + "/logo.png");
            url.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertFalse(answered.get());     // the screen did not wait for the site
            // Releasing the latch lets the site send the red PNG; await then runs the main looper
            // until the text turns to logo_found.
            go.countDown();
            TextView text = activity.findViewById(R.id.resText);
            String found = activity.getString(R.string.logo_found);
            ToolSteps.await(() -> text.getText().toString().equals(found));
            assertEquals(found + " red logo", logos(activity));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            site.stop(0);
        }
    }

    /**
     * Opens settings from the options menu; the dialog view is a ScrollView around one
     * LinearLayout, whose children 1, 3 and 6 serve below as the max-results field, quality bar
     * and markers checkbox.
     */
    private static LinearLayout settings(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        return (LinearLayout) ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    }

    /**
     * Runs queued main-looper work after confirming, so stored values are in place before the
     * asserts.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsDialogStoresWhatIsEnteredAndRateDialogLeadsToTheMarket() throws Exception {
        Intent handedIn = new Intent().putExtra("imagePathExtra", picture(RuntimeEnvironment.getApplication(), Color.RED));
        LogoDetectorActivity activity = Robolectric.buildActivity(LogoDetectorActivity.class).setup().get();
        LinearLayout form = settings(activity);
        ((EditText) form.getChildAt(1)).setText("3");
        ((SeekBar) form.getChildAt(3)).setProgress(900);
        ((CheckBox) form.getChildAt(6)).setChecked(false);
        ok();
        assertEquals(3, Preferences.getMaxResults(activity));
        // The stored quality is not the raw bar position: a bar set to 900 is expected back as
        // 880.
        assertEquals(880, Preferences.getQuality(activity));
        assertFalse(Preferences.isDetectionMarkers(activity));

        ((EditText) settings(activity).getChildAt(1)).setText("");
        ok();
        // An empty field leaves the stored maximum at 3.
        assertEquals(3, Preferences.getMaxResults(activity));
        ((EditText) settings(activity).getChildAt(1)).setText("many");
        ok();
        assertEquals(3, Preferences.getMaxResults(activity));
        // Non-numeric input also keeps 3 and shows the greater-than-zero toast.
        assertEquals(activity.getString(R.string.settings_max_result_gt_zero), ShadowToast.getTextOfLatestToast());

        // An imagePathExtra in the starting intent starts detection at once without the source
        // dialog; with markers now off, no green box is drawn.
        activity = Robolectric.buildActivity(LogoDetectorActivity.class, handedIn).setup().get();
        assertEquals(activity.getString(R.string.logo_found) + " red logo", logos(activity));
        assertEquals(0, greenPixels(activity.findViewById(R.id.showPickedImage)));

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate_message), ((TextView) shadowOf(rate).getView()).getText().toString());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://search?q=pub:ExamplePublisher"), shadowOf(activity).getNextStartedActivity().getData());

        // On a device with no store app the same tap leaves the screen running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric's startActivity throw ActivityNotFoundException
        // when nothing handles the intent, so this tap now fails to reach a store.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedLogoRequestShowsTheApiErrorAndAPlainImageNotFound() throws Exception {
        // A root URL under a path the server does not serve makes the request fail, which must
        // show the failure text and no result row.
        System.setProperty("vision.root.url", server.url() + "elsewhere/");
        LogoDetectorActivity activity = Robolectric.buildActivity(LogoDetectorActivity.class,
                new Intent().putExtra("imagePathExtra", picture(RuntimeEnvironment.getApplication(), Color.RED))).setup().get();
        assertEquals(activity.getString(R.string.cloud_vision_failed) + " API request failed.", logos(activity));

        System.setProperty("vision.root.url", server.url());
        activity = Robolectric.buildActivity(LogoDetectorActivity.class,
                new Intent().putExtra("imagePathExtra", picture(activity, Color.WHITE))).setup().get();
        assertEquals(activity.getString(R.string.not_found), logos(activity));
    }
}
