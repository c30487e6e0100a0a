package unnamed;

import android.view.View;

import com.google.api.services.vision.v1.model.BoundingPoly;

import java.util.ArrayList;
import java.util.List;

import tk.elrirex.imageanalysistoolset.FaceInsightActivity;
import tk.elrirex.imageanalysistoolset.R;

/**
 * The face screen's cloud tasks: call asks Cloud Vision and returns {message, rows, polygons}
 * (rows and polygons may be null); a failed request delivers null, shown as the network error.
 */
abstract class VisionTask extends BackgroundTask<Object> {
    final FaceInsightActivity activity;

    VisionTask(FaceInsightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreExecute() {
        activity.loadingBar.setVisibility(View.VISIBLE);
        activity.statusText.setText(R.string.detecting);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPostExecute(Object result) {
        activity.loadingBar.setVisibility(View.GONE);
        if (result == null) {
            activity.statusText.setText(R.string.network_error);
            return;
        }
        Object[] parts = (Object[]) result;
        showResults(activity, (String) parts[0], (List<String>) parts[1]);
        ArrayList<BoundingPoly> polygons = (ArrayList<BoundingPoly>) parts[2];
        if (polygons != null && !polygons.isEmpty() && Preferences.isDetectionMarkers(activity)) {
            ImageUtils.drawPolygons(FaceInsightActivity.canvas, polygons, ImageUtils.firstAndLast);
            activity.previewImage.invalidate();
        }
    }

    /**
     * The status, and the rows in the result list: what save and speak act on.
     */
    static void showResults(FaceInsightActivity activity, String message, List<String> rows) {
        activity.statusText.setText(message);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        activity.resultLines = new ArrayList<>(rows);
        activity.resultAdapter = new ResultAdapter(activity, activity.resultLines);
        activity.resultList.setAdapter(activity.resultAdapter);
        activity.resultList.setVisibility(View.VISIBLE);
        FaceInsightActivity.recognizedText = StringHelper.joinWithBlankLines(rows);
    }
}
