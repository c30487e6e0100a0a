package tk.elrirex.imageanalysistoolset;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap;
 * this one decodes the Uri's content as the framework does, so the screens see the test's image.
 * Use with @Config(shadows = RealMediaBitmap.class) and @GraphicsMode(NATIVE).
 */
@Implements(MediaStore.Images.Media.class)
public class RealMediaBitmap {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
