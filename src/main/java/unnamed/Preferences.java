/*
 * Reads and writes the app's settings in the default SharedPreferences, and shows a settings
 * dialog and a rate dialog. Each getter supplies its own default when the key is missing. Each
 * setter opens a fresh Editor and commits with apply(), which updates memory at once and writes to
 * disk in the background. showSettingsDialog reads all current values first and builds its form in
 * code; it writes quality live as the slider moves and writes the rest only on Ok. It repeats the
 * same key strings as the getters and setters, so a renamed key must be changed in both places.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import tk.elrirex.imageanalysistoolset.R;

public final class Preferences {

    /**
     * Returns 10 when MaxResults was never set. The settings dialog only stores values above zero,
     * but setMaxResults accepts any int.
     */
    public static int getMaxResults(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("MaxResults", 10);
    }

    /**
     * Writes with no range check. apply() returns before the value reaches disk, though later
     * reads in this process already see it.
     */
    public static void setMaxResults(Context context, int maxResults) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putInt("MaxResults", maxResults);
        editor.apply();
    }

    public static void setFiltering(Context context, boolean filter) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("Filtering", filter);
        editor.apply();
    }

    /**
     * Returns 1200 when unset. The settings slider stores values from 640 to 1600 in steps of 80.
     */
    public static int getQuality(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("Quality", 1200);
    }

    public static void setQuality(Context context, int quality) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putInt("Quality", quality);
        editor.apply();
    }

    public static void setDetectionMarkers(Context context, boolean detectionMarkers) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("DetectionMarkers", detectionMarkers);
        editor.apply();
    }

    public static void setOcrCloud(Context context, boolean ocrCloud) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("OcrCloud", ocrCloud);
        editor.apply();
    }

    public static boolean isFiltering(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("Filtering", false);
    }

    public static void setBarcodeScanAutoFocus(Context context, boolean autoFocus) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("BarcodeScanAutoFocus", autoFocus);
        editor.apply();
    }

    public static boolean isDetectionMarkers(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("DetectionMarkers", true);
    }

    public static void setBarcodeScanFlash(Context context, boolean flash) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("BarcodeScanFlash", flash);
        editor.apply();
    }

    /**
     * The boolean getters differ in their defaults: DetectionMarkers, OcrCloud and
     * BarcodeScanAutoFocus default to true, and the others default to false.
     */
    public static boolean isOcrCloud(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("OcrCloud", true);
    }

    public static void setBarcodeScanAutoReturn(Context context, boolean autoReturn) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("BarcodeScanAutoReturn", autoReturn);
        editor.apply();
    }

    public static boolean isBarcodeScanAutoFocus(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("BarcodeScanAutoFocus", true);
    }

    public static void setTts(Context context, boolean tts) {
        Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit();
        editor.putBoolean("TTS", tts);
        editor.apply();
    }

    public static boolean isBarcodeScanFlash(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("BarcodeScanFlash", false);
    }

    public static boolean isBarcodeScanAutoReturn(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("BarcodeScanAutoReturn", false);
    }

    public static boolean isTts(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("TTS", false);
    }

    /**
     * Shows a settings dialog
     */
    public static void showSettingsDialog(final Context context) {

        // Current values are captured once, before the dialog is built. They fill the widgets, and
        // quality is also kept as the value the negative button restores.
        final int maxResults = getMaxResults(context);
        final boolean filtering = isFiltering(context);
        final boolean ocrCloud = isOcrCloud(context);
        final boolean detectionMarkers = isDetectionMarkers(context);
        final boolean tts = isTts(context);
        final boolean flash = isBarcodeScanFlash(context);
        final boolean autoFocus = isBarcodeScanAutoFocus(context);
        final boolean autoReturn = isBarcodeScanAutoReturn(context);
        final int quality = getQuality(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final TextView maxResultsLabel = new TextView(context);
        // The label shows the stored count while the EditText starts empty, and an empty field on
        // Ok leaves MaxResults unchanged.
        maxResultsLabel.setText(
                context.getResources().getString(R.string.set_max_results_label) + " " +
                        context.getResources().getString(R.string.settings_from) + " " + maxResults);

        final EditText inputMaxResults = new EditText(context);
        // TYPE_CLASS_NUMBER asks for a digit keyboard, but the text is still parsed and
        // range-checked on Ok.
        inputMaxResults.setInputType(InputType.TYPE_CLASS_NUMBER);

        final TextView qualityLabel = new TextView(context);
        qualityLabel.setText(
                context.getResources().getString(R.string.set_quality_label) + " " + quality);

        SeekBar inputQuality = new SeekBar(context);
        // The slider runs from 0 to 1600 and starts at the stored quality; the listener lifts
        // values under 640.
        inputQuality.setMax(1600);
        inputQuality.setProgress(quality);
        inputQuality.setOnSeekBarChangeListener(
                new OnSeekBarChangeListener() {

                    // This fires for user drags and for setProgress calls. Each change is rounded
                    // down to a multiple of 80 and stored at once. For example, progress 1000
                    // gives 1000 / 80 = 12 and then 12 * 80 = 960, while progress 700 gives 8 * 80
                    // = 640.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Snap to steps of 80, with 640 as the lowest value
                        int snappedQuality = (progress / 80) * 80;
                        // Only values at or below 640 move the thumb back. Above 640 the thumb
                        // stays where it was dragged while the label and stored value show the
                        // rounded step, so progress 975 shows and stores 960.
                        if (snappedQuality <= 640) {
                            snappedQuality = 640;
                            seekBar.setProgress(snappedQuality);
                        }

                        qualityLabel.setText(
                                context.getResources().getString(R.string.set_quality_label) + " " + snappedQuality);
                        // Every slider move commits through apply(), so the value is kept even if
                        // the dialog is never confirmed with Ok; the negative button writes back
                        // the value read at open.
                        setQuality(context, snappedQuality);

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        /* no-op */
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        /* no-op */
                    }
                });

        // Each checkbox starts from the value read above and is read back only when Ok is pressed.
        final CheckBox inputFiltering = new CheckBox(context);
        inputFiltering.setText(
                context.getResources().getString(R.string.set_use_filtering));
        inputFiltering.setChecked(filtering);

        final CheckBox inputOcrCloud = new CheckBox(context);
        inputOcrCloud.setText(
                context.getResources().getString(R.string.set_ocr_cloud));
        inputOcrCloud.setChecked(ocrCloud);

        final CheckBox inputDetectionMarkers = new CheckBox(context);
        inputDetectionMarkers.setText(
                context.getResources().getString(R.string.set_nodetection_markers));
        inputDetectionMarkers.setChecked(detectionMarkers);

        final CheckBox inputTts = new CheckBox(context);
        inputTts.setText(
                context.getResources().getString(R.string.set_tts));
        inputTts.setChecked(tts);

        final TextView barcodeScanViewsLabel = new TextView(context);
        barcodeScanViewsLabel.setText(
                context.getResources().getString(R.string.set_show_views_label));

        final CheckBox inputBarcodeScanFlash = new CheckBox(context);
        inputBarcodeScanFlash.setText(
                context.getResources().getString(R.string.set_show_flash_button));
        inputBarcodeScanFlash.setChecked(flash);

        final CheckBox inputBarcodeScanAutoFocus = new CheckBox(context);
        inputBarcodeScanAutoFocus.setText(
                context.getResources().getString(R.string.set_show_autofocus));
        inputBarcodeScanAutoFocus.setChecked(autoFocus);

        final CheckBox inputBarcodeScanAutoReturn = new CheckBox(context);
        inputBarcodeScanAutoReturn.setText(
                context.getResources().getString(R.string.set_show_autoreturn));
        inputBarcodeScanAutoReturn.setChecked(autoReturn);

        // The form is wrapped in a ScrollView so all twelve rows stay reachable on short screens,
        // and the order of the addView calls is the order shown.
        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        // This padding is given in raw pixels, not density-independent units.
        layout.setPadding(20, 20, 20, 20);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(maxResultsLabel);
        layout.addView(inputMaxResults);
        layout.addView(qualityLabel);
        layout.addView(inputQuality);
        layout.addView(inputFiltering);
        layout.addView(inputOcrCloud);
        layout.addView(inputDetectionMarkers);
        layout.addView(inputTts);
        layout.addView(barcodeScanViewsLabel);
        layout.addView(inputBarcodeScanFlash);
        layout.addView(inputBarcodeScanAutoFocus);
        layout.addView(inputBarcodeScanAutoReturn);

        scrollView.addView(layout);
        builder.setView(scrollView);

        builder.setTitle(context.getResources().getString(R.string.settings_title));
        // Ok stores max results and all seven checkboxes. Quality is not written here because the
        // slider has already stored it.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // The inner try covers only max results, so a bad number shows a toast while
                    // the checkbox values below are still saved.
                    try {
                        String maxResultsStr = inputMaxResults.getText().toString();
                        // Empty text means no change. Otherwise 5 is stored, 0 or -3 show the
                        // greater-than-zero toast, and abc or 99999999999 (beyond int range) throw
                        // NumberFormatException, which shows the same toast.
                        if (!maxResultsStr.equals("")) {
                            int maxResultsInt = Integer.parseInt(
                                    maxResultsStr
                            );
                            if (maxResultsInt > 0) {
                                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
                                Editor ed = p.edit();
                                ed.putInt("MaxResults", maxResultsInt);
                                ed.apply();
                            } else {
                                Toast.makeText(context, R.string.settings_max_result_gt_zero, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(context, R.string.settings_max_result_gt_zero, Toast.LENGTH_LONG).show();

                        e.printStackTrace();
                    }

                    boolean filtering = inputFiltering.isChecked();
                    boolean ocrCloud = inputOcrCloud.isChecked();
                    boolean detectionMarkers = inputDetectionMarkers.isChecked();
                    boolean tts = inputTts.isChecked();

                    boolean flash = inputBarcodeScanFlash.isChecked();
                    boolean autoFocus = inputBarcodeScanAutoFocus.isChecked();
                    boolean autoReturn = inputBarcodeScanAutoReturn.isChecked();

                    // Each key gets its own Editor and apply(), and the in-memory value changes at
                    // each apply() before its disk write finishes.
                    Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    ed.putBoolean("Filtering", filtering);
                    ed.apply();

                    ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    ed.putBoolean("OcrCloud", ocrCloud);
                    ed.apply();

                    ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    ed.putBoolean("DetectionMarkers", detectionMarkers);
                    ed.apply();

                    ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    ed.putBoolean("TTS", tts);
                    ed.apply();

                    ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    ed.putBoolean("BarcodeScanFlash", flash);
                    ed.apply();

                    ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    ed.putBoolean("BarcodeScanAutoFocus", autoFocus);
                    ed.apply();

                    ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    ed.putBoolean("BarcodeScanAutoReturn", autoReturn);
                    ed.apply();

                } catch (RuntimeException ex) {
                    // Any other RuntimeException in the handler is printed, which skips the writes
                    // after it but keeps the click from throwing.
                    ex.printStackTrace();
                }
            }
        });

        // The negative button writes back the quality read when the dialog opened, undoing the
        // slider's live writes. The other settings need no undo because they are only saved on Ok.
        builder.setNegativeButton(
                context.getResources().getString(
                        R.string.settings_undo_qualityChange),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setQuality(context, quality);
                    }
                });
        builder.show();
    }

    /**
     * Shows a title-less dialog built from the image_ratescreen layout, with an Ok button that
     * only closes it and a Market button that opens a store search.
     */
    public static void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                /* no-op */
            }
        }).setNegativeButton("Market", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Without a store app the tap is only logged, so it cannot crash the app.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://search?q=pub:" + "ExamplePublisher")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();

        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null parent, the layout is inflated without root layout params and is then set as
        // the dialog's content.
        View view = inflater.inflate(R.layout.image_ratescreen, null);
        dialog.setView(view);

        // requestWindowFeature must run before the dialog installs its content, which happens on
        // show(); calling it after show() throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

}
