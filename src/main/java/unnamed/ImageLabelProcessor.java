/*
 * Runs an ML Kit labeler on each frame handed in by VisionProcessor, adds one text graphic per
 * label to the overlay and returns the label names joined by commas, for example "Cat, Dog"; close
 * releases the labeler.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabelerOptionsBase;
import com.google.mlkit.vision.label.ImageLabeling;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.elrirex.imageanalysistoolset.utility.graphic.GraphicOverlay;

/**
 * Live image labels (built-in or custom model), listed at the top left and spoken by name. ML Kit
 * has no accelerator switch for labelers, so useAccelerator changes nothing here.
 */
public final class ImageLabelProcessor extends VisionProcessor<List<ImageLabel>> {
    private final ImageLabeler labeler;

    public ImageLabelProcessor(Context context, ImageLabelerOptionsBase options, boolean useAccelerator) {
        super(context);
        // The labeler is created once and reused for every frame until close.
        labeler = ImageLabeling.getClient(options);
    }

    @Override
    protected Task<List<ImageLabel>> detect(InputImage image) {
        return labeler.process(image);
    }

    @Override
    protected String draw(List<ImageLabel> labels, GraphicOverlay overlay) {
        List<String> names = new ArrayList<>();
        for (ImageLabel label : labels) {
            // The row index is names.size(): 0 for the first label, 1 for the next, so each label
            // gets its own line. A confidence of 0.873 is written as "Cat 87%".
            overlay.add(new ResultGraphic(overlay, null, null,
                    String.format(Locale.US, "%s %.0f%%", label.getText(), label.getConfidence() * 100), names.size()));
            names.add(label.getText());
        }
        return String.join(", ", names);
    }

    @Override
    protected void close() {
        labeler.close();
    }
}
