/*
 * Writes one numbered line per detected object into the batch item's result and adds each bounding
 * box to item.rects in the same order. It then marks the item with status 2 and calls checkDone.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.objects.DetectedObject;

import java.util.List;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * The objects of one batch image: a line per object with its labels, its box in the item's rects.
 */
public final class ObjectSuccessListener implements OnSuccessListener<List<DetectedObject>> {
    private final BatchActivity activity;
    private final BatchActivity.BatchQueueItem item;

    public ObjectSuccessListener(BatchActivity activity, BatchActivity.BatchQueueItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onSuccess(List<DetectedObject> objects) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < objects.size(); i++) {
            DetectedObject object = objects.get(i);
            // Boxes are appended, so item.rects must exist beforehand, and line i+1 matches rects
            // entry i.
            item.rects.add(object.getBoundingBox());
            // Lines look like "1: [10,20][110,220]", followed by one bracketed score and text per
            // label.
            text.append(i + 1).append(": ").append(object.getBoundingBox().toShortString());
            for (DetectedObject.Label label : object.getLabels()) {
                text.append(" [").append(NumberRounding.roundTwoDecimals(label.getConfidence() * 100, 2)).append("%] ")
                        .append(label.getText());
            }
            text.append('\n');
        }
        item.result = text.toString().trim();
        item.status = 2;
        activity.checkDone();
    }
}
