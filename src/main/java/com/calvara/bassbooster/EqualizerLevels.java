/*
 * Turns an equalizer preset number into a list of per-band level integers for either a six-band or
 * a five-band layout. getLevels picks the loader by band count, and each loader maps the preset
 * number through one switch. Numbers 1, 2 and 4 to 21 copy the fixed arrays in EqualizerPresets, 3
 * and every number above 21 read user-saved values from the default SharedPreferences, and 0 or a
 * negative number yields null. Preferences are read on every call, so a value saved between two
 * calls shows up in the second.
 */
package com.calvara.bassbooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Built from a Context; every lookup goes through getLevels.
 */
public class EqualizerLevels {
    Context context = null;
    String presetName = null;
    String presetTitle = null;
    /**
     * Default SharedPreferences for the context, set in the constructor; the custom presets read
     * their band values from it, so it must be set before any lookup.
     */
    private SharedPreferences prefs = null;
    private ArrayList<String> pendingNames = new ArrayList<>();

    /**
     * The context must be non-null because the default preferences are fetched from it right away.
     */
    public EqualizerLevels(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Returns a new six-entry list for a preset, or null for preset 0 or a negative preset; each
     * call builds a fresh list, so a caller changing it does not touch the static arrays.
     */
    private ArrayList<Integer> loadSixBandLevels(int preset) {
        ArrayList<Integer> levels = new ArrayList<>();
        switch (preset) {
            // Preset 0 has no levels: callers get null rather than an empty list and must check
            // for it.
            case 0:
                return null;
            // Each fixed preset copies six array entries in band order; an array shorter than six
            // would make the loop throw ArrayIndexOutOfBoundsException.
            case 1:
                for (int i = 0; i < 6; i++)
                    levels.add(EqualizerPresets.PRESET_1_BANDS6[i]);
                return levels;
            case 2:
                for (int i = 0; i < 6; i++)
                    levels.add(EqualizerPresets.PRESET_2_BANDS6[i]);
                return levels;
            // Preset 3 has no array and reads keys equalizer_custom_values_key0 to
            // equalizer_custom_values_key5, giving 0 for any key never saved; these keys carry no
            // _band suffix, unlike the presets above 21.
            case 3:
                for (int i = 0; i < 6; i++)
                    levels.add(prefs.getInt(
                            "equalizer_custom_values_key" + String.valueOf(i), 0));
                return levels;
            case 4:
                for (int i = 0; i < 6; i++)
                    levels.add(EqualizerPresets.PRESET_4_BANDS6[i]);
                return levels;
            case 5:
                for (int i = 0; i < 6; i++)
                    levels.add(EqualizerPresets.PRESET_5_BANDS6[i]);
                return levels;
            case 6:
                for (int i = 0; i < 6; i++)
                    levels.add(EqualizerPresets.PRESET_6_BANDS6[i]);
                return levels;
            case 7:
                for (int i = 0; i < 6; i++)
                    levels.add(EqualizerPresets.PRESET_7_BANDS6[i]);
                return levels;
            case 8:
                for (int i = 0; i < 6; i++)
                    levels.add(EqualizerPresets.PRESET_8_BANDS6[i]);
                return levels;
            case 9:
                for (int i = 0; i < 6; i++)
                    levels.add(EqualizerPresets.PRESET_9_BANDS6[i]);
                return levels;
            case 10:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_10_BANDS6[i]);
                }
                return levels;
            case 11:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_11_BANDS6[i]);
                }
                return levels;
            case 12:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_12_BANDS6[i]);
                }
                return levels;
            case 13:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_13_BANDS6[i]);
                }
                return levels;
            case 14:
                for (int i = 0; i < 6; i++) {
                    // add(i, value) on a list that already holds i entries appends, so the order
                    // matches the plain add used in the other cases.
                    levels.add(i, EqualizerPresets.PRESET_14_BANDS6[i]);
                }
                return levels;
            case 15:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_15_BANDS6[i]);
                }
                return levels;
            case 16:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_16_BANDS6[i]);
                }
                return levels;
            case 17:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_17_BANDS6[i]);
                }
                return levels;
            case 18:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_18_BANDS6[i]);
                }
                return levels;
            case 19:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_19_BANDS6[i]);
                }
                return levels;
            case 20:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_20_BANDS6[i]);
                }
                return levels;
            case 21:
                for (int i = 0; i < 6; i++) {
                    levels.add(EqualizerPresets.PRESET_21_BANDS6[i]);
                }
                return levels;
            // Presets above 21 are saved slots numbered from 1: preset 22 reads
            // equalizer_custom_values_key1_band0 to equalizer_custom_values_key1_band5, preset 23
            // reads the key2 set, and so on.
            default:
                // Negative presets fall through the switch to here and get null, the same as
                // preset 0.
                if (preset < 0) return null;
                for (int i = 0; i < 6; i++)
                    levels.add(i, prefs.getInt(
                            "equalizer_custom_values_key" + String.valueOf(preset - 21) + "_band" + i, 0));
                return levels;
        }
    }

    /**
     * Same mapping as the six-band loader with five entries per list; the five-band arrays hold
     * their own values rather than a trimmed copy of the six-band ones, for example PRESET_1 gives
     * 800, 700, 0, 0, 0 here against 800, 700, 400, 0, 0, 0 for six bands.
     */
    private ArrayList<Integer> loadFiveBandLevels(int preset) {
        ArrayList<Integer> levels = new ArrayList<>();
        switch (preset) {
            case 0:
                return null;
            case 1:
                for (int i = 0; i < 5; i++)
                    levels.add(EqualizerPresets.PRESET_1_BANDS5[i]);
                return levels;
            case 2:
                for (int i = 0; i < 5; i++)
                    levels.add(EqualizerPresets.PRESET_2_BANDS5[i]);
                return levels;
            // Reads the same unsuffixed keys as the six-band preset 3 but only indices 0 to 4, so
            // both layouts share the first five saved values.
            case 3:
                for (int i = 0; i < 5; i++)
                    levels.add(prefs.getInt(
                            "equalizer_custom_values_key" + String.valueOf(i), 0));
                return levels;
            case 4:
                for (int i = 0; i < 5; i++)
                    levels.add(EqualizerPresets.PRESET_4_BANDS5[i]);
                return levels;
            case 5:
                for (int i = 0; i < 5; i++)
                    levels.add(EqualizerPresets.PRESET_5_BANDS5[i]);
                return levels;
            case 6:
                for (int i = 0; i < 5; i++)
                    levels.add(EqualizerPresets.PRESET_6_BANDS5[i]);
                return levels;
            case 7:
                for (int i = 0; i < 5; i++)
                    levels.add(EqualizerPresets.PRESET_7_BANDS5[i]);
                return levels;
            case 8:
                for (int i = 0; i < 5; i++)
                    levels.add(EqualizerPresets.PRESET_8_BANDS5[i]);
                return levels;
            case 9:
                for (int i = 0; i < 5; i++)
                    levels.add(EqualizerPresets.PRESET_9_BANDS5[i]);
                return levels;
            case 10:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_10_BANDS5[i]);
                }
                return levels;
            case 11:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_11_BANDS5[i]);
                }
                return levels;
            case 12:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_12_BANDS5[i]);
                }
                return levels;
            case 13:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_13_BANDS5[i]);
                }
                return levels;
            case 14:
                for (int i = 0; i < 5; i++) {
                    levels.add(i, EqualizerPresets.PRESET_14_BANDS5[i]);
                }
                return levels;
            case 15:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_15_BANDS5[i]);
                }
                return levels;
            case 16:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_16_BANDS5[i]);
                }
                return levels;
            case 17:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_17_BANDS5[i]);
                }
                return levels;
            case 18:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_18_BANDS5[i]);
                }
                return levels;
            case 19:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_19_BANDS5[i]);
                }
                return levels;
            case 20:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_20_BANDS5[i]);
                }
                return levels;
            case 21:
                for (int i = 0; i < 5; i++) {
                    levels.add(EqualizerPresets.PRESET_21_BANDS5[i]);
                }
                return levels;
            // Saved slots share their keys with the six-band loader; a five-band read leaves the
            // _band5 key unread.
            default:
                if (preset < 0) return null;
                for (int i = 0; i < 5; i++)
                    levels.add(i, prefs.getInt(
                            "equalizer_custom_values_key" + String.valueOf(preset - 21) + "_band" + i, 0));
                return levels;
        }
    }

    /**
     * Any band count other than 6, such as 0 or 10, takes the five-band path; for example
     * getLevels(22, 6) returns six values from slot 1 and getLevels(22, 5) returns the first five
     * of them.
     */
    public ArrayList<Integer> getLevels(int preset, int bands) {
        if (bands == 6) return loadSixBandLevels(preset);
        else return loadFiveBandLevels(preset);
    }
}
