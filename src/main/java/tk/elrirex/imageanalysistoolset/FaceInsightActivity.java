/*
 * Loads a picture from the launching intent, the gallery, the camera or a crop result, then scales
 * it on a background task, shows it, and sends it to face analysis for the mode picked in the
 * spinner. Results come from on-device ML Kit or from cloud tasks, with optional ML Kit face boxes
 * drawn alongside. The flow runs onActivityResult or the spinner, then loadImage, processBitmap,
 * the task's call and onPostExecute, and finally the analysis task for the mode. Bitmaps, mode,
 * load step, image URI and recognized text live in static fields, so they outlive a recreated
 * activity. reset and onStop cancel pending work; reset also clears that shared state.
 */
package tk.elrirex.imageanalysistoolset;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tk.elrirex.imageanalysistoolset.adapter.CustomSpinner;

import unnamed.AboutLauncher;
import unnamed.AppInitializer;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.BitmapUtils;
import unnamed.BoxFailureListener;
import unnamed.BoxSuccessListener;
import unnamed.CloudFaceTask;
import unnamed.Dialogs;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.DualFaceTask;
import unnamed.ActionClickListener;
import unnamed.ErrorReporter;
import unnamed.FabClickListener;
import unnamed.FaceFailureListener;
import unnamed.FaceSuccessListener;
import unnamed.FileHelper;
import unnamed.ImageUtils;
import unnamed.IntentHelper;
import unnamed.LandmarkTask;
import unnamed.PermissionHelper;
import unnamed.Preferences;
import unnamed.PrefsHelper;
import unnamed.ResultAdapter;
import unnamed.SettingsHelper;
import unnamed.SingleFaceTask;
import unnamed.SpeechHelper;
import unnamed.SpeechManager;
import unnamed.TaskExecutor;

public class FaceInsightActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag handed to every AppUtils error and report call in this class.
     */
    public final static String TAG = FaceInsightActivity.class.getSimpleName();

    public TextView headerText, statusText, actionText;

    public ProgressBar progressBar, loadingBar;

    public  ListView resultList;

    /**
     * Result rows, cleared by reset alongside the adapter.
     */
    public ArrayList<String> resultLines;

    /**
     * Static, so text from an earlier instance survives recreation; onCreate resets the screen
     * when it is non-empty. It is what save and speak act on.
     */
    public static String recognizedText = "";

    public ResultAdapter resultAdapter;

    public ImageView previewImage, faceOverlay;

    /**
     * firstBitmap and secondBitmap hold the two scaled photos of mode 1; displayBitmap is whatever
     * is currently shown, which in mode 1 becomes the combined pair after the second load.
     */
    public static Bitmap displayBitmap, firstBitmap, secondBitmap;

    public static Canvas canvas;

    public static boolean cameraMode;

    /**
     * Taken from the intent in onCreate and cleared once the spinner has loaded it, so a later
     * selection does not reload the same picture.
     */
    public static Uri imageUri;

    public static TextToSpeech textToSpeech;

    public TaskExecutor taskExecutor;

    /**
     * The scaling task built by processBitmap; kept so reset and onStop can cancel it.
     */
    public BackgroundTask<Object> pendingTask;

    /**
     * The cloud analysis task for the current mode, also cancelled by reset and onStop.
     */
    public BackgroundTask<Object> faceTask;

    /**
     * Counts spinner callbacks while an intent image is waiting; the first callback only
     * increments it, and loading happens from the second.
     */
    public static int selectionCount = 0;

    public CustomSpinner modeSpinner;

    /**
     * selectedMode is the spinner position (0 to 3) that picks the analysis branch. loadStep
     * counts successful scalings since the last reset and drives the two-photo flow of mode 1.
     */
    public static int selectedMode = 0, loadStep = 0;

    /**
     * When true, ML Kit setup errors also show the advanced error report text; reset turns it off.
     */
    public static boolean showDetailedError = false;

    public static boolean debugEnabled = false;

    public final View.OnClickListener clickListener = new ActionClickListener(this);

    /**
     * Starts on-device face detection with landmarks and classification, delivering results
     * through FaceSuccessListener or FaceFailureListener. Detection is asynchronous, so the catch
     * only sees errors thrown while building the request. Failures reported later reach the
     * failure listener instead.
     */
    public static void detectFaces(final FaceInsightActivity activityContext, Bitmap imgBitmap) {

        // One-slot array shared with both listeners, so they and the catch block use the same
        // mutable message slot.
        final String[] errorMessage = new String[]{""};

        try {
            activityContext.statusText.setText(R.string.detecting);

            activityContext.progressBar.setVisibility(View.VISIBLE);

            activityContext.faceOverlay.setVisibility(View.VISIBLE);

            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setMinFaceSize(0.1f) // 10% relative to the size of the image smallest to detect faces
                    .enableTracking()
                    .build();

            FaceDetector detector = FaceDetection.getClient(options);

            // Rotation 0: the bitmap is taken as already upright, since loadImage runs
            // fixOrientation before this path.
            InputImage image = InputImage.fromBitmap(imgBitmap, 0);

            detector.process(image)
                    .addOnSuccessListener(new FaceSuccessListener(activityContext, errorMessage))
                    .addOnFailureListener(new FaceFailureListener( activityContext, errorMessage))
                    .addOnCompleteListener(task -> detector.close());     // released once answered
        } catch (Throwable throwable) {
            // Hides the spinner and overlay so the screen does not stay in a busy state after a
            // setup failure.
            activityContext.progressBar.setVisibility(View.GONE);

            activityContext.faceOverlay.setVisibility(View.GONE);

            errorMessage[0] = activityContext.getResources().getString(R.string.confirm_no_face);

            if (showDetailedError) {
                activityContext.statusText.setText(String.format(Locale.US, "%s\n\n%s",
                        errorMessage[0], activityContext.getResources()
                                .getString(R.string.advanced_error_report)));
            } else
                activityContext.statusText.setText(errorMessage[0]);

            throwable.printStackTrace();

            AppUtils.logError(activityContext, TAG, "Face Detection Engine Error.\n");
        }

    }

    /**
     * Same detector settings as detectFaces, but the results go to the box listeners, and nothing
     * is written to the status text on a setup error. Callers run it next to a cloud task when the
     * overlay preference is on.
     */
    public static void detectFaceBoxes(final FaceInsightActivity activityContext,
                                        Bitmap imageBitmap) {

        try {
            activityContext.progressBar.setVisibility(View.VISIBLE);

            activityContext.faceOverlay.setVisibility(View.VISIBLE);

            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setMinFaceSize(0.1f) // 10% relative to the size of the image smallest to detect faces
                    .enableTracking()
                    .build();

            FaceDetector detector = FaceDetection.getClient(options);

            InputImage image = InputImage.fromBitmap(imageBitmap, 0);

            detector.process(image)
                    .addOnSuccessListener(new BoxSuccessListener( activityContext))
                    .addOnFailureListener(new BoxFailureListener(activityContext))
                    .addOnCompleteListener(task -> detector.close());     // released once answered
        } catch (Throwable throwable) {
            activityContext.progressBar.setVisibility(View.GONE);

            activityContext.faceOverlay.setVisibility(View.GONE);

            AppUtils.logError(activityContext, TAG,
                    "Face Detection Engine for bounding boxes Error.\n");
        }
    }

    /**
     * Returns a two-element array: a status string at index 0 and the face list at index 1, which
     * may be null. When getResponses() is null, the message gets the network-error line plus a
     * newline, and then the no-faces text is appended, since imageResponses stays null.
     */
    public static Object[] parseResponse(final FaceInsightActivity activityContext,
                                          BatchAnnotateImagesResponse response) {

        String message = "";

        AnnotateImageResponse imageResponses = null;

        // Because only one image is uploaded, the result list is necessarily 1 lenght.
        try {
            imageResponses = response.getResponses().get(0);
        } catch (NullPointerException npex) {
            message += new StringBuilder(message)
                    .append(activityContext.getResources().getString(R.string.network_error))
                    .append("\n").toString();
            npex.printStackTrace();
        }

        List<FaceAnnotation> faces = null;

        // Both a missing response and an empty one end here, so the caller sees no-faces with a
        // null list.
        if (imageResponses == null || imageResponses.isEmpty()) {
            message = new StringBuilder(message)
                    .append(activityContext.getResources().getString(R.string.no_faces))
                    .toString();
        } else {
            try {
                // Gets list of detected faces on the image
                faces = imageResponses.getFaceAnnotations();
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }

            // This replaces the message rather than appending to it, so a face list that is
            // present but empty still yields only the no-faces text.
            message = (faces != null && !faces.isEmpty())
                    ? activityContext.getResources().getString(R.string.located) :
                    activityContext.getResources().getString(R.string.no_faces);
        }

        return new Object[]{message, faces};
    }

    /**
     * Scores the given measures against the golden ratio, starting from 10 and
     * subtracting the deviation of each ratio and of each pair's balance.
     */
    public static float goldenRatioScore(float firstLeft, float firstRight, float middleLength,
                                         float mainLength, float mainWidth, float outerLength,
                                         float innerLength, float secondLeft, float secondRight,
                                         float thirdLeft, float thirdRight) {
        final float phi = 1.618034f;

        // Worked number: mainLength 20 and mainWidth 10 give a ratio of 2, which is 0.382 from
        // phi, so 0.764 is subtracted after doubling. A length of 16.18 against 10 costs nothing.
        // A zero denominator gives an infinite ratio, and the score drops to negative infinity.
        float score = 10.0f - Math.abs(phi - mainLength / mainWidth) * 2.0f
                - Math.abs(phi - mainLength / firstLeft)
                - Math.abs(phi - mainLength / firstRight)
                - Math.abs(phi - middleLength / innerLength) * 2.0f
                - Math.abs(phi - outerLength / middleLength) * 2.0f;

        float firstSum = firstLeft + firstRight;
        score = score - Math.abs(1.0f - 2 * firstLeft / firstSum) * 100.0f;

        float secondSum = secondLeft + secondRight;
        score = score - Math.abs(1.0f - 2 * secondLeft / secondSum) * 100.0f;

        float thirdSum = thirdLeft + thirdRight;
        return score - Math.abs(1.0f - 2 * thirdLeft / thirdSum) * 100.0f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, ahead of any view setup.
        AppInitializer.initialize(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edge_to_edge);

        // Overwrites the static URI on every creation; null when the activity was not launched
        // with an image.
        imageUri = getIntent().getParcelableExtra("imagePathExtra");

        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);

        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        progressBar = findViewById(R.id.spinner);

        headerText = findViewById(R.id.activity_header);

        statusText = findViewById(R.id.result_text);

        actionText = findViewById(R.id.action_text);

        actionText.setOnClickListener(clickListener);

        resultList = findViewById(R.id.result_lst);

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {

                if (resultAdapter != null && !resultAdapter.isEmpty()
                        && position < resultAdapter.getCount()) {

                    String item = resultAdapter.getItem(position);

                    if (item == null)
                        return;

                    // In mode 3 a tap searches the text after the first ']' with surrounding
                    // spaces trimmed, so "[x] abc" searches "abc". In other modes the whole row is
                    // copied.
                    if (selectedMode == 3) {
                        item = item.substring(item.indexOf("]") + 1).trim();
                        IntentHelper.webSearch(FaceInsightActivity.this, item);
                    } else {
                        IntentHelper.copyToClipboard(FaceInsightActivity.this, item);
                    }
                }
            }
        });

        resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String item = resultAdapter.getItem(position);

                if (item == null)
                    return true;

                if (selectedMode == 3) {
                    // Long press only acts in mode 3, where it copies the row from its ninth
                    // character on. The return value of true consumes the event in every case.
                    IntentHelper.copyToClipboard(FaceInsightActivity.this, item.substring(8));
                }
                return true;
            }
        });

        loadingBar = findViewById(R.id.loading_spinner);

        modeSpinner = findViewById(R.id.mode_spinner);

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedMode = position;

                // Trace with an intent image: the first callback raises selectionCount from 0 to 1
                // and loads nothing. The next one loads, sets the count to -1 and then to 0, and
                // clears the URI and the intent extra. With no pending URI, changing the mode just
                // resets the screen for the new mode.
                if (imageUri != null) {
                    if (selectionCount != 0) {
                        // Request code 7 matches the gallery result code handled in
                        // onActivityResult.
                        if (PermissionHelper.requestPermissionsIfNeeded(FaceInsightActivity.this,7,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA)) {
                            try {
                                // The image is loaded directly unless camera mode is on and
                                // cropImage returns true. Any crop output comes back through the
                                // UCrop branch of onActivityResult.
                                if (!PrefsHelper.isCameraMode(FaceInsightActivity.this) ||
                                        !BitmapUtils.cropImage(FaceInsightActivity.this,
                                                imageUri, false)) {
                                    loadImage(imageUri);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        selectionCount = -1;
                        imageUri = null;
                        getIntent().removeExtra("imagePathExtra");
                    }
                    selectionCount += 1;
                } else {
                    reset();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        previewImage = findViewById(R.id.preview);

        faceOverlay = findViewById(R.id.overlay);

        FloatingActionButton mainFab = findViewById(R.id.fab);

        mainFab.setOnClickListener(new FabClickListener(this));

        if (!recognizedText.isEmpty()) {
            reset();
        }

        taskExecutor = new TaskExecutor();
    }

    /**
     * Returns the screen to its idle state for the current mode: it cancels both tasks, shows the
     * matching placeholder and prompt, and clears the results and recognized text. Zeroing
     * loadStep makes mode 1 ask for its first photo again.
     */
    public final void reset() {

        if (pendingTask != null) {
            pendingTask.cancel();
        }

        if (faceTask != null) {
            faceTask.cancel();
        }

        loadStep = 0;

        showDetailedError = false;

        actionText.setText("");

        actionText.setVisibility(View.GONE);

        if (selectedMode == 1) {
            statusText.setText(R.string.select_init);

            previewImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.del_perm_photo_1));
        } else if (selectedMode == 2) {
            statusText.setText(R.string.camera_test);

            previewImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.del_perm_photo));
        } else if (selectedMode == 3) {
            statusText.setText(R.string.test);

            previewImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.del_perm_photo_2));
        } else {
            statusText.setText(R.string.camera);

            previewImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.del_perm_photo));
        }

        resultList.setVisibility(View.GONE);

        loadingBar.setVisibility(View.GONE);

        if (resultAdapter != null) {
            resultAdapter.clear();
            resultAdapter.notifyDataSetChanged();
        }

        if (resultLines != null) {
            resultLines.clear();
        }

        recognizedText = "";

        System.gc();
    }

    /**
     * Scales the bitmap off the UI thread, then shows it on the UI thread and starts the analysis
     * for selectedMode. A null bitmap is reported and nothing is scheduled.
     */
    public final void processBitmap(final Bitmap imageBitmap) {

        if (imageBitmap == null) {
            ErrorReporter.reportLoadError(this, TAG);
            return;
        }

        try {
            pendingTask = new BackgroundTask<Object>() {

                @Override
                public Object call() {
                    try {
                        // Mode 1 trace: at loadStep 0 the photo becomes firstBitmap; at loadStep 1
                        // it becomes secondBitmap, and the displayed bitmap is both combined. Any
                        // other mode, or a third mode-1 load, just scales the photo for display.
                        if (selectedMode == 1 && loadStep == 0) {
                            firstBitmap =  BitmapUtils.scaleBitmap(imageBitmap,
                                    PrefsHelper.getMaxImageWidth(FaceInsightActivity.this),
                                    PrefsHelper.getMaxImageHeight(FaceInsightActivity.this));
                            displayBitmap = firstBitmap;
                        } else if (selectedMode == 1 && loadStep == 1) {
                            secondBitmap = BitmapUtils.scaleBitmap(imageBitmap,
                                    PrefsHelper.getMaxImageWidth(FaceInsightActivity.this),
                                    PrefsHelper.getMaxImageHeight(FaceInsightActivity.this));

                            displayBitmap = BitmapUtils.combineBitmaps(firstBitmap, secondBitmap);
                        } else {
                            displayBitmap = BitmapUtils.scaleBitmap(imageBitmap,
                                    PrefsHelper.getMaxImageWidth(FaceInsightActivity.this),
                                    PrefsHelper.getMaxImageHeight(FaceInsightActivity.this));
                        }
                        // Not reached when scaling throws, so a failed load does not advance the
                        // two-photo step.
                        loadStep++;

                        return displayBitmap;
                    } catch (Throwable throwable) {
                        return null;
                    }
                }

                @Override
                public void onPreExecute() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPostExecute(Object result) {
                    try {
                        progressBar.setVisibility(View.GONE);

                        // call returns null on any failure; throwing here routes that case into
                        // the same handleError path as other display errors.
                        if (result == null) {
                            throw new NullPointerException();
                        }

                        // The static canvas wraps displayBitmap before it is shown.
                        canvas = new Canvas(displayBitmap);

                        BitmapDrawable drawable = new BitmapDrawable(getResources(),
                                displayBitmap);

                        previewImage.setImageDrawable(drawable);

                        boolean internetAvailable = IntentHelper.hasNetworkConnection(FaceInsightActivity.this);

                        boolean overlayEnabled = Preferences.isDetectionMarkers(FaceInsightActivity.this);

                        // Mode 0 is the only mode with an offline fallback: without cloud
                        // detection or network, ML Kit runs on the device.
                        if (selectedMode == 0) {

                            // If user enabled cloud detection
                            if (SettingsHelper.isCloudDetectionEnabled(FaceInsightActivity.this)
                                    && internetAvailable) {

                                // Using Cloud Vision API
                                try {
                                    faceTask = new SingleFaceTask(FaceInsightActivity.this,
                                            displayBitmap);
                                } catch (Throwable throwable) {
                                    AppUtils.reportException(TAG, FaceInsightActivity.this, throwable);
                                }

                                // The task runs only when both the executor and the task are
                                // non-null; otherwise the missing task is reported instead.
                                if (taskExecutor != null && faceTask != null)
                                    taskExecutor.execute(faceTask);
                                else
                                    AppUtils.reportTaskUnavailable(TAG,
                                            FaceInsightActivity.this);
                            } else {
                                // Using Offline ML Kit
                                detectFaces(FaceInsightActivity.this,
                                        displayBitmap);
                            }
                        }

                        else if (selectedMode == 2) {
                            // If user enabled cloud detection
                            if (SettingsHelper.isCloudDetectionEnabled(FaceInsightActivity.this)
                                    && internetAvailable) {

                                // Using Cloud Vision API
                                try {
                                    faceTask = new CloudFaceTask(FaceInsightActivity.this,
                                            displayBitmap);
                                } catch (Throwable throwable) {
                                    AppUtils.reportException(TAG, FaceInsightActivity.this, throwable);
                                }

                                if (taskExecutor != null && faceTask != null)
                                    taskExecutor.execute(faceTask);
                                else
                                    AppUtils.reportTaskUnavailable(TAG,
                                            FaceInsightActivity.this);

                                // Face boxes come from on-device ML Kit and run alongside the
                                // cloud request, not after it.
                                if (overlayEnabled) {
                                    detectFaceBoxes(FaceInsightActivity.this,
                                            displayBitmap);
                                }
                            } else
                                if (!internetAvailable) {
                                    statusText.setText(getResources().getString
                                                    (R.string.no_network_overtest));
                                } else {
                                    statusText
                                            .setText(getResources().getString
                                                    (R.string.network_error));
                                }
                        }

                        else if (selectedMode == 3) {

                            // If user enabled cloud detection and internet is accessible
                            if (SettingsHelper.isCloudDetectionEnabled(FaceInsightActivity.this)
                                    && internetAvailable) {

                                // Using Cloud Vision API
                                try {
                                    faceTask = new LandmarkTask(FaceInsightActivity.this,
                                            displayBitmap);
                                } catch (Throwable throwable) {
                                    AppUtils.reportException(TAG, FaceInsightActivity.this, throwable);
                                }

                                if (taskExecutor != null && faceTask != null)
                                    taskExecutor.execute(faceTask);
                                else
                                    AppUtils.reportTaskUnavailable(TAG,
                                            FaceInsightActivity.this);

                                if (overlayEnabled) {
                                    detectFaceBoxes(FaceInsightActivity.this,
                                            displayBitmap);
                                }
                            } else
                                if (!internetAvailable) {
                                    statusText.setText(getResources().getString
                                                    (R.string.no_network_overtest));
                                } else {
                                    statusText
                                            .setText(getResources().getString
                                                    (R.string.network_error));
                                }
                        } else if (selectedMode == 1 && loadStep != 2) {
                            statusText
                                    .setText(getResources()
                                            .getString(R.string.caution));
                        } else if (selectedMode == 1 && loadStep == 2) {
                            // The same as two above but with two photos
                            if (SettingsHelper.isCloudDetectionEnabled(FaceInsightActivity.this)
                                    && internetAvailable) {

                                // Using Cloud Vision API
                                try {
                                    // Sends both scaled photos separately, while the overlay boxes
                                    // run on the combined displayBitmap.
                                    faceTask = new DualFaceTask(FaceInsightActivity.this,
                                            firstBitmap, secondBitmap);
                                } catch (Throwable throwable) {
                                    AppUtils.reportException(TAG, FaceInsightActivity.this, throwable);
                                }

                                if (taskExecutor != null && faceTask != null)
                                    taskExecutor.execute(faceTask);
                                else
                                    AppUtils.reportTaskUnavailable(TAG,
                                            FaceInsightActivity.this);

                                if (overlayEnabled)
                                    detectFaceBoxes(FaceInsightActivity.this,
                                            displayBitmap);
                            } else if (!internetAvailable) {
                                statusText.setText(getResources().getString
                                        (R.string.no_network_overtest));
                            } else {
                                statusText
                                        .setText(getResources().getString(
                                                R.string.network_error));
                            }
                        }
                    } catch (Throwable npex) {
                        ErrorReporter.reportLoadError(FaceInsightActivity.this, TAG);
                    }
                }
            };

            // taskExecutor is created at the end of onCreate, so the null branch covers calls made
            // before it exists.
            if (taskExecutor != null)
                taskExecutor.execute(pendingTask);
            else
                AppUtils.reportTaskUnavailable(TAG, this);
        } catch (Throwable throwable) {
            ErrorReporter.reportLoadError(this, TAG);
        }
    }

    /**
     * Decodes the full bitmap from the content URI and corrects its orientation, then hands it to
     * processBitmap. Decoding runs on the calling thread; only the scaling is moved to the
     * background.
     */
    public final void loadImage(Uri imageUri) {

        if (imageUri == null) {
            ErrorReporter.reportLoadError(this, TAG);
            return;
        }

        try {
            Bitmap imageBitmap = MediaStore.Images.Media
                    .getBitmap(getContentResolver(), imageUri);

            imageBitmap = ImageUtils.rotateByExif(FaceInsightActivity.this,
                    imageBitmap, imageUri);

            processBitmap(imageBitmap);
        } catch (Throwable throwable) {
            ErrorReporter.reportLoadError(this, TAG);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Skips inflating the menu in the layout editor preview.
        if (!findViewById(android.R.id.content).getRootView().isInEditMode())
            getMenuInflater().inflate(R.menu.analysis_menu, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery result (code 7): the picked URI is loaded directly unless the static cameraMode
        // flag is set and cropImage returns true.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null) {
            if (!cameraMode || !BitmapUtils.cropImage(this, data.getData(), false))
                loadImage(data.getData());
        } else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            // The camera result carries no URI to use, so it is rebuilt from the photo file
            // through the FileProvider authority of package name plus ".provider". That authority
            // has to match the provider that takePhoto wrote through.
            Uri photoURI = FileProvider.getUriForFile(this,
                    this.getApplicationContext().getPackageName() + ".provider",
                    FileHelper.getPhotoFile(this));

            if (!cameraMode || !BitmapUtils.cropImage(this, photoURI, false))
                loadImage(photoURI);
        } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            if (data != null) {
                // Crop output URI. A crop returning without data is reported instead of loaded.
                loadImage(data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
            } else {
                ErrorReporter.reportMissingResult(TAG, this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem theItem) {

        int id = theItem.getItemId();

        if (id == R.id.preferences_action) {
            AppUtils.openPreferences(FaceInsightActivity.this,
                    false);
        }

        // Save option
        if (id == R.id.save_action && PermissionHelper.requestPermissionsIfNeeded(this,
                6, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (recognizedText != null && !recognizedText.isEmpty()) {
                String message = new StringBuilder("\u25A0 ")
                        .append(headerText.getText()).toString();

                IntentHelper.saveResultFileUtf8(this,
                        String.format(Locale.US, "%s\n\n" + "%s", message, recognizedText));
            } else if (SettingsHelper.isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.no_results),
                        Toast.LENGTH_LONG).show();
            }
        }

        // TTS recognized text
        if (id == R.id.speak_action) {
            // Speak has no return, so after it runs the item still falls through to
            // super.onOptionsItemSelected, as preferences and feedback do.
            speakResults();
        }

        if (id == R.id.about_action) {
            AboutLauncher.launch(this);
            return true;
        }

        if (id == R.id.news_action) {
            PrefsHelper.showNews(FaceInsightActivity.this, progressBar,
                    taskExecutor);
            return true;
        }

        if (id == R.id.feedback_action) {
            IntentHelper.sendFeedbackEmail(FaceInsightActivity.this);
        }

        if (id == R.id.help_action) {
            Dialogs.showHelpDialog(FaceInsightActivity.this);
            return true;
        }

        return super.onOptionsItemSelected(theItem);
    }

    /**
     * Toggles speech: if an utterance is playing it is stopped, otherwise the recognized text is
     * spoken with every "#" and "->" removed. textToSpeech is static, so the check sees an engine
     * started by an earlier instance.
     */
    public final void speakResults() {
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            if (SettingsHelper.isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.tts_stop),
                        Toast.LENGTH_LONG).show();
            }
            SpeechManager.stop();
        } else {
            if (SettingsHelper.isToastEnabled(this)) {
                Toast.makeText(this, getString(R.string.tts_start),
                        Toast.LENGTH_LONG).show();
            }

            String result = recognizedText.replace("#", "").replace("->", "");

            SpeechManager.stop();     // releases the engine of an earlier start
            textToSpeech = SpeechHelper.initTextToSpeech(this, null, result);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer and only otherwise goes to the dispatcher's
        // default handling.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Passes the current image URI, which is null once the spinner has consumed it.
        AppUtils.navigate(FaceInsightActivity.this, imageUri, id);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Photo capture allowed
        if (PermissionHelper.isPermissionResultGranted(requestCode, 2, grantResults)) {
            try {
                FileHelper.takePhoto(FaceInsightActivity.this);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Posting defers the click until the spinner is laid out. Clicking a Spinner opens its
        // dropdown, so the user picks the mode that triggers the load.
        if (imageUri != null) {
            modeSpinner.post(new Runnable() {
                @Override
                public void run() {
                    modeSpinner.performClick();
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Speech and both background tasks stop whenever the activity leaves the screen, so no
        // work keeps running while it is hidden.
        SpeechManager.stop();

        if (pendingTask != null) {
            pendingTask.cancel();
        }

        if (faceTask != null) {
            faceTask.cancel();
        }
    }
}
