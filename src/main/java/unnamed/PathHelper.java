package unnamed;

/**
 * File name helpers.
 */
public final class PathHelper {

    /** The extension without its dot; "" when the name has none. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
