/*
 * Shows the bass boost and equalizer controls, writes every change to the default
 * SharedPreferences and starts BassBoosterService, which re-reads those values and applies them.
 * onCreate first learns the band count from a short-lived Equalizer, then restores the checkboxes,
 * bars and preset spinner from preferences before attaching listeners, so restoring does not count
 * as an edit. Choosing a preset, resetting, saving a custom preset and dragging a band bar all end
 * in showLevels, which moves the bars, stores the levels together with the preset position and
 * starts the service again. The showingLevels flag stops those programmatic bar moves from coming
 * back through onProgressChanged as new edits.
 */
package com.calvara.bassbooster;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The equalizer screen. Every change is stored under the keys BassBoosterService reads, then the
 * service is started, which applies it. Band bars span -1500 to 1500 millibels; as many are shown
 * as the device's equalizer has bands. Subclasses add what is drawn around it.
 */
public abstract class AbstractBassBoosterActivity extends android.support.v7.app.AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Set at the start of onCreate, before the theme and views need it; null until then.
     */
    protected SharedPreferences prefs = null;
    protected Resources resources = null;
    /**
     * Holds all six bars in band order, hidden ones included, so index i always matches the key
     * suffix i used for stored levels.
     */
    protected List<SeekBar> bandSeekBars = new ArrayList<>();

    private CheckBox bassBoostCheckBox = null;
    private SeekBar bassBoostSeekBar = null;
    private Spinner presetSpinner = null;
    private ArrayAdapter<String> presetAdapter = null;
    private EqualizerLevels equalizerLevels = null;
    /**
     * Kept at 5 when the device equalizer cannot be created; it sets which bars are visible and
     * how many levels EqualizerLevels returns.
     */
    private int numberOfBands = 5;
    /**
     * Set while the bars are moved to a preset's levels, so those moves are not taken as the
     * user's own levels.
     */
    private boolean showingLevels = false;

    /**
     * Runs on every resume, after a possible recreate and before refreshSessionState.
     */
    protected abstract void updateUi();

    protected abstract void refreshSessionState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because the theme has to be set before any views are
        // inflated.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // key_app_theme is the settings' theme spinner position, and 1 is the dark theme.
        setTheme(prefs.getInt("key_app_theme", 0) == 1 ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        resources = getResources();
        equalizerLevels = new EqualizerLevels(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Priority 0 on session 0, created only to read the band count and released straight away
        // so it does not hold the effect. A RuntimeException from an unsupported effect leaves the
        // default of 5 bands.
        try {
            Equalizer equalizer = new Equalizer(0, 0);
            numberOfBands = equalizer.getNumberOfBands();
            equalizer.release();
        } catch (RuntimeException e) {
            Log.e("BassBoosterActivity", "Equalizer band count unavailable : " + e);
        }

        bassBoostCheckBox = (CheckBox) findViewById(R.id.bassBoostCheckBox);
        bassBoostCheckBox.setChecked(prefs.getBoolean("bassboost_enabled_key", false));
        bassBoostCheckBox.setOnCheckedChangeListener(this);
        bassBoostSeekBar = (SeekBar) findViewById(R.id.bassBoostSeekBar);
        bassBoostSeekBar.setProgress(prefs.getInt("bassboost_strength_key", 800));
        bassBoostSeekBar.setOnSeekBarChangeListener(this);
        CheckBox equalizerCheckBox = (CheckBox) findViewById(R.id.equalizerCheckBox);
        equalizerCheckBox.setChecked(prefs.getBoolean("equalizer_enabled_key", false));
        equalizerCheckBox.setOnCheckedChangeListener(this);

        // The layout always has six bars. Progress is the level plus 1500, so a stored level of
        // -400 shows as 1100. Progress is restored before the listener is attached, so no save or
        // service start happens here.
        int[] bandIds = {R.id.band0, R.id.band1, R.id.band2, R.id.band3, R.id.band4, R.id.band5};
        for (int i = 0; i < bandIds.length; i++) {
            SeekBar bandSeekBar = (SeekBar) findViewById(bandIds[i]);
            bandSeekBar.setProgress(prefs.getInt("equalizer_value_key" + i, 0) + 1500);
            bandSeekBar.setVisibility(i < numberOfBands ? View.VISIBLE : View.GONE);
            bandSeekBar.setOnSeekBarChangeListener(this);
            bandSeekBars.add(bandSeekBar);
        }

        // Built-in presets, then the saved custom ones, at the positions the service reads.
        presetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.preset_array))));
        // The count is read again on each pass; names fall back to "Custom Preset #n" through
        // customPresetName.
        for (int n = 1; n <= prefs.getInt("number_of_saved_custom_presets", 0); n++) {
            presetAdapter.add(customPresetName(n));
        }
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner = (Spinner) findViewById(R.id.presetSpinner);
        presetSpinner.setAdapter(presetAdapter);
        // The spinner still reports this selection later, which onItemSelected ignores because it
        // equals the stored preset.
        presetSpinner.setSelection(prefs.getInt("equalizer_selected_preset_key", 0));
        presetSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before recreate so the new instance does not recreate again; this
        // instance still runs updateUi and refreshSessionState.
        if (prefs.getBoolean("customization_update_needed", false)) {
            prefs.edit().putBoolean("customization_update_needed", false).apply();
            recreate();
        }
        updateUi();
        refreshSessionState();
    }

    private String customPresetName(int n) {
        return prefs.getString("equalizer_custom_values_key" + n + "_name", "Custom Preset #" + n);
    }

    /**
     * The intent carries no extras, so the service can apply only what was written to preferences
     * before this call.
     */
    private void startService() {
        ContextCompat.startForegroundService(this, new Intent(this, BassBoosterService.class));
    }

    /**
     * Moves the bars to the levels (none leaves them as they are), stores them with the preset and
     * has the service apply them.
     */
    private void showLevels(int preset, List<Integer> levels) {
        // The new position is stored before setSelection below, so the spinner's callback finds it
        // equal to the stored key and does not call showLevels again.
        SharedPreferences.Editor editor = prefs.edit().putInt("equalizer_selected_preset_key", preset);
        showingLevels = true;
        // With null levels the loop is skipped and only the preset position is stored.
        for (int i = 0; levels != null && i < levels.size(); i++) {
            bandSeekBars.get(i).setProgress(levels.get(i) + 1500);
            editor.putInt("equalizer_value_key" + i, levels.get(i));
        }
        showingLevels = false;
        editor.apply();
        presetSpinner.setSelection(preset);
        startService();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only the two checkboxes use this listener, so any button other than the bass boost box
        // is taken as the equalizer box.
        prefs.edit().putBoolean(button == bassBoostCheckBox ? "bassboost_enabled_key"
                : "equalizer_enabled_key", isChecked).apply();
        startService();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The bass boost strength is stored as the raw progress, so a progress of 600 becomes
        // strength 600.
        if (seekBar == bassBoostSeekBar) {
            prefs.edit().putInt("bassboost_strength_key", progress).apply();
            // Every bar, visible or not, is copied to the unnumbered custom keys. Preset 3 is then
            // shown from those keys, and because showingLevels is set while the bars move, no
            // further saves are triggered. A bar at 2250 is stored as 750.
            startService();
        } else if (!showingLevels) {
            // The bars' levels become the user's own preset 3, which EqualizerLevels reads back.
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < bandSeekBars.size(); i++) {
                editor.putInt("equalizer_custom_values_key" + i, bandSeekBars.get(i).getProgress() - 1500);
            }
            editor.apply();
            showLevels(3, equalizerLevels.getLevels(3, numberOfBands));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner also reports the selection it was given, which is stored already.
        if (position != prefs.getInt("equalizer_selected_preset_key", 0)) {
            // For example, choosing position 5 while 0 is stored loads preset 5's levels for
            // numberOfBands bands and stores 5.
            showLevels(position, equalizerLevels.getLevels(position, numberOfBands));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reset_eq:
                // Six zero levels put every bar at 1500 and select preset 0.
                showLevels(0, Collections.nCopies(bandSeekBars.size(), 0));
                return true;

            case R.id.menu_save_to_custom:
                // Declared final so the dialog's click listener can read the typed name.
                final EditText nameInput = new EditText(this);
                nameInput.setHint(R.string.presetName);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.saveToCustom)
                        .setView(nameInput)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                saveCustomPreset(nameInput.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the bars' levels as custom preset n, which lists at position 21 + n, and selects it.
     * An empty name stores none, so every list shows "Custom Preset #n".
     */
    private void saveCustomPreset(String name) {
        // The next free number: after one save n is 2, its levels go under
        // equalizer_custom_values_key2_band0 and the following bands, and it lists at position 23.
        int n = prefs.getInt("number_of_saved_custom_presets", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit().putInt("number_of_saved_custom_presets", n);
        for (int i = 0; i < bandSeekBars.size(); i++) {
            editor.putInt("equalizer_custom_values_key" + n + "_band" + i, bandSeekBars.get(i).getProgress() - 1500);
        }
        if (!name.isEmpty()) {
            editor.putString("equalizer_custom_values_key" + n + "_name", name);
        }
        editor.apply();
        // Added to the adapter before showLevels, so position 21 + n exists when setSelection
        // runs.
        presetAdapter.add(customPresetName(n));
        showLevels(21 + n, equalizerLevels.getLevels(21 + n, numberOfBands));
    }
}
