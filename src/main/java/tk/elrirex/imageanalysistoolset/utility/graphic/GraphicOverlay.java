package tk.elrirex.imageanalysistoolset.utility.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the results of the real-time analysis over the camera picture. Graphics are placed in the
 * coordinates of the analysed (upright) image, which is scaled to fill the view and centred, as the
 * preview is, and mirrored for the front camera.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> graphics = new ArrayList<>();
    private final Matrix transform = new Matrix();
    private int imageWidth;
    private int imageHeight;
    private boolean flipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** One thing drawn on the overlay, in image coordinates mapped through the overlay. */
    public abstract static class Graphic {
        protected final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Maps image points (x, y pairs) to view points, in place. */
        public float[] map(float... points) {
            overlay.transform.mapPoints(points);
            return points;
        }

        /** The image-to-view transform, for drawing a whole picture. */
        public Matrix getTransform() {
            return overlay.transform;
        }
    }

    /** Size of the analysed image, and whether it is mirrored on screen (front camera). */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean flipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.flipped = flipped;
        updateTransform();
        postInvalidate();
    }

    public void clear() {
        graphics.clear();
        postInvalidate();
    }

    public void add(Graphic graphic) {
        graphics.add(graphic);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTransform();
    }

    private void updateTransform() {
        transform.reset();
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        float scale = Math.max(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight);
        transform.postScale(scale, scale);
        transform.postTranslate((getWidth() - imageWidth * scale) / 2, (getHeight() - imageHeight * scale) / 2);
        if (flipped) {
            transform.postScale(-1, 1, getWidth() / 2f, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Graphic graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
