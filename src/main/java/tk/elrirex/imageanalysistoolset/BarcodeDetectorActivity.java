package tk.elrirex.imageanalysistoolset;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.util.ArrayList;

import tk.elrirex.imageanalysistoolset.scancode.BarcodeCaptureActivity;

import unnamed.ActivityNavigator;
import androidx.appcompat.app.AlertDialog;
import unnamed.Dialogs;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.ImageUtils;
import unnamed.IntentHelper;
import androidx.annotation.NonNull;
import unnamed.PermissionHelper;
import unnamed.Preferences;
import unnamed.SpeechHelper;

/**
 * Detects barcodes in a picked or captured image.
 */
public class BarcodeDetectorActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = BarcodeDetectorActivity.class.getSimpleName();

    // Intent request code for picking an image from an external app.
    private static final int GALLERY_REQUEST_CODE = 1;
    private static final int PERMISSION_STORAGE_REQUEST_CODE = 2;
    private static final int CAMERA_REQUEST_CODE = 3;
    private static final int WRITE_STORAGE_REQUEST_CODE = 4;
    private static final int SCAN_REQUEST_CODE = 9001;

    private static final String TEMP_FILE_NAME = "temp.jpg";

    /**
     * Static, so the last result is shared by every instance and survives recreation; the copy,
     * search, save and speak actions all read it.
     */
    private static String barcodeText = "";
    static Canvas canvas;

    private TextView resultText;
    private ImageView imageView;

    /**
     * Static, so a URI left here by one instance is seen by the next until onStart, or the
     * permission answer it waits for, clears it.
     */
    static Uri imageUri;
    // Engine used to read the detected text aloud
    static TextToSpeech textToSpeech;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IntentHelper.copyToClipboard(BarcodeDetectorActivity.this, barcodeText);
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            IntentHelper.webSearch(BarcodeDetectorActivity.this, barcodeText);
            return true;
        }
    };

    /**
     * Detects barcodes in the given {@link Bitmap}.
     *
     * @param bitmap the image to scan
     */
    private void detectBarcodes(Bitmap bitmap) {
        try {
            // Cleared first because detection appends to this text; without it, results from the
            // previous image would be kept.
            barcodeText = "";
            BarcodeDetector barcodeDetector =
                    new BarcodeDetector.Builder(this).build();

            // Create a frame to attempt to detect barcodes.
            Frame frame = new Frame.Builder().setBitmap(bitmap).build();
            // The result is keyed by detector ids, so it is walked by index with valueAt rather
            // than by key.
            SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);
            barcodeDetector.release();     // a new detector is built for each image

            // List of barcode bounding boxes
            ArrayList<Rect> barcodeRects = new ArrayList<>();

            // Empty result leaves the text empty, so saving later shows the empty-result toast
            // instead of writing a file.
            if (barcodes.size() == 0) {
                // If no barcode was found, print a message.
                resultText.setText(getResources().getString(R.string.no_barcode_found));
            } else {
                // Else, loop over the found barcodes and parse them.
                for (int i = 0; i < barcodes.size(); i++) {
                    Barcode barcode = barcodes.valueAt(i);
                    String value = barcode.displayValue;
                    // Each value ends with a newline; codes "A" and "B" give "A\nB\n".
                    barcodeText += value + '\n';
                    barcodeRects.add(barcode.getBoundingBox());
                }

                // The canvas wraps the bitmap already shown in the image view, so the boxes appear
                // on screen without setting it again.
                if (Preferences.isDetectionMarkers(this)) {
                    // Draw the bounding boxes on the displayed bitmap.
                    ImageUtils.drawRects(canvas, barcodeRects);
                }

                // Printing the barcode text
                resultText.setText(getResources().getString(R.string.barcodes_found) + '\n' + '\n'
                        + barcodeText);

                // Checking if the TTS is active
                if (Preferences.isTts(this)) {
                    // Speaking only starts if nothing is playing; otherwise this call stops the
                    // running speech instead.
                    speakText();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file in the app's external pictures directory
     * where photos taken with the camera app are saved.
     */
    private File getTempImageFile() {
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TEMP_FILE_NAME);
    }

    /**
     * Reads the detected text aloud via {@link TextToSpeech},
     * or stops reading if speech is already in progress.
     */
    private void speakText() {
        // Acts as a toggle: a second call while speaking stops playback rather than restarting it.
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            Toast.makeText(this, R.string.tts_stopped, Toast.LENGTH_LONG).show();
            stopSpeech();
        } else {
            Toast.makeText(this, R.string.tts_starting, Toast.LENGTH_LONG).show();
            // A new engine is created on every start, because stopSpeech shuts the old one down
            // and it cannot be reused; the engine of an earlier start is released first.
            stopSpeech();
            textToSpeech = SpeechHelper.initTextToSpeech(this, null, barcodeText);
        }
    }

    /**
     * Shutdown releases the engine; the field still points to it, so later calls rely on
     * isSpeaking being false for it, and speakText releases it again before replacing it.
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

        if (id == R.id.navigation_elements) {
            ActivityNavigator.openElementDetector(this, imageUri);
        } else if (id == R.id.nav_web_detectors) {
            ActivityNavigator.openWebImageDetector(this, imageUri);
        } else if (id == R.id.navigation_logos) {
            ActivityNavigator.openLogoDetector(this, imageUri);
        } else if (id == R.id.navigation_landmarks) {
            ActivityNavigator.openLandmarkDetector(this, imageUri);
        } else if (id == R.id.navigation_ocr) {
            ActivityNavigator.openOcr(this, imageUri);
        } else if (id == R.id.navigation_barcode) {
            ActivityNavigator.openBarcodeDetector(this, imageUri);
        } else if (id == R.id.navigation_colorimeter) {
            ActivityNavigator.openColorimeter(this, imageUri);
        } else if (id == R.id.nav_age_meter) {
            ActivityNavigator.openCensorshipMeter(this, imageUri);
        } else if (id == R.id.nav_exif_info) {
            ActivityNavigator.openExifInfo(this, imageUri);
        } else if (id == R.id.nav_share) {
            IntentHelper.shareApp(this);
        } else if (id == R.id.nav_report) {
            IntentHelper.sendFeedbackEmail(this);
        }

        // The drawer is closed after any item, including ids not handled above, and the selection
        // is always reported as consumed.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    // Starts the gallery app to let user select the image of their choice.
    public void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick any app that returns image content; the result arrives in
        // onActivityResult.
        startActivityForResult(Intent.createChooser(intent,
                getResources().getString(R.string.select_image)), GALLERY_REQUEST_CODE);
    }

    // Starts the camera app to let user take pictures using the phone's camera.
    public void openCamera() {
        // Returns false while permissions are still being asked for; the capture then restarts
        // from onRequestPermissionsResult.
        if (PermissionHelper.requestPermissionsIfNeeded(this,
                PERMISSION_STORAGE_REQUEST_CODE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // This local variable hides the static imageUri field, which stays unchanged. The same
            // fixed temp file is used each time, so onActivityResult can rebuild this URI without
            // storing it.
            Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", getTempImageFile());
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    imageUri);
            // Add permission to access the Uri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }
    }

    // Launch barcode scanner to detect barcodes.
    public void openBarcodeScanner() {
        if (PermissionHelper.requestPermissionsIfNeeded(this,
                SCAN_REQUEST_CODE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)) {
            Intent intent = new Intent(this, BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", Preferences
                    .isBarcodeScanAutoFocus(this));
            intent.putExtra("UseFlash", Preferences
                    .isBarcodeScanFlash(this));
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        // Forwarded first so fragments and other listeners still see every result.
        super.onActivityResult(requestCode, resultCode, data);

        // After the user selects an image, we get its uri
        // and pass it into our detection function.
        if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            loadImage(uri);
        } else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            // The camera app saved the photo to the temporary file.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", getTempImageFile());
            loadImage(uri);
        } else if (requestCode == SCAN_REQUEST_CODE) {
            // The scanner reports success with CommonStatusCodes.SUCCESS rather than RESULT_OK.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // Replaces the whole text with a single value, unlike image detection, which
                    // lists one value per line.
                    barcodeText = barcode.displayValue;
                    resultText.setText(getResources().getString(R.string.barcodes_found) + "\n" + "\n"
                            + barcodeText);
                    if (Preferences.isTts(this)) {
                        speakText();
                    }
                    Log.d(TAG, "Barcode read: " + barcode.displayValue);
                } else {
                    resultText.setText(R.string.no_barcode_found);
                    Log.d(TAG, "No scancode captured, intent data is null");
                }
            } else {
                // The status code is shown by name, so cancelled or failed scans are told apart on
                // screen.
                resultText.setText(getResources().getString(R.string.scan_failed) + " "
                        + CommonStatusCodes.getStatusCodeString(resultCode));
            }
        } else {
            try {
                super.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the image in the UI.
     *
     * @param uri the picked {@link Uri}
     */
    private void loadImage(Uri uri) {
        if (uri != null) {
            try {
                // Rotation runs before scaling so the bounding boxes line up with the picture as
                // it is displayed.
                Bitmap original = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                final Bitmap rotatedBitmap = ImageUtils.rotateByExif(this, original, uri);

                final Bitmap bitmap = ImageUtils.scaleBitmap(
                        rotatedBitmap, Preferences.getQuality(this),
                        Preferences.isFiltering(this));

                // The canvas must wrap the same scaled bitmap that detection uses, because barcode
                // boxes are in that bitmap's pixel coordinates.
                canvas = new Canvas(bitmap);
                imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                detectBarcodes(bitmap);
            } catch (Exception | Error e) {
                Log.d(TAG, "Image picking failed because " + e.getMessage());
                Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Log.d(TAG, "Image picker gave us a null image.");
            Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // Back closes the open drawer first and only leaves the activity when the drawer is
        // already shut.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode);

        // Uri of the image passed in by the launching activity
        imageUri = getIntent().getParcelableExtra("imagePathExtra");

        // Make sure we have a drawer and activate it
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registers the toggle as a drawer listener so the toolbar icon follows the drawer's open
        // state.
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        resultText = findViewById(R.id.text_content);
        resultText.setOnClickListener(clickListener);
        resultText.setOnLongClickListener(longClickListener);
        imageView = findViewById(R.id.image_view);

        FloatingActionButton floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View fabView) {
                // The prompt is shown before the mode is chosen; it is replaced once a result
                // arrives.
                resultText.setText(getResources().getString(R.string.barcode_prompt));

                // Dialog for choosing the mode of code scanning
                DialogInterface.OnClickListener pickGallery = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Errors from starting the picker, such as no app handling the intent, end
                        // in a message dialog instead of a crash.
                        try {
                            openGallery();
                        } catch (RuntimeException e) {
                            Dialogs.showCancelableMessage(BarcodeDetectorActivity.this,
                                    getResources().getString(R.string.app_error),
                                    getResources().getString(R.string.gallery_load_failed));
                            e.printStackTrace();
                        }
                    }
                };

                DialogInterface.OnClickListener scanCamera = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openBarcodeScanner();
                    }
                };

                DialogInterface.OnClickListener takePhoto = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            openCamera();
                        } catch (RuntimeException e) {
                            Dialogs.showCancelableMessage(BarcodeDetectorActivity.this,
                                    getResources().getString(R.string.app_error),
                                    getResources().getString(R.string.camera_load_failed));
                            e.printStackTrace();
                        }
                    }
                };

                // Chooser between the gallery, the live scanner and the camera app.
                AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeDetectorActivity.this);
                AlertDialog.Builder chooser = builder
                        .setTitle(R.string.msg_select_image)
                        .setPositiveButton(R.string.msg_pick_gallery, pickGallery);
                // The neutral button starts the live scanner.
                chooser.setNeutralButton(R.string.dialog_live_scan, scanCamera);
                chooser.setNegativeButton(R.string.msg_take_photo, takePhoto);
                // Creating from builder works because chooser is the same builder, returned by the
                // chained setters.
                builder.create().show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated when the layout is drawn in a design-time editor.
        boolean inEditMode = findViewById(android.R.id.content).getRootView().isInEditMode();
        if (!inEditMode) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_barcode, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Home, save and redo are not returned early; they still run through the settings and rate
        // chain below, which hands them to super.
        if (id == R.id.action_home) {
            ActivityNavigator.openHome(this);
        }

        if (id == R.id.action_save) {
            if (PermissionHelper.requestPermissionsIfNeeded(this, WRITE_STORAGE_REQUEST_CODE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Saving is refused when there is no detected text, so an empty file is never
                // written.
                if (barcodeText == null || barcodeText.equals("")) {
                    Toast toast = Toast.makeText(BarcodeDetectorActivity.this, R.string.nothing_to_save, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    IntentHelper.saveResultFileUtf8(this, barcodeText);
                }
            }
        }

        if (id == R.id.action_redo) {
            speakText();
        }

        if (id == R.id.action_settings) {
            Preferences.showSettingsDialog(this);
        } else if (id == R.id.action_rate) {
            Preferences.showRateDialog(this);
        } else {
            // Every id except settings and rate ends here, including those already handled above.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks for camera permissions.
        if (PermissionHelper.isPermissionResultGranted(requestCode, PERMISSION_STORAGE_REQUEST_CODE,
                grantResults)) {
            try {
                openCamera();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else if (PermissionHelper.isPermissionResultGranted(requestCode, SCAN_REQUEST_CODE,
                grantResults)) {
            // The live scanner asked under its own code; it opens once the camera is granted.
            openBarcodeScanner();
        } else if (requestCode == GALLERY_REQUEST_CODE) {
            // The image handed in waited in onStart for this answer; it is used once either way.
            if (PermissionHelper.isPermissionResultGranted(requestCode, GALLERY_REQUEST_CODE, grantResults)) {
                loadImage(imageUri);
            }
            imageUri = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs again after every return to the activity, so the URI is used once and then
        // cleared below.
        System.out.println("Received file path: " + imageUri);
        if (imageUri != null) {
            // The gallery request code is reused for this permission request; when permissions
            // are not held yet, onRequestPermissionsResult loads the image and clears the field.
            if (PermissionHelper.requestPermissionsIfNeeded(this, GALLERY_REQUEST_CODE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA)) {
                try {
                    loadImage(imageUri);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                imageUri = null;
            }
            // Clearing both the field and the extra stops a later restart or recreation from
            // loading the same image again.
            getIntent().removeExtra("imagePathExtra");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Speech is stopped whenever the activity leaves the screen, so it does not keep talking
        // in the background.
        stopSpeech();
    }
}
