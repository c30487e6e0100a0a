/*
 * Turns the ML Kit labels of one batch image into the item's result text, marks the item with
 * status 2 and asks the activity to check whether the batch is done.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.label.ImageLabel;

import java.util.List;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * The labels of one batch image, one "[score%] label" line each, as the label screen shows them.
 */
public final class LabelSuccessListener implements OnSuccessListener<List<ImageLabel>> {
    private final BatchActivity activity;
    private final BatchActivity.BatchQueueItem item;

    public LabelSuccessListener(BatchActivity activity, BatchActivity.BatchQueueItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onSuccess(List<ImageLabel> labels) {
        StringBuilder text = new StringBuilder();
        for (ImageLabel label : labels) {
            text.append("[").append(NumberRounding.roundTwoDecimals(label.getConfidence() * 100, 2)).append("%] ")
                    .append(label.getText()).append('\n');
        }
        // trim drops the last newline, and with no labels the result is an empty string. The
        // result is set before status and checkDone, so the check sees it filled.
        item.result = text.toString().trim();
        item.status = 2;
        activity.checkDone();
    }
}
