/*
 * Builds and shows AlertDialogs from any Context, taking titles, messages and button labels from
 * string resources. The public entry points look up resource strings and hand off to a few private
 * builders. Startup, help and error messages all end in showMessageDialog, while feedback goes
 * through showConfirmDialog, whose buttons delegate to NoOpClickListener,
 * SubscriptionClickListener and FeedbackClickListener. Each builder calls show() itself, so
 * callers get no dialog object back and must pass a Context that can display a window.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import tk.elrirex.imageanalysistoolset.R;

/**
 * Methods which Display a Dialog and work independent of a specific Activity
 */
public final class Dialogs {

    /**
     * The startup info uses the same single-ok-button layout as the help and error dialogs.
     */
    public static void showStartupDialog(Context context) {
        showMessageDialog(context,
                context.getResources().getString(R.string.info_title),
                context.getResources().getString(R.string.info_startup_msg));
    }

    /**
     * Choice dialog
     */
    @SuppressWarnings("SameParameterValue")
    private static void showChoiceDialog(final Context context,
                                         DialogInterface.OnClickListener listener,
                                         String title, String msg) {

        String yes = context.getResources().getString(R.string.yes);
        String no = context.getResources().getString(R.string.no);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setNegativeButton(yes, listener);
        alertDialogBuilder.setPositiveButton(no, listener);
        alertDialogBuilder.show();
    }

    /**
     * This has the same layout as showChoiceDialog but takes the button labels from the caller.
     * Both buttons share one listener, which tells them apart by its which argument
     * (DialogInterface.BUTTON_NEGATIVE or BUTTON_POSITIVE).
     */
    @SuppressWarnings("SameParameterValue")
    private static void showCustomChoiceDialog(final Context context,
                                               DialogInterface.OnClickListener listener,
                                               String title,
                                               String msg,
                                               String negativeButton,
                                               String positiveButton) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setNegativeButton(negativeButton, listener);
        alertDialogBuilder.setPositiveButton(positiveButton, listener);
        alertDialogBuilder.show();
    }

    /**
     * Message Dialog
     */
    public static void showCancelableMessage(Context context, String title, String msg) {
        // Unlike the other builders, this one sets no icon and no buttons, so with
        // setCancelable(true) the back key is how the user closes it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Confirm dialog
     */
    @SuppressWarnings("SameParameterValue")
    private static void showConfirmDialog(final Context context, String title, String msg, final boolean showFinish) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setMessage(msg);

        // The ok label is a literal rather than a string resource, so it is not localised, and its
        // listener does nothing beyond the default dismiss.
        alertDialogBuilder.setPositiveButton("ok", new NoOpClickListener());
        alertDialogBuilder.setNeutralButton(
                context.getResources().getString(R.string.subscription_menu_entry),
                new SubscriptionClickListener(context));


        // The negative button labelled enter_email starts the feedback email through
        // FeedbackClickListener.
        alertDialogBuilder.setNegativeButton(
                context.getResources().getString(R.string.enter_email),
                new FeedbackClickListener(context));
        alertDialogBuilder.show();
    }

    /**
     * Help dialog
     */
    public static void showHelpDialog(Context context) {
        String title = context.getResources().getString(R.string.info_title);
        String msg = context.getResources().getString(R.string.help_canvas_msg);
        showMessageDialog(context, title, msg);
    }

    public static void showMessageDialog(Context context, String title, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setMessage(msg);
        // The empty listener still gives the dialog an ok button, and pressing that button
        // dismisses the dialog by default.
        alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                    /* no-op */
            }
        });
        alertDialogBuilder.show();
    }

    public static void showFeedbackDialog(Context context) {
        String title = context.getResources().getString(R.string.feedback);
        String msg = context.getResources().getString(R.string.feedback_msg);
        // This reuses the confirm layout, so the feedback message gets ok, subscription and email
        // buttons.
        showConfirmDialog(context, title, msg, false);
    }

    /* Error dialog */
    public static void showErrorDialog(Context context) {
        // This shares the feedback title but shows only an ok button, without the email and
        // subscription buttons of showFeedbackDialog.
        String title = context.getResources().getString(R.string.feedback);
        String msg = context.getResources().getString(R.string.feedback_msg_error);

        showMessageDialog(context, title, msg);
    }
}
