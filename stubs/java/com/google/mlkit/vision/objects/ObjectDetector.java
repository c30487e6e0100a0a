package com.google.mlkit.vision.objects;

import android.graphics.Rect;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.DetectorClient;
import standin.ImageRegions;

/**
 * Stand-in of ML Kit's ObjectDetector: objects are the image's foreground regions (ImageRegions),
 * the largest one, or up to five with multiple objects on; with classification on, one label: the
 * region's colour, scored by its share of the image. A custom model must open (else the client
 * fails); it detects as the default.
 */
public class ObjectDetector extends DetectorClient<List<DetectedObject>> {
    private final ObjectDetectorOptionsBase options;

    ObjectDetector(ObjectDetectorOptionsBase options) {
        super(null);
        this.options = options;
        if (options instanceof CustomObjectDetectorOptions) {
            ((CustomObjectDetectorOptions) options).getLocalModel().load();
        }
    }

    @Override
    protected List<DetectedObject> detect(InputImage image) {
        List<ImageRegions.Region> regions = ImageRegions.regions(image.getArgb(), image.getUprightWidth(), image.getUprightHeight());
        regions = regions.subList(0, Math.min(options.multipleObjects ? 5 : 1, regions.size()));
        List<Rect> boxes = new ArrayList<>();
        for (ImageRegions.Region region : regions) {
            boxes.add(new Rect(region.left, region.top, region.right, region.bottom));
        }
        List<DetectedObject> objects = new ArrayList<>();
        for (int i = 0; i < regions.size(); i++) {
            ImageRegions.Region region = regions.get(i);
            List<DetectedObject.Label> labels = options.classification
                    ? Collections.singletonList(new DetectedObject.Label(region.name, confidence(region.share)))
                    : Collections.emptyList();
            objects.add(new DetectedObject(boxes.get(i), labels));
        }
        return objects;
    }
}
