package tk.elrirex.imageanalysistoolset;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.EntityAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.LocaleHelper;
import unnamed.Preferences;
import unnamed.SpeechHelper;
import unnamed.StringHelper;
import unnamed.VisionClient;

/**
 * Text recognition activity: reads the text of the picked image, in the cloud or on the device as
 * the OcrCloud setting says, and speaks it when speech is on.
 */
public class OcrActivity extends ToolActivity {

    static final String TAG = OcrActivity.class.getSimpleName();

    static TextToSpeech textToSpeech;    // Text to speech converter

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpTool(R.layout.activity_tool, R.string.ocr_prompt);
    }

    /**
     * Reads the text in the background and shows it. A result array holds, in order, the text
     * to show, the text to speak (null when none was read) and the language code of the text
     * (null when unknown, which speaks it in US English).
     * @param bitmap Image for processing
     */
    private void runDetection(Bitmap bitmap) {
        resultText.setText(R.string.ocr_running);
        @SuppressLint("StaticFieldLeak") AsyncTask<Object, Void, String[]> mTask = new AsyncTask<Object, Void, String[]>() {
            @Override
            protected final String[] doInBackground(Object[] objects) {
                // The setting is read for each image, so a change in the settings dialog applies
                // to the next one.
                return Preferences.isOcrCloud(OcrActivity.this) ? requestCloudText() : readOnDevice();
            }

            @Override
            protected final void onPostExecute(String[] result) {
                if (!isShown(bitmap)) return;
                resultText.setText(result[0]);
                if (result[1] != null && Preferences.isTts(OcrActivity.this)) {
                    Toast.makeText(OcrActivity.this, R.string.tts_starting, Toast.LENGTH_LONG).show();
                    stopSpeech();
                    textToSpeech = SpeechHelper.initTextToSpeech(OcrActivity.this, StringHelper.parseLocale(result[2]), result[1]);
                }
            }

            /**
             * Asks Cloud Vision for the text, hinting at the app's language.
             * @return Result array
             */
            private String[] requestCloudText() {
                try {
                    List<String> languageHints = Collections.singletonList(LocaleHelper.getAppLocale(OcrActivity.this).getLanguage());
                    BatchAnnotateImagesResponse response = VisionClient.annotateImageWithFeatures(OcrActivity.this, bitmap, VisionClient.FEATURE_TEXT_DETECTION, languageHints);
                    List<EntityAnnotation> textAnnotations = null;
                    try {
                        textAnnotations = response.getResponses().get(0).getTextAnnotations();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    if (textAnnotations == null || textAnnotations.isEmpty()) {
                        return new String[]{getResources().getString(R.string.ocr_not_found), null, null};
                    }
                    // The first annotation holds the whole text and its language; the others
                    // are its single words.
                    EntityAnnotation whole = textAnnotations.get(0);
                    return new String[]{whole.getDescription(), whole.getDescription(), whole.getLocale()};
                } catch (GoogleJsonResponseException e) {
                    Log.d(TAG, "failed to make API request because " + e.getContent());
                } catch (IOException e) {
                    Log.d(TAG, "failed to make API request because of other IOException " + e.getMessage());
                }
                return new String[]{getResources().getString(R.string.cloud_vision_failed) + " API request failed.", null, null};
            }

            /**
             * Reads the text with the device's recognizer, block by block in reading order.
             * @return Result array
             */
            private String[] readOnDevice() {
                TextRecognizer recognizer = new TextRecognizer.Builder(OcrActivity.this).build();
                SparseArray<TextBlock> blocks = recognizer.detect(new Frame.Builder().setBitmap(bitmap).build());
                recognizer.release();
                ArrayList<String> values = new ArrayList<>();
                for (int i = 0; i < blocks.size(); i++) {
                    values.add(blocks.valueAt(i).getValue());
                }
                if (values.isEmpty()) {
                    return new String[]{getResources().getString(R.string.ocr_not_found), null, null};
                }
                String text = TextUtils.join("\n", values);
                return new String[]{text, text, null};
            }
        };
        mTask.execute();   // Start as background task.
    }

    @Override
    protected void onImagePicked(Bitmap bitmap) {
        runDetection(bitmap);
    }

    /**
     * This shuts the engine down, so speech does not go on in the background.
     */
    private static void stopSpeech() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSpeech();
    }
}
