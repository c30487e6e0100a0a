/*
 * Click listener that does nothing, so its button only closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
                /* no-op */
    }
}
