/*
 * Handles a successful ML Kit text read for one batch item. It appends each block's text and a
 * newline to the shared builder and records each block's box. It then stores the text as the
 * result, sets status 2 and asks BatchActivity whether the batch is finished.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * The text read in one batch image: its blocks gathered in the builder, their boxes in the item's
 * rects.
 */
public final class TextSuccessListener implements OnSuccessListener<Text> {
    private final BatchActivity activity;
    private final StringBuilder builder;
    private final BatchActivity.BatchQueueItem item;

    public TextSuccessListener(BatchActivity activity, StringBuilder builder, BatchActivity.BatchQueueItem item) {
        this.activity = activity;
        this.builder = builder;
        this.item = item;
    }

    @Override
    public void onSuccess(Text text) {
        for (Text.TextBlock block : text.getTextBlocks()) {
            item.rects.add(block.getBoundingBox());
            builder.append(block.getText()).append('\n');
        }
        // Trimming drops the newline appended after the last block.
        item.result = builder.toString().trim();
        item.status = 2;
        activity.checkDone();
    }
}
