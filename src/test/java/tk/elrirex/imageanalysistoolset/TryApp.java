/*
 * Launches HomeActivity in Robolectric while a local VisionServer runs, and prints the window
 * title, each visible non-empty text of the home screen and each drawer item title. It asserts
 * nothing; the output is meant to be read. The server URL goes into the vision.root.url system
 * property before the activity is built, so the activity sees it from its first lifecycle call.
 */
package tk.elrirex.imageanalysistoolset;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.VisionServer;

/**
 * A try of the app, not part of the suite (README): opens HomeActivity through its launcher intent
 * in Robolectric and prints the texts of the home screen and the items of its drawer. The Vision
 * stand-in runs meanwhile; images are real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealMediaBitmap.class)
public class TryApp {

    @Test
    public void start() throws Exception {
        VisionServer vision = VisionServer.start();
        System.setProperty("vision.root.url", vision.url());
        System.out.println("== Vision stand-in at " + vision.url());
        // An explicit MAIN/LAUNCHER intent gives the activity the same action and category a
        // home-screen launch carries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("tk.elrirex.imageanalysistoolset", HomeActivity.class.getName());
        // setup() takes the activity through create, start and resume, so the layout exists and
        // its view tree can be walked below.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().visible().get();
        System.out.println("== " + home.getTitle());
        printTexts(home.getWindow().getDecorView());
        Menu drawer = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        System.out.println("== drawer:");
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("   " + drawer.getItem(i).getTitle());
        }
        vision.stop();
    }

    private static void printTexts(View view) {
        // Prints only visible, non-empty text views and does not look inside them. It does not
        // descend into the NavigationView, so drawer entries are printed once, from the drawer's
        // menu below, and not again as views.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup && !(view instanceof NavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
