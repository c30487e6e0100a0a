/*
 * Each control is filled from the default shared preferences in onCreate and written back in
 * onPause, so every way of leaving keeps the changes and there is no cancel. The chosen model also
 * goes into two static fields of RealtimeDetectionActivity: modelUris is read, and
 * selectedModelUri is written.
 */
package tk.elrirex.imageanalysistoolset.realtime.config;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.HashMap;

import tk.elrirex.imageanalysistoolset.R;
import tk.elrirex.imageanalysistoolset.realtime.RealtimeDetectionActivity;
import unnamed.PrefsHelper;

/**
 * The settings of the real-time screen, saved when this screen is left: preview, flash at start,
 * analysis resolution, and the custom model with its object options. The models listed are the
 * names the real-time screen found ("extra_custom_models"); picking one of them also makes it the
 * model the custom modes load next.
 */
public class SettingsActivity extends AppCompatActivity {

    /** The screen that opened the settings. */
    public enum LaunchSource {
        CAMERAX_LIVE_PREVIEW
    }

    private CheckBox showPreview;
    private CheckBox flashEnabled;
    private CheckBox objectMultiple;
    private CheckBox objectClassifier;
    private Spinner resolution;
    private Spinner model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtime_settings);
        setTitle(R.string.realtime_settings);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        showPreview = findViewById(R.id.show_preview);
        showPreview.setChecked(preferences.getBoolean(getString(R.string.pref_key_show_preview), false));
        flashEnabled = findViewById(R.id.flash_enabled);
        flashEnabled.setChecked(preferences.getBoolean(getString(R.string.pref_key_flash_enabled), false));
        objectMultiple = findViewById(R.id.custom_object_multiple);
        objectMultiple.setChecked(preferences.getBoolean(getString(R.string.pref_key_custom_object_multiple), false));
        objectClassifier = findViewById(R.id.custom_object_classifier);
        // With nothing saved, the classifier box starts checked and the other three start
        // unchecked.
        objectClassifier.setChecked(preferences.getBoolean(getString(R.string.pref_key_custom_object_classifier_enabled), true));

        // the first entry is the camera's default: no saved resolution
        resolution = findViewById(R.id.target_resolution);
        String[] sizes = getResources().getStringArray(R.array.pref_target_resolutions);
        // The saved text is looked up in R.array.pref_target_resolutions, so the spinner's entries
        // must keep that array's order. A missing key reads as "" and a value no longer listed
        // also gives indexOf -1, which Math.max turns into 0, the camera default. A saved value
        // equal to the third entry selects position 2.
        resolution.setSelection(Math.max(0, Arrays.asList(sizes).indexOf(preferences.getString(getString(R.string.pref_key_camerax_target_resolution), ""))));

        String[] models = getIntent().getStringArrayExtra("extra_custom_models");
        // Without the extra, the spinner gets a single placeholder entry, so getSelectedItem in
        // onPause still returns a String.
        if (models == null) {
            models = new String[] {"..."};
        }
        model = findViewById(R.id.custom_model);
        model.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, models));
        // If the stored model name is not in the list, the first entry is selected. Leaving the
        // screen then saves that entry if it is a found model, so just opening and closing the
        // screen can change the model.
        model.setSelection(Math.max(0, Arrays.asList(models).indexOf(PrefsHelper.getModelName(this))));
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(getString(R.string.pref_key_show_preview), showPreview.isChecked());
        editor.putBoolean(getString(R.string.pref_key_flash_enabled), flashEnabled.isChecked());
        editor.putBoolean(getString(R.string.pref_key_custom_object_multiple), objectMultiple.isChecked());
        editor.putBoolean(getString(R.string.pref_key_custom_object_classifier_enabled), objectClassifier.isChecked());
        String resolutionKey = getString(R.string.pref_key_camerax_target_resolution);
        // Position 0 removes the key rather than saving text. onCreate then reads "" and maps it
        // back to position 0.
        if (resolution.getSelectedItemPosition() > 0) {
            editor.putString(resolutionKey, (String) resolution.getSelectedItem());
        } else {
            editor.remove(resolutionKey);
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();

        // "..." (no model found) is never saved over a chosen model
        String name = (String) model.getSelectedItem();
        HashMap<String, Uri> found = RealtimeDetectionActivity.modelUris;
        // The map may not have been filled yet. A name that is not one of its keys leaves both the
        // stored name and selectedModelUri as they were.
        if (found != null && found.containsKey(name)) {
            PrefsHelper.setModelName(this, name);
            RealtimeDetectionActivity.selectedModelUri = found.get(name);
        }
    }
}
