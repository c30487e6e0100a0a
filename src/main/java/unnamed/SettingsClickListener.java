/*
 * Forwards a click on the view it is attached to straight to the real-time screen's openSettings,
 * keeping no state but that screen.
 */
package unnamed;

import android.view.View;

import tk.elrirex.imageanalysistoolset.realtime.RealtimeDetectionActivity;

/**
 * Opens the real-time settings from the screen's settings button.
 */
public final class SettingsClickListener implements View.OnClickListener {
    final RealtimeDetectionActivity activity;

    public SettingsClickListener(RealtimeDetectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openSettings();
    }
}
