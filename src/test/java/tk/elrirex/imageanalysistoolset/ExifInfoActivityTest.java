package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealMediaBitmap.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifInfoActivityTest {

    @Test
    public void listsTheTagsOfThePickedPhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File photo = ToolSteps.save(bitmap, "exif.jpg");
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Testmaker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "T-100");
        exif.saveAttributes();

        ExifInfoActivity activity = Robolectric.buildActivity(ExifInfoActivity.class).setup().get();
        ToolSteps.pickFromGallery(activity, photo);

        String text = ((TextView) activity.findViewById(R.id.result_text)).getText().toString();
        assertTrue(text, text.contains("-> Make: Testmaker\n\n"));
        assertTrue(text, text.contains("-> Model: T-100\n\n"));

        // A picked file that cannot be read: an error toast, and the prompt the round button put back stays.
        ToolSteps.pickFromGallery(activity, new File(photo.getParent(), "gone.jpg"));
        assertEquals(activity.getString(R.string.image_picker_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.exif_prompt), ((TextView) activity.findViewById(R.id.result_text)).getText().toString());
    }
}
