package unnamed;

import android.view.View;
import android.widget.SeekBar;

import tk.elrirex.imageanalysistoolset.ErrorAnalysisActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * The amplification slider of the error level analysis screen. While it is dragged, touches do
 * not move the split; on release the loaded image is processed again with the new value.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final ErrorAnalysisActivity activity;

    public SeekBarListener(ErrorAnalysisActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.seekProgress = progress;
        activity.infoTextView.setText(activity.getString(R.string.ela_scale, progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.isDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.isDragging = false;
        if (activity.originalBitmap != null) {
            activity.progressBar.setVisibility(View.VISIBLE);
            ErrorAnalysisActivity.startAnalysisTask(activity, activity.originalBitmap, activity.seekProgress);
        }
    }
}
