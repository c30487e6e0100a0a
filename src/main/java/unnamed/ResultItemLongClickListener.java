package unnamed;

import android.view.View;
import android.widget.AdapterView;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * A long tap on a batch result copies the result of that image.
 */
public final class ResultItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final BatchActivity activity;

    public ResultItemLongClickListener(BatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        IntentHelper.copyToClipboard(activity, activity.items.get(position).result);
        return true;
    }
}
