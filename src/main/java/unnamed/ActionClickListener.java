package unnamed;

import android.view.View;

import java.util.Locale;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * The face screen's action text, offered after an on-device detection failure: it adds the
 * advanced error report to the status, and later failures show it too until the screen resets.
 */
public final class ActionClickListener implements View.OnClickListener {
    private final FaceInsightActivity activity;

    public ActionClickListener(FaceInsightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        FaceInsightActivity.showDetailedError = true;
        activity.statusText.setText(String.format(Locale.US, "%s\n\n%s", activity.statusText.getText(),
                activity.getString(R.string.advanced_error_report)));
        activity.actionText.setVisibility(View.GONE);
    }
}
