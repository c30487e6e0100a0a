package unnamed;

import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.face.Face;

import java.util.ArrayList;
import java.util.List;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;

/**
 * The on-device face boxes drawn beside a cloud task: boxes only, the status and results are the
 * task's.
 */
public final class BoxSuccessListener implements OnSuccessListener<List<Face>> {
    private final FaceInsightActivity activity;

    public BoxSuccessListener(FaceInsightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(List<Face> faces) {
        activity.progressBar.setVisibility(View.GONE);
        activity.faceOverlay.setVisibility(View.GONE);
        drawBoxes(activity, faces);
    }

    /**
     * Draws each face's box on the shown picture.
     */
    static void drawBoxes(FaceInsightActivity activity, List<Face> faces) {
        ArrayList<Rect> boxes = new ArrayList<>();
        for (Face face : faces) {
            boxes.add(face.getBoundingBox());
        }
        ImageUtils.drawRects(FaceInsightActivity.canvas, boxes);
        activity.previewImage.invalidate();
    }
}
