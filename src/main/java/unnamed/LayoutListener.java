package unnamed;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import tk.elrirex.imageanalysistoolset.ErrorAnalysisActivity;

/**
 * After each layout of the error level analysis screen: hands the preview frame's parameters to
 * the activity, gives the preview image the original image's size so the two line up under the
 * split, and until the first touch puts the split in the middle. Changes only what differs, so
 * the layout it causes settles.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ErrorAnalysisActivity activity;

    public LayoutListener(ErrorAnalysisActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        activity.previewParams = activity.previewFrame.getLayoutParams();
        ViewGroup.LayoutParams image = activity.previewImageView.getLayoutParams();
        int width = activity.originalImageView.getWidth(), height = activity.originalImageView.getHeight();
        if (image.width != width || image.height != height) {
            image.width = width;
            image.height = height;
            activity.previewImageView.setLayoutParams(image);
        }
        if (activity.touchX == -1 && activity.previewParams.width != width / 2)
            activity.setPreviewWidth(width / 2);
    }
}
