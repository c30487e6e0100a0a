package unnamed;

import android.view.View;
import android.widget.AdapterView;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * A tap on a batch result shows the whole result of that image.
 */
public final class ResultItemClickListener implements AdapterView.OnItemClickListener {
    private final BatchActivity activity;

    public ResultItemClickListener(BatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BatchActivity.BatchQueueItem item = activity.items.get(position);
        Dialogs.showMessageDialog(activity, item.name, item.result);
    }
}
