/*
 * Dialog button listener that starts the feedback email through IntentHelper. A RuntimeException
 * from that call is printed rather than thrown out of the click.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

final class FeedbackClickListener implements DialogInterface.OnClickListener {
    final Context context;

    FeedbackClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i){
        try {
            IntentHelper.sendFeedbackEmail(this.context);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
