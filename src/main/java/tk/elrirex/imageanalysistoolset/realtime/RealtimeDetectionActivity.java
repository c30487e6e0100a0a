/*
 * Runs live ML Kit analysis on camera frames: the user picks one of seven detectors in a spinner,
 * and the activity builds a matching VisionProcessor and a CameraX ImageAnalysis use case for it,
 * plus a Preview use case when that preference is on. Startup first makes sure every permission
 * the manifest requests is granted. initializeCamera then starts a background scan for .tflite
 * models in a TFModels folder, asks for a camera provider through a CameraViewModel, and applies
 * the model code from the launching intent. bindPreview always ends by calling bindAnalysis, so
 * lens, flash, resume and permission changes rebuild both use cases on the current cameraSelector.
 * Accelerator use, flash, vocal output, custom model URIs and the last bound camera are kept in
 * static fields, so they outlive any single activity instance.
 */
package tk.elrirex.imageanalysistoolset.realtime;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.annotation.KeepName;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.model.LocalModel;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;

import tk.elrirex.imageanalysistoolset.R;
import tk.elrirex.imageanalysistoolset.realtime.config.SettingsActivity;
import tk.elrirex.imageanalysistoolset.utility.graphic.GraphicOverlay;

import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.Camera;
import unnamed.CameraFilter;
import unnamed.CameraProvider;
import unnamed.CameraSelector;
import unnamed.CameraViewModel;
import unnamed.ConfigOptions;
import unnamed.FaceDetectionProcessor;
import unnamed.FrameAnalyzer;
import unnamed.ImageAnalysis;
import unnamed.ImageLabelProcessor;
import unnamed.LensFacingFilter;
import unnamed.MutableOptions;
import androidx.lifecycle.MutableLiveData;
import unnamed.ObjectDetectionProcessor;
import unnamed.PathHelper;
import unnamed.PermissionHelper;
import unnamed.PoseDetectionProcessor;
import unnamed.Preferences;
import unnamed.Preview;
import unnamed.PrefsHelper;
import unnamed.ProviderFutureListener;
import unnamed.ProviderObserver;
import unnamed.SettingsClickListener;
import unnamed.SettingsHelper;
import unnamed.TaskExecutor;
import unnamed.TextRecognitionProcessor;
import unnamed.VisionProcessor;

/**
 * Real-time ML Kit detection on the CameraX camera stream.
 */
@KeepName
public final class RealtimeDetectionActivity extends AppCompatActivity
        implements PermissionHelper.Callback, AdapterView.OnItemSelectedListener {
    
    /**
     * Intent extra read in onCreate and decoded by selectModel: 0 to 6 pick the seven models, -10
     * to -16 pick the same models with the accelerator, and any other value falls back to image
     * labeling.
     */
    public static final String DETECTION_MODEL = "DetectionModel";
    
    private static final String TAG = "CameraXLivePreview";
    /**
     * Request code passed to PermissionHelper.request; onRequestPermissionsResult does not compare
     * it before acting.
     */
    private static final int PERMISSION_REQUESTS = 1;
    
    /**
     * Positions of the entries in the model spinner. onItemSelected stores the raw spinner
     * position as selectedModel, so the order of the options added in onCreate must match these
     * values.
     */
    private static final int IMAGE_LABEL_INDEX = 0;
    private static final int OBJECT_DETECTION_INDEX = 1;
    private static final int TEXT_RECOGNITION_INDEX = 2;
    private static final int FACE_DETECTION_INDEX = 3;
    private static final int POSE_DETECTION_INDEX = 4;
    private static final int TF_CLASSIFICATION_INDEX = 5;
    private static final int TF_OBJECT_DETECTION_INDEX = 6;
    
    /**
     * Static, so these values are shared by every instance in the process. selectModel sets
     * useAccelerator, and bindAnalysis passes it to each processor it builds.
     */
    public static boolean useAccelerator = false;
    public static boolean flashEnabled = false;
    public static boolean vocalOutputEnabled = false;
    
    /**
     * Filled by loadModelUris on a background task. While selectedModelUri is null, both custom TF
     * entries send the spinner back to image labeling.
     */
    public static Uri selectedModelUri = null;
    public static HashMap<String, Uri> modelUris = null;
    
    /**
     * The Camera returned by the most recent bindToLifecycle call, from either preview or analysis
     * binding; the flash listener drives the torch through it.
     */
    public static Camera camera = null;
    
    /**
     * Current spinner position, starting at object detection. It is saved under "selected_model"
     * and restored in onCreate.
     */
    public int selectedModel = OBJECT_DETECTION_INDEX;
    /**
     * Value handed to LensFacingFilter. Only 0 and 1 are ever used, and it is saved under
     * "lens_facing".
     */
    public int lensFacing = 1;
    public CameraSelector cameraSelector;
    
    public GraphicOverlay graphicOverlay = null;
    public ToggleButton facingToggle = null;
    public ToggleButton flashToggle = null;
    public ToggleButton vocalToggle = null;
    /**
     * Every listener and binder checks this first and does nothing, or skips binding, while it is
     * null.
     */
    public CameraProvider cameraProvider = null;
    public Preview previewUseCase;
    public ImageAnalysis analysisUseCase;
    /**
     * The active processor. bindAnalysis stops the old one before replacing it, and onPause and
     * onDestroy stop it too.
     */
    public VisionProcessor imageProcessor;
    public boolean analysisBound = false;
    public Spinner modelSpinner;
    public PreviewView previewView;
    
    /**
     * modelUpdater runs modelUpdateTask, which rescans the model files; onPause cancels the task.
     */
    public TaskExecutor modelUpdater;
    public BackgroundTask<Object> modelUpdateTask;
    public int detectionModel;
    
    /**
     * Builds a selector for the other lens value and tests it against the provider's cameras
     * before committing. If no camera matches, lensFacing and cameraSelector stay as they were and
     * nothing is rebound.
     */
    public final CompoundButton.OnCheckedChangeListener facingListener = new CompoundButton.OnCheckedChangeListener() {
        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "Set facing");
            if(cameraProvider == null) {
                return;
            }
            
            // toggle the lens facing between 0 and 1
            int newLensFacing = lensFacing == 0 ? 1 : 0;
            
            LinkedHashSet<CameraFilter> cameraFilters = new LinkedHashSet<>();
            cameraFilters.add(new LensFacingFilter(newLensFacing));
            CameraSelector newCameraSelector = new CameraSelector(cameraFilters);
            
            try {
                // filter throws IllegalArgumentException when no known camera matches the new
                // filter; that exception is the only sign used to detect a missing lens.
                newCameraSelector.filter(cameraProvider.cameraX.cameraRepository.getCameras());
            }
            catch(IllegalArgumentException e) {
                if(SettingsHelper.isDebugMode(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), "This device does not have lens with facing: " + newLensFacing, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            
            // Valid selector
            lensFacing = newLensFacing;
            // The selector is replaced only after the test passes, so the following bindPreview,
            // and the bindAnalysis it calls, rebind on a lens that exists.
            cameraSelector = newCameraSelector;
            
            bindPreview();
        }
    };
    
    /**
     * Rebinds first so that camera refers to the current binding, then switches the torch. If
     * camera is still null, the method returns before flashEnabled is updated.
     */
    public final CompoundButton.OnCheckedChangeListener flashListener = new CompoundButton.OnCheckedChangeListener() {
        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "Set flash");
            bindPreview();
            
            if(camera == null) {
                return;
            }
            
            // The torch is switched only when the hardware reports a flash, but flashEnabled
            // records the user's choice either way, so initializeCamera can restore the toggle
            // later.
            boolean flashAvailable = camera.getCameraInfo().isFlashAvailable();
            if(isChecked) {
                if(flashAvailable) {
                    camera.getCameraControl().enableTorch(true);
                }
                flashEnabled = true;
            }
            else {
                if(flashAvailable) {
                    camera.getCameraControl().enableTorch(false);
                }
                flashEnabled = false;
            }
        }
    };
    
    /**
     * Ignored while no processor exists; vocalOutputEnabled changes only when a processor received
     * the command.
     */
    public final CompoundButton.OnCheckedChangeListener vocalListener = new CompoundButton.OnCheckedChangeListener() {
        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(TAG, "Set vocal output");
            if(imageProcessor == null) {
                return;
            }
            if(isChecked) {
                imageProcessor.enableVocalOutput();
                vocalOutputEnabled = true;
            }
            else {
                imageProcessor.disableVocalOutput(true);
                vocalOutputEnabled = false;
            }
        }
    };
    
    /**
     * Turns ContextCompat.checkSelfPermission's PERMISSION_GRANTED result into a boolean and logs the
     * outcome for each permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        if(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }
    
    /**
     * Scans the TFModels folder under the app storage root for .tflite files, fills the static
     * modelUris map from file name to Uri, and sets selectedModelUri. It returns the map, or null
     * when no model is found.
     */
    public static HashMap<String, Uri> loadModelUris(Context context) {
        DocumentFile storageRoot = AppUtils.getStorageRoot(context);
        DocumentFile modelFolder;
        try {
            // A missing storage root and any Throwable from findFile are both treated as having
            // no model folder; the error is logged.
            modelFolder = storageRoot != null ? storageRoot.findFile("TFModels") : null;
        }
        catch(Throwable e) {
            modelFolder = null;
            String errMsg = e.getMessage();
            AppUtils.logError(context,"AppStorageUtils", "Cannot get model folder " + (errMsg != null ? errMsg : "") + "\n");
            e.printStackTrace();
        }
        
        ArrayList<DocumentFile> modelFiles = null;
        DocumentFile[] stfiles;
        if(modelFolder != null && ((stfiles = modelFolder.listFiles()).length > 0)) {
            modelFiles = new ArrayList<>(stfiles.length);
            for(DocumentFile stFile : stfiles) {
                if(stFile.isFile()) {
                    String mimeType = stFile.getType();
                    // A file is kept only if it is a regular file, its reported MIME type is
                    // application/octet-stream and its name has the extension tflite. For example,
                    // a detector.tflite reported as binary is kept, while a folder or a
                    // detector.txt is skipped.
                    if(mimeType != null && mimeType.equals("application/octet-stream")) { // application/octet-stream -> Arbitrary Binary Data
                        if(stFile.getName() != null && PathHelper.getExtension(stFile.getName()).equals("tflite")) {
                            modelFiles.add(stFile);
                        }
                    }
                }
            }
        }
        
        // With no usable models, the placeholder "..." is saved as the model name and null is
        // returned; selectedModelUri is left as it was.
        if(modelFiles == null || modelFiles.isEmpty()) {
            PrefsHelper.setModelName(context, "...");
            return null;
        }
        else {
            // Keyed by file name, so when two files share a name the later one in the listing
            // overwrites the earlier one. The map is filled before it is published, since the
            // main thread reads it in openSettings.
            HashMap<String, Uri> uris = new HashMap<>();
            for(DocumentFile stFile : modelFiles) {
                if(stFile.getName() != null) {
                    uris.put(stFile.getName(), stFile.getUri());
                }
            }
            modelUris = uris;
            
            String selectedFile = PrefsHelper.getModelName(context);
            try {
                // Example: with files a.tflite and b.tflite and a saved name of b.tflite, b's Uri
                // is selected. With a saved name of "..." or one that is no longer present,
                // a.tflite is selected and its name is saved.
                if(!selectedFile.isEmpty() && !selectedFile.equals("...") && modelUris.containsKey(selectedFile)) {
                    selectedModelUri = modelUris.get(selectedFile);
                }
                else {
                    DocumentFile stFile = modelFiles.get(0);
                    selectedModelUri = stFile.getUri();
                    PrefsHelper.setModelName(context, stFile.getName());
                }
            }
            catch(Throwable e) {
                // Any failure here, such as a null saved name reaching isEmpty, clears the
                // selection and resets the saved name to the placeholder.
                selectedModelUri = null;
                PrefsHelper.setModelName(context, "...");
            }
            
            return modelUris;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Defaults to 0, which selectModel maps to image labeling.
        detectionModel = getIntent().getIntExtra(DETECTION_MODEL, 0);
        
        Log.d(TAG, "onCreate");
        
        if(savedInstanceState != null) {
            selectedModel = savedInstanceState.getInt("selected_model", OBJECT_DETECTION_INDEX);
            lensFacing = savedInstanceState.getInt("lens_facing", 1);
        }
        
        // Builds a selector right away so the listeners have one even before initializeCamera
        // runs.
        LinkedHashSet<CameraFilter> cameraFilters = new LinkedHashSet<>();
        cameraFilters.add(new LensFacingFilter(lensFacing));
        cameraSelector = new CameraSelector(cameraFilters);
        
        setContentView(R.layout.activity_cxlp_vision_realtime);
        
        previewView = findViewById(R.id.preview_view);
        if(previewView == null) {
            Log.d(TAG, "previewView is null");
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);
        if(graphicOverlay == null) {
            Log.d(TAG, "graphicOverlay is null");
        }
        
        modelSpinner = findViewById(R.id.model_spinner);
        List<String> options = new ArrayList<>();
        options.add(getResources().getString(R.string.model_image_labeling));
        options.add(getResources().getString(R.string.model_object_detection));
        options.add(getResources().getString(R.string.model_text_recognition));
        options.add(getResources().getString(R.string.model_face_detection));
        options.add(getResources().getString(R.string.model_pose_detection));
        // Both custom entries use the same label; the suffixes tell apart position 5, TF
        // classification, and position 6, TF object detection.
        options.add(getResources().getString(R.string.model_tf_custom) + " [I]");
        options.add(getResources().getString(R.string.model_tf_custom) + " [L]");
        
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_style, options);
        
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // attaching data adapter to spinner
        modelSpinner.setAdapter(dataAdapter);
        // Any selection change, including those made by selectModel and by bindAnalysis's
        // fallback, goes to onItemSelected, which rebinds analysis.
        modelSpinner.setOnItemSelectedListener(this);
        
        facingToggle = findViewById(R.id.facing_switch);
        facingToggle.setOnCheckedChangeListener(facingListener);
        flashToggle = findViewById(R.id.flash_switch);
        flashToggle.setOnCheckedChangeListener(flashListener);
        vocalToggle = findViewById(R.id.vocal_switch);
        vocalToggle.setOnCheckedChangeListener(vocalListener);
        
        // The saved flash and vocal states are only read here; initializeCamera applies them by
        // checking the toggles.
        flashEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_flash_enabled), false);
        vocalOutputEnabled = Preferences.isTts(this);
        
        ImageView settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new SettingsClickListener(this));
        
        // The camera is not set up until every manifest permission is granted. Only the missing
        // ones are requested, and onRequestPermissionsResult then continues with initializeCamera.
        if(!hasAllPermissions()) {
            ArrayList<String> permissionsRequired = new ArrayList<>();
            for(String permission : getRequestedPermissions()) {
                if(!hasPermission(this, permission)) {
                    permissionsRequired.add(permission);
                }
            }
            if(!permissionsRequired.isEmpty()) {
                PermissionHelper.request(this, permissionsRequired.toArray(new String[0]), PERMISSION_REQUESTS);
            }
        }
        else {
            initializeCamera();
        }
    }
    
    /**
     * Starts the background model scan, obtains or creates the CameraViewModel, asks once for the
     * camera provider, selects the model requested by the intent and restores the flash and vocal
     * toggles. Failures are only logged, so the activity keeps running without a camera.
     */
    private void initializeCamera() {
        try {
            modelUpdater = new TaskExecutor();
            // Always returns true; errors from the scan are only printed, and selectedModelUri
            // stays as it was.
            modelUpdateTask = new BackgroundTask<Object>() {
                @Override
                public Object call() {
                    try {
                        RealtimeDetectionActivity.loadModelUris(RealtimeDetectionActivity.this);
                    }
                    catch(Throwable e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            };
            modelUpdater.execute(modelUpdateTask);
        }
        catch(Throwable e) {
            AppUtils.logError(this,"CameraXLivePreview", "Model updater error\n");
        }

        try {
            // Rebuilt from lensFacing because that value may have changed since onCreate built the
            // first selector.
            LinkedHashSet<CameraFilter> cameraFilters = new LinkedHashSet<>();
            cameraFilters.add(new LensFacingFilter(lensFacing));
            cameraSelector = new CameraSelector(cameraFilters);
    
            // get or create the CameraViewModel held in this activity's ViewModelStore
            Application application = getApplication();
            CameraViewModel cameraViewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(CameraViewModel.class);
            
            // request the camera provider only once per view model
            if(cameraViewModel.cameraProvider == null) {
                // Creating the MutableLiveData before requesting the provider marks the request as
                // started, so a later call to initializeCamera does not request it again.
                cameraViewModel.cameraProvider = new MutableLiveData<>();
                ListenableFuture<CameraProvider> providerFuture = CameraProvider.getInstance(cameraViewModel.application);
                ProviderFutureListener futureListener = new ProviderFutureListener(cameraViewModel, providerFuture);
                Executor executor = ContextCompat.getMainExecutor(cameraViewModel.application);
                providerFuture.addListener(futureListener, executor);
            }
            // Observes the provider value with this activity as the lifecycle owner.
            cameraViewModel.cameraProvider.observe(this, new ProviderObserver(this));
    
            // Turns the intent code into a spinner position and the accelerator flag.
            selectModel(detectionModel);
    
            // setChecked fires the listener only when the checked state actually changes, which
            // then rebinds and switches the torch.
            if(flashEnabled) {
                flashToggle.setChecked(true);
            }
            if(vocalOutputEnabled) {
                vocalToggle.setChecked(true);
            }
        }
        catch(Throwable e) {
            AppUtils.logError(this,"CameraXLivePreview", "Realtime initialization error\n");
        }
    }
    
    /**
     * Translates a model code into selectedModel and useAccelerator; for example, -12 gives
     * TEXT_RECOGNITION_INDEX with the accelerator and 7 falls back to image labeling without it.
     * It then moves the spinner, which leads to the rebinding.
     */
    public final void selectModel(int detectionModel) {
        // negative values select the accelerated variant of the same model
        switch(detectionModel) {
            case 0:
                selectedModel = IMAGE_LABEL_INDEX;
                useAccelerator = false;
                break;
            case -10:
                selectedModel = IMAGE_LABEL_INDEX;
                useAccelerator = true;
                break;
            case 1:
                selectedModel = OBJECT_DETECTION_INDEX;
                useAccelerator = false;
                break;
            case -11:
                selectedModel = OBJECT_DETECTION_INDEX;
                useAccelerator = true;
                break;
            case 2:
                selectedModel = TEXT_RECOGNITION_INDEX;
                useAccelerator = false;
                break;
            case -12:
                selectedModel = TEXT_RECOGNITION_INDEX;
                useAccelerator = true;
                break;
            case 3:
                selectedModel = FACE_DETECTION_INDEX;
                useAccelerator = false;
                break;
            case -13:
                selectedModel = FACE_DETECTION_INDEX;
                useAccelerator = true;
                break;
            case 4:
                selectedModel = POSE_DETECTION_INDEX;
                useAccelerator = false;
                break;
            case -14:
                selectedModel = POSE_DETECTION_INDEX;
                useAccelerator = true;
                break;
            case 5:
                selectedModel = TF_CLASSIFICATION_INDEX;
                useAccelerator = false;
                break;
            case -15:
                selectedModel = TF_CLASSIFICATION_INDEX;
                useAccelerator = true;
                break;
            case 6:
                selectedModel = TF_OBJECT_DETECTION_INDEX;
                useAccelerator = false;
                break;
            case -16:
                selectedModel = TF_OBJECT_DETECTION_INDEX;
                useAccelerator = true;
                break;
            default:
                selectedModel = IMAGE_LABEL_INDEX;
                useAccelerator = false;
        }
        
        // Keeps setSelection within the entries the adapter actually holds.
        if(selectedModel < modelSpinner.getAdapter().getCount()) {
            modelSpinner.setSelection(selectedModel);
        }
    }
    
    /**
     * Opens SettingsActivity and passes it the launch source and the names of the model files
     * found.
     */
    public final void openSettings() {
        Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
        settingsIntent.putExtra("extra_launch_source", SettingsActivity.LaunchSource.CAMERAX_LIVE_PREVIEW);
        String[] customModels;
        try {
            // When modelUris is still null, keySet throws and the list becomes the single
            // placeholder "...".
            customModels = modelUris.keySet().toArray(new String[0]);
        }
        catch(Throwable e) {
            customModels = new String[] {"..."};
        }
        settingsIntent.putExtra("extra_custom_models", customModels);
        startActivity(settingsIntent);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camerax_preview_prefs, menu);
        return true;
    }
    
    /**
     * Stops the processor so it does not keep working after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(imageProcessor != null) {
            imageProcessor.stop();
        }
    }
    
    /**
     * Synchronized so that rebinds started from different callbacks do not interleave. The
     * position is taken as the model index and analysis is rebuilt for it.
     */
    @Override
    public synchronized void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        selectedModel = pos;
        bindAnalysis();
    
        // The info dialog appears each time a custom TF entry is chosen, after the rebind has been
        // attempted.
        if(selectedModel == TF_CLASSIFICATION_INDEX || selectedModel == TF_OBJECT_DETECTION_INDEX) {
            AppUtils.showInfoDialog(this, "CustomDetectionInfo", null, "Info", getResources().getString(R.string.tf_into));
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        
        // Only the preferences item is handled here; every item still reaches the superclass.
        if(itemId == R.id.realtime_preferences) {
            openSettings();
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Stops the processor and cancels any model scan still running; onResume builds everything
     * again through bindPreview.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        if(imageProcessor != null) {
            imageProcessor.stop();
        }
    
        // Make sure we clean up properly
        if(modelUpdateTask != null) {
            modelUpdateTask.cancel();
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    
    /**
     * Callback received when a permissions request has been completed.
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Camera setup and binding happen only once every requested permission is granted; if any
        // is still denied, nothing starts.
        if(hasAllPermissions()) {
            initializeCamera();
            bindPreview();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the preview, when enabled, and always the analysis use case, so analysis is
        // restored after each pause.
        bindPreview();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so onCreate can restore the model position and lens after recreation.
        bundle.putInt("selected_model", selectedModel);
        bundle.putInt("lens_facing", lensFacing);
    }
    
    /**
     * Returns true when the manifest requests no permissions, since the loop then has nothing to
     * check.
     */
    public final boolean hasAllPermissions() {
        for(String permission : getRequestedPermissions()) {
            if(!hasPermission(this, permission)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Binds a new Preview to the view when the show-preview preference is on (default off) and the
     * provider is available, then always calls bindAnalysis.
     */
    public final void bindPreview() {
        try {
            boolean usePreview = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_show_preview), false);
            if(usePreview) {
                if(cameraProvider != null) {
                    if(previewUseCase != null) {
                        // The old preview is unbound first, so only one preview use case stays
                        // attached to the lifecycle.
                        cameraProvider.unbind(previewUseCase);
                    }
                    
                    previewUseCase = new Preview.Builder().build();
                    previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
                    try {
                        camera = cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase);
                    }
                    catch(Throwable e) {
                        AppUtils.logError(this,"CameraXLivePreview", "Camera provider binding error\n");
                    }
                }
            }
        }
        catch(Throwable e1) {
            AppUtils.logError(this,"CameraXLivePreview", "Unspecified preview binding error\n");
        }
        
        // Runs even when the preview was skipped or failed, so analysis does not depend on the
        // preview setting.
        bindAnalysis();
    }
    
    /**
     * Rebuilds the analysis path: unbinds the previous use case, stops the previous processor,
     * creates one for selectedModel, configures ImageAnalysis from the saved resolution and binds
     * it. Errors are caught, and only shown to the user in debug mode.
     */
    public final void bindAnalysis() {
        try {
            if(cameraProvider == null) {
                return;
            }
            if(analysisUseCase != null) {
                // remove previous instances of the use case
                cameraProvider.unbind(analysisUseCase);
            }
            if(imageProcessor != null) {
                // stop the previous processor if any
                imageProcessor.stop();
            }
            
            // new processor
            try {
                // Each case builds a processor for the selected model with the current
                // useAccelerator value; ML Kit detector options come from AppUtils or preferences.
                switch(selectedModel) {
                    case IMAGE_LABEL_INDEX:
                        imageProcessor = new ImageLabelProcessor(this, ImageLabelerOptions.DEFAULT_OPTIONS, useAccelerator);
                        break;
                    case OBJECT_DETECTION_INDEX:
                        ObjectDetectorOptions objectDetectorOptions = AppUtils.objectDetectorOptions(this);
                        imageProcessor = new ObjectDetectionProcessor(this, objectDetectorOptions, useAccelerator);
                        break;
                    case TEXT_RECOGNITION_INDEX:
                        imageProcessor = new TextRecognitionProcessor(this, useAccelerator);
                        break;
                    case FACE_DETECTION_INDEX:
                        FaceDetectorOptions faceDetectorOptions = AppUtils.faceDetectorOptions(this);
                        imageProcessor = new FaceDetectionProcessor(this, faceDetectorOptions, useAccelerator);
                        break;
                    case POSE_DETECTION_INDEX:
                        imageProcessor = new PoseDetectionProcessor(this, useAccelerator);
                        break;
                    case TF_CLASSIFICATION_INDEX:
                        // Without a model file, the spinner is moved back to image labeling; that
                        // selection change calls bindAnalysis again, which builds the built-in
                        // labeler.
                        if(selectedModelUri == null) {
                            modelSpinner.setSelection(IMAGE_LABEL_INDEX);
                        }
                        else {
                            try {
                                LocalModel localModel = new LocalModel.Builder().setUri(selectedModelUri).build();
                                CustomImageLabelerOptions options = new CustomImageLabelerOptions.Builder(localModel).build();
                                imageProcessor = new ImageLabelProcessor(this, options, useAccelerator);
                            }
                            catch(Throwable e) {
                                AppUtils.showModelLoadError(this);
                                e.printStackTrace();
                            }
                        }
                        break;
                    case TF_OBJECT_DETECTION_INDEX:
                        if(selectedModelUri == null) {
                            modelSpinner.setSelection(IMAGE_LABEL_INDEX);
                        }
                        else {
                            try {
                                LocalModel localModel = new LocalModel.Builder().setUri(selectedModelUri).build();
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                                // Defaults when the preference is unset: single object, with
                                // classification enabled.
                                boolean objectIsMultiple = sharedPreferences.getBoolean(getString(R.string.pref_key_custom_object_multiple), false);
                                boolean objectIsClassifiable = sharedPreferences.getBoolean(getString(R.string.pref_key_custom_object_classifier_enabled), true);
    
                                // STREAM_MODE is the ML Kit detector mode meant for a continuous
                                // sequence of camera frames.
                                CustomObjectDetectorOptions.Builder builder = new CustomObjectDetectorOptions.Builder(localModel).setDetectorMode(CustomObjectDetectorOptions.STREAM_MODE);
                                if(objectIsMultiple) {
                                    builder.enableMultipleObjects();
                                }
                                if(objectIsClassifiable) {
                                    builder.enableClassification();
                                }
    
                                CustomObjectDetectorOptions customObjectDetectorOptions = builder.build();
                                imageProcessor = new ObjectDetectionProcessor(this, customObjectDetectorOptions, useAccelerator);
                            }
                            catch(Throwable e) {
                                AppUtils.showModelLoadError(this);
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        throw new IllegalStateException("Invalid model unit");
                }
            }
            catch(Exception e) {
                // If the processor cannot be created, the error is reported and the method returns
                // before binding, so no analysis use case is bound for this model.
                AppUtils.reportError("Cannot create image processor: " + selectedModel, getApplicationContext(), e, true, Toast.LENGTH_LONG);
                return;
            }
            
            MutableOptions mutableOptions = MutableOptions.create();
            ImageAnalysis.Builder builder = new ImageAnalysis.Builder(mutableOptions);
            
            String targetResolutionKey = getString(R.string.pref_key_camerax_target_resolution);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            Size targetResolution = null;
            try {
                // Example: a saved value of "1280x720" gives a Size of 1280 by 720. A missing key
                // gives null and a malformed value is rejected by parseSize; both are swallowed
                // and the default is kept.
                targetResolution = Size.parseSize(preferences.getString(targetResolutionKey, null));
            }
            catch(Exception e) {
                // missing or malformed resolution: keep the default
            }
            
            if(targetResolution != null) {
                // The saved resolution is stored as an optional-priority option in the builder's
                // config.
                builder.mutableConfig.insertOption(ConfigOptions.TARGET_RESOLUTION, MutableOptions.OPTIONAL_PRIORITY, targetResolution);
            }
            // Mirrors CameraX's rule that a target aspect ratio and a target resolution cannot
            // both be set. If they are, the exception reaches the outer catch and nothing is
            // bound.
            if(builder.mutableConfig.retrieveOption(ConfigOptions.TARGET_ASPECT_RATIO, null) != null
                    && builder.mutableConfig.retrieveOption(ConfigOptions.TARGET_RESOLUTION, null) != null) {
                throw new IllegalArgumentException("Cannot use both setTargetResolution and setTargetAspectRatio on the same config.");
            }
            
            // The use case is built from the finished config, so changes to the preference apply
            // only on the next rebind.
            analysisUseCase = new ImageAnalysis(builder.getUseCaseConfig());
            
            analysisBound = true;
            // Frames go to a FrameAnalyzer bound to this activity, run on the executor from
            // ContextCompat.getMainExecutor.
            analysisUseCase.setAnalyzer(ContextCompat.getMainExecutor(this), new FrameAnalyzer(this));
            
            try {
                // Analysis is bound in its own bindToLifecycle call with the same selector as the
                // preview, and camera now refers to this binding.
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, analysisUseCase);
            }
            catch(Throwable e) {
                AppUtils.logError(this,"CameraXLivePreview", "Camera provider binding error\n");
            }
        }
        catch(Throwable e1) {
            // Outside debug mode, binding failures are dropped silently.
            if(SettingsHelper.isDebugMode(this)) {
                AppUtils.logError(this,"CameraXLivePreview", "Unspecified analysis binding error\n");
                Toast.makeText(this, getResources().getString(R.string.camera_analysis_binder_error), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Reads the permissions declared in this app's manifest. Both a missing list and a lookup
     * failure give an empty array, which hasAllPermissions treats as all granted.
     */
    public final String[] getRequestedPermissions() {
        String[] permissions;
        try {
            permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return permissions != null && permissions.length > 0 ? permissions : new String[0];
        }
        catch(Exception e) {
            return new String[0];
        }
    }
}
