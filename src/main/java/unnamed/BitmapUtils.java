package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * Bitmap helpers of the newer screens.
 */
public final class BitmapUtils {

    /**
     * Fits the bitmap inside maxWidth x maxHeight, keeping its aspect ratio, and returns a new
     * mutable bitmap so that results can be drawn on it; the input is left as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return scaled == bitmap || !scaled.isMutable() ? scaled.copy(Bitmap.Config.ARGB_8888, true) : scaled;
    }

    /**
     * The two pictures side by side, top-aligned, in a new mutable bitmap; both are left as they
     * are.
     */
    public static Bitmap combineBitmaps(Bitmap left, Bitmap right) {
        Bitmap combined = Bitmap.createBitmap(left.getWidth() + right.getWidth(),
                Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(left, 0, 0, null);
        canvas.drawBitmap(right, left.getWidth(), 0, null);
        return combined;
    }

    /**
     * Offers the image to the crop step, which answers on UCrop.REQUEST_CROP with a cropped copy in
     * the cache folder; false when there is no image to crop.
     */
    public static boolean cropImage(Activity activity, Uri uri, boolean unused) {
        if (uri == null) return false;
        UCrop.of(uri, Uri.fromFile(new File(activity.getCacheDir(), "cropped.jpg"))).start(activity);
        return true;
    }
}
