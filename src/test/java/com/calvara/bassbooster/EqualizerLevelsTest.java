/*
 * Checks that EqualizerLevels picks per-band levels by preset number and band count, reading
 * custom values from the default shared preferences. Presets of zero or below give null.
 */
package com.calvara.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EqualizerLevelsTest {

    @Test
    public void levelsFollowThePresetNumberAndTheBandCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the EqualizerLevels built next already sees these three
        // custom values.
        prefs.edit().putInt("equalizer_custom_values_key5", 250).putInt("equalizer_custom_values_key2_band5", -700)
                .putInt("equalizer_custom_values_key2_band0", 100).commit();
        EqualizerLevels levels = new EqualizerLevels(RuntimeEnvironment.getApplication());

        assertNull(levels.getLevels(0, 6));
        assertNull(levels.getLevels(-2, 5));
        assertEquals(Arrays.asList(800, 700, 400, 0, 0, 0), levels.getLevels(1, 6));
        assertEquals(Arrays.asList(700, 1000, 1000, 1000, 800), levels.getLevels(21, 8));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 250), levels.getLevels(3, 6));
        assertEquals(Arrays.asList(100, 0, 0, 0, 0, -700), levels.getLevels(23, 6));
        // With only five bands, the stored band5 value of -700 has no slot, so only the values for
        // indices 0 to 4 come back.
        assertEquals(Arrays.asList(100, 0, 0, 0, 0), levels.getLevels(23, 5));
    }
}
