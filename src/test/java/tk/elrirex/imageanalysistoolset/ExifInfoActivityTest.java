/*
 * Robolectric test that uses native graphics and the RealMediaBitmap shadow, so real JPEG files
 * are written, tagged with ExifInterface and read back. It opens ExifInfoActivity on a handed-in
 * photo and checks the listed Make and Model tags. It then checks that the drawer passes the same
 * URI on to the colorimeter. Finally it picks two unusable images: one that cannot be read, and
 * one whose stream the content resolver serves only once.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealMediaBitmap.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifInfoActivityTest {

    @Test
    public void listsTheTagsOfTheHandedInPhotoAndHandsItOn() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // ToolSteps.save writes the blue 40 x 30 bitmap as exif.jpg.
        File photo = ToolSteps.save(bitmap, "exif.jpg");
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Testmaker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "T-100");
        // saveAttributes rewrites the file in place with the two new tags.
        exif.saveAttributes();

        // Opened from another tool's drawer with its image.
        Intent handedIn = new Intent(RuntimeEnvironment.getApplication(), ExifInfoActivity.class)
                .putExtra("imagePathExtra", Uri.fromFile(photo));
        ExifInfoActivity activity = Robolectric.buildActivity(ExifInfoActivity.class, handedIn).setup().get();
        String text = ((TextView) activity.findViewById(R.id.result_text)).getText().toString();
        // Each tag is listed as "-> name: value" followed by a blank line.
        assertTrue(text, text.contains("-> Make: Testmaker\n\n"));
        assertTrue(text, text.contains("-> Model: T-100\n\n"));

        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.colorimeter));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ColorimeterActivity.class.getName(), next.getComponent().getClassName());
        // The colorimeter is started with the same image URI under the same extra key.
        assertEquals(Uri.fromFile(photo), next.getParcelableExtra("imagePathExtra"));

        // A picked file that cannot be read: an error toast, and the prompt the round button put back stays.
        ToolSteps.pickFromGallery(activity, Uri.fromFile(new File(photo.getParent(), "gone.jpg")));
        assertEquals(activity.getString(R.string.image_picker_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.exif_prompt), ((TextView) activity.findViewById(R.id.result_text)).getText().toString());

        // A picked image the gallery hands over only once, so its tags cannot be read: none shown.
        Uri once = Uri.fromFile(new File(photo.getParent(), "once.jpg"));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        AtomicBoolean served = new AtomicBoolean();
        // getAndSet flips the flag on the first call, so only that open receives the JPEG bytes
        // and each later open returns null.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(once,
                () -> served.getAndSet(true) ? null : new ByteArrayInputStream(jpeg));
        ToolSteps.pickFromGallery(activity, once);
        // The resulting text is exactly the no-tags message, with no partial list.
        assertEquals(activity.getString(R.string.exif_none), ((TextView) activity.findViewById(R.id.result_text)).getText().toString());
    }
}
