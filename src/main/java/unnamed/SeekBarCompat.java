package unnamed;

import android.widget.SeekBar;

/**
 * SeekBar calls of API 26 and later, kept apart so that callers can check the release first.
 */
public final class SeekBarCompat {

    /** Lets the slider start at 0. */
    public static void apply(SeekBar seekBar) {
        seekBar.setMin(0);
    }
}
