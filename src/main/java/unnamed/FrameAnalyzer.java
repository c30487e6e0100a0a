package unnamed;

import tk.elrirex.imageanalysistoolset.realtime.RealtimeDetectionActivity;

/**
 * Hands each camera frame of the real-time screen to its current processor. The first frame after
 * a bind tells the overlay the size of the upright image and whether it is mirrored (front lens).
 */
public final class FrameAnalyzer implements ImageAnalysis.Analyzer {
    private final RealtimeDetectionActivity activity;

    public FrameAnalyzer(RealtimeDetectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void analyze(ImageAnalysis.Frame frame) {
        if (activity.analysisBound) {
            boolean turned = frame.rotationDegrees == 90 || frame.rotationDegrees == 270;
            activity.graphicOverlay.setImageSourceInfo(turned ? frame.height : frame.width,
                    turned ? frame.width : frame.height, activity.lensFacing == 0);
            activity.analysisBound = false;
        }
        // a processor that could not be made leaves the stopped one before it, which drops frames
        if (activity.imageProcessor != null) {
            activity.imageProcessor.processFrame(frame, activity.graphicOverlay);
        }
    }
}
