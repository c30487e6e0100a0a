package unnamed;

import android.graphics.Bitmap;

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
}
