package tk.elrirex.imageanalysistoolset;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import unnamed.ColorNames;

/**
 * Colorimeter activity: a tap on the picked image names the colour under the finger.
 */
public class ColorimeterActivity extends ToolActivity {

    static final String TAG = ColorimeterActivity.class.getSimpleName();

    private Bitmap bitmap;     // The image shown, whose pixels are named

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpTool(R.layout.activity_tool, R.string.colorimeter_prompt);
        imageView.setOnTouchListener((View view, MotionEvent event) -> {
            if (bitmap == null) {
                return false;
            }
            // The touch point goes back through the image view's matrix to the drawable, whose
            // size may differ from the bitmap's by the screen density, and from there to a pixel.
            float[] point = {event.getX() - imageView.getPaddingLeft(), event.getY() - imageView.getPaddingTop()};
            Matrix inverse = new Matrix();
            imageView.getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            int x = (int) (point[0] * bitmap.getWidth() / imageView.getDrawable().getIntrinsicWidth());
            int y = (int) (point[1] * bitmap.getHeight() / imageView.getDrawable().getIntrinsicHeight());
            if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
                showColor(bitmap.getPixel(x, y));
            }
            return true;
        });
    }

    /**
     * Keeps the picked image and shows it; taps then read its pixels.
     * @param picked The picked image, scaled
     */
    @Override
    protected void showImage(Bitmap picked) {
        bitmap = picked;
        super.showImage(bitmap);
        resultText.setText(R.string.colorimeter_tap);
    }

    @Override
    protected void onImagePicked(Bitmap picked) {
        // Nothing more: taps on the image shown read its pixels.
    }

    /**
     * Names the colour with its nearest palette entry, hex code, HSV values and whether it is
     * light or dark.
     * @param pixel The ARGB colour
     */
    private void showColor(int pixel) {
        int[] argb = {Color.alpha(pixel), Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
        float[] hsv = ColorNames.toHsv(argb[1], argb[2], argb[3]);
        resultText.setText(getResources().getString(R.string.colorimeter_result, ColorNames.nameFromArray(argb),
                ColorNames.rgbToHex(argb[1], argb[2], argb[3]), hsv[0], hsv[1] * 100, hsv[2] * 100,
                getResources().getString(ColorNames.isLightArray(argb) ? R.string.colorimeter_light : R.string.colorimeter_dark)));
    }
}
