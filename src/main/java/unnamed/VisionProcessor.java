package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import tk.elrirex.imageanalysistoolset.R;
import tk.elrirex.imageanalysistoolset.realtime.RealtimeDetectionActivity;
import tk.elrirex.imageanalysistoolset.utility.graphic.GraphicOverlay;

/**
 * Base of the real-time processors: runs one ML Kit detector on camera frames, one frame at a time
 * (frames that come while one is in flight are dropped). On each result it redraws the overlay,
 * with the frame itself under the results while the preview is off, and with vocal output on speaks
 * the result when it differs from the last one spoken. Vocal output starts as the screen's toggle
 * stands, so it outlives each rebind.
 */
public abstract class VisionProcessor<T> {
    private static final String TAG = "VisionProcessor";
    protected final Context context;
    private final boolean drawFrame;
    private boolean vocalOutput = RealtimeDetectionActivity.vocalOutputEnabled;
    private boolean inFlight;
    private boolean stopped;
    private String spoken;

    protected VisionProcessor(Context context) {
        this.context = context;
        drawFrame = !PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_show_preview), false);
    }

    /** Runs the detector on the upright frame. */
    protected abstract Task<T> detect(InputImage image);

    /** Adds the graphics of a result to the overlay and returns what to say about it. */
    protected abstract String draw(T result, GraphicOverlay overlay);

    /** Releases the detector. */
    protected abstract void close();

    public void processFrame(ImageAnalysis.Frame frame, final GraphicOverlay overlay) {
        if (stopped || inFlight) {
            return;
        }
        inFlight = true;
        final Bitmap bitmap = frame.toBitmap();
        detect(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener(result -> {
                    if (stopped) {
                        return;
                    }
                    overlay.clear();
                    if (drawFrame) {
                        overlay.add(new FrameGraphic(overlay, bitmap));
                    }
                    String speech = draw(result, overlay);
                    overlay.postInvalidate();
                    if (vocalOutput && !speech.isEmpty() && !speech.equals(spoken)) {
                        spoken = speech;
                        SpeechManager.stop();
                        SpeechHelper.initTextToSpeech(context, speech);
                    }
                })
                .addOnFailureListener(e -> Log.e(TAG, "Detection failed", e))
                .addOnCompleteListener(task -> inFlight = false);
    }

    public void enableVocalOutput() {
        vocalOutput = true;
        spoken = null;
    }

    /** Stops speaking results; with silence set, also what is being said now. */
    public void disableVocalOutput(boolean silence) {
        vocalOutput = false;
        if (silence) {
            SpeechManager.stop();
        }
    }

    /** Drops every later frame and result and releases the detector; may be called again. */
    public void stop() {
        if (!stopped) {
            stopped = true;
            close();
            if (spoken != null) {
                SpeechManager.stop();
            }
        }
    }

    /** The analysed frame, drawn where the preview would show it. */
    static final class FrameGraphic extends GraphicOverlay.Graphic {
        private final Bitmap bitmap;

        FrameGraphic(GraphicOverlay overlay, Bitmap bitmap) {
            super(overlay);
            this.bitmap = bitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(bitmap, getTransform(), null);
        }
    }

    /**
     * One result: a box and points in image coordinates (either may be null) and a text, shown
     * above the box, or as the given line at the top left when there is no box.
     */
    static final class ResultGraphic extends GraphicOverlay.Graphic {
        private static final Paint MARK = new Paint();
        private static final Paint TEXT = new Paint(Paint.ANTI_ALIAS_FLAG);

        static {
            MARK.setColor(Color.GREEN);
            MARK.setStyle(Paint.Style.STROKE);
            MARK.setStrokeWidth(6);
            TEXT.setColor(Color.WHITE);
            TEXT.setTextSize(40);
            TEXT.setShadowLayer(4, 0, 0, Color.BLACK);
        }

        private final RectF box;
        private final float[] points;
        private final String text;
        private final int line;

        ResultGraphic(GraphicOverlay overlay, RectF box, float[] points, String text, int line) {
            super(overlay);
            this.box = box;
            this.points = points;
            this.text = text;
            this.line = line;
        }

        @Override
        public void draw(Canvas canvas) {
            float x = 16;
            float y = 56 + line * 48;
            if (box != null) {
                float[] corners = map(box.left, box.top, box.right, box.bottom);
                RectF mapped = new RectF(Math.min(corners[0], corners[2]), Math.min(corners[1], corners[3]),
                        Math.max(corners[0], corners[2]), Math.max(corners[1], corners[3]));
                canvas.drawRect(mapped, MARK);
                x = mapped.left;
                y = mapped.top - 12;
            }
            if (points != null) {
                float[] mapped = map(points.clone());
                for (int i = 0; i + 1 < mapped.length; i += 2) {
                    canvas.drawCircle(mapped[i], mapped[i + 1], 6, MARK);
                }
            }
            if (text != null) {
                canvas.drawText(text, x, y, TEXT);
            }
        }
    }
}
