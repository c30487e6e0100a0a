package unnamed;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import tk.elrirex.imageanalysistoolset.ErrorAnalysisActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Saves the error level analysis as one PNG picture, the original on the left and its error
 * levels on the right, in the app's Pictures folder, and says where.
 */
public class SavePictureTask extends BackgroundTask<File> {
    private final ErrorAnalysisActivity activity;
    private final Bitmap original, processed;

    public SavePictureTask(ErrorAnalysisActivity activity) {
        this.activity = activity;
        this.original = activity.originalBitmap;
        this.processed = activity.processedBitmap;
    }

    @Override
    public File call() throws Exception {
        Bitmap picture = BitmapUtils.combineBitmaps(original, processed);
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        File file = new File(folder, "ela_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Override
    public void onPostExecute(File file) {
        Toast.makeText(activity, file != null ? activity.getString(R.string.ela_saved, file.getPath())
                : activity.getString(R.string.ela_save_failed), Toast.LENGTH_LONG).show();
    }
}
