package tk.elrirex.imageanalysistoolset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.server.VisionServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on a tool screen, for the tool tests. */
final class ToolSteps {

    /** Saves the bitmap in the app's pictures folder, as a PNG when the name says so, else a JPEG. */
    static File save(Bitmap bitmap, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Taps the round button, picks "Gallery" and answers the gallery with the image. */
    static void pickFromGallery(Activity activity, Uri image) {
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the image as pickFromGallery does and waits for the answer in place of the loading text. */
    static String pickAndRead(Activity activity, Uri image, int loading) throws InterruptedException {
        pickFromGallery(activity, image);
        TextView text = activity.findViewById(R.id.result_text);
        await(() -> !text.getText().toString().equals(activity.getString(loading)));
        return text.getText().toString();
    }

    /** The Vision stand-in server on a free loopback port, the app pointed at it, for each test. */
    static final class Server extends ExternalResource {
        VisionServer server;

        @Override
        protected void before() throws IOException {
            server = VisionServer.start();
            System.setProperty("vision.root.url", server.url());
        }

        @Override
        protected void after() {
            server.stop();
            System.clearProperty("vision.root.url");
        }
    }

    /** Lets the main looper run until the condition holds (work on worker threads), 30 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
