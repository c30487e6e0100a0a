package unnamed;

import android.app.Activity;
import android.os.StrictMode;

/**
 * Runs before a screen's super.onCreate: like the detector screens, the newer ones allow network
 * and disk access on the main thread.
 */
public final class AppInitializer {

    public static void initialize(Activity activity) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
}
