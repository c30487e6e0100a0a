package tk.elrirex.imageanalysistoolset;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import unnamed.AppUtils;
import unnamed.Dialogs;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.ImageUtils;
import androidx.annotation.NonNull;
import unnamed.PermissionHelper;
import unnamed.Preferences;

/**
 * What the single-image tool screens share: the toolbar and drawer, the round button that picks an
 * image from the gallery, a URL or the camera, and the image handed in by another tool. The
 * screen gets the picked image, scaled and rotated, in onImagePicked.
 */
public abstract class ToolActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TEMP_IMAGE_FILE_NAME = "temp.jpg";
    private static final int REQUEST_PICK_IMAGE = 1;     // Request code for picking image from gallery
    private static final int REQUEST_STORAGE_CAMERA = 2;     // Request code for using the camera
    private static final int REQUEST_IMAGE_CAPTURE = 3;     // Request code for capturing image

    protected Uri imageUri;     // The image shown, handed on to the tool picked in the drawer
    protected TextView resultText;     // Text view for responses
    protected ImageView imageView;     // Image viewer

    /**
     * Sets the layout up with its toolbar, drawer, prompt and round button; onCreate calls this
     * first.
     * @param layout The screen's layout
     * @param prompt The text shown until an image is picked
     */
    protected final void setUpTool(int layout, int prompt) {
        setContentView(layout);
        // Picked images are read on the main thread, as the other tools do.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        resultText = findViewById(R.id.result_text);
        resultText.setText(prompt);
        imageView = findViewById(R.id.image_view);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener((View view) -> {
            resultText.setText(prompt);
            clearResult();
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
     * Clears what the screen shows besides the text, when the round button is tapped; the prompt
     * is back in the text already.
     */
    protected void clearResult() {
    }

    /**
     * Shows the picked image, before imageUri is set and onImagePicked runs.
     * @param bitmap The picked image, scaled
     */
    protected void showImage(Bitmap bitmap) {
        imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
    }

    /**
     * Whether the bitmap is still the one shown; a task's answer for an image that a later pick has
     * replaced is dropped.
     */
    protected final boolean isShown(Bitmap bitmap) {
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap() == bitmap;
    }

    /**
     * The screen's work on the picked image, which is shown already; imageUri is its Uri, null for
     * a web image.
     * @param bitmap The picked image, scaled and rotated
     * @throws IOException When the image cannot be read; the picker error is shown
     */
    protected abstract void onImagePicked(Bitmap bitmap) throws IOException;

    /**
     * Loads, scales and rotates an image from its URI, shows it and hands it to onImagePicked.
     * @param uri The picked image
     */
    protected void loadImage(Uri uri) {
        if (uri != null) {
            try {
                Bitmap bitmap = ImageUtils.scaleBitmap(ImageUtils.rotateByExif(this, MediaStore.Images.Media.getBitmap(getContentResolver(), uri), uri), Preferences.getQuality(this), Preferences.isFiltering(this));
                showImage(bitmap);
                imageUri = uri;
                onImagePicked(bitmap);
            } catch (Exception | Error e) {
                Log.d(getClass().getSimpleName(), "Image picking failed because " + e.getMessage());
                Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
            }
        } else {
            Log.d(getClass().getSimpleName(), "Image picker gave us a null image.");
            Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the image at a web address on a thread of its own, then on the main thread shows
     * it and hands it to onImagePicked; a failed download has shown its own dialog.
     * @param inputUrl The address typed in, not empty
     */
    protected void loadUrl(String inputUrl) {
        new Thread(() -> {
            Bitmap downloaded = ImageUtils.loadBitmap(this, inputUrl);
            runOnUiThread(() -> {
                try {
                    if (downloaded != null) {
                        Bitmap bitmap = ImageUtils.scaleBitmap(downloaded, Preferences.getQuality(this), Preferences.isFiltering(this));
                        showImage(bitmap);
                        // A web image has no Uri to hand on.
                        imageUri = null;
                        onImagePicked(bitmap);
                    }
                } catch (Exception | Error e) {
                    Log.d(getClass().getSimpleName(), "Image picking failed because " + e.getMessage());
                    Toast.makeText(this, R.string.image_picker_error, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            });
        }).start();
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
            String inputUrl = input.getText().toString();
            // An empty URL does nothing at all.
            if (!inputUrl.equals("")) {
                loadUrl(inputUrl);
            }
        }).setNegativeButton(getResources().getString(R.string.label_cancel), (DialogInterface dialog, int which) -> {
        });
        builder.show();
    }

    @Override
    public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The image shown goes along to the chosen tool; null when none was picked yet.
        AppUtils.navigate(this, imageUri, item.getItemId());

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
