/*
 * Base class for Robolectric tests of the Vision screens. Before each test it starts a
 * VisionServer, points the vision.root.url property at it and grants camera and storage
 * permissions. After each test it stops the server and clears the property. Static helpers write
 * test images, drive the image-source dialog, flush the main looper, wait for a result text to
 * replace the loading text and count green pixels.
 */
package tk.elrirex.imageanalysistoolset;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.VisionServer;

/** What the Vision screens' tests share: the Vision stand-in, test images, waiting for answers. */
public abstract class VisionScreenTest {
    VisionServer server;

    @Before
    public void startServer() throws Exception {
        server = VisionServer.start();
        // JUnit runs this before the test body, so an activity built inside a test already finds
        // the URL.
        System.setProperty("vision.root.url", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("vision.root.url");
    }

    /** A white PNG with a square of the given colour in its middle (none for white). */
    static byte[] png(int color) {
        // The bitmap is 200x200 and the square spans 50 to 150 on both axes, so 100x100 = 10000
        // coloured pixels. With white the image is uniformly white.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(bitmap).drawRect(50, 50, 150, 150, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the exact colour values survive the encoding, and Android ignores
        // the quality argument for it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Uri picture(Context context, int color) throws Exception {
        // The file is named by the colour's int value, so Color.RED gives "pick-65536.png". A
        // second call with the same colour overwrites the earlier file.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pick" + color + ".png");
        // Files.write does not create missing parent directories, so they are made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(color));
        return Uri.fromFile(file);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the FAB's image source dialog. */
    static Intent pickSource(Activity activity, int button) {
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        // Returns the intent that the chosen button started, or null if it started none.
        // Robolectric removes the intent from its queue, so a second call returns the next one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the Vision task to put its answer in place of the loading text; returns it. */
    static String answer(TextView text, String loading) throws InterruptedException {
        // The wait ends as soon as the text differs from the loading string. The loading text must
        // therefore already be showing when this is called, or an earlier answer is returned at
        // once.
        ToolSteps.await(() -> !text.getText().toString().equals(loading));
        return text.getText().toString();
    }

    static int greenPixels(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only pixels exactly equal to opaque Color.GREEN (0xFF00FF00) are counted, so antialiased
        // or translucent edge pixels do not add to the total.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int green = 0;
        for (int p : pixels) {
            green += p == Color.GREEN ? 1 : 0;
        }
        return green;
    }

}
