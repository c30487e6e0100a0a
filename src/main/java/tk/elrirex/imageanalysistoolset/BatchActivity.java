/*
 * Runs one image analysis or translation over every image file in a user-picked folder and gathers
 * one text result per image. The picked folder arrives in onActivityResult, which queues a
 * BatchLoadTask on the TaskExecutor; loadBatch decodes, resizes and queues each image as a
 * BatchQueueItem and starts the job chosen by the mode spinner. Each job gets listener objects
 * holding the activity and the item, and checkDone compares item statuses with the static counters
 * to decide when to call finish. Mode, counters and folder URI are static and shared between
 * threads, so loading, checking and resetting synchronize on the activity. reset clears everything
 * whenever the mode changes.
 */
package tk.elrirex.imageanalysistoolset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;

import java.util.ArrayList;

import androidx.appcompat.content.res.AppCompatResources;
import unnamed.FaceSuccessListener;
import unnamed.BitmapUtils;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.PrefsHelper;
import unnamed.TranslationResult;
import unnamed.BackgroundTask;
import unnamed.AppUtils;
import unnamed.LabelSuccessListener;
import unnamed.BatchLoadTask;
import unnamed.SettingsHelper;
import unnamed.AppInitializer;
import unnamed.FabClickListener;
import unnamed.TranslationTask;
import unnamed.TranslationErrorRunnable;
import unnamed.SpeechManager;
import unnamed.ResultItemClickListener;
import unnamed.FaceFailureListener;
import unnamed.TaskExecutor;
import unnamed.TextSuccessListener;
import unnamed.FinishRunnable;
import unnamed.ObjectSuccessListener;
import unnamed.ResultAdapter;
import unnamed.BarcodeSuccessListener;
import unnamed.NoFilesRunnable;
import unnamed.FileNameListener;
import unnamed.NoOpClickListener;
import unnamed.FileHelper;
import unnamed.ResultItemLongClickListener;
import unnamed.PermissionHelper;
import unnamed.IntentHelper;
import unnamed.Dialogs;

/**
 * This class is the core of the 'Batch' mode of the application
 */
public class BatchActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag passed to every AppUtils.logError and logException call in this class.
     */
    public static final String TAG = BatchActivity.class.getSimpleName();

    public static TextToSpeech tts;

    /**
     * One shared listener instance; onCreate attaches it to statusText.
     */
    public final View.OnClickListener clickListener = new FabClickListener(this);

    /**
     * Read from the "batchModeExtra" intent extra in onCreate; -1 means no preset, so the spinner
     * keeps its default selection.
     */
    public static int initialMode = -1;
    /**
     * Equals the spinner position and picks the job in loadBatch: 0 and 6 label images, 1 and 7
     * detect objects, 2 reads text, 3 detects faces, 4 scans barcodes, 5 translates. Modes 6 and 7
     * try a custom model first.
     */
    public static int mode;
    /**
     * Set by reset from the mode: true for modes 2, 3, 4, 6 and 7, false for 0, 1 and 5.
     */
    public static boolean needsMlKit = false;
    public static boolean resultsReady = false;

    /**
     * Set from the folder picker result and set back to null at the end of reset. onDestroy and
     * reset release its permission while it is non-null.
     */
    public static Uri batchUri;
    public static String batchPath = "";
    /**
     * Holds only the read and write grant bits of the picker result, so the same bits are used to
     * take and later release the persistable permission.
     */
    public static int uriFlags;

    /**
     * Created last in onCreate. onActivityResult checks it for null before queueing the batch.
     */
    public TaskExecutor executor;
    /**
     * onStop and reset both call cancel on these three tasks when they are non-null.
     */
    public BackgroundTask<Object> batchTask;
    public BackgroundTask<Object> translateTask;
    public BackgroundTask<Object> loadTask;
    /**
     * finish releases it only when it is non-null and still held, so repeated finish calls never
     * release it twice.
     */
    public PowerManager.WakeLock wakeLock;

    /**
     * Reallocated by loadBatch with room for every listed file and cleared by reset.
     */
    public ArrayList<String> resultNames;
    /**
     * Holds one entry per image that decoded, in folder listing order. checkDone counts statuses
     * over this list, so it must be filled before the first checkDone of a batch.
     */
    public ArrayList<BatchQueueItem> items;
    /**
     * translate reads and overwrites this item's result, so it must be set before translate runs.
     * reset sets it to null.
     */
    public BatchQueueItem currentItem;

    /**
     * Last language code used by translate; a blank preference entry is replaced by
     * AppUtils.getDefaultLanguage().
     */
    public static String targetLanguage = "";

    /**
     * total counts the listed files, processed counts items queued for a job, and failed counts
     * files dropped before queueing. A file normally raises exactly one of processed or failed.
     */
    public static int total = 0, processed = 0, failed = 0;
    /**
     * isBusy reads busy. reset sets running to false.
     */
    public static boolean running = false, busy = false;

    public Spinner modeSpinner;

    public TextView statusText, titleText, infoText;
    public ImageView modeIcon, loadingIcon;
    public ProgressBar progressBar;
    public Button actionButton;

    public ResultAdapter resultAdapter;
    public ListView resultList;

    /**
     * One image of the batch with its job result. Status starts at 0 when loadBatch creates it,
     * before any job is started.
     */
    public static class BatchQueueItem {
        public final Context context;
        // status 1: processing, 2: completed, 3: failed
        public int id, status;
        public String name, result;
        /**
         * Source file of the image; it supplies name at construction and the path shown by
         * toString.
         */
        public DocumentFile file;
        /**
         * Set to true only by translate, and only after the translation has been put in front of
         * result.
         */
        public boolean translated = false;
        /**
         * Starts as a new empty list for every item.
         */
        public ArrayList<Rect> rects = new ArrayList<>();

        /**
         * name is copied once from the file. result starts empty so later string checks and
         * appends never meet null.
         */
        public BatchQueueItem(Context context, int id, DocumentFile file, int status) {
            this.context = context;
            this.id = id;
            this.name = file.getName();
            this.file = file;
            this.status = status;
            this.result = "";
        }

        @Override
        public String toString() {
            // Debug text with id, name, the value of file.getUri() as path, status and result.
            return "BatchQueueItem{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", path='" + file.getUri() + '\'' +
                    ", status=" + status +
                    ", result='" + result + '\'' +
                    '}';
        }
    }

    /**
     * Translates currentItem.result into the language chosen in preferences while holding the
     * activity monitor, then wakes waiting threads with notifyAll. On success result becomes
     * translation, a blank line, a dashed rule, the translated_text label, a blank line and the
     * original. For example, "Hola" translated as "Hello" becomes "Hello", the rule and label,
     * then "Hola".
     */
    public static void translate(BatchActivity activity) {
        synchronized (activity) {

            String srcText = activity.currentItem.result, translatedText = "";

            // Empty text skips the call completely; the item stays untouched but notifyAll still
            // runs.
            if (!srcText.isEmpty()) try {
                String[] languages = activity.getResources().getStringArray(R.array.array_lang_codes);

                // The stored index selects an entry of array_lang_codes, and surrounding spaces
                // are trimmed away before use.
                targetLanguage = languages[PrefsHelper.getTargetLanguageIndex(activity)].trim();

                if (targetLanguage.isEmpty()) targetLanguage = AppUtils.getDefaultLanguage();

                // "auto" is passed as the source language, so the source language is never fixed
                // by this code.
                TranslationResult result = AppUtils.translate("auto", targetLanguage, srcText);

                translatedText = result.text;

                // Result is replaced only when the text is non-empty and success is set; otherwise
                // result keeps the original and translated stays false.
                if (!translatedText.isEmpty() && result.success) {
                    srcText = translatedText.concat("\n\n" +
                            "--------------------------------" +
                            "\n" +
                            activity.getResources().getString(R.string.translated_text) +
                            "\n\n" +
                            srcText);

                    activity.currentItem.result = srcText;
                    activity.currentItem.translated = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                AppUtils.logError(activity, TAG, "Translation Engine Not Ready.\n");
                activity.runOnUiThread(new TranslationErrorRunnable(activity));
            }
            activity.notifyAll();
        }
    }

    /**
     * Builds the queue for one batch while holding the activity monitor. It zeroes the counters,
     * lists the folder, keeps image files, decodes and resizes each one, creates its item and
     * starts the job for the current mode. Files that cannot be used only raise failed. It ends
     * with checkDone, or with finish(0, 0) when nothing could be listed.
     */
    public static void loadBatch(BatchActivity activity, Uri batchUri) {
        synchronized (activity) {
            try {
                // Runs on the loading thread: the views are changed on the UI thread.
                activity.runOnUiThread(() -> {
                    activity.statusText.setText(R.string.loading_folder_files);
                    activity.progressBar.setVisibility(View.VISIBLE);
                    activity.loadingIcon.setVisibility(View.VISIBLE);
                });

                // Counters are zeroed before any job starts, so checkDone calls from jobs that
                // finish early never see totals from the previous batch.
                total = 0;
                processed = 0;
                failed = 0;

                // Collect only the plain files of the selected folder
                DocumentFile[] files = DocumentFile.fromTreeUri(activity, batchUri).listFiles();
                // Stays null when the listing returns null, which leads to the no-files branch
                // below.
                ArrayList<DocumentFile> imageFileList;
                if (files != null) {
                    imageFileList = new ArrayList<>(files.length);
                    for (DocumentFile file : files) {
                        if (file.isFile()) imageFileList.add(file);
                    }
                } else {
                    imageFileList = null;
                }

                // A null or empty list shows a toast when toasts are enabled, then ends the batch
                // with finish(0, 0).
                if (imageFileList != null && !imageFileList.isEmpty()) {

                    // Every kept file counts here, including non-image ones later dropped, so
                    // failed can reach total and trigger the all-failed case in checkDone.
                    total = imageFileList.size();

                    activity.items = new ArrayList<>(total);
                    activity.resultNames = new ArrayList<>(total);

                    for (int id = 0; id < total; id++) {
                        try {
                            DocumentFile file = imageFileList.get(id);

                            boolean isValidImage = false;

                            if (file.isFile()) {
                                String mimeType = file.getType();

                                if (mimeType != null) {
                                    // Only the part before the slash is compared: "image/jpeg" is
                                    // accepted, while "text/plain" or a missing type adds to
                                    // failed.
                                    String type = mimeType.split("/")[0];
                                    if (type.equals("image")) isValidImage = true;
                                }
                            }

                            if (isValidImage) {
                                // A bitmap that fails to load (null) adds to failed and creates no
                                // item.
                                Bitmap bitmap = FileHelper.loadBitmap(activity, file.getUri());

                                if (bitmap != null) {
                                    // Each image is scaled to the max width and height preferences
                                    // before any job sees it.
                                    bitmap = BitmapUtils.scaleBitmap(bitmap, PrefsHelper.getMaxImageWidth(activity),
                                            PrefsHelper.getMaxImageHeight(activity));

                                    // processed rises before the job starts; checkDone waits until
                                    // this count equals the items in status 2 plus status 3.
                                    processed++;
                                    // The id is the 1-based position in the file list, so dropped
                                    // files leave gaps: if the second file is not an image, the
                                    // items have ids 1 and 3.
                                    BatchQueueItem item = new BatchQueueItem(activity, id + 1, file, 0);
                                    activity.items.add(item);

                                    switch (mode) {
                                        case 0:
                                        case 6:
                                            activity.labelImage(item, bitmap);
                                            break;

                                        case 1:
                                        case 7:
                                            activity.detectObjects(item, bitmap);
                                            break;

                                        case 2:
                                            try {
                                                // Status 1 is set before the async call. If building
                                                // the client or the call throws, the item becomes 3
                                                // and checkDone runs at once, so one bad image does
                                                // not stall the batch.
                                                item.status = 1;
                                                TextRecognizer detector = TextRecognition.getClient();
                                                InputImage fbImage = InputImage.fromBitmap(bitmap, 0);
                                                StringBuilder textBlockBuilder = new StringBuilder();
                                                // The builder is given to the success listener
                                                // together with the item.
                                                detector.process(fbImage)
                                                        .addOnSuccessListener(new TextSuccessListener(activity, textBlockBuilder, item))
                                                        .addOnFailureListener(new FaceFailureListener(activity, item))
                                                        .addOnCompleteListener(task -> detector.close());     // released once answered
                                            } catch (Throwable e) {
                                                item.status = 3;
                                                activity.checkDone();
                                            }
                                            break;

                                        case 3:
                                            activity.detectFaces(item, bitmap);
                                            break;

                                        case 4:
                                            try {
                                                item.status = 1;
                                                BarcodeScanner detector = BarcodeScanning.getClient();
                                                InputImage fbImage = InputImage.fromBitmap(bitmap, 0);
                                                StringBuilder textBlockBuilder = new StringBuilder();
                                                detector.process(fbImage)
                                                        .addOnSuccessListener(new BarcodeSuccessListener(activity, textBlockBuilder, item))
                                                        .addOnFailureListener(new FaceFailureListener(activity, item))
                                                        .addOnCompleteListener(task -> detector.close());     // released once answered
                                            } catch (Throwable e) {
                                                item.status = 3;
                                                activity.checkDone();
                                            }
                                            break;

                                        // The item is handed to a TranslationTask on the executor.
                                        // If building or queueing it throws, the item becomes 3;
                                        // checkDone runs right after in both cases.
                                        case 5:
                                            try {
                                                TranslationTask translateTask = new TranslationTask(activity, item);
                                                activity.executor.execute(translateTask);
                                            } catch (Throwable e) {
                                                item.status = 3;
                                            }
                                            activity.checkDone();
                                            break;

                                        default:
                                            break;
                                    }
                                } else {
                                    failed++;
                                }
                            } else {
                                failed++;
                            }
                        } catch (Throwable e) {
                            failed++;
                        }
                    }
                    // This final check ends batches where every file was dropped, or where all
                    // jobs already finished during the loop.
                    activity.checkDone();
                } else {
                    if (SettingsHelper.isToastEnabled(activity)) {
                        activity.runOnUiThread(new NoFilesRunnable(activity));
                        AppUtils.logError(activity, TAG, "Cannot load any file in the specified path.\n");
                    }
                    activity.finish(0, 0);
                }
            } catch (Throwable e) {
                activity.finish(0, 0);
                AppUtils.logError(activity, TAG, "Batch initialization fail.\n");
            }
            // Wakes any thread waiting on the activity monitor, on every path out of the method.
            activity.notifyAll();
        }
    }

    /**
     * In mode 6 it first asks ElementDetectorActivity for the custom labeler and falls back to the
     * default labeler after logging the error. The labeling runs asynchronously, and both
     * listeners get this activity and the item.
     */
    public final void labelImage(BatchQueueItem item, Bitmap bitmap) {
        try {
            item.status = 1;

            ImageLabeler imageLabeler;

            if (mode == 6) {
                try {
                    imageLabeler = ElementDetectorActivity.getCustomImageLabeler(this);
                } catch (Throwable e) {
                    AppUtils.logException(TAG, this, e);
                    imageLabeler = ElementDetectorActivity.getImageLabeler();
                }
            } else {
                imageLabeler = ElementDetectorActivity.getImageLabeler();
            }

            ImageLabeler labeler = imageLabeler;
            imageLabeler.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(new LabelSuccessListener(this, item))
                    .addOnFailureListener(new FaceFailureListener(this, item))
                    .addOnCompleteListener(task -> labeler.close());     // released once answered

        } catch (Throwable e) {
            // Setup errors mark the item failed at once and call checkDone, since no listener will
            // report it.
            item.status = 3;
            checkDone();
        }
    }

    /**
     * Builds a new face detector for each image with all landmarks and classifications, tracking
     * on, and a minimum face size of 0.1 of the image width. The result goes to the face listeners
     * with the item; setup errors mark the item failed.
     */
    public final void detectFaces(BatchQueueItem item, Bitmap bitmap) {
        try {
            item.status = 1;
            FaceDetectorOptions faceOptions = new FaceDetectorOptions.Builder()
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .setMinFaceSize(0.1f)
                    .enableTracking()
                    .build();

            FaceDetector faceDetector = FaceDetection.getClient(faceOptions);
            faceDetector.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(new FaceSuccessListener(this, item))
                    .addOnFailureListener(new FaceFailureListener(this, item))
                    .addOnCompleteListener(task -> faceDetector.close());     // released once answered

        } catch (Throwable e) {
            item.status = 3;
            checkDone();
        }
    }

    /**
     * In mode 7 it first tries the custom object detector and falls back to the default detector
     * after logging the error. The result goes to the object listeners with the item; setup errors
     * mark the item failed and call checkDone.
     */
    public final void detectObjects(BatchQueueItem item, Bitmap bitmap) {
        try {
            item.status = 1;
            ObjectDetector objectDetector;

            if (mode == 7) {
                try {
                    objectDetector = ElementDetectorActivity.getCustomObjectDetector(this);
                } catch (Throwable e) {
                    AppUtils.logException(TAG, this, e);
                    objectDetector = ElementDetectorActivity.getObjectDetector();
                }
            } else {
                objectDetector = ElementDetectorActivity.getObjectDetector();
            }

            ObjectDetector detector = objectDetector;
            objectDetector.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(new ObjectSuccessListener(this, item))
                    .addOnFailureListener(new FaceFailureListener(this, item))
                    .addOnCompleteListener(task -> detector.close());     // released once answered

        } catch (Throwable e) {
            item.status = 3;
            checkDone();
        }
    }

    /**
     * @param successCount the number of correctly processed images
     * @param failCount    the number of failed images
     */
    public final void finish(int successCount, int failCount) {

        // Posts to the UI thread, so finish may be called from job callbacks or from the loading
        // thread.
        runOnUiThread(new FinishRunnable(this, successCount, failCount));

        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3) {
            // Batch directory selection
            if (resultCode == RESULT_OK && data != null) {
                batchUri = data.getData();
                uriFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Failing to take the persistable permission is only logged; the batch still
                // starts.
                try {
                    getContentResolver().takePersistableUriPermission(batchUri, uriFlags);
                } catch (Throwable t) {
                    AppUtils.logError(this, FileHelper.TAG, "Persistent permission take error\n");
                }
                // isBusy blocks a second batch while one is loading or running; a null URI takes
                // the same logging branch.
                if (batchUri != null && !isBusy()) {
                    try {
                        // Errors while building the task are reported, and the null checks below
                        // decide whether anything is queued.
                        batchTask = new BatchLoadTask(this);
                    } catch (Throwable t) {
                        AppUtils.reportException(TAG, this, t);
                    }
                    if (executor != null && batchTask != null) executor.execute(batchTask);
                    else AppUtils.logError(this, TAG, "Null batch task.\n");
                } else {
                    AppUtils.logError(this, TAG, "Double async invocation.\n");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.batch_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
        else {
            if (!isBusy()) super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings({"ConstantConditions", "NullableProblems"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppInitializer.initialize(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch);
        initialMode = getIntent().getIntExtra("batchModeExtra", -1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.batch_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        progressBar = findViewById(R.id.batchMainProgressBar);
        titleText = findViewById(R.id.titleText);
        statusText = findViewById(R.id.statusText);
        statusText.setOnClickListener(clickListener);
        modeIcon = findViewById(R.id.modeIcon);
        loadingIcon = findViewById(R.id.loadingIcon);

        modeSpinner = findViewById(R.id.modeSpinner);
        // The preset selection is applied before the listener is attached.
        if (initialMode != -1) modeSpinner.setSelection(initialMode);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used as the mode directly, so the spinner's entry order
                // must match the mode numbers used in loadBatch and reset.
                mode = position;
                reset();

                // Custom-model modes show an info dialog each time they are chosen.
                if (mode == 6 || mode == 7) {
                    AppUtils.showInfoDialog(BatchActivity.this, "CustomDetectionInfo",
                            null, "Info", getResources().getString(R.string.custom_model_info));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Not used
            }

        });

        resultList = findViewById(R.id.resultList);
        resultList.setOnItemClickListener(new ResultItemClickListener(this));
        resultList.setOnItemLongClickListener(new ResultItemLongClickListener(this));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new FabClickListener(this));

        // onActivityResult and reset settings both depend on this executor being non-null.
        executor = new TaskExecutor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu inflation is skipped when the root view reports edit mode.
        if (!findViewById(android.R.id.content).getRootView().isInEditMode())
            getMenuInflater().inflate(R.menu.menu_batch, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the folder permission with the same flags that were used to take it.
        if (batchUri != null) FileHelper.releaseUriPermission(this, uriFlags, batchUri);
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        AppUtils.navigate(this, null, item.getItemId());
        ((DrawerLayout) findViewById(R.id.batch_drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu item ids are compared in turn; only reset settings and close application return
        // early.
        if (id == R.id.reset_detection) AppUtils.openPreferences(this, false);

        if (id == R.id.toFile) {
            // Saving needs a non-empty batchPath and an idle screen; otherwise a "no files to
            // save" toast is shown when toasts are enabled.
            if (batchPath != null && !batchPath.isEmpty() && !isBusy()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.file_name));
                final EditText input = new EditText(this);
                final TextView message = new TextView(this);
                message.setText(getResources().getString(R.string.enter_file_name));
                LinearLayout container = new LinearLayout(this);
                container.setPadding(20, 20, 20, 20);
                container.setOrientation(LinearLayout.VERTICAL);
                container.addView(message);
                container.addView(input);
                builder.setView(container);

                // The input field goes to FileNameListener, which receives the name typed when Ok
                // is pressed.
                builder.setPositiveButton("Ok", new FileNameListener(this, input))
                        .setNegativeButton(getResources().getString(R.string.cancel), new NoOpClickListener());

                builder.show();
            } else {
                if (SettingsHelper.isToastEnabled(this))
                    Toast.makeText(this, R.string.no_files_to_save, Toast.LENGTH_LONG).show();
            }
        }

        // The WRITE_EXTERNAL_STORAGE check with request code 6 gates the whole branch.
        if (id == R.id.toClipboard && PermissionHelper.requestPermissionsIfNeeded(this, 6, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (batchPath != null && !batchPath.isEmpty() && !isBusy()) {
                StringBuilder clipboardText = new StringBuilder();

                if (items != null && !items.isEmpty()) {
                    // The report starts with title, mode name, folder path and batchPath, then
                    // gives each item's file name and result, with blank lines between blocks.
                    clipboardText.append("■ ").append(titleText.getText()).append("\n");
                    clipboardText.append(getResources().getString(R.string.mode))
                            .append(": ")
                            .append(getResources().getStringArray(R.array.array_mode_names)[mode])
                            .append("\n");
                    clipboardText.append(getResources().getString(R.string.path))
                            .append(": ")
                            .append(batchUri.getPath())
                            .append("\n");
                    clipboardText.append(batchPath).append("\n\n\n\n");
                    for (BatchQueueItem batchItem : items) {
                        clipboardText.append(getResources().getString(R.string.img_file_name))
                                .append(": ").append(batchItem.name).append("\n\n");
                        clipboardText.append(getResources().getString(R.string.results))
                                .append("\n\n");
                        clipboardText.append(batchItem.result).append("\n\n\n\n");
                    }

                    String clipboardString = clipboardText.toString();

                    // With save-to-file enabled, the report is saved as iat_results in the folder
                    // built from batchUri; a null return or any error shows the saving error
                    // toast. Otherwise the text is shared.
                    if (PrefsHelper.isSaveToFileEnabled(this)) {
                        try {
                            if (FileHelper.saveText(this,
                                    DocumentFile.fromTreeUri(this, batchUri),
                                    "iat_results",
                                    clipboardString,
                                    true) != null) AppUtils.showFileSaved(this);
                            else if (SettingsHelper.isToastEnabled(this))
                                Toast.makeText(this, R.string.saving_file_error, Toast.LENGTH_LONG).show();
                        } catch (Throwable t) {
                            if (SettingsHelper.isToastEnabled(this))
                                Toast.makeText(this, R.string.saving_file_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        IntentHelper.shareText(this, clipboardString);
                    }

                } else {
                    if (SettingsHelper.isToastEnabled(this))
                        Toast.makeText(this, R.string.no_files_to_share, Toast.LENGTH_LONG).show();
                }
            } else {
                if (SettingsHelper.isToastEnabled(this))
                    Toast.makeText(this, R.string.no_files_to_share, Toast.LENGTH_LONG).show();
            }
        }

        if (id == R.id.reset_settings) {
            // Gets the progress bar and executor as well as the activity.
            PrefsHelper.resetSettings(this, progressBar, executor);
            return true;
        }
        if (id == R.id.action_help) {
            Dialogs.showHelpDialog(this);
        }
        if (id == R.id.close_application) {
            AppUtils.closeApplication(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes 2 along with the request code and grant results.
        PermissionHelper.isPermissionResultGranted(requestCode, 2, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Leaving the foreground stops speech and requests cancel on every background task.
        super.onStop();

        SpeechManager.stop();

        if (batchTask != null) batchTask.cancel();
        if (translateTask != null) translateTask.cancel();
        if (loadTask != null) loadTask.cancel();
    }

    /**
     * A visible progress bar counts as busy even when busy is false; reset hides it and so clears
     * that part.
     */
    public final boolean isBusy() {
        return (progressBar.getVisibility() != View.GONE || busy);
    }

    /**
     * Ends the batch in one of two ways. If every listed file was dropped (for example total 3,
     * failed 3) it calls finish(0, 3). Otherwise it counts items in status 2 and 3: with processed
     * 4 and statuses 2, 2, 3, 1 the gap is 1 and it waits; once the last item reaches 2 the gap is
     * 0 and it calls finish(3, 1). Dropped files are not part of failCount.
     */
    public final synchronized void checkDone() {
        if (failed >= total) finish(0, total);
        else {
            int successCount = 0, failCount = 0;
            for (BatchQueueItem item : items) {
                if (item.status == 2) successCount++;
                if (item.status == 3) failCount++;
            }
            if ((processed - (successCount + failCount)) == 0) finish(successCount, failCount);
        }
        notifyAll();
    }

    /**
     * Returns the screen to its idle state for the current mode. It cancels tasks, releases the
     * folder permission, zeroes counters, hides the progress bar and loading icon, sets the mode
     * icon, and clears results, lists and the URI. It then calls notifyAll.
     */
    public final synchronized void reset() {
        if (batchTask != null) batchTask.cancel();
        if (translateTask != null) translateTask.cancel();
        if (loadTask != null) loadTask.cancel();

        // The release must come before batchUri is set to null below; otherwise the permission
        // would stay held.
        if (batchUri != null) FileHelper.releaseUriPermission(this, uriFlags, batchUri);

        statusText.setText(getResources().getString(R.string.select_folder));
        running = false;
        batchPath = "";
        total = 0;
        processed = 0;
        failed = 0;
        resultsReady = false;
        progressBar.setVisibility(View.GONE);
        loadingIcon.setVisibility(View.GONE);
        modeIcon.setVisibility(View.VISIBLE);

        // Modes 6 and 7 reuse the icons of 0 and 1; other mode values keep the previous icon and
        // needsMlKit value.
        if (mode == 0) {
            needsMlKit = false;
            modeIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_image));
        } else if (mode == 1) {
            needsMlKit = false;
            modeIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_view_grid));
        } else if (mode == 2) {
            needsMlKit = true;
            modeIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_text_scan));
        } else if (mode == 3) {
            needsMlKit = true;
            modeIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_face));
        } else if (mode == 4) {
            needsMlKit = true;
            modeIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_barcode));
        } else if (mode == 5) {
            needsMlKit = false;
            modeIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_translate));
        } else if (mode == 6) {
            needsMlKit = true;
            modeIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_image));
        } else if (mode == 7) {
            needsMlKit = true;
            modeIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_view_grid));
        }

        resultList.setVisibility(View.GONE);
        currentItem = null;

        // The adapter and lists may be null before the first batch, hence the checks.
        if (resultAdapter != null) {
            resultAdapter.clear();
            resultAdapter.notifyDataSetChanged();
        }
        if (resultNames != null) {
            resultNames.clear();
        }
        if (items != null && !items.isEmpty()) {
            items.clear();
        }
        batchUri = null;

        // Asks for garbage collection after the decoded batch data is dropped.
        System.gc();
        notifyAll();
    }
}
