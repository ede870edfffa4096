/*
 * Holds fixed per-band level tables for the built-in equalizer presets, the broadcast action
 * strings that music players send on a track change, and a helper that opens a package's store
 * page. Each preset number has a five-entry and a six-entry array that EqualizerLevels copies into
 * lists by index, so the lengths must stay at five and six. Preset 3 has no table because its
 * levels come from preferences. openStorePage builds a view intent and starts it from the given
 * context, logging instead of throwing when no app handles it.
 */
package com.calvara.bassbooster;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Only static members, so instances carry no state.
 */
public class EqualizerPresets {
    /**
     * The names pair a preset number with a band count: PRESET_1_BANDS5 serves getLevels(1, 5) and
     * PRESET_1_BANDS6 serves getLevels(1, 6).
     */
    public static final int[] PRESET_1_BANDS5 = {800, 700, 0, 0, 0};
    public static final int[] PRESET_1_BANDS6 = {800, 700, 400, 0, 0, 0};

    public static final int[] PRESET_2_BANDS5 = {600, 300, 100, -400, -200};
    public static final int[] PRESET_2_BANDS6 = {600, 500, 300, 100, -500, -400};

    /**
     * Numbering skips 3 because EqualizerLevels reads preset 3 from saved preferences.
     */
    public static final int[] PRESET_4_BANDS5 = {400, 700, 600, 200, -100};
    public static final int[] PRESET_4_BANDS6 = {400, 500, 600, 500, 300, 0};

    public static final int[] PRESET_5_BANDS5 = {400, 0, -400, 0, 600};
    public static final int[] PRESET_5_BANDS6 = {600, 500, 0, -400, 200, 500};

    public static final int[] PRESET_6_BANDS5 = {600, 200, 500, -300, 300};
    public static final int[] PRESET_6_BANDS6 = {500, 800, 300, 500, -300, 300};

    public static final int[] PRESET_7_BANDS5 = {800, 0, 300, 400, 100};
    public static final int[] PRESET_7_BANDS6 = {900, 800, 0, 400, 300, 0};

    public static final int[] PRESET_8_BANDS5 = {400, 700, 300, 0, -200};
    public static final int[] PRESET_8_BANDS6 = {400, 500, 700, 300, 0, -200};

    public static final int[] PRESET_9_BANDS5 = {500, 300, -300, 200, 400};
    public static final int[] PRESET_9_BANDS6 = {400, 600, 200, -100, 400, 500};

    public static final int[] PRESET_10_BANDS5 = {700, 300, 600, 100, -100};
    public static final int[] PRESET_10_BANDS6 = {600, 700, 200, 600, 100, -100};

    public static final int[] PRESET_11_BANDS5 = {0, 100, 300, 300, 0};
    public static final int[] PRESET_11_BANDS6 = {0, 0, 100, 300, 200, 0};

    public static final int[] PRESET_12_BANDS5 = {700, 0, 600, 400, 0};
    public static final int[] PRESET_12_BANDS6 = {700, 700, -100, 600, 400, 0};

    public static final int[] PRESET_13_BANDS5 = {600, 400, -300, 300, 100};
    public static final int[] PRESET_13_BANDS6 = {600, 500, 400, -200, 200, 300};

    public static final int[] PRESET_14_BANDS5 = {400, 300, -200, 100, 200};
    public static final int[] PRESET_14_BANDS6 = {500, 400, 300, -200, 100, 300};

    /**
     * PRESET_16 is declared before PRESET_15; lookups go by name, so the order of declarations has
     * no effect.
     */
    public static final int[] PRESET_16_BANDS5 = {300, 0, -200, 100, 300};
    public static final int[] PRESET_16_BANDS6 = {500, 300, 0, -200, -100, 400};

    public static final int[] PRESET_15_BANDS5 = {300, 200, -200, 100, 400};
    public static final int[] PRESET_15_BANDS6 = {300, 300, 200, -200, 100, 300};

    public static final int[] PRESET_17_BANDS5 = {400, 100, 200, 300, 300};
    public static final int[] PRESET_17_BANDS6 = {400, 300, 100, 200, 300, 100};

    public static final int[] PRESET_18_BANDS5 = {300, 100, -200, 100, 400};
    public static final int[] PRESET_18_BANDS6 = {400, 300, 200, -200, 300, 400};

    public static final int[] PRESET_19_BANDS5 = {800, 600, 0, 0, 400};
    public static final int[] PRESET_19_BANDS6 = {800, 800, 0, 0, 100, 600};

    public static final int[] PRESET_20_BANDS5 = {-300, 0, 600, 300, -100};
    public static final int[] PRESET_20_BANDS6 = {-300, -200, 200, 500, 200, 0};

    /**
     * Preset 21 has the last table; EqualizerLevels treats any higher number as a saved custom
     * slot, so adding a table numbered 22 also means changing the switch cases and the slot offset
     * there.
     */
    public static final int[] PRESET_21_BANDS5 = {700, 1000, 1000, 1000, 800};
    public static final int[] PRESET_21_BANDS6 = {500, 900, 1000, 1000, 800, 600};

    /* track change broadcast actions sent by known music players */
    public static final String[] PLAYER_BROADCAST_ACTIONS = {
            "com.android.music.metachanged",
            "com.jetappfactory.jetaudio.metachanged",
            "com.jetappfactory.jetaudioplus.metachanged",
            "com.real.RealPlayer.metachanged",
            "com.jrtstudio.music.metachanged",
            "com.tbig.playerpro.metachanged",
            "com.tbig.playerprotrial.metachanged",
            "com.piratemedia.musicmod.metachanged",
            "com.andrew.apollo.metachanged",
            "org.iii.romulus.meridian.metachanged",
            "org.abrantix.rockon.rockonnggl.metachanged",
            "com.jrtstudio.AnotherMusicPlayer.metachanged",
            "com.mrgreensoft.nrg.player.metachanged",
            "com.astroplayerbeta.metachanged",
            "com.astroplayer.metachanged",
            "fm.last.android.metachanged",
            "com.underwood.now_playing.metachanged",
            "com.miui.player.metachanged",
            "com.htc.music.metachanged",
            "com.real.IMP.metachanged",
            "com.sonyericsson.music.metachanged",
            "com.sonyericsson.music.playbackcontrol.ACTION_PLAYBACK_PLAY",
            "com.lge.music.metachanged",
            "net.sourceforge.subsonic.androidapp.EVENT_META_CHANGED",
            "com.amazon.mp3.metachanged",
            "com.rdio.android.metachanged",
            "com.bmayers.bTunesRelease.metachanged",
            "com.uberdroidstudio.ubermusic.metachanged",
            "com.spotify.music.metachanged",
            "media.audioplayer.musicplayer.metachanged",
            "com.maxmpz.audioplayer.metachanged",
            "com.musicplayer.player.mp3player.white.metachanged",
            "com.kodarkooperativet.blackplayerfree.metachanged",
            "media.music.musicplayer.metachanged",
            "music.search.player.mp3player.cut.music.metachanged",
            "justmoby.justmusic.player.metachanged",
            "com.musicplayer.music.metachanged",
            "audio.mp3.music.player.metachanged",
            "com.cmdev.music.player.metachanged",
            "ru.stellio.player.metachanged",
            "com.Project100Pi.themusicplayer.metachanged",
            "media.mp3player.musicplayer.metachanged",
            "com.mjc.mediaplayer.metachanged",
            "org.videolan.vlc.metachanged"
    };

    /* opens the store page of a package; the store is fixed to the Play Store */
    static void openStorePage(String packageName, Context context) {
        Intent intent;
        switch (0) {
            case 1:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
                break;
            case 2:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("samsungapps://ProductDetail/" + packageName));
                break;
            default:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
        }
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK. Without a store app nothing opens.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // startActivity throws ActivityNotFoundException when no installed app handles the URI;
        // catching it means the caller just continues.
        try {
            context.startActivity(intent);  // open an application's market page
        } catch (ActivityNotFoundException e) {
            Log.e("EqualizerPresets", "No store app for " + packageName);
        }
    }
}
