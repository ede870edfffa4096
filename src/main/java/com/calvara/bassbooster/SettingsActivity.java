/*
 * Settings screen that mirrors default SharedPreferences keys in checkboxes and spinners and
 * writes each change back at once through one shared editor. onCreate fills the spinners, loads
 * stored values and sets enabled and visible states before attaching listeners, so restoring the
 * checkboxes writes nothing back. Spinners, however, report their selection to onItemSelected once
 * they are laid out. A checkbox change may first request a runtime permission, with
 * onRequestPermissionsResult completing it, and every checkbox change ends by sending a foreground
 * start to BassBoosterService. Spinner selections only store positions.
 */
package com.calvara.bassbooster;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity
            implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    private SharedPreferences prefs = null;
    /**
     * Created once in onCreate and reused. Every write chains put with apply, so prefs reads see
     * the new value at once while the disk write happens in the background.
     */
    private SharedPreferences.Editor editor = null;

    private CheckBox processCheckBox = null,
             startOnBootCheckBox = null,
             autoDetectCheckBox = null,
             forceBassBoostCheckBox = null,
             ifNothingDetectedCheckBox = null,
             onCallPresetCheckBox = null,
             duringCallPresetCheckBox = null,
             visualizerCheckBox = null,
             neverAttachOnGlobalCheckBox = null;

    private Spinner  themeSpinner = null,
             defaultPresetSpinner = null,
             onCallPresetSpinner = null,
             duringCallPresetSpinner = null;

    private Button buyProButton = null;

    private Resources resources = null;

    /**
     * Counts theme spinner callbacks so the first one, delivered when the spinner first shows its
     * stored selection, is not sent to analytics.
     */
    private int themeChangeCount = 0;

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        resources = getResources();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        BassBoosterApplication.tracker.trackScreen("SettingsActivity");

        processCheckBox = (CheckBox) findViewById(R.id.processCheckBox);
        forceBassBoostCheckBox = (CheckBox) findViewById(R.id.forceBassBoostCheckBox);
        startOnBootCheckBox = (CheckBox) findViewById(R.id.startOnBootCheckBox);
        autoDetectCheckBox = (CheckBox) findViewById(R.id.autoDetectCheckBox);
        ifNothingDetectedCheckBox = (CheckBox) findViewById(R.id.ifNothingDetectedCheckBox);
        onCallPresetCheckBox = (CheckBox) findViewById(R.id.onCallPresetCheckBox);
        duringCallPresetCheckBox = (CheckBox) findViewById(R.id.duringCallPresetCheckBox);
        visualizerCheckBox = (CheckBox) findViewById(R.id.checkbox_visualizer);
        neverAttachOnGlobalCheckBox = (CheckBox) findViewById(R.id.checkbox_never_attach_on_global);
        defaultPresetSpinner = (Spinner) findViewById(R.id.defaultPresetSpinner);
        onCallPresetSpinner = (Spinner) findViewById(R.id.onCallPresetSpinner);
        duringCallPresetSpinner = (Spinner) findViewById(R.id.duringCallPresetSpinner);
        themeSpinner = (Spinner) findViewById(R.id.themeSpinner);
        buyProButton = (Button) findViewById(R.id.buyProButton);

        // Spinner positions 0 to presetNames.length - 1 are these built-in presets; custom presets
        // follow in saved order.
        final String[] presetNames = resources.getStringArray(R.array.preset_array);

        // Wrapped in an ArrayList because the list from Arrays.asList cannot grow, and adapter.add
        // below needs to append.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(presetNames)));

        // Custom preset i + 1 takes its title from equalizer_custom_values_key<i+1>_name. With two
        // saved presets, equalizer_custom_values_key1_name and equalizer_custom_values_key2_name
        // are read, falling back to Custom Preset #1 and Custom Preset #2.
        final int numCustomPresets = prefs.getInt("number_of_saved_custom_presets", 0);
        for (int i = 0; i < numCustomPresets; i++) {
            final String presetName = prefs.getString("equalizer_custom_values_key" +
                    String.valueOf(i + 1) + "_name", "Custom Preset #" + String.valueOf(i + 1));
            adapter.add(presetName);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // All three preset spinners share one adapter, so they always list the same entries at the
        // same positions.
        defaultPresetSpinner.setAdapter(adapter);
        onCallPresetSpinner.setAdapter(adapter);
        duringCallPresetSpinner.setAdapter(adapter);

        final String[] themes = resources.getStringArray(R.array.themes_array);
        // The theme spinner position is stored as key_app_theme, and BassBoosterActivity treats
        // the value 1 as dark.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, themes);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        themeSpinner.setAdapter(adapter);

        // Runs before the listeners below are attached, so setChecked here neither stores values
        // nor starts the service.
        loadPreferences();
        updateControlsState();

        processCheckBox.setOnCheckedChangeListener(this);
        forceBassBoostCheckBox.setOnCheckedChangeListener(this);
        startOnBootCheckBox.setOnCheckedChangeListener(this);
        autoDetectCheckBox.setOnCheckedChangeListener(this);
        ifNothingDetectedCheckBox.setOnCheckedChangeListener(this);
        onCallPresetCheckBox.setOnCheckedChangeListener(this);
        duringCallPresetCheckBox.setOnCheckedChangeListener(this);
        visualizerCheckBox.setOnCheckedChangeListener(this);
        neverAttachOnGlobalCheckBox.setOnCheckedChangeListener(this);
        defaultPresetSpinner.setOnItemSelectedListener(this);
        onCallPresetSpinner.setOnItemSelectedListener(this);
        duringCallPresetSpinner.setOnItemSelectedListener(this);
        themeSpinner.setOnItemSelectedListener(this);

        buyProButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                BassBoosterApplication.trackEvent("UI - Settings", "settings_buy");
                EqualizerPresets.openStorePage("com.calvara.bassboosterpro", SettingsActivity.this);
            }
        });

        ((Button) findViewById(R.id.button_compatibility)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, AudioSessionActivity.class));
            }
        });
    }

    /**
     * Shows a warning whose checkbox silences it for good. messageId chooses which do_not_show key
     * the box writes, and callers check that same key before calling.
     */
    private void showInfoDialog(final int messageId) {

        View dialogCheckbox = View.inflate(this, R.layout.dialog_checkbox, null);

        ((TextView) dialogCheckbox.findViewById(R.id.dialogMessage)).setText(messageId);

        ((CheckBox) dialogCheckbox.findViewById(R.id.dialogCheckbox)).
                setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Any message other than onCallWarning and forceBassBoostWarning, such as
                        // runInBackgroundWarning, maps to this key. Unticking the box writes
                        // false, so the warning comes back.
                        String key = "do_not_show_warning_for_background_process";

                        switch (messageId) {
                            case R.string.onCallWarning:
                                key = "do_not_show_warning_for_on_call";
                                break;
                            case R.string.forceBassBoostWarning:
                                key = "do_not_show_warning_for_force_bassboost";
                                break;
                        }

                        editor.putBoolean(key, isChecked).apply();
                    }
                });

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.important);
        builder.setIcon(R.drawable.ic_warning_white_24dp);
        builder.setView(dialogCheckbox);
        builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /* Loads application preferences and updates the UI */
    private void loadPreferences() {
        // These defaults must match the ones read elsewhere: auto_start_on_phone_boot defaults to
        // true, as in BassBoosterBroadcastReceiver, and run_in_background to false. When called
        // from onResume the listeners are attached, so a box whose state differs from the stored
        // value fires onCheckedChanged, which stores that same value.
        processCheckBox.setChecked(prefs.getBoolean("run_in_background", false));
        forceBassBoostCheckBox.setChecked(prefs.getBoolean("force_bass_boost_everywhere", true));
        startOnBootCheckBox.setChecked(prefs.getBoolean("auto_start_on_phone_boot", true));
        autoDetectCheckBox.setChecked(prefs.getBoolean("auto_detect_current_preset", false));
        ifNothingDetectedCheckBox.setChecked(
                prefs.getBoolean("if_no_preset_could_be_detected_then_switch_back", false));
        onCallPresetCheckBox.setChecked(prefs.getBoolean("change_eq_preset_on_call", false));
        duringCallPresetCheckBox.setChecked(prefs.getBoolean("change_eq_preset_during_call", false));
        visualizerCheckBox.setChecked(prefs.getBoolean("show_visualizer", false));
        neverAttachOnGlobalCheckBox.setChecked(prefs.getBoolean("KEY_NEVER_GO_GLOBAL", false));

        themeSpinner.setSelection(prefs.getInt("key_app_theme", 0));

        defaultPresetSpinner.setSelection(prefs.getInt("default_preset_to_switch_back_to", 0));
        // Both call preset spinners default to index 21, the same position the reset menu
        // restores.
        onCallPresetSpinner.setSelection(prefs.getInt("preset_to_set_on_call", 21));
        duringCallPresetSpinner.setSelection(prefs.getInt("preset_to_set_during_call", 21));
    }

    /* Disables unavailable options and shows or hides controls depending on compatibility mode */
    private void updateControlsState() {
        // These controls are disabled on every call, whatever their stored values; those values
        // are still loaded and shown.
        autoDetectCheckBox.setEnabled(false);
        ifNothingDetectedCheckBox.setEnabled(false);

        defaultPresetSpinner.setEnabled(false);
        onCallPresetCheckBox.setEnabled(false);
        duringCallPresetCheckBox.setEnabled(false);
        onCallPresetSpinner.setEnabled(false);
        duringCallPresetSpinner.setEnabled(false);
        
        visualizerCheckBox.setEnabled(false);

        // In compatibility mode the call options are hidden and the never-attach-on-global box is
        // shown. The early return keeps the last line from hiding that box again; without the
        // mode, only that box is hidden.
        if (prefs.getBoolean("compatibility_mode", false)) {
            // hide on call settings when compatibility mode is on
            onCallPresetCheckBox.setVisibility(View.GONE);
            onCallPresetSpinner.setVisibility(View.GONE);

            duringCallPresetCheckBox.setVisibility(View.GONE);
            duringCallPresetSpinner.setVisibility(View.GONE);

            neverAttachOnGlobalCheckBox.setVisibility(View.VISIBLE);
            return;
        }

        neverAttachOnGlobalCheckBox.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton cButton, boolean isChecked) {
        switch (cButton.getId()) {
            case R.id.processCheckBox:
                // Compares with the stored value before writing, so the event fires only on a real
                // change. A box re-synced from preferences in onResume carries the stored value
                // and is not counted.
                if (prefs.getBoolean("run_in_background", false) != isChecked) {
                    BassBoosterApplication.trackEvent("UI - Settings", "settings_update_" +
                            (isChecked ? "enabled" : "disabled"));
                }

                editor.putBoolean("run_in_background", isChecked).apply();

                // This warning is shown on both ticking and unticking; the other warnings require
                // isChecked.
                if (!prefs.getBoolean("do_not_show_warning_for_background_process", false)) {
                    showInfoDialog(R.string.runInBackgroundWarning);
                }
                break;

            case R.id.forceBassBoostCheckBox:
                if (prefs.getBoolean("force_bass_boost_everywhere", true) != isChecked) {
                    BassBoosterApplication.trackEvent("UI - Settings", "settings_force_" +
                            (isChecked ? "enabled" : "disabled"));
                }

                editor.putBoolean("force_bass_boost_everywhere", isChecked).apply();

                if (isChecked && !prefs.getBoolean("do_not_show_warning_for_force_bassboost", false)) {
                    showInfoDialog(R.string.forceBassBoostWarning);
                }
                break;

            case R.id.startOnBootCheckBox:
                editor.putBoolean("auto_start_on_phone_boot", isChecked).apply();
                break;

            case R.id.autoDetectCheckBox:
                // Without the permission nothing is stored, and the box stays ticked until
                // onRequestPermissionsResult with code 1 sets both the box and the preference.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isChecked) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {

                        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                1);
                        // break leaves only the switch, so the service start and
                        // updateControlsState below still run.
                        break;
                    }
                }

                editor.putBoolean("auto_detect_current_preset", isChecked).apply();
                break;

            case R.id.ifNothingDetectedCheckBox:
                editor.putBoolean("if_no_preset_could_be_detected_then_switch_back", isChecked).apply();
                break;

            case R.id.onCallPresetCheckBox:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isChecked) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                                                        PackageManager.PERMISSION_GRANTED) {

                        // Request code 3 has no case in onRequestPermissionsResult, so after
                        // granting, the user must tick the box again to store true.
                        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.READ_PHONE_STATE
                                    },
                                3);

                        // Unticking re-enters onCheckedChanged with isChecked false. That inner
                        // call stores false, starts the service and refreshes the controls, and
                        // then this outer call starts the service again.
                        onCallPresetCheckBox.setChecked(false);
                        break;
                    }
                }

                editor.putBoolean("change_eq_preset_on_call", isChecked).apply();

                if (isChecked && !prefs.getBoolean("do_not_show_warning_for_on_call", false)) {
                    showInfoDialog(R.string.onCallWarning);
                }
                break;

            case R.id.duringCallPresetCheckBox:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isChecked) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                                                        PackageManager.PERMISSION_GRANTED) {
                        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{ 
                                        Manifest.permission.READ_PHONE_STATE
                                    },
                                3);

                        duringCallPresetCheckBox.setChecked(false);
                        break;
                    }
                }

                editor.putBoolean("change_eq_preset_during_call", isChecked).apply();

                // Shares the on-call warning, and its do_not_show key, with onCallPresetCheckBox.
                if (isChecked && !prefs.getBoolean("do_not_show_warning_for_on_call", false)) {
                    showInfoDialog(R.string.onCallWarning);
                }
                break;

            case R.id.checkbox_visualizer:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isChecked) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED) {

                        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.RECORD_AUDIO
                                }, 2);
                        break;
                    }
                }

                // customization_update_needed is raised with show_visualizer; the theme spinner
                // and the reset menu raise it too.
                editor.putBoolean("show_visualizer", isChecked).putBoolean(
                        "customization_update_needed", true).apply();
                break;

            case R.id.checkbox_never_attach_on_global:
                editor.putBoolean("KEY_NEVER_GO_GLOBAL", isChecked).apply();
                break;
        }

        // Sent after every checkbox change, including one that stopped at a permission request.
        ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), BassBoosterService.class));
        updateControlsState();
    }

    /**
     * Positions are stored as they are, so a preset index points into the combined list built in
     * onCreate: built-in presets first, then custom ones.
     */
    @Override
    public void onItemSelected(AdapterView<?> parentSpinner, View viewSpinner, int position,
                               long idSpinner) {
        switch (parentSpinner.getId()) {
            case R.id.defaultPresetSpinner:
                editor.putInt("default_preset_to_switch_back_to", position).apply();
                break;

            case R.id.onCallPresetSpinner:
                editor.putInt("preset_to_set_on_call", position).apply();
                break;

            case R.id.duringCallPresetSpinner:
                editor.putInt("preset_to_set_during_call", position).apply();
                break;

            case R.id.themeSpinner:
                // Both values go in one apply, so the theme never changes without the flag being
                // set.
                editor.putBoolean("customization_update_needed", true).putInt("key_app_theme",
                        position).apply();

                final String[] themes = resources.getStringArray(R.array.themes_array);

                themeChangeCount++;
                // themeChangeCount starts at 0, so the first callback raises it to 1 and is
                // skipped. Later callbacks are tracked when the position names an entry of
                // themes_array.
                if (themeChangeCount >= 2 && position < themes.length) {
                    BassBoosterApplication.trackEventWithLabel("UI - Settings", "settings_theme",
                            themes[position]);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentSpinner) {
        // do nothing
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only codes 1 and 2 are handled; a result for code 3 does nothing here.
        switch (requestCode) {
            case 1: // auto detect
                // An empty grantResults, as when the request is cancelled, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The box is normally still ticked from the request, so setChecked(true) fires
                    // no listener, and the preference is written here directly.
                    autoDetectCheckBox.setChecked(true);
                    editor.putBoolean("auto_detect_current_preset", true).apply();
                }
                else {
                    // Unticking fires onCheckedChanged with false, which also stores false and
                    // starts the service before the write below.
                    autoDetectCheckBox.setChecked(false);
                    editor.putBoolean("auto_detect_current_preset", false).apply();
                }
                break;
            case 2: // visualizer
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    visualizerCheckBox.setChecked(true);
                    editor.putBoolean("show_visualizer", true).putBoolean(
                            "customization_update_needed", true).apply();
                }
                else {
                    visualizerCheckBox.setChecked(false);
                    editor.putBoolean("show_visualizer", false).apply();
                }
                break;
        } 
    }

    @Override
    protected void onResume() {
        // Re-reads preferences and recomputes control states on every return to this screen.
        loadPreferences();
        updateControlsState();
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.menu_reset_settings:
                BassBoosterApplication.trackEvent("UI - Settings", "settings_reset");

                // Each setChecked that changes a box runs onCheckedChanged, which stores the new
                // value and starts the service; a box already at its value writes nothing.
                // Spinner resets reach preferences through onItemSelected.
                processCheckBox.setChecked(false);
                forceBassBoostCheckBox.setChecked(true);
                startOnBootCheckBox.setChecked(true);
                autoDetectCheckBox.setChecked(false);

                ifNothingDetectedCheckBox.setChecked(false);
                defaultPresetSpinner.setSelection(0);
                onCallPresetCheckBox.setChecked(false);
                // 21 matches the default read in loadPreferences.
                onCallPresetSpinner.setSelection(21);
                duringCallPresetCheckBox.setChecked(false);
                duringCallPresetSpinner.setSelection(21);

                visualizerCheckBox.setChecked(false);
                neverAttachOnGlobalCheckBox.setChecked(false);
                // Position 0 is stored through onItemSelected, which also raises
                // customization_update_needed, and the theme analytics counter ticks again.
                themeSpinner.setSelection(0);

                editor.putBoolean("customization_update_needed", true).apply();
                editor.apply();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
