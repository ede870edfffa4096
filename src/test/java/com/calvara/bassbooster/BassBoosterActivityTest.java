/*
 * Drives a BassBoosterActivity under Robolectric. For effect checks, the last service start the
 * screen made is run on a fresh service, whose effects are then read. The controller is set up in
 * the field initializer, so each test begins with a new resumed activity and the shared default
 * preferences.
 */
package com.calvara.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BassBoosterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ActivityController<BassBoosterActivity> controller =
            Robolectric.buildActivity(BassBoosterActivity.class).setup();
    private final BassBoosterActivity activity = controller.get();

    /** Plays the system: runs the service that the screen started last, as Android would. */
    private BassBoosterService runStartedService() {
        // Only the last start is kept. The screen's starts carry no extras, so the service works
        // from the preferences alone and earlier starts would give the same result.
        Intent intent = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            intent = next;
        }
        return BassBoosterServiceTest.startService(intent);
    }

    private SeekBar band(int i) {
        return activity.bandSeekBars.get(i);
    }

    /**
     * Idling lets the spinner's selection callback run before the test checks anything.
     */
    private void choosePreset(int position) {
        ((Spinner) activity.findViewById(R.id.presetSpinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bassBoostSwitchAndStrengthReachTheService() {
        ((CheckBox) activity.findViewById(R.id.bassBoostCheckBox)).performClick();
        ((SeekBar) activity.findViewById(R.id.bassBoostSeekBar)).setProgress(600);

        // A progress of 600 is expected to arrive as rounded strength 600.
        BassBoost bassBoost = BassBoosterServiceTest.effect(runStartedService(), "bassBoost");
        assertTrue(bassBoost.getEnabled());
        assertEquals(600, bassBoost.getRoundedStrength());
    }

    @Test
    public void movingABandBarMakesTheUsersOwnPresetAndReachesTheEqualizer() {
        ((CheckBox) activity.findViewById(R.id.equalizerCheckBox)).performClick();
        SeekBar bar = band(1);
        long now = SystemClock.uptimeMillis();
        // The bars are vertical, so a touch a quarter of the way down gives progress max minus max
        // times 0.25. With the 0 to 3000 range that is 2250, a level of 750; the 700 to 800 window
        // allows for rounding.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                bar.getWidth() / 2f, bar.getHeight() / 4f, 0));
        shadowOf(Looper.getMainLooper()).idle();

        int level = bar.getProgress() - 1500;
        assertTrue("level " + level, level > 700 && level < 800);
        assertEquals(level, prefs.getInt("equalizer_value_key1", 0));
        // The level must be stored both as the current band value and as the user's own preset 3.
        assertEquals(level, prefs.getInt("equalizer_custom_values_key1", 0));
        assertEquals(3, prefs.getInt("equalizer_selected_preset_key", 0));
        assertEquals(3, ((Spinner) activity.findViewById(R.id.presetSpinner)).getSelectedItemPosition());
        Equalizer equalizer = BassBoosterServiceTest.effect(runStartedService(), "equalizer");
        assertEquals(level, equalizer.getBandLevel((short) 1));
    }

    @Test
    public void choosingAPresetMovesTheBarsForTheDevicesBandCount() {
        // Moving a bar first stores preset 3, so choosing 5 differs from the stored value and is
        // not ignored.
        band(0).setProgress(1700);
        choosePreset(5);
        for (int i = 0; i < 5; i++) {
            // The default of 1 makes a missing key fail instead of matching a level of 0.
            assertEquals(EqualizerPresets.PRESET_5_BANDS5[i] + 1500, band(i).getProgress());
            assertEquals(EqualizerPresets.PRESET_5_BANDS5[i], prefs.getInt("equalizer_value_key" + i, 1));
        }
        // The test device reports five bands, so the sixth bar is hidden.
        assertEquals(View.GONE, band(5).getVisibility());
        assertEquals(5, prefs.getInt("equalizer_selected_preset_key", 0));

        choosePreset(0);
        assertEquals(EqualizerPresets.PRESET_5_BANDS5[0] + 1500, band(0).getProgress());
        assertEquals(0, prefs.getInt("equalizer_selected_preset_key", -1));
    }

    @Test
    @Config(instrumentedPackages = "com.calvara.bassbooster") // its System.currentTimeMillis follows the test clock
    public void resetFlattensTheBandsAndShowsTheInterstitialOnlyOnceAnHour() {
        // The fixed clock combines with the Config above. In this test, a reset 16 s after
        // choosing a preset records no ad time, a reset 5 s later records one, and a reset after
        // another pause, resume and 21 s leaves that time unchanged.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        controller.pause().resume();
        choosePreset(5);
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS);
        shadowOf(activity).clickMenuItem(R.id.menu_reset_eq);
        for (int i = 0; i < 5; i++) {
            assertEquals(1500, band(i).getProgress());
            assertEquals(0, prefs.getInt("equalizer_value_key" + i, 1));
        }
        assertEquals(0, prefs.getInt("equalizer_selected_preset_key", -1));
        assertEquals(0, prefs.getLong("KEY_AD_LAST_SHOWN", 0));

        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        shadowOf(activity).clickMenuItem(R.id.menu_reset_eq);
        long shown = prefs.getLong("KEY_AD_LAST_SHOWN", 0);
        assertTrue(shown > 0);

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(21, TimeUnit.SECONDS);
        shadowOf(activity).clickMenuItem(R.id.menu_reset_eq);
        assertEquals(shown, prefs.getLong("KEY_AD_LAST_SHOWN", 0));
    }

    private void saveAs(String name) {
        shadowOf(activity).clickMenuItem(R.id.menu_save_to_custom);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's EditText has no id, so it is found by walking the view tree depth first.
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void savedCustomPresetsListByNameAndGiveBackTheirLevels() {
        choosePreset(5);
        saveAs("Mine");
        // An empty name stores no name, so the second entry lists as "Custom Preset #2".
        // Twenty-two built-in entries plus two saved ones make 24, with Mine at 21 + 1 = 22.
        saveAs("");
        Spinner presets = (Spinner) activity.findViewById(R.id.presetSpinner);
        assertEquals(24, presets.getCount());
        assertEquals("Mine", presets.getItemAtPosition(22));
        assertEquals("Custom Preset #2", presets.getItemAtPosition(23));
        assertEquals(23, presets.getSelectedItemPosition());

        // The reset first flattens the bars, so choosing 22 must bring back the preset 5 levels
        // that were saved as Mine.
        shadowOf(activity).clickMenuItem(R.id.menu_reset_eq);
        choosePreset(22);
        for (int i = 0; i < 5; i++) {
            assertEquals(EqualizerPresets.PRESET_5_BANDS5[i] + 1500, band(i).getProgress());
        }
        ((CheckBox) activity.findViewById(R.id.equalizerCheckBox)).performClick();
        // Turning on the equalizer makes a start whose notification names the custom preset.
        assertEquals("Preset: Mine", BassBoosterServiceTest.notificationText(runStartedService()).toString());
    }

    @Test
    public void bannerLoadLiftsTheBarsAboveIt() {
        // The banner must have laid out with a height, and every bar's bottom margin must equal
        // it.
        int adHeight = activity.findViewById(R.id.adView).getHeight();
        assertTrue(adHeight > 0);
        for (SeekBar bar : activity.bandSeekBars) {
            assertEquals(adHeight, ((LinearLayout.LayoutParams) bar.getLayoutParams()).bottomMargin);
        }
    }
}
