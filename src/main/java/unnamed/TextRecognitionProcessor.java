package unnamed;

import android.content.Context;
import android.graphics.RectF;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

import tk.elrirex.imageanalysistoolset.utility.graphic.GraphicOverlay;

/**
 * Live text: a box and the text of each block, the whole text spoken. ML Kit has no accelerator
 * switch for the recognizer, so useAccelerator changes nothing here.
 */
public final class TextRecognitionProcessor extends VisionProcessor<Text> {
    private final TextRecognizer recognizer = TextRecognition.getClient();

    public TextRecognitionProcessor(Context context, boolean useAccelerator) {
        super(context);
    }

    @Override
    protected Task<Text> detect(InputImage image) {
        return recognizer.process(image);
    }

    @Override
    protected String draw(Text text, GraphicOverlay overlay) {
        for (Text.TextBlock block : text.getTextBlocks()) {
            overlay.add(new ResultGraphic(overlay, new RectF(block.getBoundingBox()), null, block.getText(), 0));
        }
        return text.getText().trim();
    }

    @Override
    protected void close() {
        recognizer.close();
    }
}
