package unnamed;

import androidx.core.app.ActivityCompat;

/** Asks for permissions (ActivityCompat.requestPermissions). */
public final class PermissionRequester extends ActivityCompat {
    private PermissionRequester() {
    }
}
