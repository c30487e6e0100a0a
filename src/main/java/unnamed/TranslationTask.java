package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * Translation of one batch image on the worker thread: reads the image's text (as the text mode
 * does), hands it to BatchActivity.translate as the current item, and marks the item done when a
 * translation came back, failed otherwise.
 */
public final class TranslationTask extends BackgroundTask<Object> {
    private final BatchActivity activity;
    private final BatchActivity.BatchQueueItem item;

    public TranslationTask(BatchActivity activity, BatchActivity.BatchQueueItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public Object call() {
        try {
            item.status = 1;
            Bitmap bitmap = BitmapUtils.scaleBitmap(FileHelper.loadBitmap(activity, item.file.getUri()),
                    PrefsHelper.getMaxImageWidth(activity), PrefsHelper.getMaxImageHeight(activity));
            item.result = Tasks.await(TextRecognition.getClient().process(InputImage.fromBitmap(bitmap, 0))).getText();
            synchronized (activity) {
                activity.currentItem = item;
                BatchActivity.translate(activity);
            }
        } catch (Throwable e) {
            Log.e(BatchActivity.TAG, "Cannot translate " + item.name, e);
        }
        item.status = item.translated ? 2 : 3;
        activity.checkDone();
        return null;
    }
}
