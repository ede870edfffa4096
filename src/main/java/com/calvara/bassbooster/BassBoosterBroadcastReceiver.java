/*
 * Starts BassBoosterService as a foreground service when its broadcast arrives, if
 * auto_start_on_phone_boot is set; that key defaults to true when missing. Unless
 * run_in_background is true, it also posts three more start requests, 30, 70 and 90 seconds after
 * the broadcast.
 */
package com.calvara.bassbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public class BassBoosterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("auto_start_on_phone_boot", true)) {
            // start on phone boot
            ContextCompat.startForegroundService(context, new Intent(context, BassBoosterService.class));

            // run_in_background defaults to false, so with no stored value the three delayed
            // starts are scheduled.
            if (!prefs.getBoolean("run_in_background", false)) {
                // if not running in the background, start the service again a few times later
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            // Each new Handler binds to the looper of the thread running
                            // onReceive, and each runnable keeps the receiver's context to start
                            // the service later.
                            public void run() {
                                ContextCompat.startForegroundService(context, new Intent(context, BassBoosterService.class));
                            }
                        },
                        30000
                );

                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                ContextCompat.startForegroundService(context, new Intent(context, BassBoosterService.class));
                            }
                        },
                        70000
                );

                // The 90000 ms delay is counted from the broadcast, not from the 70000 ms start,
                // so the last two starts are 20 seconds apart.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                ContextCompat.startForegroundService(context, new Intent(context, BassBoosterService.class));
                            }
                        },
                        90000
                );
            }
        }
    }
}
