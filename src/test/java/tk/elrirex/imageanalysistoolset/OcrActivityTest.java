package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.Preferences;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealMediaBitmap.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrActivityTest {
    @Rule
    public final ToolSteps.Server vision = new ToolSteps.Server();

    /** Black words on white. */
    private static File page(String name, String words) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        new Canvas(bitmap).drawText(words, 20, 75, paint);
        return ToolSteps.save(bitmap, name);
    }

    @Test
    public void cloudTextSpokenInItsLanguageThenNoneThenAFailedRequestThenOnTheDevice() throws Exception {
        OcrActivity activity = Robolectric.buildActivity(OcrActivity.class).setup().get();
        Preferences.setTts(activity, true);

        assertEquals("HELLO WORLD", ToolSteps.pickAndRead(activity, page("hello.png", "HELLO WORLD"), R.string.ocr_running));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("HELLO WORLD", speech.getLastSpokenText());
        assertEquals(new Locale("en"), speech.getCurrentLanguage());

        assertEquals(activity.getString(R.string.ocr_not_found), ToolSteps.pickAndRead(activity, page("blank.png", ""), R.string.ocr_running));

        vision.server.stop();
        assertEquals(activity.getString(R.string.cloud_vision_failed) + " API request failed.",
                ToolSteps.pickAndRead(activity, page("hello.png", "HELLO WORLD"), R.string.ocr_running));

        // On the device the server is not asked.
        Preferences.setOcrCloud(activity, false);
        assertEquals("GOOD MORNING", ToolSteps.pickAndRead(activity, page("morning.png", "GOOD MORNING"), R.string.ocr_running));
    }
}
