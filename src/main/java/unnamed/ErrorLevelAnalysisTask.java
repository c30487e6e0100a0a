package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.ByteArrayOutputStream;

import tk.elrirex.imageanalysistoolset.ErrorAnalysisActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Error level analysis of a bitmap: it is saved again as JPEG in memory, and each channel of each
 * pixel of the result is the difference between the two, times the scale, up to 255. Parts that
 * were saved at another quality than the rest change differently and stand out. The result shows
 * beside the original on the screen.
 */
public class ErrorLevelAnalysisTask extends BackgroundTask<Bitmap> {
    /** The JPEG quality of the second save. */
    private static final int QUALITY = 90;
    private final ErrorAnalysisActivity activity;
    private final Bitmap bitmap;
    private final int scale;

    public ErrorLevelAnalysisTask(ErrorAnalysisActivity activity, Bitmap bitmap, int scale) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.scale = scale;
    }

    @Override
    public Bitmap call() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, jpeg);
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] before = new int[width * height], after = new int[width * height];
        bitmap.getPixels(before, 0, width, 0, 0, width, height);
        saved.getPixels(after, 0, width, 0, 0, width, height);
        for (int i = 0; i < before.length; i++) {
            int pixel = 0xff000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int difference = Math.abs((before[i] >> shift & 0xff) - (after[i] >> shift & 0xff));
                pixel |= Math.min(255, difference * scale) << shift;
            }
            before[i] = pixel;
        }
        return Bitmap.createBitmap(before, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onPostExecute(Bitmap processed) {
        activity.progressBar.setVisibility(View.GONE);
        if (processed == null) {
            ErrorReporter.reportProcessingError(activity, "ErrorAnalysisActivity");
            return;
        }
        activity.originalBitmap = bitmap;
        activity.processedBitmap = processed;
        activity.originalImageView.setImageBitmap(bitmap);
        activity.previewImageView.setImageBitmap(processed);
        activity.imageView.setVisibility(View.GONE);
        activity.controlsLayout.setVisibility(View.VISIBLE);
        activity.infoTextView.setText(activity.getString(R.string.ela_scale, scale));
    }
}
