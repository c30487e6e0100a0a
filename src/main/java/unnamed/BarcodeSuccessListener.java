/*
 * Writes one batch image's barcode results into its queue item: each box goes into item.rects and
 * each raw value is added to the shared builder, one per line. The item is then finished and the
 * activity asked to check the batch.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.Barcode;

import java.util.List;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * The barcodes of one batch image: their values gathered in the builder, their boxes in the
 * item's rects.
 */
public final class BarcodeSuccessListener implements OnSuccessListener<List<Barcode>> {
    private final BatchActivity activity;
    private final StringBuilder builder;
    private final BatchActivity.BatchQueueItem item;

    public BarcodeSuccessListener(BatchActivity activity, StringBuilder builder, BatchActivity.BatchQueueItem item) {
        this.activity = activity;
        this.builder = builder;
        this.item = item;
    }

    @Override
    public void onSuccess(List<Barcode> barcodes) {
        for (Barcode barcode : barcodes) {
            item.rects.add(barcode.getBoundingBox());
            builder.append(barcode.getRawValue()).append('\n');
        }
        // Trim drops the last newline, so values "A" and "B" give "A\nB\n" and then "A\nB".
        item.result = builder.toString().trim();
        // The status is set before checkDone, which then sees this item's new status.
        item.status = 2;
        activity.checkDone();
    }
}
