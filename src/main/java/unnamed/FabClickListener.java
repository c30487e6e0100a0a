package unnamed;

import android.content.Intent;
import android.view.View;

import tk.elrirex.imageanalysistoolset.BatchActivity;

/**
 * The round button of a screen. For the batch, it lets the user pick the folder in the system's
 * folder picker (request 3) while no batch runs.
 */
public final class FabClickListener implements View.OnClickListener {
    private BatchActivity batchActivity;

    public FabClickListener(BatchActivity activity) {
        this.batchActivity = activity;
    }

    @Override
    public void onClick(View view) {
        if (batchActivity != null && !batchActivity.isBusy()) {
            batchActivity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 3);
        }
    }
}
