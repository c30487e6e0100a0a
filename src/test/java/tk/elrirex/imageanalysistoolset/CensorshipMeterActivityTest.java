/*
 * Checks the censorship screen against a local vision server. A picture gives one meter per
 * likelihood category, each with its percentage, and a stopped server gives the failure text and
 * removes the meters. A second test builds LabeledProgressBar directly to check how it shortens
 * long labels.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tk.elrirex.imageanalysistoolset.adapter.LabeledProgressBar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealMediaBitmap.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CensorshipMeterActivityTest {
    /**
     * Runs the local server that the screen's vision requests go to; stopping it makes the next
     * request fail.
     */
    @Rule
    public final ToolSteps.Server vision = new ToolSteps.Server();

    @Test
    public void aMeterForEachLikelihoodThenAFailedRequest() throws Exception {
        CensorshipMeterActivity activity = Robolectric.buildActivity(CensorshipMeterActivity.class).setup().get();
        LinearLayout meters = activity.findViewById(R.id.meters);

        // A red square on a quarter of the picture: violence possible, the rest very unlikely.
        String text = ToolSteps.pickAndRead(activity, VisionScreenTest.picture(activity, Color.RED), R.string.cloud_vision_running);
        assertEquals(activity.getString(R.string.censor_found), text);
        String[] labels = {"Adult", "Spoof", "Medical", "Violence", "Racy"};
        // A very unlikely result shows as 20 and a possible one as 60, in the same order as
        // labels.
        int[] percents = {20, 20, 20, 60, 20};
        assertEquals(labels.length, meters.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            LabeledProgressBar meter = (LabeledProgressBar) meters.getChildAt(i);
            assertEquals(labels[i], meter.text);
            // The label is the failure message, so a failure names the meter.
            assertEquals(labels[i], percents[i], meter.getProgress());
        }

        vision.server.stop();
        text = ToolSteps.pickAndRead(activity, VisionScreenTest.picture(activity, Color.RED), R.string.cloud_vision_running);
        assertEquals(activity.getString(R.string.cloud_vision_failed) + " API request failed.", text);
        // The failed request also removes the meters left by the first run.
        assertEquals(0, meters.getChildCount());
    }

    @Test
    public void longLabelsAreShortenedToAboutFifteenDisplayUnits() {
        CensorshipMeterActivity activity = Robolectric.buildActivity(CensorshipMeterActivity.class).setup().get();
        // Made as addMeter makes each meter. With no space, a label is cut after 12 display units:
        // 12 letters, or 6 wide characters (8 wide characters take 16 units).
        String[][] labels = {{"Adultcontentlikely", "Adultcontent..."}, {"日本語のラベル名", "日本語のラベ..."}};
        for (String[] label : labels) {
            // Built directly with the horizontal progress-bar style, so the label is shortened
            // without any request being made.
            LabeledProgressBar meter = new LabeledProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal, label[0]);
            assertEquals(label[1], meter.text);
        }
    }
}
