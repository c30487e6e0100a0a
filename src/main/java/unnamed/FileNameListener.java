/*
 * Builds a plain-text report of every queued batch item and writes it through FileHelper into the
 * folder the batch was picked from. A header with the screen title, the mode name, the folder path
 * and batchPath comes first, then one block per item with its name and result. A null result from
 * saveText or any Throwable counts as failure and ends in the error toast; success shows the saved
 * notice instead.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import tk.elrirex.imageanalysistoolset.BatchActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Ok of the file name dialog: saves the batch report under the typed name (iat_results when left
 * blank) in the picked folder, laid out as the share item lays it out.
 */
public final class FileNameListener implements DialogInterface.OnClickListener {
    private final BatchActivity activity;
    private final EditText input;

    public FileNameListener(BatchActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = input.getText().toString().trim();
        // Nothing is written for an empty or missing queue, so no empty report file is made.
        if (activity.items == null || activity.items.isEmpty()) {
            toast(R.string.no_files_to_save);
            return;
        }
        StringBuilder report = new StringBuilder();
        report.append("■ ").append(activity.titleText.getText()).append("\n");
        // BatchActivity.mode indexes array_mode_names, so it must stay within that array's length.
        report.append(activity.getString(R.string.mode)).append(": ")
                .append(activity.getResources().getStringArray(R.array.array_mode_names)[BatchActivity.mode]).append("\n");
        report.append(activity.getString(R.string.path)).append(": ").append(BatchActivity.batchUri.getPath()).append("\n");
        report.append(BatchActivity.batchPath).append("\n\n\n\n");
        for (BatchActivity.BatchQueueItem item : activity.items) {
            report.append(activity.getString(R.string.img_file_name)).append(": ").append(item.name).append("\n\n");
            report.append(activity.getString(R.string.results)).append("\n\n");
            report.append(item.result).append("\n\n\n\n");
        }
        try {
            // The typed name is used as it was trimmed, and a name that is blank after trimming
            // falls back to iat_results.
            if (FileHelper.saveText(activity, DocumentFile.fromTreeUri(activity, BatchActivity.batchUri),
                    name.isEmpty() ? "iat_results" : name, report.toString(), false) != null) {
                AppUtils.showFileSaved(activity);
                return;
            }
        } catch (Throwable t) {
            AppUtils.logException(BatchActivity.TAG, activity, t);
        }
        toast(R.string.saving_file_error);
    }

    private void toast(int message) {
        if (SettingsHelper.isToastEnabled(activity)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
