package com.calvara.bassbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.support.v4.content.ContextCompat;

/**
 * Hears audio apps open and close their effect sessions, and hands each one to
 * BassBoosterService, which records the app.
 */
public class AudioSessionIdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BassBoosterService.class);
        serviceIntent.putExtra("aa_package", intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));
        serviceIntent.putExtra("aa_session_id", intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        serviceIntent.putExtra("aa_closed",
                AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction()));
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
