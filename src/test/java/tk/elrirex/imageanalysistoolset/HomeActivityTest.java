/*
 * Checks, under Robolectric, that the app's launcher entry resolves to HomeActivity and that its
 * navigation drawer routes to each tool screen. It also pins the numeric resource ids used in code
 * to their resource names. The first test resolves the launcher intent through the package manager
 * and launches HomeActivity with that same intent. It then selects drawer items one by one and
 * reads back the intent each selection queued. The second test reads only the application's
 * Resources.
 */
package tk.elrirex.imageanalysistoolset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.Menu;


import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensHomeWhoseDrawerStartsEachTool() {
        // Limiting the launcher query to this package keeps other launcher entries out of the
        // result, so index 0 must be this app's main screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("tk.elrirex.imageanalysistoolset");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(HomeActivity.class.getName(), found.get(0).activityInfo.name);

        // The activity is started with the resolved launcher intent rather than a bare one, so it
        // gets the same action and category a home-screen tap would give.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)).setup().get();
        Menu drawer = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        // Eleven items in all: the first nine map, in order, to the screens in the array below,
        // and the remaining two include shareApp.
        assertEquals(11, drawer.size());

        Class<?>[] tools = {ElementDetectorActivity.class, WebImageDetectorActivity.class, LogoDetectorActivity.class,
                LandmarkDetectorActivity.class, OcrActivity.class, BarcodeDetectorActivity.class, ColorimeterActivity.class,
                CensorshipMeterActivity.class, ExifInfoActivity.class};
        for (int i = 0; i < tools.length; i++) {
            home.onNavigationItemSelected(drawer.getItem(i));
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // intent queued by that selection.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(tools[i].getName(), started.getComponent().getClassName());
        }
        home.onNavigationItemSelected(drawer.findItem(R.id.shareApp));
        // Sharing goes through a system chooser rather than a named component, so only the action
        // is compared.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void numericIdsInTheCodeResolveToTheirResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each pair holds a literal id as a decimal string and the type/entry name it must resolve
        // to. For example, a pair passes when getResourceTypeName gives layout and
        // getResourceEntryName gives activity_barcode. If the resources are renumbered, the
        // literal stops matching and this test fails.
        String[][] pinned = {
                {"2131099703", "color/subscription_active_color"}, {"2131099704", "color/subscription_inactive_color"},
                {"2131427354", "layout/activity_barcode"}, {"2131427363", "layout/activity_subscription"},
                {"2131492864", "menu/menu_subscription"}, {"2131492868", "menu/menu_barcode"},
                {"2131623971", "string/subscription_active"}, {"2131623974", "string/subscription_support_msg"},
                {"2131623977", "string/camera_load_failed"}, {"2131623980", "string/gallery_load_failed"},
                {"2131623986", "string/nothing_to_save"}, {"2131623999", "string/barcode_prompt"},
                {"2131624000", "string/no_barcode_found"}, {"2131624001", "string/barcodes_found"},
                {"2131624002", "string/scan_failed"}, {"2131624004", "string/billing_setup_failed"},
                {"2131624056", "string/msg_take_photo"}, {"2131624057", "string/dialog_live_scan"},
                {"2131624058", "string/msg_pick_gallery"}, {"2131624060", "string/msg_select_image"},
                {"2131624061", "string/subscription_inactive"}, {"2131624066", "string/error_code_label"},
                {"2131624080", "string/image_picker_error"}, {"2131624094", "string/navigation_drawer_close"},
                {"2131624095", "string/navigation_drawer_open"}, {"2131624126", "string/select_image"},
                {"2131624132", "string/tts_starting"}, {"2131624134", "string/tts_stopped"},
                {"2131624144", "string/app_error"}};
        for (String[] p : pinned) {
            int id = Integer.parseInt(p[0]);
            assertEquals(p[1], res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
        }
    }
}
