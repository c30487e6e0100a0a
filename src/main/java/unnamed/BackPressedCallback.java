/*
 * Closes the drawer at the start edge on back when it is open; otherwise it turns itself off and
 * sends the back press to the dispatcher again.
 */
package unnamed;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import tk.elrirex.imageanalysistoolset.R;

/**
 * Back closes the open drawer first; otherwise this callback steps aside and back goes on as
 * usual.
 */
public class BackPressedCallback extends OnBackPressedCallback {
    private final AppCompatActivity activity;

    public BackPressedCallback(AppCompatActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Disabled first, or the re-sent back press would come straight back here and loop;
            // this class never re-enables it.
            setEnabled(false);
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
    }
}
