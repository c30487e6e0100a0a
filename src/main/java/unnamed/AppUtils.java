package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;

import tk.elrirex.imageanalysistoolset.ErrorAnalysisActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * Static helpers shared by the newer screens: logging and error reports, the drawer routing, info
 * dialogs and their preferences dialog.
 */
public final class AppUtils {

    public static void logError(Context context, String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs the failure and, while toasts are on, tells the user what went wrong.
     */
    public static void reportException(String tag, Context context, Throwable t) {
        Log.e(tag, "Operation failed", t);
        if (SettingsHelper.isToastEnabled(context)) {
            Toast.makeText(context, context.getString(R.string.app_error) + ": " + t.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs the message with the failure and, when toast is set, shows the message for toastLength.
     */
    public static void reportError(String message, Context context, Throwable t, boolean toast, int toastLength) {
        Log.e("AppUtils", message, t);
        if (toast) {
            Toast.makeText(context, message, toastLength).show();
        }
    }

    /** Tells the user that the custom model could not be loaded. */
    public static void showModelLoadError(Context context) {
        Toast.makeText(context, R.string.model_load_error, Toast.LENGTH_LONG).show();
    }

    /** Live object detection: the moving camera picture, several objects, each classified. */
    public static ObjectDetectorOptions objectDetectorOptions(Context context) {
        return new ObjectDetectorOptions.Builder().setDetectorMode(ObjectDetectorOptions.STREAM_MODE)
                .enableMultipleObjects().enableClassification().build();
    }

    /** Live face detection: landmarks and smiles, faces followed from frame to frame. */
    public static FaceDetectorOptions faceDetectorOptions(Context context) {
        return new FaceDetectorOptions.Builder().setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).enableTracking().build();
    }

    /**
     * Routes an item of the tools drawer (res/menu/drawer_main.xml) to its screen, handing on the
     * image the calling screen holds, which may be null.
     */
    public static void navigate(Activity activity, Uri imageUri, int itemId) {
        if (itemId == R.id.labelDetector) {
            ActivityNavigator.openElementDetector(activity, imageUri);
        } else if (itemId == R.id.webImageDetector) {
            ActivityNavigator.openWebImageDetector(activity, imageUri);
        } else if (itemId == R.id.logoDetector) {
            ActivityNavigator.openLogoDetector(activity, imageUri);
        } else if (itemId == R.id.landmarkDetector) {
            ActivityNavigator.openLandmarkDetector(activity, imageUri);
        } else if (itemId == R.id.textDetector) {
            ActivityNavigator.openOcr(activity, imageUri);
        } else if (itemId == R.id.barcodeDetector) {
            ActivityNavigator.openBarcodeDetector(activity, imageUri);
        } else if (itemId == R.id.colorimeter) {
            ActivityNavigator.openColorimeter(activity, imageUri);
        } else if (itemId == R.id.censorshipDetector) {
            ActivityNavigator.openCensorshipMeter(activity, imageUri);
        } else if (itemId == R.id.exifTool) {
            ActivityNavigator.openExifInfo(activity, imageUri);
        } else if (itemId == R.id.shareApp) {
            IntentHelper.shareApp(activity);
        } else if (itemId == R.id.feedback) {
            IntentHelper.sendFeedbackEmail(activity);
        }
    }

    /**
     * Shows a message with an Ok button; the key names the dialog in the log.
     */
    public static void showInfoDialog(Context context, String key, DialogInterface.OnClickListener onOk,
                                      String title, String message) {
        Log.d(key, message);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", onOk)
                .show();
    }

    /**
     * The preferences the newer screens share, edited in one dialog; Ok stores them. Sizes that are
     * not numbers above zero are left as they were.
     */
    public static void openPreferences(final Activity activity, boolean unused) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 0);
        final CheckBox cloud = addCheckBox(layout, R.string.pref_cloud_detection, SettingsHelper.isCloudDetectionEnabled(activity));
        final CheckBox overlay = addCheckBox(layout, R.string.set_nodetection_markers, Preferences.isDetectionMarkers(activity));
        final CheckBox cameraMode = addCheckBox(layout, R.string.pref_camera_mode, PrefsHelper.isCameraMode(activity));
        final CheckBox toasts = addCheckBox(layout, R.string.pref_toasts, SettingsHelper.isToastEnabled(activity));
        final EditText width = addNumber(layout, R.string.pref_max_width, PrefsHelper.getMaxImageWidth(activity));
        final EditText height = addNumber(layout, R.string.pref_max_height, PrefsHelper.getMaxImageHeight(activity));
        final CheckBox saveToFile = addCheckBox(layout, R.string.pref_save_to_file, PrefsHelper.isSaveToFileEnabled(activity));
        final Spinner language = addChoice(layout, R.string.pref_target_language, R.array.array_lang_names,
                PrefsHelper.getTargetLanguageIndex(activity));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_title)
                .setView(layout)
                .setPositiveButton("Ok", (dialog, which) -> {
                    SettingsHelper.setCloudDetectionEnabled(activity, cloud.isChecked());
                    Preferences.setDetectionMarkers(activity, overlay.isChecked());
                    PrefsHelper.setCameraMode(activity, cameraMode.isChecked());
                    SettingsHelper.setToastEnabled(activity, toasts.isChecked());
                    PrefsHelper.setMaxImageSize(activity, parsePositive(width), parsePositive(height));
                    PrefsHelper.setSaveToFileEnabled(activity, saveToFile.isChecked());
                    PrefsHelper.setTargetLanguageIndex(activity, language.getSelectedItemPosition());
                })
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    private static CheckBox addCheckBox(LinearLayout layout, int label, boolean checked) {
        CheckBox box = new CheckBox(layout.getContext());
        box.setText(label);
        box.setChecked(checked);
        layout.addView(box);
        return box;
    }

    private static EditText addNumber(LinearLayout layout, int label, int value) {
        TextView text = new TextView(layout.getContext());
        text.setText(label);
        layout.addView(text);
        EditText number = new EditText(layout.getContext());
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setText(String.valueOf(value));
        layout.addView(number);
        return number;
    }

    private static Spinner addChoice(LinearLayout layout, int label, int names, int selected) {
        TextView text = new TextView(layout.getContext());
        text.setText(label);
        layout.addView(text);
        Spinner choice = new Spinner(layout.getContext());
        choice.setAdapter(ArrayAdapter.createFromResource(layout.getContext(), names,
                android.R.layout.simple_spinner_dropdown_item));
        choice.setSelection(selected);
        layout.addView(choice);
        return choice;
    }

    private static int parsePositive(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The app's own storage folder, where the TFModels folder of custom models lives; null when
     * external storage is not available.
     */
    public static DocumentFile getStorageRoot(Context context) {
        java.io.File root = context.getExternalFilesDir(null);
        return root == null ? null : DocumentFile.fromFile(root);
    }

    /**
     * A task, or the executor to run it, was missing, so the work did not start.
     */
    public static void reportTaskUnavailable(String tag, Activity activity) {
        logError(activity, tag, "Task not started: no task or no executor.\n");
    }

    /**
     * Puts the error level analysis back to its starting amplification (12) and processes the
     * loaded image again on the executor, with the progress bar showing meanwhile.
     */
    public static void resetSettings(ErrorAnalysisActivity activity, ProgressBar progressBar, TaskExecutor executor) {
        activity.seekBar.setProgress(12);
        if (activity.originalBitmap != null) {
            progressBar.setVisibility(View.VISIBLE);
            executor.execute(activity.analysisTask = new ErrorLevelAnalysisTask(activity, activity.originalBitmap, activity.seekProgress));
        }
    }

    /**
     * The width a label takes on screen, in character cells: a wide East Asian character (Han,
     * kana, Hangul) takes two cells, every other character one. "Hello" gives 5, "日本" gives 4.
     */
    public static int displayLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            length += script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL ? 2 : 1;
            i += Character.charCount(codePoint);
        }
        return length;
    }

    public static void logException(String tag, Context context, Throwable t) {
        Log.e(tag, "Operation failed", t);
    }

    public static void showFileSaved(Context context) {
        Toast.makeText(context, R.string.file_saved, Toast.LENGTH_LONG).show();
    }

    /** Closes every screen of the app. */
    public static void closeApplication(Activity activity) {
        activity.finishAffinity();
    }

    /** The language of the device, as a code such as "en". */
    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Asks the web translation service at the address in the system property translate.url
     * (POST /translate with q, source, target; a JSON answer with translatedText). Blocks, so it
     * runs off the UI thread; with no address set it throws.
     */
    public static TranslationResult translate(String from, String to, String text) throws IOException, JSONException {
        String service = System.getProperty("translate.url");
        if (service == null) throw new IOException("No translation service set (translate.url)");
        HttpURLConnection connection = (HttpURLConnection) new URL(service + "/translate").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        String form = "q=" + URLEncoder.encode(text, "UTF-8") + "&source=" + URLEncoder.encode(from, "UTF-8")
                + "&target=" + URLEncoder.encode(to, "UTF-8") + "&format=text";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        TranslationResult result = new TranslationResult();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                result.text = new JSONObject(in.hasNext() ? in.next() : "{}").optString("translatedText", "");
                result.success = true;
            }
        }
        connection.disconnect();
        return result;
    }
}
