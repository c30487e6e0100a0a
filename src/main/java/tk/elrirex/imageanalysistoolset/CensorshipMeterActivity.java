package tk.elrirex.imageanalysistoolset;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import unnamed.VisionClient;

import tk.elrirex.imageanalysistoolset.adapter.LabeledProgressBar;

/**
 * Censorship meter activity: how likely Cloud Vision's safe search finds the picked image to be
 * adult, spoof, medical, violent or racy content, each as a meter.
 */
public class CensorshipMeterActivity extends ToolActivity {

    static final String TAG = CensorshipMeterActivity.class.getSimpleName();

    // Safe search likelihoods from the least to the most likely; a meter shows 20% a step
    private static final List<String> LIKELIHOODS = Arrays.asList("VERY_UNLIKELY", "UNLIKELY", "POSSIBLE", "LIKELY", "VERY_LIKELY");

    private LinearLayout meters;     // Holds a meter for each likelihood

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpTool(R.layout.activity_censorship, R.string.censor_prompt);
        meters = findViewById(R.id.meters);
    }

    /**
     * Asks Cloud Vision's safe search in the background and shows its likelihoods. A result array
     * holds, in order, the message and the annotation (null when none came).
     * @param bitmap Image for processing
     */
    private void runDetection(Bitmap bitmap) {
        resultText.setText(R.string.cloud_vision_running);
        @SuppressLint("StaticFieldLeak") AsyncTask<Object, Void, Object[]> mTask = new AsyncTask<Object, Void, Object[]>() {
            @Override
            protected final Object[] doInBackground(Object[] objects) {
                try {
                    SafeSearchAnnotation safeSearch = null;
                    try {
                        safeSearch = VisionClient.annotateImage(CensorshipMeterActivity.this, bitmap, VisionClient.FEATURE_SAFE_SEARCH_DETECTION)
                                .getResponses().get(0).getSafeSearchAnnotation();
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                    return new Object[]{getResources().getString(safeSearch == null ? R.string.censor_not_found : R.string.censor_found), safeSearch};
                } catch (GoogleJsonResponseException e) {
                    Log.d(TAG, "failed to make API request because " + e.getContent());
                } catch (IOException e) {
                    Log.d(TAG, "failed to make API request because of other IOException " + e.getMessage());
                }
                return new Object[]{getResources().getString(R.string.cloud_vision_failed) + " API request failed.", null};
            }

            @Override
            protected final void onPostExecute(Object[] result) {
                if (!isShown(bitmap)) return;
                resultText.setText((String) result[0]);
                SafeSearchAnnotation safeSearch = (SafeSearchAnnotation) result[1];
                if (safeSearch != null) {
                    addMeter(R.string.censor_adult, safeSearch.getAdult());
                    addMeter(R.string.censor_spoof, safeSearch.getSpoof());
                    addMeter(R.string.censor_medical, safeSearch.getMedical());
                    addMeter(R.string.censor_violence, safeSearch.getViolence());
                    addMeter(R.string.censor_racy, safeSearch.getRacy());
                }
            }
        };
        mTask.execute();   // Start as background task.
    }

    /**
     * Adds a meter with the label and the likelihood as a percentage: 20% for very unlikely up to
     * 100% for very likely, 0% for unknown.
     * @param label      The meter's label
     * @param likelihood A safe search likelihood
     */
    private void addMeter(int label, String likelihood) {
        LabeledProgressBar meter = new LabeledProgressBar(this, null, android.R.attr.progressBarStyleHorizontal, getResources().getString(label));
        meter.setProgress((LIKELIHOODS.indexOf(likelihood) + 1) * 20);
        meters.addView(meter, meter.layoutParams);
    }

    @Override
    protected void clearResult() {
        meters.removeAllViews();
    }

    @Override
    protected void onImagePicked(Bitmap bitmap) {
        runDetection(bitmap);
    }
}
