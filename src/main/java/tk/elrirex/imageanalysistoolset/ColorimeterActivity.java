package tk.elrirex.imageanalysistoolset;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import unnamed.ActivityNavigator;
import unnamed.ColorNames;
import unnamed.DialogHelper;
import unnamed.Dialogs;
import unnamed.DrawerToggle;
import unnamed.ImageUtils;
import unnamed.IntentHelper;
import androidx.annotation.NonNull;
import unnamed.PermissionHelper;
import unnamed.Preferences;

/**
 * Colorimeter activity: a tap on the picked image names the colour under the finger.
 */
public class ColorimeterActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    static final String TAG = ColorimeterActivity.class.getSimpleName();
    private static final String TEMP_IMAGE_FILE_NAME = "temp.jpg";
    private static final int REQUEST_PICK_IMAGE = 1;     // Request code for picking image from gallery
    private static final int REQUEST_STORAGE_CAMERA = 2;     // Request code for using the camera
    private static final int REQUEST_IMAGE_CAPTURE = 3;     // Request code for capturing image

    private Uri imageUri;     // The image shown, handed on to the tool picked in the drawer
    private TextView resultText;     // Text view for the colour description
    private ImageView imageView;     // Image viewer
    private Bitmap bitmap;     // The image shown, whose pixels are named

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
        resultText.setText(R.string.colorimeter_prompt);
        imageView = findViewById(R.id.image_view);
        imageView.setOnTouchListener((View view, MotionEvent event) -> {
            if (bitmap == null) {
                return false;
            }
            // The touch point goes back through the image view's matrix to the drawable, whose
            // size may differ from the bitmap's by the screen density, and from there to a pixel.
            float[] point = {event.getX() - imageView.getPaddingLeft(), event.getY() - imageView.getPaddingTop()};
            Matrix inverse = new Matrix();
            imageView.getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            int x = (int) (point[0] * bitmap.getWidth() / imageView.getDrawable().getIntrinsicWidth());
            int y = (int) (point[1] * bitmap.getHeight() / imageView.getDrawable().getIntrinsicHeight());
            if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
                showColor(bitmap.getPixel(x, y));
            }
            return true;
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener((View view) -> {
            resultText.setText(R.string.colorimeter_prompt);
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
     * Loads, scales and rotates the picked image and shows it; taps then read its pixels.
     * @param uri The picked image
     */
    private void loadImage(Uri uri) {
        if (uri != null) {
            try {
                showImage(ImageUtils.scaleBitmap(ImageUtils.rotateByExif(this, MediaStore.Images.Media.getBitmap(getContentResolver(), uri), uri), Preferences.getQuality(this), Preferences.isFiltering(this)));
                imageUri = uri;
            } catch (Exception | Error e) {
                Log.d(TAG, "Image picking failed because " + e.getMessage());
                Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Log.d(TAG, "Image picker gave us a null image.");
            Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
        }
    }

    private void showImage(Bitmap picked) {
        bitmap = picked;
        imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        resultText.setText(R.string.colorimeter_tap);
    }

    /**
     * Names the colour with its nearest palette entry, hex code, HSV values and whether it is
     * light or dark.
     * @param pixel The ARGB colour
     */
    private void showColor(int pixel) {
        int[] argb = {Color.alpha(pixel), Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
        float[] hsv = ColorNames.toHsv(argb[1], argb[2], argb[3]);
        resultText.setText(getResources().getString(R.string.colorimeter_result, ColorNames.nameFromArray(argb),
                ColorNames.rgbToHex(argb[1], argb[2], argb[3]), hsv[0], hsv[1] * 100, hsv[2] * 100,
                getResources().getString(ColorNames.isLightArray(argb) ? R.string.colorimeter_light : R.string.colorimeter_dark)));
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
                    Bitmap picked = ImageUtils.loadBitmap(this, inputUrl);
                    if (picked != null) {
                        showImage(ImageUtils.scaleBitmap(picked, Preferences.getQuality(this), Preferences.isFiltering(this)));
                        // A web image has no Uri to hand on.
                        imageUri = null;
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
}
