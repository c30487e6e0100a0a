/*
 * Runs LandmarkDetectorActivity against the local Vision server, which the ToolSteps.Server rule
 * starts before each test and stops after it. The test goes through a found landmark, then no
 * landmark, then a failed request.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealMediaBitmap.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandmarkDetectorActivityTest {
    @Rule
    public final ToolSteps.Server vision = new ToolSteps.Server();

    @Test
    public void landmarksWithScoresAndBoxesThenNoneThenAFailedRequest() throws Exception {
        LandmarkDetectorActivity activity = Robolectric.buildActivity(LandmarkDetectorActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.result_list);

        // pickAndRead picks the image through the gallery dialog and waits until result_text no
        // longer shows the running text.
        String text = ToolSteps.pickAndRead(activity, VisionScreenTest.picture(activity, Color.RED), R.string.cloud_vision_running);
        assertEquals(activity.getString(R.string.landmark_found), text);
        assertEquals(1, list.getAdapter().getCount());
        String row = (String) list.getAdapter().getItem(0);
        // Each row is the score as a percentage in square brackets followed by the description,
        // e.g. "[12.5%] red landmark".
        assertTrue(row, row.matches("\\[\\d+\\.\\d+%] red landmark"));
        // Green pixels in the shown image mean a detection box was drawn over it.
        assertTrue(VisionScreenTest.greenPixels(activity.findViewById(R.id.image_view)) > 0);
        list.performItemClick(null, 0, 0);
        // Tapping a row searches for the description alone, without the score prefix.
        assertEquals("red landmark", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchManager.QUERY));

        text = ToolSteps.pickAndRead(activity, VisionScreenTest.picture(activity, Color.WHITE), R.string.cloud_vision_running);
        assertEquals(activity.getString(R.string.landmark_not_found), text);
        assertEquals(View.GONE, list.getVisibility());

        // With the server stopped the next request fails, and the list stays hidden as in the
        // not-found case.
        vision.server.stop();
        text = ToolSteps.pickAndRead(activity, VisionScreenTest.picture(activity, Color.RED), R.string.cloud_vision_running);
        assertEquals(activity.getString(R.string.cloud_vision_failed) + " API request failed.", text);
        assertEquals(View.GONE, list.getVisibility());
    }
}
