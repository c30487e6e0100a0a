package tk.elrirex.imageanalysistoolset;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.WebDetection;
import com.google.api.services.vision.v1.model.WebEntity;
import com.google.api.services.vision.v1.model.WebImage;
import com.google.api.services.vision.v1.model.WebLabel;
import com.google.api.services.vision.v1.model.WebPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.IntentHelper;
import unnamed.NumberRounding;
import unnamed.VisionClient;

/**
 * Web detection activity: what Cloud Vision finds about the picked image on the web, that is web
 * entities with their scores, best guess labels, and the addresses of matching images and of pages
 * that show them.
 */
public class WebImageDetectorActivity extends ToolActivity {

    static final String TAG = WebImageDetectorActivity.class.getSimpleName();

    private ListView resultList;     // List view for the rows found
    private ArrayList<String> rowTargets = new ArrayList<>();     // What a tap on each row searches or opens
    private int firstUrlRow;     // Rows from here on are addresses, which a tap opens

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpTool(R.layout.activity_tool_list, R.string.web_prompt);
        resultList = findViewById(R.id.result_list);
        resultList.setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) -> {
            if (i >= firstUrlRow) {
                IntentHelper.openUrl(this, rowTargets.get(i));
            } else {
                IntentHelper.webSearch(this, rowTargets.get(i));
            }
        });
        resultList.setOnItemLongClickListener((AdapterView<?> adapterView, View view, int i, long l) -> {
            IntentHelper.copyToClipboard(this, rowTargets.get(i));
            return true;
        });
    }

    /**
     * Asks Cloud Vision about the image in the background and shows the answer. A result array
     * holds, in order, the message, the rows (null when the request failed), what a tap on each
     * row searches or opens, and the index of the first address row.
     * @param bitmap Image for processing
     */
    private void runDetection(Bitmap bitmap) {
        resultText.setText(R.string.cloud_vision_running);
        @SuppressLint("StaticFieldLeak") AsyncTask<Object, Void, Object[]> mTask = new AsyncTask<Object, Void, Object[]>() {
            @Override
            protected final Object[] doInBackground(Object[] objects) {
                try {
                    return parseWebResponse(VisionClient.annotateImage(WebImageDetectorActivity.this, bitmap, VisionClient.FEATURE_WEB_DETECTION));
                } catch (GoogleJsonResponseException e) {
                    Log.d(TAG, "failed to make API request because " + e.getContent());
                } catch (IOException e) {
                    Log.d(TAG, "failed to make API request because of other IOException " + e.getMessage());
                }
                return new Object[]{getResources().getString(R.string.cloud_vision_failed) + " API request failed.", null, null, 0};
            }

            @Override
            @SuppressWarnings("unchecked")
            protected final void onPostExecute(Object[] result) {
                if (!isShown(bitmap)) return;
                resultText.setText((String) result[0]);
                ArrayList<String> rows = (ArrayList<String>) result[1];
                if (rows != null && !rows.isEmpty()) {
                    rowTargets = (ArrayList<String>) result[2];
                    firstUrlRow = (Integer) result[3];
                    resultList.setAdapter(new ArrayAdapter<>(WebImageDetectorActivity.this, R.layout.list_row, rows));
                    resultList.setVisibility(View.VISIBLE);
                }
            }
        };
        mTask.execute();   // Start as background task.
    }

    /**
     * Process the response from API and return the results as an array. Entities and best guess
     * labels come first, then the matching images (full, then partial) and the pages.
     * @param response mainResponse from API
     * @return Object array of message, rows, row targets and the first address row
     */
    private Object[] parseWebResponse(BatchAnnotateImagesResponse response) {
        WebDetection web = null;
        try {
            web = response.getResponses().get(0).getWebDetection();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        ArrayList<String> rows = new ArrayList<>();
        ArrayList<String> targets = new ArrayList<>();
        if (web == null) {
            return new Object[]{getResources().getString(R.string.web_not_found), rows, targets, 0};
        }
        for (WebEntity entity : orEmpty(web.getWebEntities())) {
            // An entity may come with an id alone; only described ones are listed. Its score is a
            // relevance, not a fraction, so it is shown as it is.
            if (entity.getDescription() != null) {
                rows.add("[" + NumberRounding.roundTwoDecimals(entity.getScore() == null ? 0 : entity.getScore(), 2) + "] " + entity.getDescription());
                targets.add(entity.getDescription());
            }
        }
        for (WebLabel label : orEmpty(web.getBestGuessLabels())) {
            rows.add(getResources().getString(R.string.web_best_guess, label.getLabel()));
            targets.add(label.getLabel());
        }
        int firstUrl = rows.size();
        List<WebImage> images = new ArrayList<>(orEmpty(web.getFullMatchingImages()));
        images.addAll(orEmpty(web.getPartialMatchingImages()));
        for (WebImage image : images) {
            rows.add(image.getUrl());
            targets.add(image.getUrl());
        }
        for (WebPage page : orEmpty(web.getPagesWithMatchingImages())) {
            rows.add(page.getPageTitle() == null ? page.getUrl() : page.getPageTitle() + "\n" + page.getUrl());
            targets.add(page.getUrl());
        }
        String message = getResources().getString(rows.isEmpty() ? R.string.web_not_found : R.string.web_found);
        return new Object[]{message, rows, targets, firstUrl};
    }

    /** The model leaves out empty lists; this reads them as empty. */
    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    @Override
    protected void clearResult() {
        resultList.setVisibility(View.GONE);
    }

    @Override
    protected void onImagePicked(Bitmap bitmap) {
        runDetection(bitmap);
    }
}
