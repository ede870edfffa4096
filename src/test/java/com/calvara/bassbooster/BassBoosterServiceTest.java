/*
 * Tests BassBoosterService directly. Preferences are written with commit, so they are in place
 * before the service starts, and the service is built and started through Robolectric. Effects are
 * read from the service's private fields. The static helpers here are also used by the activity
 * tests.
 */
package com.calvara.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BassBoosterServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The effect the service holds (SDK 35's shadows record no session, so it is read there). */
    static <T extends AudioEffect> T effect(BassBoosterService service, String field) {
        // Returns whatever the field holds, which is null while the service has created no effect.
        return ReflectionHelpers.getField(service, field);
    }

    static BassBoosterService startService(Intent intent) {
        // Creates the service and runs one start command with start id 1; a null intent is the
        // plain start the screens make.
        return Robolectric.buildService(BassBoosterService.class, intent).create().startCommand(0, 1).get();
    }

    static CharSequence notificationText(BassBoosterService service) {
        // Reads the text of the last notification the service put in the foreground.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void appliesStoredEffectsAndStopsWhenNoneIsOn() {
        // Strength 805 is expected as 805 on the effect and as "80%" in the notification text.
        // Preset 5 is expected to show as "Rock".
        prefs.edit().putBoolean("bassboost_enabled_key", true).putInt("bassboost_strength_key", 805)
                .putBoolean("equalizer_enabled_key", true).putInt("equalizer_value_key2", -400)
                .putInt("equalizer_selected_preset_key", 5).commit();
        BassBoosterService service = startService(null);

        BassBoost bassBoost = effect(service, "bassBoost");
        assertTrue(bassBoost.getEnabled());
        assertEquals(805, bassBoost.getRoundedStrength());
        Equalizer equalizer = effect(service, "equalizer");
        assertTrue(equalizer.getEnabled());
        assertEquals(-400, equalizer.getBandLevel((short) 2));
        assertEquals("Preset: Rock  -  Bass boost: 80%", notificationText(service).toString());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // With both effects off, the service is expected to stop itself and remove its
        // notification, and the effects it held are disabled with strength 0.
        prefs.edit().putBoolean("bassboost_enabled_key", false).putBoolean("equalizer_enabled_key", false).commit();
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertFalse(bassBoost.getEnabled());
        assertEquals(0, bassBoost.getRoundedStrength());
        assertFalse(equalizer.getEnabled());
    }

    @Test
    public void eachRepeatReleasesTheEffectsItReplaces() {
        prefs.edit().putBoolean("bassboost_enabled_key", true).putBoolean("equalizer_enabled_key", true).commit();
        BassBoosterService service = startService(null);
        BassBoost firstBoost = effect(service, "bassBoost");
        Equalizer firstEqualizer = effect(service, "equalizer");

        // A "repeat" start is expected to build new effects. The replaced ones are released, so
        // reading them throws IllegalStateException.
        service.onStartCommand(new Intent("repeat").putExtra("no_notif", true), 0, 2);
        assertThrows(IllegalStateException.class, firstBoost::getEnabled);
        assertThrows(IllegalStateException.class, firstEqualizer::getEnabled);
        assertTrue(((BassBoost) effect(service, "bassBoost")).getEnabled());
        assertTrue(((Equalizer) effect(service, "equalizer")).getEnabled());
    }

    @Test
    public void bootStartsTheServiceAndThreeTimesMoreUnlessRunInBackground() {
        // With default settings, one boot gives four service starts within 91 s. With
        // run_in_background set there is only one, and with auto_start_on_phone_boot off there are
        // none.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(91, TimeUnit.SECONDS);
        assertEquals(4, drainStartedServices());

        prefs.edit().putBoolean("run_in_background", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(91, TimeUnit.SECONDS);
        assertEquals(1, drainStartedServices());

        prefs.edit().putBoolean("auto_start_on_phone_boot", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(91, TimeUnit.SECONDS);
        assertEquals(0, drainStartedServices());
    }

    private int drainStartedServices() {
        int count = 0;
        // Empties the start queue, checking that each start targets the service, so each stage
        // counts only its own starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            assertEquals(BassBoosterService.class.getName(), intent.getComponent().getClassName());
        }
        return count;
    }

    @Test
    public void headsetUnpluggedTurnsTheBoostDownUnlessForcedEverywhere() {
        prefs.edit().putBoolean("bassboost_enabled_key", true).commit();
        BassBoosterService service = startService(null);
        // With force_bass_boost_everywhere unset, unplugging keeps the boost on at the default
        // strength of 800.
        BassBoost forced = effect(service, "bassBoost");
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forced.getEnabled());
        assertEquals(800, forced.getRoundedStrength());

        prefs.edit().putBoolean("force_bass_boost_everywhere", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Read again because plugging in rebuilt the effect; that new effect is the one the unplug
        // must disable and set to strength 0.
        BassBoost onHeadset = effect(service, "bassBoost");
        assertTrue(onHeadset.getEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(onHeadset.getEnabled());
        assertEquals(0, onHeadset.getRoundedStrength());
    }

    @Test
    public void runInBackgroundSchedulesTheTenSecondRepeat() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        prefs.edit().putBoolean("equalizer_enabled_key", true).commit();
        startService(null);
        // Without run_in_background, no alarm is scheduled.
        assertNull(alarms.getNextScheduledAlarm());

        prefs.edit().putBoolean("run_in_background", true).commit();
        long before = System.currentTimeMillis();
        startService(null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The repeat is expected after about 10 s, allowing 1 s either way, as an RTC_WAKEUP alarm
        // carrying a "repeat" intent to the service. Compatibility mode then stops it from being
        // scheduled.
        long delay = alarm.getTriggerAtMs() - before;
        assertTrue("delay " + delay, delay >= 9000 && delay <= 11000);
        Intent repeat = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("repeat", repeat.getAction());
        assertEquals(BassBoosterService.class.getName(), repeat.getComponent().getClassName());

        prefs.edit().putBoolean("compatibility_mode", true).commit();
        startService(null);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void neverGoGlobalWaitsForAChosenAppsSession() {
        // In compatibility mode with KEY_NEVER_GO_GLOBAL set and no stored session, no effect is
        // created. Once session 22 is stored, the next start creates both effects on that session.
        prefs.edit().putBoolean("bassboost_enabled_key", true).putBoolean("equalizer_enabled_key", true)
                .putBoolean("compatibility_mode", true).putBoolean("KEY_NEVER_GO_GLOBAL", true).commit();
        BassBoosterService service = startService(null);
        assertNull(effect(service, "bassBoost"));
        assertNull(effect(service, "equalizer"));

        prefs.edit().putInt("key_audio_session_id", 22).commit();
        service.onStartCommand(null, 0, 2);
        assertEquals(22, (int) ReflectionHelpers.getField(service, "audioSessionId"));
        assertTrue(((BassBoost) effect(service, "bassBoost")).getEnabled());
        assertTrue(((Equalizer) effect(service, "equalizer")).getEnabled());
    }
}
