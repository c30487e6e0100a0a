package unnamed;

import androidx.core.content.ContextCompat;

/** Checks whether a permission is held (ContextCompat.checkSelfPermission). */
public final class PermissionStatus extends ContextCompat {
    private PermissionStatus() {
    }
}
