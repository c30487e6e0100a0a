package tk.elrirex.imageanalysistoolset;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.ActivityNavigator;
import androidx.annotation.NonNull;
import unnamed.Preferences;
import unnamed.Dialogs;
import unnamed.ImageUtils;
import unnamed.PermissionHelper;
import unnamed.StringHelper;
import unnamed.IntentHelper;
import unnamed.VisionClient;
import unnamed.SpeechHelper;

/**
 * Logo recognition activity
 */
public class LogoDetectorActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    static final String TAG = LogoDetectorActivity.class.getSimpleName();
    private static final String TEMP_IMAGE_FILE_NAME = "temp.jpg";
    private static final int REQUEST_PICK_IMAGE = 1;     // Request code for picking image from gallery
    private static final int REQUEST_STORAGE_CAMERA = 2;     // Request code for using the camera
    private static final int REQUEST_IMAGE_CAPTURE = 3;     // Request code for capturing image
    private static final int REQUEST_WRITE_STORAGE = 4;     // Request code for file saving

    static Uri imageUri;     // Shared saved image URl
    static Canvas canvas;   //  Canvas for image drawing

    private TextView resultText;     // Text view for responses
    private ListView resultList;     // List view for response list
    private ArrayAdapter resultAdapter;     // Array adapter for fetching responses to list view
    private static ArrayList<String> logoDescriptions;     // Array list for holding logo texts as result
    private static String logoNames = "";       // The recognized logo names as string
    static TextToSpeech textToSpeech;    // Text to speech converter

    ImageView imageView;     // Image viewer

    /**
     * Called when this activity is started.
     * @param savedInstanceState Bundle variables
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        // The permit-all thread policy keeps StrictMode from flagging main-thread disk or network
        // work, such as reading a picked image.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The launching intent may carry an image URI; onStart consumes it, so a second onStart on
        // the same intent does not run the detection again.
        imageUri = getIntent().getParcelableExtra("imagePathExtra");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.nav_drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        resultText = findViewById(R.id.resText);
        resultList = findViewById(R.id.resultList);
        resultList.setOnItemClickListener(
                (adapterView, view, i, l) -> {
                    String valueOfItem = resultAdapter.getItem(i).toString();
                    IntentHelper.webSearch(this, valueOfItem);
                });
        resultList.setOnItemLongClickListener(
                (adapterView, view, i, l) -> {
                    String valueOfItem = resultAdapter.getItem(i).toString();
                    IntentHelper.copyToClipboard(this, valueOfItem);
                    return true;
                });

        imageView = findViewById(R.id.showPickedImage);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener((View view) -> {
            resultText.setText(getResources().getString(R.string.res_text));
            resultList.setVisibility(View.GONE);
            androidx.appcompat.app.AlertDialog.Builder d = new androidx.appcompat.app.AlertDialog.Builder(this);
            d.setTitle(R.string.msg_select_image)
                    .setPositiveButton(R.string.msg_pick_gallery, (DialogInterface dialog, int which) -> {
                        try {
                            pickImageFromGallery();
                        } catch (RuntimeException ex) {
                            Dialogs.showCancelableMessage(this, getResources().getString(R.string.app_error), getResources().getString(R.string.gallery_load_failed));
                            ex.printStackTrace();
                        }
                    })
                    .setNeutralButton("URL", (DialogInterface dialog, int which) -> {
                        showUrlDialog();
                    })
                    .setNegativeButton(R.string.msg_take_photo, (DialogInterface dialog, int which) -> {
                        try {
                            captureImageFromCamera();
                        } catch (RuntimeException ex) {
                            Dialogs.showCancelableMessage(this, getResources().getString(R.string.app_error), getResources().getString(R.string.camera_load_failed));
                            ex.printStackTrace();
                        }
                    });
            androidx.appcompat.app.AlertDialog mDialog = d.create();
            mDialog.show();
        });
    }

    /**
     * This method selects or captures image and displays the results to the text view.
     * Captured image can get from gallery or Photo capture.
     * @param bitmap     Image for processing
     */
    private void runDetection(Bitmap bitmap) throws IOException {
        resultText.setText(R.string.cloud_vision_running);
        @SuppressLint("StaticFieldLeak") AsyncTask<Object, Void, Object[]> mTask = new AsyncTask<Object, Void, Object[]>() {
            @Override
            protected final Object[] doInBackground(Object[] objects) {
                // This runs off the main thread, so it must not touch views. All view updates
                // happen in onPostExecute.
                return requestLogoDetection();
            }

            @Override
            protected final void onPostExecute(Object[] result) {
                // The answer for an image that a later pick has replaced on screen is dropped.
                if (((BitmapDrawable) imageView.getDrawable()).getBitmap() == bitmap) {
                    showResults(result);
                }
            }

            /**
             * Show results to views.
             * @param responseArray Array of results
             */
            private void showResults(Object[] responseArray) {
                // A result array holds, in order, the message text, an ArrayList of label strings
                // (possibly null), and an ArrayList of BoundingPoly (possibly null). The failure
                // path in requestLogoDetection returns nulls for the last two, so both are
                // null-checked.
                if (responseArray.length > 0) {
                    resultText.setText((String) responseArray[0]);
                    //noinspection unchecked
                    logoDescriptions = (ArrayList<String>) responseArray[1];
                    // With no labels, the adapter is left unchanged and logoNames is empty, so
                    // nothing of the previous image is spoken. The list itself was hidden when the
                    // new image was chosen.
                    logoNames = "";
                    if (logoDescriptions != null && !logoDescriptions.isEmpty()) {
                        resultAdapter = new ArrayAdapter<>(LogoDetectorActivity.this, R.layout.list_item, logoDescriptions);
                        resultList.setVisibility(View.VISIBLE); // Show result list
                        resultList.setAdapter(resultAdapter);   // Send results
                        logoNames = StringHelper.joinWithBlankLines(logoDescriptions);   // Join found names to one string
                    }
                    // The polygons are drawn only when the markers preference is on and there is a
                    // third element holding at least one polygon.
                    if (responseArray.length > 2 && Preferences.isDetectionMarkers(LogoDetectorActivity.this)) {   // Draw polygons of logo position
                        @SuppressWarnings("unchecked") ArrayList<BoundingPoly> polyList = (ArrayList<BoundingPoly>) responseArray[2];
                        if (polyList != null && polyList.size() > 0) {
                            ImageUtils.drawPolygons(canvas, polyList, ImageUtils.firstAndLast);
                        }
                    }
                    // When text to speech is on, speakResults runs after every detection. If
                    // speech is already playing, that call stops it instead of starting it.
                    if (Preferences.isTts(LogoDetectorActivity.this)) {
                        speakResults();
                    }
                }
            }

            /**
             * Request the vision API with bitmap image.
             * @return Result array
             */
            private Object[] requestLogoDetection() {
                try {
                    return parseLogoResponse(VisionClient.annotateImage(LogoDetectorActivity.this, bitmap, "LOGO_DETECTION"));
                } catch (GoogleJsonResponseException e) {
                    Log.d(TAG, "failed to make API request because " + e.getContent());
                } catch (IOException e) {
                    Log.d(TAG, "failed to make API request because of other IOException " + e.getMessage());
                }
                // A failed request still yields a three-element array, so showResults can always
                // read index 0 as the message.
                return new Object[]{getResources().getString(R.string.cloud_vision_failed) + " API request failed.", null, null};
            }
        };
        mTask.execute();   // Start as background task.
    }

    /**
     * Loads, scales and rotates an image from its dynamic URI to bitmap
     * @param uri The image which is going to send for processing
     */
    private void loadImage(Uri uri) {
        if (uri != null) {
            try {
                Bitmap bitmap = ImageUtils.scaleBitmap(ImageUtils.rotateByExif(this, MediaStore.Images.Media.getBitmap(getContentResolver(), uri), uri), Preferences.getQuality(this), Preferences.isFiltering(this));
                // The canvas wraps the bitmap that is displayed, so the polygons drawn later in
                // showResults appear on the visible image without resetting the drawable.
                canvas = new Canvas(bitmap);
                imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                imageUri = uri;     // The image shown, which the drawer hands on
                runDetection(bitmap);
            } catch (Exception | Error e) {
                Log.d(TAG, "Image picking failed because " + e.getMessage());
                Toast.makeText(LogoDetectorActivity.this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Log.d(TAG, "Image picker gave us a null image.");
            Toast.makeText(LogoDetectorActivity.this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Process the response from API and return the results as an array
     * @param response mainResponse from API
     * @return Object array of message, logo descriptions, and position of them
     */
    private Object[] parseLogoResponse(BatchAnnotateImagesResponse response) {
        String message = "";
        AnnotateImageResponse annotateImageResponse = null;

        try {
            // A NullPointerException here means the batch response had no responses list. It is
            // reported in the message, and parsing then falls through to the not-found result.
            annotateImageResponse = response.getResponses().get(0);
        } catch (NullPointerException ex) {
            message += getResources().getString(R.string.cloud_vision_failed) + "\n";
            ex.printStackTrace();
        }

        ArrayList<String> labels = new ArrayList<>(10);
        ArrayList<BoundingPoly> polyList = new ArrayList<>();

        // An empty or missing single-image response returns empty, non-null lists. That way the
        // save action and showResults treat it as "nothing found" rather than an error.
        if (annotateImageResponse == null || annotateImageResponse.isEmpty()) {
            message += getResources().getString(R.string.not_found);
            return new Object[]{message, labels, polyList};
        }

        List<EntityAnnotation> annotationList = null;
        try {
            annotationList = annotateImageResponse.getLogoAnnotations();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        if (annotationList == null || annotationList.isEmpty()) {
            message = getResources().getString(R.string.not_found);
        } else {
            message = getResources().getString(R.string.logo_found);
            try {
                for (EntityAnnotation el : annotationList) {
                    // The locale is taken from each annotation, and the "%s" format copies the
                    // description as is. An annotation without a bounding polygon still
                    // contributes its label.
                    labels.add(String.format(StringHelper.parseLocale(el.getLocale()), "%s", el.getDescription()));   // Add description to list
                    if (el.getBoundingPoly() != null) {
                        polyList.add(el.getBoundingPoly());
                    }
                }
            } catch (RuntimeException ex) {
                message = getResources().getString(R.string.not_found);
                ex.printStackTrace();
            }
        }
        return new Object[]{message, labels, polyList};
    }

    /**
     * Gets the path file of a temporary image.
     * @return File object
     */
    private File getTempImageFile() {
        // This is the app-specific external pictures directory, and both the capture request and
        // its result use the same fixed file name. A new photo therefore overwrites the previous
        // one.
        File imageFilePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(imageFilePath, TEMP_IMAGE_FILE_NAME);
    }

    /**
     * Shows the URL input dialog
     */
    private void showUrlDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        builder.setView(layout);
        builder.setTitle(getResources().getString(R.string.web_image_title));
        builder.setMessage(getResources().getString(R.string.web_image_detailed));
        builder.setPositiveButton("Ok", (DialogInterface dialog, int which) -> {
            String inputUrl = input.getText().toString();
            // An empty URL does nothing at all, with no toast. The download runs on a thread of its
            // own and the rest on the main thread; a null bitmap from loading is ignored silently.
            if (!inputUrl.equals("")) new Thread(() -> {
                Bitmap downloaded = ImageUtils.loadBitmap(LogoDetectorActivity.this, inputUrl);
                runOnUiThread(() -> {
                    try {
                        Bitmap bitmap = ImageUtils.scaleBitmap(downloaded, Preferences.getQuality(LogoDetectorActivity.this), Preferences.isFiltering(LogoDetectorActivity.this));
                        if (bitmap != null) {
                            runDetection(bitmap);
                            // Detection starts before the canvas is replaced. This is only sound
                            // because the result arrives asynchronously in onPostExecute, after this
                            // handler has finished setting the canvas.
                            canvas = new Canvas(bitmap);
                            imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                            imageUri = null;     // A web image has no Uri to hand on
                        }
                    } catch (Exception | Error e) {
                        Log.d(TAG, "Image picking failed because " + e.getMessage());
                        Toast.makeText(LogoDetectorActivity.this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                });
            }).start();
        }).setNegativeButton(getResources().getString(R.string.label_cancel), (DialogInterface dialog, int which) -> {

        });
        builder.show();
    }

    /**
     * Speaks the recognized logo names
     */
    private void speakResults() {
        // The same action toggles speech: it stops it if it is playing, and otherwise creates a
        // new engine that speaks logoNames.
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            Toast.makeText(this, R.string.tts_stopped, Toast.LENGTH_LONG).show();
            stopSpeech();
        } else {
            Toast.makeText(this, R.string.tts_starting, Toast.LENGTH_LONG).show();
            stopSpeech();     // releases the engine of an earlier start
            textToSpeech = SpeechHelper.initTextToSpeech(this, logoNames);
        }
    }

    /**
     * This shuts the engine down rather than only stopping it, so the next speakResults must
     * create a new one, and calls this first. onStop calls this so speech does not continue in the
     * background.
     */
    private static void stopSpeech() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    /**
     * Drawer item selection
     * @param item Selected item id
     */
    @Override
    public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_element) {
            ActivityNavigator.openElementDetector(this, imageUri);
        } else if (id == R.id.nav_image) {
            ActivityNavigator.openWebImageDetector(this, imageUri);
        } else if (id == R.id.nav_logo) {
            ActivityNavigator.openLogoDetector(this, imageUri);
        } else if (id == R.id.nav_landmark) {
            ActivityNavigator.openLandmarkDetector(this, imageUri);
        } else if (id == R.id.nav_ocr) {
            ActivityNavigator.openOcr(this, imageUri);
        } else if (id == R.id.nav_barcode) {
            ActivityNavigator.openBarcodeDetector(this, imageUri);
        } else if (id == R.id.nav_colorimeter) {
            ActivityNavigator.openColorimeter(this, imageUri);
        } else if (id == R.id.nav_censor) {
            ActivityNavigator.openCensorshipMeter(this, imageUri);
        } else if (id == R.id.nav_exif) {
            ActivityNavigator.openExifInfo(this, imageUri);
        } else if (id == R.id.nav_share) {
            IntentHelper.shareApp(this);
        } else if (id == R.id.nav_send) {
            IntentHelper.sendFeedbackEmail(this);
        }

        DrawerLayout drawer = findViewById(R.id.nav_drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Builds the intent for picking image from gallery
     * Request code:1
     */
    public final void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), REQUEST_PICK_IMAGE);
    }

    /**
     * Builds the intent for capturing image from camera
     * Request code:3
     */
    public final void captureImageFromCamera() {
        // When permissions are missing, this returns false after asking for them.
        // onRequestPermissionsResult then calls this method again once they are granted.
        if (PermissionHelper.requestPermissionsIfNeeded(this, REQUEST_STORAGE_CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority must match the FileProvider declared for the package with the
            // ".provider" suffix, or getUriForFile throws. The caller's catch of RuntimeException
            // turns that into the camera error dialog.
            Uri photoURI = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", getTempImageFile());
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Calls the image load method and sends the processing.
     * @param request Image request type
     * @param result Result of request
     * @param data Returned intent
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A gallery result needs the returned data URI. A camera result carries no data of its
        // own, so it is read back from the temp file that was passed as EXTRA_OUTPUT.
        if (request == REQUEST_PICK_IMAGE && result == RESULT_OK && data != null) {
            Uri uri = data.getData();
            loadImage(uri);
        } else if (request == REQUEST_IMAGE_CAPTURE && result == RESULT_OK) {
            Uri uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", getTempImageFile());
            loadImage(uri);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.nav_drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When the result of permission dialog clicked.
     * @param reqCode      Code of the request
     * @param permissions  Permissions list
     * @param grantResults Results of the permissions
     */
    @Override
    public void onRequestPermissionsResult(final int reqCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        // The permission request made on launch in onStart uses the pick-image code, so granting
        // it does not reload the launch image. Only the camera request code leads back into
        // capture.
        if (PermissionHelper.isPermissionResultGranted(reqCode, REQUEST_STORAGE_CAMERA, grantResults)) { // When the camera request has been granted
            try {
                captureImageFromCamera();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The help menu is not inflated in the layout editor's edit mode.
        if (!findViewById(android.R.id.content).getRootView().isInEditMode()) {
            getMenuInflater().inflate(R.menu.menu_help, menu);
        }
        return true;
    }

    /**
     * @param item Selected item
     * @return True if success
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_home) { // When home item selected
            ActivityNavigator.openHome(this);
        }
        // Saving goes ahead only when the write permission is already held. Otherwise the
        // permission request is shown, and the user has to press save again.
        if (id == R.id.action_save && PermissionHelper.requestPermissionsIfNeeded(this, REQUEST_WRITE_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Checking the file permissions
            // logoDescriptions is static, so the last results stay available for saving as long as
            // the process lives.
            if (logoDescriptions == null || logoDescriptions.isEmpty()) { // When nothing to save
                Toast.makeText(this, R.string.nothing_to_save, Toast.LENGTH_LONG).show();
            } else {
                IntentHelper.saveResultFileUtf8(this, logoNames);
            }
        }
        if (id == R.id.action_speech) { // Text to speech
            speakResults();
        }
        // Only settings and rate are consumed here. Every other id, including ones already handled
        // above, also falls through to the superclass.
        if (id == R.id.action_settings) { // When settings item selected
            Preferences.showSettingsDialog(this);
        } else if (id == R.id.action_rate) {
            Preferences.showRateDialog(this);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * What happens on a launch
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (imageUri != null && getIntent().hasExtra("imagePathExtra")) { // Image passed with the launching intent
            // The image is loaded only when the permissions are already granted. If a request is
            // shown instead, the extra is still cleared below, so the launch image is not retried
            // after the user grants them.
            if (PermissionHelper.requestPermissionsIfNeeded(this, REQUEST_PICK_IMAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
                try {
                    loadImage(imageUri);
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
            // Clearing the intent extra makes the launch image run once. Without it, every return to
            // the foreground would reload the image and call the vision API again.
            getIntent().removeExtra("imagePathExtra");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSpeech();
    }
}
