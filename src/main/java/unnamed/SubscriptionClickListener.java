/*
 * Dialog button listener that opens the subscription screen through ActivityNavigator, keeping the
 * given context for use when the button is clicked.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

final class SubscriptionClickListener implements DialogInterface.OnClickListener {
    final Context context;

    SubscriptionClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        ActivityNavigator.openSubscription(this.context);
    }
}
