package unnamed;

import android.util.Size;

/**
 * The options of an ImageAnalysis config (MutableOptions).
 */
public final class ConfigOptions {
    public static final Option<Size> TARGET_RESOLUTION = new Option<>();
    public static final Option<Integer> TARGET_ASPECT_RATIO = new Option<>();

    /** A typed key into MutableOptions. */
    public static final class Option<T> {
        private Option() {
        }
    }
}
