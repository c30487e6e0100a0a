/*
 * Screen that loads an image and shows an error level analysis of it. The image can arrive as an
 * intent extra, a picker or camera result, or a crop result. Each path goes through loadImage,
 * which runs a load task on the shared TaskExecutor. startAnalysisTask runs the analysis on a
 * bitmap at a given scale, and the save action runs a save task on the same executor. Touches
 * resize the preview frame. onStop cancels the three task fields, and onDestroy shuts the executor
 * down. The static imageUri carries a handed-in image from onCreate to onResume.
 */
package tk.elrirex.imageanalysistoolset;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.yalantis.ucrop.UCrop;

import unnamed.AppUtils;
import unnamed.ViewClickListener;
import unnamed.LayoutListener;
import unnamed.Dialogs;
import unnamed.BitmapUtils;
import unnamed.PermissionHelper;
import unnamed.PrefsHelper;
import unnamed.TaskExecutor;
import unnamed.ErrorLevelAnalysisTask;
import unnamed.SavePictureTask;
import unnamed.FileHelper;
import unnamed.SeekBarListener;
import unnamed.BackPressedCallback;
import unnamed.UriLoadTask;
import unnamed.ErrorReporter;
import unnamed.AboutLauncher;
import androidx.appcompat.app.ActionBarDrawerToggle;
import unnamed.BackgroundTask;
import unnamed.AppInitializer;
import unnamed.IntentHelper;

public class ErrorAnalysisActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so it is shared across instances. It is set in onCreate and set back to null once
     * onResume starts a load or the permission is refused.
     */
    public static Uri imageUri = null;
    // When set, picked images are first offered to the crop step before loading
    public static boolean cropEnabled = false;

    public ImageView originalImageView, previewImageView, imageView;
    public FrameLayout originalFrame, previewFrame;
    /**
     * setPreviewWidth does nothing while this is null, so touches have no effect until it is
     * assigned.
     */
    public ViewGroup.LayoutParams previewParams = null;
    /**
     * touchX stays -1 until the first touch and then holds the last rounded x position.
     */
    public int previewOffsetX = 0, previewOffsetY = 0, touchX = -1;
    /**
     * While true, dispatchTouchEvent leaves the preview width alone.
     */
    public boolean isDragging = false;
    public LinearLayout controlsLayout;
    public ConstraintLayout rootLayout;
    public SeekBar seekBar;
    /**
     * Starting slider position on the 0 to 300 range set in onCreate.
     */
    public int seekProgress = 12;
    public TextView infoTextView;
    public ProgressBar progressBar;
    /**
     * The task fields keep the latest task of each kind so onStop can cancel it.
     */
    public BackgroundTask<Bitmap> imageLoadTask;
    public ErrorLevelAnalysisTask analysisTask;
    public SavePictureTask savePictureTask;
    public Bitmap originalBitmap, processedBitmap;
    /**
     * Created at the end of onCreate and shut down in onDestroy. Every launch checks it for null
     * first.
     */
    public TaskExecutor taskRunner;

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The event goes to the child views first; true is then returned whatever they did.
        super.dispatchTouchEvent(motionEvent);
        // The touch position sets the width of the preview split
        if (!isDragging) setPreviewWidth(touchX = Math.round(motionEvent.getX()));
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 7 is the image pick and 9 the camera. When cropping is on
        // and the crop starts, loading waits for the crop result.
        if (requestCode == 7 && resultCode == RESULT_OK && intent != null) {
            // cropImage returning false means no crop was started, so the picked image loads
            // directly.
            if (!cropEnabled || !BitmapUtils.cropImage(this, intent.getData(), false))
                loadImage(intent.getData());
        } else if (requestCode == 9 && resultCode == RESULT_OK) {
            // The camera result intent is not read. The photo URI is rebuilt from FileHelper's
            // photo file through the FileProvider authority made of the package name plus
            // ".provider".
            Uri photo = FileProvider.getUriForFile(this, getPackageName() + ".provider", FileHelper.getPhotoFile(this));
            if (!cropEnabled || !BitmapUtils.cropImage(this, photo, false)) loadImage(photo);
        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            if (intent != null) {
                // The cropped image's URI comes from UCrop's output extra.
                loadImage(intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
            } else {
                ErrorReporter.reportMissingResult("ErrorAnalysisActivity", this);
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Runs before super.onCreate, so its setup is in place before the activity restores state.
        AppInitializer.initialize(this);
        super.onCreate(bundle);

        setContentView(R.layout.error_analysis);

        // Null when no image was passed in, in which case onResume loads nothing.
        imageUri = getIntent().getParcelableExtra("imagePathExtra");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView lateralMenu = findViewById(R.id.lateral_menu);
        lateralMenu.setNavigationItemSelectedListener(this);

        progressBar = findViewById(R.id.progress);
        infoTextView = findViewById(R.id.info);
        imageView = findViewById(R.id.imageView);
        controlsLayout = findViewById(R.id.controls);
        rootLayout = findViewById(R.id.errorAnalysisLayout);
        seekBar = findViewById(R.id.slider);
        // setMin needs API 26; on older versions the SeekBar minimum is already 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) seekBar.setMin(0);
        seekBar.setMax(300);
        seekBar.setProgress(seekProgress);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        originalFrame = findViewById(R.id.orig);
        originalImageView = findViewById(R.id.origImage);
        previewFrame = findViewById(R.id.preview);
        previewImageView = findViewById(R.id.previewImage);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new ViewClickListener(this));

        // Created after all views are found, so tasks started later can use them.
        taskRunner = new TaskExecutor();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Skips inflating when the view tree is being rendered by a layout editor.
        if (!findViewById(android.R.id.content).getRootView().isInEditMode())
            getMenuInflater().inflate(R.menu.menu_error_analysis, menu);
        // Passing the activity as owner ties the back callback to its lifecycle.
        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this));
        return true;
    }

    @Override
    public final void onDestroy() {
        if (taskRunner != null)
            taskRunner.shutdown();
        super.onDestroy();
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        // The current imageUri is handed on, so the chosen screen can reuse the same image.
        AppUtils.navigate(this, imageUri, menuItem.getItemId());
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_information) {
            AppUtils.showInfoDialog(this, "ErrorAnalysisInfo", null, getString(R.string.ela_menu_information), getString(R.string.ela_information));
        }
        if (id == R.id.action_save) {
            // Saving needs both the original and the processed bitmap.
            if (originalBitmap != null) {
                if (processedBitmap != null) {
                    try {
                        // Built inside try so a constructor failure is reported instead of
                        // crashing the menu handler.
                        savePictureTask = new SavePictureTask(this);
                    } catch (Throwable e) {
                        AppUtils.reportException("ErrorAnalysisActivity", this, e);
                    }

                    if (taskRunner != null && savePictureTask != null) {
                        taskRunner.execute(savePictureTask);
                    } else {
                        AppUtils.logError(this, "ErrorAnalysisActivity", "Null save picture task.");
                    }
                }
            } else if (IntentHelper.hasNetworkConnection(this)) {
                Toast.makeText(this, R.string.error_picture_already_saved, Toast.LENGTH_LONG).show();
            }
        }
        if (id == R.id.action_settings) {
            AppUtils.openPreferences(this, false);
            // Settings, reset and about return true here. Information, save and help fall through
            // to the superclass handler.
            return true;
        }
        if (id == R.id.action_reset_error_analysis_settings) {
            AppUtils.resetSettings(this, progressBar, taskRunner);
            return true;
        }
        if (id == R.id.action_help) {
            Dialogs.showHelpDialog(this);
        }
        if (id == R.id.action_about) {
            AboutLauncher.launch(this);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request code 2 starts the camera.
        if (PermissionHelper.isPermissionResultGranted(requestCode, 2, grantResults)) {
            try {
                FileHelper.takePhoto(this);
            } catch (RuntimeException e) {
                // A RuntimeException while starting the camera becomes a cancelable error dialog.
                Dialogs.showCancelableMessage(this, getString(R.string.error_dialog_title), getString(R.string.error_read_camera));
            }
        } else if (requestCode == 7 && !PermissionHelper.isPermissionResultGranted(requestCode, 7, grantResults)) {
            // Refused: the handed-in image is dropped. A grant leaves it to the next onResume.
            imageUri = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The shared layoutListener is added to the root view's tree observer on each resume.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (imageUri != null) {
            // Loading waits for camera permission; the request uses code 7, and the image stays
            // here until onRequestPermissionsResult drops it or the resume after the grant loads it.
            if (PermissionHelper.requestPermissionsIfNeeded(this, 7, "android.permission.CAMERA")) {
                try {
                    // Here the crop choice comes from PrefsHelper.isCameraMode rather than the
                    // cropEnabled flag.
                    if (!PrefsHelper.isCameraMode(this) || !BitmapUtils.cropImage(this, imageUri, false))
                        loadImage(imageUri);
                } catch (Throwable ignored) {
                }
                // Cleared once the load started, so the same image is not loaded again on the
                // next resume.
                imageUri = null;
                // The extra is removed so a later call to getIntent does not bring the same image
                // back.
                getIntent().removeExtra("imagePathExtra");
            }
        }
    }

    @Override
    public final void onStop() {
        // Cancels background work once the screen is no longer visible. The tasks are not
        // restarted on resume.
        if (imageLoadTask != null)
            imageLoadTask.cancel();
        if (analysisTask != null)
            analysisTask.cancel();
        if (savePictureTask != null)
            savePictureTask.cancel();
        super.onStop();
    }

    /**
     * The width comes straight from the touch x, so touching at x = 240 makes the preview frame
     * 240 pixels wide.
     */
    public final void setPreviewWidth(int width) {
        if (previewParams != null) {
            previewParams.width = width;
            previewFrame.setLayoutParams(previewParams);
        }
    }

    /**
     * A null URI is ignored without any report.
     */
    public final void loadImage(Uri uri) {
        if (uri != null) {
            try {
                // If construction throws, the progress bar is hidden and the exception is reported
                // before the null checks below.
                imageLoadTask = new UriLoadTask(this, uri);
            } catch (Throwable e) {
                progressBar.setVisibility(View.GONE);
                AppUtils.reportException("ErrorAnalysisActivity", this, e);
            }

            if (taskRunner != null && imageLoadTask != null) {
                taskRunner.execute(imageLoadTask);
            } else {
                ErrorReporter.reportLoadError(this, "ErrorAnalysisActivity");
            }
        }
    }

    /**
     * Created with the activity object, before onCreate, so it already exists when onResume
     * registers it.
     */
    public final LayoutListener layoutListener = new LayoutListener(this);

    /**
     * Static helper that takes the activity explicitly and passes the scale unchanged to the
     * analysis task.
     */
    public static void startAnalysisTask(ErrorAnalysisActivity errorAnalysisActivity, Bitmap bitmap, int scale) {
        // Dereferences the activity, so a null argument throws NullPointerException before any
        // work starts.
        errorAnalysisActivity.getClass();
        // A null bitmap starts nothing and reports nothing.
        if (bitmap != null) {
            try {
                errorAnalysisActivity.analysisTask = new ErrorLevelAnalysisTask(errorAnalysisActivity, bitmap, scale);
            } catch (Throwable e) {
                errorAnalysisActivity.progressBar.setVisibility(View.GONE);
                AppUtils.reportException("ErrorAnalysisActivity", errorAnalysisActivity, e);
            }

            if (errorAnalysisActivity.taskRunner != null && errorAnalysisActivity.analysisTask != null) {
                errorAnalysisActivity.taskRunner.execute(errorAnalysisActivity.analysisTask);
            } else {
                ErrorReporter.reportProcessingError(errorAnalysisActivity, "ErrorAnalysisActivity");
            }
        }
    }
}
