/*
 * Lists the audio apps that AudioAppsManager has recorded and lets the user switch compatibility
 * mode on or off. The checkbox writes compatibility_mode and restarts BassBoosterService so the
 * service picks up the change. The list is reloaded from storage on every resume and on each
 * NEW_AUDIO_SESSION_INFO broadcast. The receiver is registered only between onResume and onPause,
 * so broadcasts sent while the screen is in the background are missed; the reload in onResume
 * makes up for them.
 */
package com.calvara.bassbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Compatibility mode: effects go to the session of the audio app chosen in the list instead of
 * the global session. The list is refreshed whenever the service records an app.
 */
public class AudioSessionActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Built with false, which leaves apps that are not installed out of the list, as
     * AudioAppsManagerTest checks.
     */
    private AudioAppsManager audioAppsManager = null;
    private AudioAppAdapter audioAppAdapter = null;

    /**
     * Ignores the intent's contents and reloads every recorded app from storage.
     */
    private BroadcastReceiver sessionInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            audioAppAdapter.updateApps(audioAppsManager.loadSessions());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_session);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final CheckBox compatibilityCheckBox = (CheckBox) findViewById(R.id.compatibilityCheckBox);
        compatibilityCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("compatibility_mode", false));
        compatibilityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new value is written before the start, because the service reads the mode
                // from preferences and gets no extras.
                PreferenceManager.getDefaultSharedPreferences(AudioSessionActivity.this).edit()
                        .putBoolean("compatibility_mode", isChecked).apply();
                ContextCompat.startForegroundService(AudioSessionActivity.this,
                        new Intent(getApplicationContext(), BassBoosterService.class));
            }
        });

        audioAppsManager = new AudioAppsManager(this, false);
        // The first rows come from getSessions; onResume replaces them with loadSessions.
        audioAppAdapter = new AudioAppAdapter(audioAppsManager.getSessions(), this);
        RecyclerView audioAppsList = (RecyclerView) findViewById(R.id.audioAppsList);
        audioAppsList.setLayoutManager(new LinearLayoutManager(this));
        audioAppsList.setAdapter(audioAppAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before the reload means an app recorded during the reload triggers one more
        // refresh instead of being lost.
        registerReceiver(sessionInfoReceiver,
                new IntentFilter("com.calvara.bassbooster.NEW_AUDIO_SESSION_INFO"));
        audioAppAdapter.updateApps(audioAppsManager.loadSessions());
    }

    @Override
    protected void onPause() {
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(sessionInfoReceiver);
        super.onPause();
    }
}
