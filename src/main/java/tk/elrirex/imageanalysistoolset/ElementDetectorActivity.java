/*
 * Lets the user pick an image from the gallery, the camera or a URL, then shows it scaled, sends
 * it with the feature "LABEL_DETECTION" through VisionClient, and lists the returned labels with
 * their scores. The work runs in a fixed order: loadImage or the URL dialog builds the bitmap and
 * the shared canvas, detectLabels fetches and parses the response off the main thread, and
 * showResults fills the list, optionally speaks the labels and draws polygons on the shown bitmap.
 * The static fields hold the last labels, their joined text, the canvas, the image Uri and the
 * speech engine, so every instance of this screen in the process shares them. Static factories
 * also build ML Kit on-device labelers and object detectors, including ones over a .tflite model
 * found in app storage.
 */
package tk.elrirex.imageanalysistoolset;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.objects.ObjectDetection;
import com.google.mlkit.vision.objects.ObjectDetector;
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityNavigator;
import unnamed.AppUtils;
import unnamed.Dialogs;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.ImageUtils;
import unnamed.IntentHelper;
import androidx.annotation.NonNull;
import unnamed.NumberRounding;
import unnamed.PermissionHelper;
import unnamed.Preferences;
import unnamed.PrefsHelper;
import unnamed.SpeechHelper;
import unnamed.StringHelper;
import unnamed.VisionClient;

public class ElementDetectorActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    static final String TAG = ElementDetectorActivity.class.getSimpleName();
    /**
     * Serves both as the activity request code for the gallery picker and as the permission
     * request code used in onStart, and onRequestPermissionsResult reads it in the second sense.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Permission code for the camera flow; once granted, onRequestPermissionsResult calls
     * openCamera again.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final int REQUEST_CAPTURE_IMAGE = 3;
    /**
     * Passed only as the permission code when saving the result file.
     */
    private static final int REQUEST_WRITE_STORAGE = 4;
    /**
     * The camera writes into this single file, so each capture replaces the previous one.
     */
    private static final String TEMP_IMAGE_NAME = "temp.jpg";
    /**
     * Static, so the engine outlives a single instance; onStop and speakLabels both release it
     * through stopSpeech.
     */
    static TextToSpeech textToSpeech;
    /**
     * Rows of the last result, each shaped "[score%] description"; the save menu checks it for
     * emptiness before writing.
     */
    private static ArrayList<String> labelList;
    /**
     * The rows joined by StringHelper, used as the saved file content and as the spoken text;
     * reset to empty on every result.
     */
    private static String labelsText = "";
    /**
     * Wraps the bitmap currently shown, so polygons drawn through it change the image on screen.
     */
    static Canvas canvas;
    /**
     * Content Uri of the image shown, handed to other screens from the drawer; becomes null after
     * a URL load.
     */
    static Uri imageUri;
    ImageView imageView;
    private TextView resultText;
    private ListView labelListView;
    private ArrayAdapter labelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lifts StrictMode's thread checks for this thread, so disk or network work started from
        // the main thread is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // May be null when the screen is opened without an image; onStart loads it when present.
        imageUri = getIntent().getParcelableExtra("imagePathExtra");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // Syncs the drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Shows the status message: loading, positive, negative or connection error.
        resultText = (TextView) findViewById(R.id.labels);
        labelListView = (ListView) findViewById(R.id.list_view);

        labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = labelAdapter.getItem(position).toString();
                // Drops the "[score%] " prefix of the row built in parseResponse, whatever its
                // length, so only the description is searched.
                String searchString = selectedItem.substring(selectedItem.indexOf("] ") + 2);
                IntentHelper.webSearch(ElementDetectorActivity.this, searchString);
            }
        });
        labelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = labelAdapter.getItem(position).toString();
                // Same prefix stripping as a click, but the description is copied rather than
                // searched; returning true consumes the press so no click follows.
                String searchString = selectedItem.substring(selectedItem.indexOf("] ") + 2);
                IntentHelper.copyToClipboard(ElementDetectorActivity.this, searchString);
                return true;
            }
        });

        imageView = (ImageView) findViewById(R.id.preview_image_view);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the previous result and hides the list before a new source is chosen.
                resultText.setText(getResources().getString(R.string.empty_result));
                labelListView.setVisibility(View.GONE);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ElementDetectorActivity.this);
                builder.setTitle(R.string.dialog_select_prompt)
                        .setPositiveButton(R.string.dialog_select_gallery, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A RuntimeException while starting the picker becomes an error
                                // dialog instead of ending the activity.
                                try {
                                    openGallery();
                                } catch (RuntimeException e) {
                                    Dialogs.showCancelableMessage(ElementDetectorActivity.this, getResources().getString(R.string.error_dialog_title),
                                            getResources().getString(R.string.error_select_source));
                                    e.printStackTrace();
                                }
                            }
                        }).setNeutralButton("URL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showUrlDialog();
                    }
                }).setNegativeButton(R.string.dialog_select_camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            openCamera();
                        } catch (RuntimeException e) {
                            Dialogs.showCancelableMessage(ElementDetectorActivity.this, getResources().getString(R.string.error_dialog_title),
                                    getResources().getString(R.string.error_read_camera));
                            e.printStackTrace();
                        }
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Skips menu inflation only when the view is rendered by a layout editor preview.
        if (!findViewById(android.R.id.content).getRootView().isInEditMode()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.optionsmenu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // Home, save and speak fall through to the chain below, so their return value is whatever
        // the superclass gives.
        if (id == R.id.menu_home) {
            ActivityNavigator.openHome(this);
        }
        if (id == R.id.menu_save_file) {
            // Saves only when the helper reports the permission held; otherwise it asks and the
            // user must choose save again after granting.
            if (PermissionHelper.requestPermissionsIfNeeded(this, REQUEST_WRITE_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Guards against saving before any result or after a failed request, when
                // labelList is null or empty.
                if (labelList != null && !labelList.isEmpty()) {
                    IntentHelper.saveResultFileUtf8(this, labelsText);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.toast_empty_result), Toast.LENGTH_LONG).show();
                }
            }
        }
        if (id == R.id.menu_speak) {
            speakLabels();
        }
        // Settings and rate are the only items that set the result to true directly.
        if (id == R.id.menu_settings) {
            Preferences.showSettingsDialog(this);
            result = true;
        } else if (id == R.id.menu_rate_app) {
            Preferences.showRateDialog(this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void detectLabels(Bitmap bitmap) throws IOException {
        // The loading message stays until a result replaces it; a result for a replaced image
        // never does.
        resultText.setText(R.string.loading_message);

        // fetchLabels runs on a background thread through doInBackground, and showResults runs on
        // the main thread through onPostExecute, so views are only touched there.
        new AsyncTask<Object, Void, Object[]>() {

            private Object[] fetchLabels() {
                try {
                    // Blocks this background thread until the network call returns or throws.
                    BatchAnnotateImagesResponse response = VisionClient.annotateImage(ElementDetectorActivity.this, bitmap, "LABEL_DETECTION");
                    return parseResponse(response);

                } catch (GoogleJsonResponseException e) {
                    Log.d(TAG, "failed to make API request because " + e.getContent());
                } catch (IOException e) {
                    Log.d(TAG, "failed to make API request because of other " + "IOException " + e.getMessage());
                }
                // Same three-slot shape as parseResponse, but with null label and polygon lists so
                // showResults can tell a failed request apart.
                return new Object[]{getResources().getString(R.string.api_connection_error) + " API request failed.", null, null};
            }

            private void showResults(Object[] result) {
                // The first element is the result text, the second the list of labels
                // and the third the list of bounding polygons.
                if (result.length > 0) {
                    // The first slot is always a String in both the parsed and the failure arrays.
                    resultText.setText((String) result[0]);
                    // A failed request yields null here. In that case the previous adapter stays
                    // as it was, while labelList becomes null and labelsText empty, so saving
                    // reports an empty result and speaking says there is nothing.
                    labelList = (ArrayList<String>) result[1];
                    labelsText = "";
                    if (labelList != null && !labelList.isEmpty()) {
                        // A fresh adapter per result; the click listeners read labelAdapter, so
                        // they always see the rows currently listed.
                        labelAdapter = new ArrayAdapter<>(ElementDetectorActivity.this, R.layout.list_row, labelList);
                        labelListView.setVisibility(View.VISIBLE);
                        labelListView.setAdapter(labelAdapter);
                        labelsText = StringHelper.joinWithBlankLines(labelList);
                    }
                    // speakLabels toggles, so if speech is still running when a result arrives it
                    // is stopped rather than restarted with the new labels.
                    if (Preferences.isTts(ElementDetectorActivity.this)) {
                        speakLabels();
                    }
                    // Polygons are drawn only when the marker preference is on and at least one
                    // label carried a bounding polygon.
                    if (result.length > 2) {
                        if (Preferences.isDetectionMarkers(ElementDetectorActivity.this)) {
                            ArrayList<BoundingPoly> polygons = (ArrayList<BoundingPoly>) result[2];
                            if (polygons != null) {
                                if (polygons.size() > 0) {
                                    ImageUtils.drawPolygons(canvas, polygons, ImageUtils.firstAndLast);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            protected final Object[] doInBackground(Object[] inputs) {
                return fetchLabels();
            }

            @Override
            protected final void onPostExecute(Object[] result) {
                // The answer for an image that a later pick has replaced on screen is dropped.
                if (((BitmapDrawable) imageView.getDrawable()).getBitmap() == bitmap) {
                    showResults(result);
                }
            }

        }.execute();
    }

    /**
     * Order matters: the canvas must wrap the final scaled bitmap before detection, because
     * showResults later draws on that canvas and compares against the shown bitmap.
     */
    private void loadImage(Uri uri) {
        if (uri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // Applies the EXIF orientation before scaling, so the scaled size follows the
                // upright image.
                bitmap = ImageUtils.rotateByExif(ElementDetectorActivity.this, bitmap, uri);
                bitmap = ImageUtils.scaleBitmap(bitmap, Preferences.getQuality(this), Preferences.isFiltering(this));
                canvas = new Canvas(bitmap);
                imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                // Set only after decoding and display succeed, so a failed load keeps the previous
                // Uri.
                imageUri = uri;
                detectLabels(bitmap);
            } catch (Exception | Error e) {
                Log.d(TAG, "Image picking failed because " + e.getMessage());
                Toast.makeText(ElementDetectorActivity.this, getResources().getString(R.string.toast_error_image), Toast.LENGTH_LONG).show();
            }
        } else {
            Log.d(TAG, "Image picker gave us a null image.");
            Toast.makeText(ElementDetectorActivity.this, getResources().getString(R.string.toast_error_image), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns {message, labels, polygons}; the two lists are never null here. A label with score
     * 0.9234 and description cat yields "[" + NumberRounding.roundTwoDecimals(92.34, 2) + "%]
     * cat", the shape that the list click handlers strip back to "cat".
     */
    private Object[] parseResponse(BatchAnnotateImagesResponse response) {
        String message = "";
        AnnotateImageResponse imageResponse = null;
        try {
            imageResponse = response.getResponses().get(0);
        } catch (NullPointerException e) {
            message = getResources().getString(R.string.api_connection_error) + "\n";
            e.printStackTrace();
        }
        List<EntityAnnotation> labelAnnotations = null;
        // The initial capacity of 10 is only a hint; the list grows for more labels.
        ArrayList<String> labels = new ArrayList<>(10);
        ArrayList<BoundingPoly> polygons = new ArrayList<>();
        // isEmpty is true when the response carries no fields at all, which also leads to the
        // negative message.
        if (imageResponse != null && !imageResponse.isEmpty()) {
            try {
                labelAnnotations = imageResponse.getLabelAnnotations();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (labelAnnotations != null && !labelAnnotations.isEmpty()) {
                message = getResources().getString(R.string.positive_result);
                try {
                    for (EntityAnnotation label : labelAnnotations) {
                        // Multiplies the 0 to 1 score by 100 before rounding, so the row shows a
                        // percentage.
                        labels.add("[" + NumberRounding.roundTwoDecimals(label.getScore() * 100, 2) + "%] " + label.getDescription());

                        if (label.getBoundingPoly() != null) {
                            polygons.add(label.getBoundingPoly());
                        }
                    }
                } catch (RuntimeException e) {
                    message = getResources().getString(R.string.negative_result);
                    e.printStackTrace();
                }
            } else {
                message = getResources().getString(R.string.negative_result);
            }
        } else {
            // Appends rather than assigns, so a connection error set above is kept in front.
            message += getResources().getString(R.string.negative_result);
        }
        return new Object[]{message, labels, polygons};
    }

    private File getTempImageFile() {
        // The app-specific external pictures directory; openCamera and onActivityResult both build
        // the path here, so the captured file is found again.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(storageDir, TEMP_IMAGE_NAME);
    }

    public final void openGallery() {
        Intent intent = new Intent();
        // Any image MIME type; the chosen app returns a content Uri in the result data.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick among apps each time, and the result returns under
        // REQUEST_PICK_IMAGE.
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.request_image_title)), REQUEST_PICK_IMAGE);
    }

    public final void openCamera() {
        // When permissions are missing this returns false, nothing starts, and the permission
        // callback calls openCamera again on grant.
        if (PermissionHelper.requestPermissionsIfNeeded(this, REQUEST_CAMERA_PERMISSION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The authority must match a FileProvider declared for this package with the
            // ".provider" suffix, or getUriForFile throws, which the dialog handler catches.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", getTempImageFile());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app access the content Uri it writes to.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and captures, and unknown codes, are ignored without a message.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            if (data != null) {
                loadImage(data.getData());
            }
        } else if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            // The camera result carries no Uri, so the same temp file Uri is rebuilt here.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", getTempImageFile());
            loadImage(uri);
        }
    }

    private void showUrlDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText text = new EditText(this);
        // Sets a URI text variation for the keyboard layout.
        text.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(text);
        builder.setView(layout);
        builder.setTitle(getResources().getString(R.string.url_dialog_title));
        builder.setMessage(getResources().getString(R.string.url_dialog_message));

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = text.getText().toString();
                // An empty field is ignored silently. The download runs on a thread of its own and
                // the rest on the main thread; any failure while scaling or detecting is reported
                // through the toast below.
                if (!url.equals("")) new Thread(() -> {
                    // The download runs off the main thread; only view changes and detection go
                    // back to it.
                    Bitmap downloaded = ImageUtils.loadBitmap(ElementDetectorActivity.this, url);
                    runOnUiThread(() -> {
                        try {
                            Bitmap bitmap = ImageUtils.scaleBitmap(downloaded, Preferences.getQuality(ElementDetectorActivity.this), Preferences.isFiltering(ElementDetectorActivity.this));
                            // When scaling yields null, the screen and the previous result are
                            // left as they were, with no message.
                            if (bitmap != null) {
                                detectLabels(bitmap);
                                canvas = new Canvas(bitmap);
                                imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                                // No content Uri exists for a downloaded image, so drawer
                                // navigation passes null afterwards.
                                imageUri = null;
                            }
                        } catch (Exception | Error e) {
                            Log.d(TAG, "Image picking failed because " + e.getMessage());
                            Toast.makeText(ElementDetectorActivity.this, getResources().getString(R.string.toast_error_image), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    });
                }).start();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void speakLabels() {
        // A second tap while speaking stops the speech instead of restarting it.
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            Toast.makeText(this, getResources().getString(R.string.tts_stopping_message), Toast.LENGTH_LONG).show();
            stopSpeech();
        } else {
            Toast.makeText(this, getResources().getString(R.string.tts_starting_message), Toast.LENGTH_LONG).show();
            // Speaks whatever labelsText last held, which is the empty string when the image
            // shown has no labels. The engine of an earlier start is released first.
            stopSpeech();
            // Hands the text to SpeechHelper, which returns the new engine kept in the static
            // field for later stopping.
            textToSpeech = SpeechHelper.initTextToSpeech(this, labelsText);
        }
    }

    /**
     * Shutdown releases the engine. The static reference is kept, and speakLabels releases it again
     * and replaces it with a fresh instance on the next start.
     */
    private static void stopSpeech() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Opening this same screen starts a new instance that receives the current Uri.
        if (id == R.id.labelDetector) {
            // Passes the image shown along to the chosen screen; null when none is shown or it came
            // from a URL.
            ActivityNavigator.openElementDetector(this, imageUri);
        } else if (id == R.id.webImageDetector) {
            ActivityNavigator.openWebImageDetector(this, imageUri);
        } else if (id == R.id.logoDetector) {
            ActivityNavigator.openLogoDetector(this, imageUri);
        } else if (id == R.id.landmarkDetector) {
            ActivityNavigator.openLandmarkDetector(this, imageUri);
        } else if (id == R.id.textDetector) {
            ActivityNavigator.openOcr(this, imageUri);
        } else if (id == R.id.barcodeDetector) {
            ActivityNavigator.openBarcodeDetector(this, imageUri);
        } else if (id == R.id.colorimeter) {
            ActivityNavigator.openColorimeter(this, imageUri);
        } else if (id == R.id.censorshipDetector) {
            ActivityNavigator.openCensorshipMeter(this, imageUri);
        } else if (id == R.id.exifTool) {
            ActivityNavigator.openExifInfo(this, imageUri);
        } else if (id == R.id.shareApp) {
            // Sharing and feedback leave the current image untouched.
            IntentHelper.shareApp(this);
        } else if (id == R.id.feedback) {
            IntentHelper.sendFeedbackEmail(this);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every item, handled or not.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only then leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The handed-over image is consumed once. Clearing the intent extra keeps a later onStart,
        // or a recreation from the same intent, from loading it again.
        if (imageUri != null && getIntent().hasExtra("imagePathExtra")) {
            // Uses REQUEST_PICK_IMAGE as the permission code; if permissions are not yet granted,
            // onRequestPermissionsResult loads this image once that code is granted.
            if (PermissionHelper.requestPermissionsIfNeeded(this, REQUEST_PICK_IMAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
                try {
                    // A RuntimeException during loading is only logged here; loadImage already
                    // turns its own failures into a toast.
                    loadImage(imageUri);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            // Removed even when the permission request is still pending; the static imageUri keeps
            // the Uri for the permission callback.
            getIntent().removeExtra("imagePathExtra");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Speech stops whenever the screen is no longer visible, releasing the engine.
        stopSpeech();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted camera request resumes the capture flow that openCamera left unstarted.
        if (PermissionHelper.isPermissionResultGranted(requestCode, REQUEST_CAMERA_PERMISSION, grantResults)) {
            try {
                openCamera();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else if (PermissionHelper.isPermissionResultGranted(requestCode, REQUEST_PICK_IMAGE, grantResults)) {
            // Loads the Uri that onStart had deferred while waiting for permissions.
            loadImage(imageUri);
        }
    }

    /** The on-device labeler with its default options. */
    public static ImageLabeler getImageLabeler() {
        // Built anew on every call; the caller owns and closes it.
        return ImageLabeling.getClient(
                ImageLabelerOptions.DEFAULT_OPTIONS);
    }

    /** The on-device labeler over the custom model; throws when there is none. */
    public static ImageLabeler getCustomImageLabeler(Context context) {
        return ImageLabeling.getClient(
                new CustomImageLabelerOptions.Builder(getCustomModel(context)).build());
    }

    /** The on-device object detector for single images, every object, classified. */
    public static ObjectDetector getObjectDetector() {
        // Single-image mode fits still pictures rather than a camera stream.
        return ObjectDetection.getClient(
                new ObjectDetectorOptions.Builder()
                        .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                        .enableMultipleObjects().enableClassification().build());
    }

    /** The object detector over the custom model, for single images; throws when there is none. */
    public static ObjectDetector getCustomObjectDetector(Context context) {
        return ObjectDetection.getClient(
                new CustomObjectDetectorOptions.Builder(getCustomModel(context))
                        .setDetectorMode(CustomObjectDetectorOptions.SINGLE_IMAGE_MODE)
                        .enableMultipleObjects().enableClassification().build());
    }

    /**
     * The custom model: the .tflite file of the TFModels folder in the app's storage named by the
     * model preference, else the first one there.
     */
    private static LocalModel getCustomModel(Context context) {
        // A null root or a missing TFModels folder both end in the exception below.
        DocumentFile root = AppUtils.getStorageRoot(context);
        DocumentFile folder = root != null ? root.findFile("TFModels") : null;
        DocumentFile model = null;
        if (folder != null) {
            for (DocumentFile file : folder.listFiles()) {
                String name = file.getName();
                if (file.isFile() && name != null && name.endsWith(".tflite")
                        && (model == null || name.equals(PrefsHelper.getModelName(context)))) {
                    model = file;
                }
            }
        }
        // Non-files and names without the .tflite suffix never count, so a folder holding only
        // other files also throws.
        if (model == null) throw new IllegalStateException("No custom model in the TFModels folder");
        // ML Kit reads the model through the document Uri, not a file path.
        return new LocalModel.Builder().setUri(model.getUri()).build();
    }
}
