package unnamed;

import android.view.View;

import java.util.ArrayList;

import tk.elrirex.imageanalysistoolset.BatchActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Ends a batch on the UI thread: the screen goes idle, the counts show in the status line and the
 * list shows one row per image. It may run several times for one batch, the last one wins; after
 * a reset (no folder) it leaves the screen as reset left it.
 */
public final class FinishRunnable implements Runnable {
    private final BatchActivity activity;
    private final int successCount;
    private final int failCount;

    public FinishRunnable(BatchActivity activity, int successCount, int failCount) {
        this.activity = activity;
        this.successCount = successCount;
        this.failCount = failCount;
    }

    @Override
    public void run() {
        synchronized (activity) {
            if (BatchActivity.batchUri == null) return;
            activity.progressBar.setVisibility(View.GONE);
            activity.loadingIcon.setVisibility(View.GONE);
            BatchActivity.running = false;
            BatchActivity.resultsReady = true;
            activity.statusText.setText(activity.getString(R.string.batch_done, successCount, failCount));

            activity.resultNames = new ArrayList<>();
            if (activity.items != null) {
                for (BatchActivity.BatchQueueItem item : activity.items) {
                    activity.resultNames.add(item.name + "\n" + item.result);
                }
            }
            activity.resultAdapter = new ResultAdapter(activity, activity.resultNames);
            activity.resultList.setAdapter(activity.resultAdapter);
            activity.resultList.setVisibility(View.VISIBLE);
        }
    }
}
