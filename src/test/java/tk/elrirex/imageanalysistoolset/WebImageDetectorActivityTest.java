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
public class WebImageDetectorActivityTest {
    @Rule
    public final ToolSteps.Server vision = new ToolSteps.Server();

    @Test
    public void entitiesGuessAndAddressesThatOpenThenAFailedRequest() throws Exception {
        WebImageDetectorActivity activity = Robolectric.buildActivity(WebImageDetectorActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.result_list);

        String text = ToolSteps.pickAndRead(activity, ElementDetectorActivityTest.picture(activity, "red.png", Color.RED), R.string.cloud_vision_running);
        assertEquals(activity.getString(R.string.web_found), text);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue((String) list.getAdapter().getItem(0), ((String) list.getAdapter().getItem(0)).matches("\\[0\\.\\d+] red"));
        assertEquals("Best guess: red", list.getAdapter().getItem(1));
        String image = (String) list.getAdapter().getItem(2);
        assertTrue(image, image.startsWith(vision.server.url() + "images/"));
        String page = (String) list.getAdapter().getItem(3);
        assertTrue(page, page.contains("\n" + vision.server.url() + "pages/"));

        list.performItemClick(null, 0, 0);
        assertEquals("red", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
        list.performItemClick(null, 2, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(image, open.getDataString());
        list.performItemClick(null, 3, 0);
        assertEquals(page.substring(page.indexOf('\n') + 1), shadowOf(activity).getNextStartedActivity().getDataString());

        vision.server.stop();
        text = ToolSteps.pickAndRead(activity, ElementDetectorActivityTest.picture(activity, "red.png", Color.RED), R.string.cloud_vision_running);
        assertEquals(activity.getString(R.string.cloud_vision_failed) + " API request failed.", text);
        assertEquals(View.GONE, list.getVisibility());
    }
}
