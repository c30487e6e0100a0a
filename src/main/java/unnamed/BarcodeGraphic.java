package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import tk.elrirex.imageanalysistoolset.camera.GraphicOverlay;

/**
 * Graphic instance for rendering barcode position, size, and raw value within an associated graphic
 * overlay view.
 */
public final class BarcodeGraphic extends GraphicOverlay.Graphic {

    int id;

    public final void setId(int id) {
        this.id = id;
    }

    private int getId() {
        return id;
    }

    /**
     * Successive graphics cycle through these three colours so neighbouring barcodes are told
     * apart.
     */
    private static final int[] COLORS = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN};

    /**
     * Shared by all instances and advanced without locking, so creation order decides each
     * graphic's colour.
     */
    private static int colorIndex = 0;

    private Paint strokePaint;
    private Paint textPaint;

    /**
     * Volatile because the detector thread writes it while the UI thread reads it in draw.
     */
    public volatile Barcode barcode;

    {
        colorIndex = (colorIndex + 1) % COLORS.length;
        int currentColor = COLORS[colorIndex];

        strokePaint = new Paint();
        strokePaint.setColor(currentColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(currentColor);
        textPaint.setTextSize(36.0f);
    }

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame.
     * Invalidates the overlay to trigger a redraw.
     */
    final void setBarcode(Barcode newBarcode) {
        // postInvalidate is used because this may be called off the UI thread.
        barcode = newBarcode;
        overlay.postInvalidate();
    }

    /**
     * Returns the barcode associated with this graphic.
     */
    public final Barcode getBarcode() {
        return barcode;
    }


    @Override
    public final void draw(Canvas canvas) {

        // Reads the field once so a concurrent setBarcode cannot swap it mid-draw; nothing is
        // drawn until a barcode arrives.
        Barcode copiedBarcode = barcode;
        if (copiedBarcode == null) {
            return;
        }

        RectF rect = new RectF(copiedBarcode.getBoundingBox());
        // Maps each edge from frame coordinates to view coordinates before drawing.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, strokePaint);
        // The raw value is drawn at the box's bottom-left corner.
        canvas.drawText(copiedBarcode.rawValue, rect.left, rect.bottom, textPaint);
    }
}
