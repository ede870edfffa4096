/*
 * Runs a foreground service that applies a BassBoost and an Equalizer, driven entirely by
 * SharedPreferences, either to global session 0 or, in compatibility mode, to the session id
 * stored under key_audio_session_id. onCreate must run first because it sets up the preferences,
 * the system managers, the notification builder and the two receivers that the other methods use.
 * Each onStartCommand reposts the foreground notification, records the calling audio app from
 * intent extras and reapplies both effects. It then either schedules itself again ten seconds
 * later through an alarm or stops when no effect is on. The cached compatibilityMode and
 * audioSessionId fields are shared by every effect method; ensureSessionReady compares them with
 * the preferences and rebuilds the effects when the two differ. headsetReceiver reapplies the bass
 * boost when the output device changes, and subclasses supply refreshWidget.
 */
package com.calvara.bassbooster;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class AbstractBassBoosterService extends Service {

    final private String logTag = "BassBoosterService";
    private Notification.Builder notificationBuilder;
    private PendingIntent repeatIntent = null;
    private NotificationManager notificationManager = null;
    private AlarmManager alarmManager = null;
    private AudioManager audioManager = null;
    private Calendar calendar = null;
    protected SharedPreferences preferences = null;
    private Equalizer equalizer = null;
    private BassBoost bassBoost = null;
    private Virtualizer virtualizer = null;
    private PresetReverb presetReverb = null;
    /**
     * Priority argument passed to every BassBoost and Equalizer constructor in this class.
     */
    private int priority = 10001;
    /**
     * Session the effects attach to: 0 outside compatibility mode, otherwise the stored
     * key_audio_session_id. It is written only by resolveSessionId.
     */
    private int audioSessionId = 0;
    private final AudioSessionIdReceiver audioSessionIdReceiver = new AudioSessionIdReceiver();
    /**
     * Cached copy of the compatibility_mode preference as of the last resolveSessionId call;
     * ensureSessionReady compares it with the live preference to detect a switch.
     */
    private boolean compatibilityMode = false;

    /**
     * Sets a one-shot RTC_WAKEUP alarm that fires repeatIntent interval seconds from now,
     * restarting the service with action repeat. The float is truncated, so 10.9 becomes 10
     * seconds. Setting the same PendingIntent again replaces any earlier pending alarm, so only
     * one repeat is ever queued.
     */
    private void scheduleRepeatAlarm(float interval) {
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, (int) interval);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeatIntent);
    }

    // Re-syncs the audio session with the preferences, releasing the effects if it changed.
    // Returns false when effects must not be applied globally in compatibility mode.
    private boolean ensureSessionReady() {
        if (compatibilityMode != preferences.getBoolean("compatibility_mode", false) ||
                audioSessionId != (compatibilityMode ? preferences.getInt("key_audio_session_id", 0) : 0)) {
            // Resolve first so the cached mode and id match the preferences. releaseSession then
            // drops both effect objects, and the next enable call builds fresh ones on the new id.
            resolveSessionId();
            releaseSession(audioSessionId);
        }

        // Only compatibility mode can refuse here, and only the global session 0. Outside it the
        // session is always 0 and true is returned.
        return compatibilityMode && preferences.getBoolean("KEY_NEVER_GO_GLOBAL", false) && audioSessionId == 0 ? false : true;
    }

    /**
     * Reloads compatibilityMode and audioSessionId from preferences and returns the id. The effect
     * constructors call it directly, so each new effect attaches to the session current at that
     * moment.
     */
    private int resolveSessionId() {
        compatibilityMode = preferences.getBoolean("compatibility_mode", false);
        if (compatibilityMode) {
            audioSessionId = preferences.getInt("key_audio_session_id", 0);
        } else {
            audioSessionId = 0; // global effect session
        }
        return audioSessionId;
    }

    // audioDevice : 0 = headset, 1 = speaker, 3 = unknown (ask the audio manager).
    private void applyBassBoost(int audioDevice, boolean enableEffect) {
        // Starts as headset. With force_bass_boost_everywhere true, its default, the switch is
        // skipped and the effect is always treated as playing on a headset.
        int effectiveDevice = 0;
        if (!preferences.getBoolean("force_bass_boost_everywhere", true)) {
            switch (audioDevice) {
                case 3:
                    // For an unknown device, a wired headset or any Bluetooth A2DP or SCO route
                    // counts as headset; anything else counts as speaker.
                    if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()
                            || audioManager.isBluetoothScoOn()) {
                        effectiveDevice = 0;
                    } else {
                        effectiveDevice = 1;
                    }
                    break;

                case 1:
                    effectiveDevice = 1;
                    break;

                // 0 and any code other than 1 or 3 mean headset.
                default:
                    effectiveDevice = 0;
                    break;

            }
        }

        // Enabling happens only on headset output. For example, with forcing off and audioDevice
        // 1, the disable branch runs even though bass boost is enabled in preferences.
        if (enableEffect && effectiveDevice == 0) {
            // When the session check refuses, the method returns without building an effect.
            if (!ensureSessionReady()) {
                return;
            }
            try {
                // A new BassBoost is built on every enable call, after the previous one is released.
                if (bassBoost != null) {
                    bassBoost.release();
                }
                bassBoost = new BassBoost(priority, resolveSessionId());
                // Strength comes from preferences with a default of 800, on BassBoost's 0 to 1000
                // scale; the notification shows it divided by 10 as a percentage.
                bassBoost.setStrength((short) preferences.getInt("bassboost_strength_key", 800));
                bassBoost.setEnabled(true);
            } catch (IllegalArgumentException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost failed : IllegalArgumentException.");
            } catch (UnsupportedOperationException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost failed : UnsupportedOperationException.");
            } catch (RuntimeException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost failed : IllegalStateException (RuntimeException).");
            } catch (Exception e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost failed : Exception.");
            }
        } else // Disable effect
        {
            // Nothing was built or the last build failed, so there is nothing to disable.
            if (bassBoost == null) {
                return;
            }
            try {
                // Strength is zeroed before disabling. If this step throws, the field is nulled
                // and the null check below skips setEnabled.
                bassBoost.setStrength((short) 0);
            } catch (IllegalArgumentException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost.setStrength failed : IllegalArgumentException.");
            } catch (UnsupportedOperationException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost.setStrength failed : UnsupportedOperationException.");
            } catch (RuntimeException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost.setStrength failed : IllegalStateException (RuntimeException).");
            } catch (Exception e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost.setStrength failed : Exception.");
            }

            try {
                if (bassBoost != null) {
                    bassBoost.setEnabled(false);
                }
            } catch (IllegalArgumentException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost.setEnabled failed : IllegalArgumentException.");
            } catch (UnsupportedOperationException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost.setEnabled failed : UnsupportedOperationException.");
            } catch (RuntimeException e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost.setEnabled failed : IllegalStateException (RuntimeException).");
            } catch (Exception e) {
                bassBoost = null;
                Log.e(logTag, "BassBoost.setEnabled failed : Exception.");
            }
        }
    }

    /**
     * Follows the same enable and disable pattern as the bass boost, but does not depend on the
     * output device.
     */
    private void applyEqualizer(boolean enableEffect) {
        if (enableEffect) {
            if (!ensureSessionReady()) {
                return;
            }
            try {
                if (equalizer != null) {
                    equalizer.release();
                }
                equalizer = new Equalizer(priority, resolveSessionId());
                // Band i reads the key equalizer_value_key followed by i, e.g.
                // equalizer_value_key2 for band 2, and defaults to 0 when unset.
                for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                    equalizer.setBandLevel(i, (short) preferences.getInt("equalizer_value_key" + String.valueOf(i), 0));
                }
                equalizer.setEnabled(true);
            } catch (IllegalArgumentException e) {
                equalizer = null;
                Log.e(logTag, "Equalizer failed : IllegalArgumentException.");
            } catch (UnsupportedOperationException e) {
                equalizer = null;
                Log.e(logTag, "Equalizer failed : UnsupportedOperationException.");
            } catch (RuntimeException e) {
                equalizer = null;
                Log.e(logTag, "Equalizer failed : IllegalStateException (RuntimeException).");
            } catch (Exception e) {
                equalizer = null;
                Log.e(logTag, "Equalizer failed : Exception.");
            }
        } else // Disable effect
        {
            if (equalizer == null) {
                return;
            }
            try {
                // All bands are flattened to level 0 before the effect is disabled.
                for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                    equalizer.setBandLevel(i, (short) 0);
                }
                equalizer.setEnabled(false);
            } catch (IllegalArgumentException e) {
                equalizer = null;
                Log.e(logTag, "Equalizer couldn't be disabled in service : IllegalArgumentException.");
            } catch (UnsupportedOperationException e) {
                equalizer = null;
                Log.e(logTag, "Equalizer couldn't be disabled in service : UnsupportedOperationException.");
            } catch (RuntimeException e) {
                equalizer = null;
                Log.e(logTag, "Equalizer couldn't be disabled in service : IllegalStateException (RuntimeException).");
            } catch (Exception e) {
                equalizer = null;
                Log.e(logTag, "Equalizer couldn't be disabled in service : Exception.");
            }
        }
    }

    /**
     * The session argument is only logged. Both effects are disabled, released and set to null
     * whatever its value.
     */
    private void releaseSession(int session) {
        Log.d(logTag, "ReleaseSession : " + session);
        if (session == 0 /*GLOBAL_EFFECT_SESSION*/) {
            Log.d(logTag, "Asked to release global audio session (0)");
        }

        // The device code has no effect here, because enableEffect false always takes the disable
        // branch.
        applyBassBoost(3, false);

        try {
            if (bassBoost != null) {
                bassBoost.release();
            }
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "BassBoost.release failed : IllegalArgumentException.");
        } catch (UnsupportedOperationException e) {
            Log.e(logTag, "BassBoost.release failed : UnsupportedOperationException.");
        } catch (RuntimeException e) {
            Log.e(logTag, "BassBoost.release failed : IllegalStateException (RuntimeException).");
        } catch (Exception e) {
            Log.e(logTag, "BassBoost.release failed : Exception.");
        }
        // Nulled even when release throws, so the next enable call always builds a new instance.
        bassBoost = null;

        applyEqualizer(false);
        try {
            if (equalizer != null) {
                equalizer.release();
            }
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "equalizer.release failed : IllegalArgumentException.");
        } catch (UnsupportedOperationException e) {
            Log.e(logTag, "equalizer.release failed : UnsupportedOperationException.");
        } catch (RuntimeException e) {
            Log.e(logTag, "equalizer.release failed : IllegalStateException (RuntimeException).");
        } catch (Exception e) {
            Log.e(logTag, "equalizer.release failed : Exception.");
        }
        // After this, both fields are null and the effects are rebuilt only by a later enable
        // call.
        equalizer = null;
    }

    /**
     * Called from onStartCommand only when the start intent carries the appwidget extra.
     */
    public abstract void refreshWidget();

    @SuppressLint("NewApi")
    void updateNotification() {

        boolean equalizerOn = preferences.getBoolean("equalizer_enabled_key", false);
        boolean bassBoostOn = preferences.getBoolean("bassboost_enabled_key", false);

        if (!bassBoostOn &&
                !equalizerOn) {
            Log.d(logTag, "HHH: Remove notification");
            notificationManager.cancelAll();
        } else {
            Log.d(logTag, "HHH: Update notification");

            notificationManager.notify(100, notificationBuilder.setContentText(buildNotificationText()).build());
        }
    }

    /**
     * Builds the status line from the preferences: the equalizer part first, then the bass boost
     * part, joined by a dash when both are on. For example, with only bass boost on and strength
     * 800, the text is the bb string followed by 80%.
     */
    private CharSequence buildNotificationText() {

        CharSequence text = "";

        boolean equalizerOn = preferences.getBoolean("equalizer_enabled_key", false);
        boolean bassBoostOn = preferences.getBoolean("bassboost_enabled_key", false);

        if (equalizerOn) {
            int presetId = preferences.getInt("equalizer_selected_preset_key", 0);
            String presetName;
            // A preset id of 0 or below means no named preset, so only the generic activated text
            // is shown.
            if (presetId <= 0) {
                text += getString(R.string.eqActivated);
            } else {
                // The id indexes the built-in presets followed by the saved custom presets. With n
                // built-in entries, id n is the first custom one, stored under suffix 1, and the
                // id must stay below the combined size for get to succeed.
                String[] presetArray = getResources().getStringArray(R.array.preset_array);
                List<String> presetArrayList = new ArrayList<String>();
                for (String p : presetArray) {
                    presetArrayList.add(p);
                }
                int numberOfSavedCustomPresets = preferences.getInt("number_of_saved_custom_presets", 0);
                for (int i = 0; i < numberOfSavedCustomPresets; i++) {
                    // A custom preset without a saved name is shown as Custom Preset # plus its
                    // 1-based number.
                    presetArrayList.add(
                            preferences.getString("equalizer_custom_values_key" + String.valueOf(i + 1) + "_name", "Custom Preset #" + Integer.toString(i + 1)));
                }
                presetName = presetArrayList.get(presetId);
                text += getString(R.string.eqPreset) + presetName;
            }

            if (bassBoostOn) {
                text += "  -  ";
            }
        }
        if (bassBoostOn) {
            // Integer division truncates, so strength 805 shows as 80%.
            text += getString(R.string.bb) + (preferences.getInt("bassboost_strength_key", 800) / 10) + "%";
        }

        return text;
    }

    void updateEqualizer() {
        applyEqualizer(preferences.getBoolean("equalizer_enabled_key", false));
    }

    /**
     * audioDevice uses the codes of applyBassBoost: 0 headset, 1 speaker, 3 ask the audio manager.
     */
    void updateBassBoost(int audioDevice) {
        applyBassBoost(audioDevice, preferences.getBoolean("bassboost_enabled_key", false));
    }

    @Override
    public void onCreate() {

        Intent notificationIntent = new Intent(this, BassBoosterActivity.class);
        // Tapping the notification opens BassBoosterActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Initialize managers
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Single Calendar reused by scheduleRepeatAlarm for every alarm time.
        calendar = Calendar.getInstance();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Prepare repeat intent
        Intent serviceIntent = new Intent(getApplicationContext(), BassBoosterService.class);
        // The repeat start carries action repeat and the no_notif extra so it can be told apart
        // from other starts.
        serviceIntent.setAction("repeat");
        serviceIntent.putExtra("no_notif", true);
        // Built once, so scheduleRepeatAlarm and the cancel in onStartCommand address the same
        // PendingIntent.
        repeatIntent = PendingIntent.getService(getApplicationContext(), 0, serviceIntent, 0);

        // Loads the cached mode and id before any effect is applied.
        resolveSessionId();

        // Ongoing and alert-once, so the frequent reposts under id 100 update the notification in
        // place without alerting again.
        notificationBuilder = new Notification.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_headset)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(null)
                .setWhen(0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        // Create notification channel, on Oreo and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "fx_status";
            CharSequence channelName = getString(R.string.channel_name);
            String channelDescription = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelID, channelName,
                    importance);
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            // The builder carries the channel, so every notification built from it later posts to
            // that channel.
            notificationBuilder.setChannelId(channelID);
        }


        // Register Broadcast receiver for audio settings change (AUDIO_BECOMING_NOISY)
        IntentFilter intentFilterDevice = new IntentFilter();
        // Both actions are handled by headsetReceiver to reapply bass boost on output changes.
        intentFilterDevice.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilterDevice.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, intentFilterDevice);


        // Broadcast receiver to get audio session Id
        IntentFilter intentFilterAudioSession = new IntentFilter();
        intentFilterAudioSession.addAction("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
        intentFilterAudioSession.addAction("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        // Registered on the application context and unregistered in onDestroy.
        getApplicationContext().registerReceiver(audioSessionIdReceiver, intentFilterAudioSession);

    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "Service : DESTROYED");
        // Effects are released before the receivers are removed.
        releaseSession(audioSessionId);
        try {
            getApplicationContext().unregisterReceiver(audioSessionIdReceiver);
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(logTag, "unregisterReceiver called more than once or on uninitialized receiver in BassBoosterService. Please ignore.");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Foreground starts on every call, before any other work, with the current status text.
        notificationBuilder.setContentText(buildNotificationText());
        Notification notification;
        // Before Jelly Bean the builder has no build method, so getNotification is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.getNotification();
        } else {
            notification = notificationBuilder.build();
        }

        Log.d(logTag, "HHH: start foreground");
        // Id 100 matches updateNotification, so later updates replace this notification.
        startForeground(100, notification);


        // To visualize which extra is missing.
        if (intent == null) {
            Log.d(logTag, "intent null");
        } else if (!intent.hasExtra("aa_package")) {
            Log.d(logTag, "EXTRA_AA_PACKAGE null");
        } else if (!intent.hasExtra("aa_session_id")) {
            Log.d(logTag, "EXTRA_AA_SESSION_ID null");
        } else if (!intent.hasExtra("aa_closed")) {
            Log.d(logTag, "EXTRA_AA_CLOSED null");
        }

        // When from Android Audio Effect Intent, save the app.
        if (intent != null &&
                intent.hasExtra("aa_package") &&
                intent.hasExtra("aa_session_id") &&
                intent.hasExtra("aa_closed")) {
            Log.d(logTag, "HHH: saving AudioApps");
            AudioAppsManager audioAppsManager = new AudioAppsManager(this, true);
            AudioApp audioApp = audioAppsManager.getSession(
                    intent.getStringExtra("aa_package"));
            audioApp.sessionId = intent.getIntExtra("aa_session_id", 0);
            audioApp.closed = intent.getBooleanExtra("aa_closed", false);
            audioApp.lastUsedTime = System.currentTimeMillis();
            Log.d(logTag, "for app " + audioApp.packageName);
            audioAppsManager.saveSession(audioApp);
        }


        // Read once, so the alarm and stop decisions below use the same values as the effects
        // applied next.
        boolean equalizerOn = preferences.getBoolean("equalizer_enabled_key", false);
        boolean bassBoostOn = preferences.getBoolean("bassboost_enabled_key", false);

        // Code 3 lets applyBassBoost query the current output route.
        updateBassBoost(3);
        updateEqualizer();

        if (intent != null && intent.hasExtra("appwidget")) {
            refreshWidget();
        }


        // While effects run in background, check again in ten seconds.
        if ((bassBoostOn || equalizerOn)
                && !(preferences.getBoolean("compatibility_mode", false) && resolveSessionId() == 0)
                && preferences.getBoolean("run_in_background", false)) {
            scheduleRepeatAlarm(10);
        } else {
            // Otherwise any pending repeat alarm is removed.
            alarmManager.cancel(repeatIntent);
        }


        // Stops everything when no effect is enabled
        if (!bassBoostOn && !equalizerOn) {
            // With both effects off, the notification is removed and the service stops itself.
            Log.d(logTag, "HHH: Stop service on Start");
            stopForeground(true);
            stopSelf();
        }


        // The system does not recreate the service after killing it; only the repeat alarm or a
        // new start brings it back.
        return START_NOT_STICKY;
    }

    /**
     * Reapplies bass boost when the audio output changes, and only when bass boost is enabled and
     * not forced everywhere.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!preferences.getBoolean("bassboost_enabled_key", false)) {
                return; //No need to take action if bass boost disabled
            }
            if (preferences.getBoolean("force_bass_boost_everywhere", true)) {
                return; //No need to take action if forced everywhere
            }

            // 0 = headset, 1 = speaker, 3 = unknown (ask the audio manager)
            int newDevice = 1;
            String actionName = intent.getAction();

            // Becoming noisy means audio is about to leave the headset, so the speaker is assumed.
            if (actionName.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                newDevice = 1;
            } else if (actionName.equals(Intent.ACTION_HEADSET_PLUG) && intent.hasExtra("state")) {
                // The state extra is 0 when unplugged and 1 when plugged; any other value is
                // treated as unknown.
                if (intent.getIntExtra("state", 0) == 0) {
                    newDevice = 1; // Headset unplugged
                } else if (intent.getIntExtra("state", 0) == 1) {
                    newDevice = 0; // Headset plugged
                } else {
                    newDevice = 3;
                }
            } else {
                // Other actions, or a headset plug without a state extra, leave the device
                // unknown.
                newDevice = 3;
            }
            if (newDevice != 3) {
                updateBassBoost(newDevice);
            } else { // Wait before asking the audio manager for the current output.
                // The Handler is bound to the thread running onReceive, and asks the audio manager
                // for the route after 1000 ms.
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateBassBoost(3);
                    }
                }, 1000);
            }

        }
    };


}
