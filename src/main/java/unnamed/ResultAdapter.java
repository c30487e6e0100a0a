package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import tk.elrirex.imageanalysistoolset.R;

/**
 * The result rows of the newer screens, one text row each.
 */
public final class ResultAdapter extends ArrayAdapter<String> {

    public ResultAdapter(Context context, List<String> rows) {
        super(context, R.layout.list_row, rows);
    }
}
