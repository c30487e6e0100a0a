package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.face.Face;

import java.util.List;

import tk.elrirex.imageanalysistoolset.BatchActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Faces found on the device. For the batch, each face becomes a line of the image's result with
 * its smile and open-eye probabilities, and its box goes to the item's rects.
 */
public final class FaceSuccessListener implements OnSuccessListener<List<Face>> {
    private BatchActivity batchActivity;
    private BatchActivity.BatchQueueItem batchItem;

    public FaceSuccessListener(BatchActivity activity, BatchActivity.BatchQueueItem item) {
        this.batchActivity = activity;
        this.batchItem = item;
    }

    @Override
    public void onSuccess(List<Face> faces) {
        if (batchActivity != null) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < faces.size(); i++) {
                Face face = faces.get(i);
                batchItem.rects.add(face.getBoundingBox());
                text.append(batchActivity.getString(R.string.batch_face, i + 1, percent(face.getSmilingProbability()),
                        percent(face.getLeftEyeOpenProbability()), percent(face.getRightEyeOpenProbability()))).append('\n');
            }
            batchItem.result = text.toString().trim();
            batchItem.status = 2;
            batchActivity.checkDone();
        }
    }

    private static String percent(Float probability) {
        return probability == null ? "?" : Math.round(probability * 100) + "%";
    }
}
