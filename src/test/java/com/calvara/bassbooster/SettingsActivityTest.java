/*
 * Drives SettingsActivity the way a user reaches it, from BassBoosterActivity's menu. It checks
 * what each control writes to the default shared preferences and what it starts or shows. Each
 * test gets a freshly set-up main screen from the main field and opens settings through
 * openSettings. The test then acts on views or menu items and idles the main looper, so posted
 * work has run before the assertions read preferences or dialogs.
 */
package com.calvara.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Built and set up when each test instance is created, so every test starts with the main
     * screen resumed. The dark theme test later pauses and resumes this same controller.
     */
    private final ActivityController<BassBoosterActivity> main =
            Robolectric.buildActivity(BassBoosterActivity.class).setup();

    /** Opens the settings from the main screen's menu, as a user would. */
    static SettingsActivity openSettings(BassBoosterActivity main) {
        // The click only records the intent the menu would start. The next line takes that intent
        // so SettingsActivity is built from it.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Lets work posted during the settings screen's setup run before the caller inspects its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void forceBassBoostIsStoredAndWarnsUntilToldNotTo() {
        SettingsActivity settings = openSettings(main.get());
        CheckBox force = (CheckBox) settings.findViewById(R.id.forceBassBoostCheckBox);
        assertTrue("forced everywhere on a fresh install, as the service reads it", force.isChecked());

        force.performClick();
        // Unticking stores false, opens no dialog and starts a service. Only ticking the box
        // warns.
        assertFalse(prefs.getBoolean("force_bass_boost_everywhere", true));
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(app).getNextStartedService());

        force.performClick();
        assertTrue(prefs.getBoolean("force_bass_boost_everywhere", false));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.forceBassBoostWarning),
                ((TextView) warning.findViewById(R.id.dialogMessage)).getText().toString());
        ((CheckBox) warning.findViewById(R.id.dialogCheckbox)).performClick();
        // The "do not show" box was ticked just before, so confirming stores the flag that
        // suppresses later warnings.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(prefs.getBoolean("do_not_show_warning_for_force_bassboost", false));

        force.performClick();
        force.performClick();
        // After an off/on cycle the latest dialog is still the earlier one, so no new warning
        // opened.
        assertSame(warning, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetMenuStoresEverySettingsResetValue() {
        // Each checked value here differs from what the reset writes, so every assertion below
        // proves an overwrite. commit makes the values visible before settings open.
        prefs.edit().putBoolean("run_in_background", true).putBoolean("KEY_NEVER_GO_GLOBAL", true)
                .putBoolean("force_bass_boost_everywhere", false).putBoolean("auto_start_on_phone_boot", false)
                .putBoolean("compatibility_mode", true).putInt("key_app_theme", 1)
                .putInt("preset_to_set_on_call", 4).commit();
        SettingsActivity settings = openSettings(main.get());
        shadowOf(settings).clickMenuItem(R.id.menu_reset_settings);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("run_in_background", true));
        assertTrue(prefs.getBoolean("force_bass_boost_everywhere", false));
        assertTrue(prefs.getBoolean("auto_start_on_phone_boot", false));
        assertFalse(prefs.getBoolean("KEY_NEVER_GO_GLOBAL", true));
        assertEquals(0, prefs.getInt("key_app_theme", 1));
        // default_preset_to_switch_back_to and preset_to_set_during_call were never stored, so
        // their fallbacks of 1 and 4 would fail. Passing means the reset wrote them.
        assertEquals(0, prefs.getInt("default_preset_to_switch_back_to", 1));
        assertEquals(21, prefs.getInt("preset_to_set_on_call", 4));
        assertEquals(21, prefs.getInt("preset_to_set_during_call", 4));
        // This is the same flag the dark theme test sees cleared once the main screen resumes.
        assertTrue(prefs.getBoolean("customization_update_needed", false));
    }

    @Test
    public void darkThemeChoiceTakesEffectOnTheMainScreen() {
        SettingsActivity settings = openSettings(main.get());
        ((Spinner) settings.findViewById(R.id.themeSpinner)).setSelection(1);
        // The spinner's selection callback arrives through the looper, so the preference holds 1
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("key_app_theme", 0));
        assertTrue(prefs.getBoolean("customization_update_needed", false));

        // Pausing and resuming makes the main screen act on customization_update_needed and clear
        // it. main.get() is read again afterwards rather than reusing the earlier reference.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("customization_update_needed", true));
        BassBoosterActivity recreated = main.get();
        TypedValue isLight = new TypedValue();
        recreated.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, isLight, true);
        // An isLightTheme value of 0 means the dark theme is the one applied.
        assertEquals(0, isLight.data);
        for (SeekBar bar : recreated.bandSeekBars) {
            assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, bar.getLayoutParams().width);
        }
    }

    @Test
    public void buyProOpensTheProVersionsStorePage() {
        SettingsActivity settings = openSettings(main.get());
        settings.findViewById(R.id.buyProButton).performClick();
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calvara.bassboosterpro", store.getDataString());

        // With checkActivities(true), startActivity throws when nothing handles the intent, as on
        // a device with no store app. The test passes only if the settings handle that and do not
        // finish.
        shadowOf(app).checkActivities(true);
        settings.findViewById(R.id.buyProButton).performClick();
        assertFalse("no store app: the settings stay open", settings.isFinishing());
    }
}
