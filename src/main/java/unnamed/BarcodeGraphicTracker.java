package unnamed;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import tk.elrirex.imageanalysistoolset.camera.GraphicOverlay;

/**
 * Tracks one barcode across camera frames: shows its graphic on the overlay while it is in view,
 * keeps the graphic's barcode current, and removes the graphic when the barcode goes away.
 */
public final class BarcodeGraphicTracker extends Tracker<Barcode> {

    /**
     * Told of each newly seen barcode; the capture activity implements it to return the barcode
     * at once when auto-return is on.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final Context context;

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.context = context;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setId(id);
        if (context instanceof BarcodeUpdateListener) {
            ((BarcodeUpdateListener) context).onBarcodeDetected(item);
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        overlay.add(graphic);
        graphic.setBarcode(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
