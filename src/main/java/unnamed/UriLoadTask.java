package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import java.io.InputStream;

import tk.elrirex.imageanalysistoolset.ErrorAnalysisActivity;

/**
 * Loads the image behind a Uri for the error level analysis screen: decoded off the UI thread,
 * turned upright by its EXIF orientation and fitted in the max image size, then handed on to be
 * processed with the slider's value. An image that cannot be read is reported.
 */
public class UriLoadTask extends BackgroundTask<Bitmap> {
    private final ErrorAnalysisActivity activity;
    private final Uri uri;

    public UriLoadTask(ErrorAnalysisActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onPreExecute() {
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public Bitmap call() throws Exception {
        Bitmap bitmap;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        bitmap = ImageUtils.rotateByExif(activity, bitmap, uri);
        return BitmapUtils.scaleBitmap(bitmap, PrefsHelper.getMaxImageWidth(activity), PrefsHelper.getMaxImageHeight(activity));
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            activity.progressBar.setVisibility(View.GONE);
            ErrorReporter.reportLoadError(activity, "ErrorAnalysisActivity");
        } else {
            ErrorAnalysisActivity.startAnalysisTask(activity, bitmap, activity.seekProgress);
        }
    }
}
