package tk.elrirex.imageanalysistoolset;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.EntityAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ActivityNavigator;
import unnamed.DialogHelper;
import unnamed.Dialogs;
import unnamed.DrawerToggle;
import unnamed.ImageUtils;
import unnamed.IntentHelper;
import unnamed.LocaleHelper;
import androidx.annotation.NonNull;
import unnamed.PermissionHelper;
import unnamed.Preferences;
import unnamed.SpeechHelper;
import unnamed.StringHelper;
import unnamed.VisionClient;

/**
 * Text recognition activity: reads the text of the picked image, in the cloud or on the device as
 * the OcrCloud setting says, and speaks it when speech is on.
 */
public class OcrActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    static final String TAG = OcrActivity.class.getSimpleName();
    private static final String TEMP_IMAGE_FILE_NAME = "temp.jpg";
    private static final int REQUEST_PICK_IMAGE = 1;     // Request code for picking image from gallery
    private static final int REQUEST_STORAGE_CAMERA = 2;     // Request code for using the camera
    private static final int REQUEST_IMAGE_CAPTURE = 3;     // Request code for capturing image

    private Uri imageUri;     // The image shown, handed on to the tool picked in the drawer
    static TextToSpeech textToSpeech;    // Text to speech converter

    private TextView resultText;     // Text view for the text read
    private ImageView imageView;     // Image viewer

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool);
        // The URL dialog downloads the image on the main thread, as the other tools do.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        DrawerToggle toggle = new DrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        resultText = findViewById(R.id.result_text);
        resultText.setText(R.string.ocr_prompt);
        imageView = findViewById(R.id.image_view);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener((View view) -> {
            resultText.setText(R.string.ocr_prompt);
            DialogHelper.Builder d = new DialogHelper.Builder(this);
            d.setTitle(R.string.msg_select_image)
                    .setPositiveButton(R.string.msg_pick_gallery, (DialogInterface dialog, int which) -> {
                        try {
                            pickImageFromGallery();
                        } catch (RuntimeException ex) {
                            Dialogs.showCancelableMessage(this, getResources().getString(R.string.app_error), getResources().getString(R.string.gallery_load_failed));
                            ex.printStackTrace();
                        }
                    })
                    .setNeutralButton("URL", (DialogInterface dialog, int which) -> showUrlDialog())
                    .setNegativeButton(R.string.msg_take_photo, (DialogInterface dialog, int which) -> {
                        try {
                            captureImageFromCamera();
                        } catch (RuntimeException ex) {
                            Dialogs.showCancelableMessage(this, getResources().getString(R.string.app_error), getResources().getString(R.string.camera_load_failed));
                            ex.printStackTrace();
                        }
                    });
            d.create().show();
        });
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

    /**
     * Loads, scales and rotates an image from its URI, shows it and reads its text.
     * @param uri The picked image
     */
    private void loadImage(Uri uri) {
        if (uri != null) {
            try {
                Bitmap bitmap = ImageUtils.scaleBitmap(ImageUtils.rotateByExif(this, MediaStore.Images.Media.getBitmap(getContentResolver(), uri), uri), Preferences.getQuality(this), Preferences.isFiltering(this));
                imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                imageUri = uri;
                runDetection(bitmap);
            } catch (Exception | Error e) {
                Log.d(TAG, "Image picking failed because " + e.getMessage());
                Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Log.d(TAG, "Image picker gave us a null image.");
            Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
        }
    }

    private File getTempImageFile() {
        // The same temp file as the other tools: each photo overwrites the previous one.
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TEMP_IMAGE_FILE_NAME);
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
            try {
                String inputUrl = input.getText().toString();
                // An empty URL does nothing at all; a failed download has shown its own dialog.
                if (!inputUrl.equals("")) {
                    Bitmap bitmap = ImageUtils.loadBitmap(this, inputUrl);
                    if (bitmap != null) {
                        bitmap = ImageUtils.scaleBitmap(bitmap, Preferences.getQuality(this), Preferences.isFiltering(this));
                        imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        // A web image has no Uri to hand on.
                        imageUri = null;
                        runDetection(bitmap);
                    }
                }
            } catch (Exception | Error e) {
                Log.d(TAG, "Image picking failed because " + e.getMessage());
                Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }).setNegativeButton(getResources().getString(R.string.label_cancel), (DialogInterface dialog, int which) -> {
        });
        builder.show();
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
    public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The image shown goes along to the chosen tool; null when none was picked yet.
        if (id == R.id.labelDetector) {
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
            IntentHelper.shareApp(this);
        } else if (id == R.id.feedback) {
            IntentHelper.sendFeedbackEmail(this);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public final void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_image)), REQUEST_PICK_IMAGE);
    }

    public final void captureImageFromCamera() {
        // When permissions are missing, this returns false after asking for them;
        // onRequestPermissionsResult calls this method again once they are granted.
        if (PermissionHelper.requestPermissionsIfNeeded(this, REQUEST_STORAGE_CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", getTempImageFile());
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A camera result carries no data of its own; the photo is read back from the temp file.
        if (request == REQUEST_PICK_IMAGE && result == RESULT_OK && data != null) {
            loadImage(data.getData());
        } else if (request == REQUEST_IMAGE_CAPTURE && result == RESULT_OK) {
            loadImage(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", getTempImageFile()));
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int reqCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        if (PermissionHelper.isPermissionResultGranted(reqCode, REQUEST_STORAGE_CAMERA, grantResults)) {
            try {
                captureImageFromCamera();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The image handed in by another tool is loaded once: the extra is removed, so a return to
        // the foreground does not read it again. That tool could read it, so no permission is
        // asked for here.
        Uri handedIn = getIntent().getParcelableExtra("imagePathExtra");
        if (handedIn != null) {
            getIntent().removeExtra("imagePathExtra");
            loadImage(handedIn);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSpeech();
    }
}
