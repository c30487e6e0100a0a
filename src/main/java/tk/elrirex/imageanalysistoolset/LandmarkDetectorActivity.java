package tk.elrirex.imageanalysistoolset;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.EntityAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ImageUtils;
import unnamed.IntentHelper;
import unnamed.NumberRounding;
import unnamed.Preferences;
import unnamed.VisionClient;

/**
 * Landmark recognition activity: the landmarks Cloud Vision finds in the picked image, with their
 * scores, and their boxes drawn on the image when markers are on.
 */
public class LandmarkDetectorActivity extends ToolActivity {

    static final String TAG = LandmarkDetectorActivity.class.getSimpleName();

    private ListView resultList;     // List view for the landmarks found
    private ArrayList<String> landmarkNames = new ArrayList<>();     // The names of the rows, for search and copy
    private Canvas canvas;     // Canvas over the image shown, for the markers

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpTool(R.layout.activity_tool_list, R.string.landmark_prompt);
        resultList = findViewById(R.id.result_list);
        resultList.setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) ->
                IntentHelper.webSearch(this, landmarkNames.get(i)));
        resultList.setOnItemLongClickListener((AdapterView<?> adapterView, View view, int i, long l) -> {
            IntentHelper.copyToClipboard(this, landmarkNames.get(i));
            return true;
        });
    }

    /**
     * Asks Cloud Vision for the landmarks in the background and shows them. A result array holds,
     * in order, the message, the rows "[score%] name" (null when the request failed), their names
     * and the boxes.
     * @param bitmap Image for processing
     */
    private void runDetection(Bitmap bitmap) {
        resultText.setText(R.string.cloud_vision_running);
        @SuppressLint("StaticFieldLeak") AsyncTask<Object, Void, Object[]> mTask = new AsyncTask<Object, Void, Object[]>() {
            @Override
            protected final Object[] doInBackground(Object[] objects) {
                try {
                    return parseLandmarkResponse(VisionClient.annotateImage(LandmarkDetectorActivity.this, bitmap, VisionClient.FEATURE_LANDMARK_DETECTION));
                } catch (GoogleJsonResponseException e) {
                    Log.d(TAG, "failed to make API request because " + e.getContent());
                } catch (IOException e) {
                    Log.d(TAG, "failed to make API request because of other IOException " + e.getMessage());
                }
                return new Object[]{getResources().getString(R.string.cloud_vision_failed) + " API request failed.", null, null, null};
            }

            @Override
            @SuppressWarnings("unchecked")
            protected final void onPostExecute(Object[] result) {
                if (!isShown(bitmap)) return;
                resultText.setText((String) result[0]);
                ArrayList<String> rows = (ArrayList<String>) result[1];
                if (rows != null && !rows.isEmpty()) {
                    landmarkNames = (ArrayList<String>) result[2];
                    resultList.setAdapter(new ArrayAdapter<>(LandmarkDetectorActivity.this, R.layout.list_row, rows));
                    resultList.setVisibility(View.VISIBLE);
                    // The markers go on the canvas over the bitmap shown, set before the request.
                    if (Preferences.isDetectionMarkers(LandmarkDetectorActivity.this)) {
                        ImageUtils.drawAllPolygons(canvas, (ArrayList<BoundingPoly>) result[3]);
                        imageView.invalidate();
                    }
                }
            }
        };
        mTask.execute();   // Start as background task.
    }

    /**
     * Process the response from API and return the results as an array
     * @param response mainResponse from API
     * @return Object array of message, rows, names and boxes
     */
    private Object[] parseLandmarkResponse(BatchAnnotateImagesResponse response) {
        List<EntityAnnotation> annotations = null;
        try {
            annotations = response.getResponses().get(0).getLandmarkAnnotations();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        ArrayList<String> rows = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<BoundingPoly> polyList = new ArrayList<>();
        if (annotations == null || annotations.isEmpty()) {
            return new Object[]{getResources().getString(R.string.landmark_not_found), rows, names, polyList};
        }
        addLandmarks(annotations, rows, names, polyList);
        return new Object[]{getResources().getString(R.string.landmark_found), rows, names, polyList};
    }

    /**
     * Adds each landmark's row "[score%] name", its name and its box, where it has one, to the lists
     * (the face screen's landmark task too).
     */
    public static void addLandmarks(List<EntityAnnotation> annotations, List<String> rows, List<String> names, List<BoundingPoly> polyList) {
        for (EntityAnnotation landmark : annotations) {
            // The score is a 0..1 fraction, shown as a percentage: "[97.53%] Eiffel Tower".
            rows.add("[" + NumberRounding.roundTwoDecimals(landmark.getScore() * 100, 2) + "%] " + landmark.getDescription());
            names.add(landmark.getDescription());
            if (landmark.getBoundingPoly() != null) {
                polyList.add(landmark.getBoundingPoly());
            }
        }
    }

    @Override
    protected void clearResult() {
        resultList.setVisibility(View.GONE);
    }

    @Override
    protected void showImage(Bitmap bitmap) {
        canvas = new Canvas(bitmap);
        super.showImage(bitmap);
    }

    @Override
    protected void onImagePicked(Bitmap bitmap) {
        runDetection(bitmap);
    }
}
