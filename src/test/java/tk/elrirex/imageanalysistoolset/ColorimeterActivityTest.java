package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ColorNames;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealMediaBitmap.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorimeterActivityTest {

    @Test
    public void aTapNamesTheColourUnderTheFinger() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                bitmap.setPixel(x, y, Color.YELLOW);
            }
        }
        ColorimeterActivity activity = Robolectric.buildActivity(ColorimeterActivity.class).setup().get();
        ToolSteps.pickFromGallery(activity, ToolSteps.save(bitmap, "halves.png"));

        assertEquals(ColorNames.findColorName(255, 0, 0) + "\n#ff0000\nHSV: 0°, 100%, 100%\nDark colour", tap(activity, 0.25f));
        assertEquals(ColorNames.findColorName(255, 255, 0) + "\n#ffff00\nHSV: 60°, 100%, 100%\nLight colour", tap(activity, 0.75f));
    }

    /** Taps the image halfway down, at the share of its width given, and reads the text. */
    private static String tap(ColorimeterActivity activity, float across) {
        ImageView image = activity.findViewById(R.id.image_view);
        float[] point = {image.getDrawable().getIntrinsicWidth() * across, image.getDrawable().getIntrinsicHeight() * 0.5f};
        image.getImageMatrix().mapPoints(point);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        return ((TextView) activity.findViewById(R.id.result_text)).getText().toString();
    }
}
