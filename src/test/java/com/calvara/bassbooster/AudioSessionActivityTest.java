/*
 * Goes through the app from the main screen, via settings, to the compatibility screen. The test
 * plays the system: broadcasts reach AudioSessionIdReceiver, and the service starts it requests
 * are taken from the shadow application and given to one running service. It checks that opened
 * and closed sessions appear in the list and that choosing a row moves the effects to that app's
 * session.
 */
package com.calvara.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioSessionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set inside the test before deliverServiceStarts first runs, so every start goes to this one
     * instance.
     */
    private BassBoosterService service;
    /**
     * Starts at 1 because startService used start id 1; each delivered start takes the next id.
     */
    private int startId = 1;

    /**
     * Installs a package with a fixed label so the list can show the app by its name instead of
     * its package.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Plays the system: hands every start of BassBoosterService to the running service. */
    private void deliverServiceStarts() {
        // Idling first lets the sent broadcast reach the receiver before the start queue is read.
        // Idling after each start lets the service's own broadcast refresh the screen's list.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void effectSession(String action, String packageName, int sessionId) {
        app.sendBroadcast(new Intent(action).putExtra(AudioEffect.EXTRA_PACKAGE_NAME, packageName)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId));
        deliverServiceStarts();
    }

    /**
     * Searches only the rows that are laid out, matching on the displayed name.
     */
    private View row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.view_audioapp_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void audioAppsAreListedAndTheChosenOneGetsTheEffects() {
        install("com.example.player", "Player");
        install("com.example.radio", "Radio");
        prefs.edit().putBoolean("bassboost_enabled_key", true).commit();
        service = BassBoosterServiceTest.startService(null);

        BassBoosterActivity main = Robolectric.buildActivity(BassBoosterActivity.class).setup().get();
        SettingsActivity settings = SettingsActivityTest.openSettings(main);
        settings.findViewById(R.id.button_compatibility).performClick();
        AudioSessionActivity screen = Robolectric.buildActivity(AudioSessionActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Starts made while the screens were opening are dropped, so only the checkbox's start
        // reaches the service.
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.compatibilityCheckBox).performClick();
        assertTrue(prefs.getBoolean("compatibility_mode", false));
        deliverServiceStarts();

        effectSession(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, "com.example.player", 11);
        effectSession(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, "com.example.radio", 22);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.audioAppsList);
        assertEquals(2, list.getAdapter().getItemCount());
        // The state view of an open, unchosen app is expected to be INVISIBLE. After the close it
        // is VISIBLE, and it is also VISIBLE once Radio is the chosen app.
        assertEquals(View.INVISIBLE, row(list, "Player").findViewById(R.id.view_audioapp_state).getVisibility());

        effectSession(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, "com.example.player", 11);
        assertEquals(View.VISIBLE, row(list, "Player").findViewById(R.id.view_audioapp_state).getVisibility());

        row(list, "Radio").performClick();
        // The click stores the session id before any service start is delivered.
        assertEquals(22, prefs.getInt("key_audio_session_id", 0));
        deliverServiceStarts();
        // The service keeps its session id in a private field, read here by reflection.
        assertEquals(22, (int) ReflectionHelpers.getField(service, "audioSessionId"));
        BassBoost bassBoost = BassBoosterServiceTest.effect(service, "bassBoost");
        assertTrue(bassBoost.getEnabled());
        assertEquals(View.VISIBLE, row(list, "Radio").findViewById(R.id.view_audioapp_state).getVisibility());
    }
}
