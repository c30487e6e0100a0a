package com.google.mlkit.vision.label;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.DetectorClient;
import standin.ImageRegions;

/**
 * Stand-in of ML Kit's ImageLabeler: labels are the names of the image's colours (ImageRegions),
 * each scored by the share of the image it covers, best first, those under the threshold left out.
 * A custom model must open (else the client fails) and caps the count; it labels as the default.
 */
public class ImageLabeler extends DetectorClient<List<ImageLabel>> {
    private final ImageLabelerOptionsBase options;

    ImageLabeler(ImageLabelerOptionsBase options) {
        super(options.getExecutor());
        this.options = options;
        if (options instanceof CustomImageLabelerOptions && ((CustomImageLabelerOptions) options).getLocalModel() != null) {
            ((CustomImageLabelerOptions) options).getLocalModel().load();
        }
    }

    @Override
    protected List<ImageLabel> detect(InputImage image) {
        Map<String, Float> shares = new HashMap<>();
        for (ImageRegions.DominantColor color : ImageRegions.dominantColors(image.getArgb(), 4096)) {
            shares.merge(ImageRegions.colorName(color.color), color.share, Float::sum);
        }
        List<ImageLabel> labels = new ArrayList<>();
        for (Map.Entry<String, Float> share : shares.entrySet()) {
            float confidence = confidence(share.getValue());
            if (confidence >= options.getConfidenceThreshold()) {
                labels.add(new ImageLabel(share.getKey(), confidence));
            }
        }
        labels.sort((a, b) -> Float.compare(b.getConfidence(), a.getConfidence()));
        int max = options instanceof CustomImageLabelerOptions ? ((CustomImageLabelerOptions) options).getMaxResultCount() : labels.size();
        return new ArrayList<>(labels.subList(0, Math.min(max, labels.size())));
    }
}
