/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package unnamed;

public final class PermissionConstants {
    public static final class C2dMessagePermission {
        public static final String permission = "tk.elrirex.imageanalysistoolset.permission.C2D_MESSAGE";
    }
}
