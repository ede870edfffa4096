/*
 * Loads and shows a single interstitial ad, shared by all instances through a static field, and
 * limits how often it appears using the last two show times stored in preferences.
 * loadInterstitial must have run before showInterstitial, which dereferences the static ad. Each
 * show moves the previous last time into the second-last slot.
 */
package com.calvara.bassbooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class InterstitialAdManager {

    /**
     * Static, so a loaded ad outlives each manager instance; it is created with the context of the
     * first caller.
     */
    private static InterstitialAd interstitialAd;
    private Context context;
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor = null;
    private boolean adsEnabled = true; // When false, the frequency limits are skipped.

    InterstitialAdManager(Context context) {
        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        preferencesEditor = preferences.edit();
    }

    void loadInterstitial() {

        // Create the interstitial on first use, then load it unless it is already loaded.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        }

        if (!interstitialAd.isLoaded()) {

            long now = System.currentTimeMillis();
            long lastShown = preferences.getLong("KEY_AD_LAST_SHOWN", 0);
            long secondLastShown = preferences.getLong("KEY_AD_SECOND_LAST_SHOWN", 0);
            // Both times default to 0, so the first load goes ahead. With the ad last shown 2 h
            // ago and the one before 20 h ago, loading is skipped because 20 h is under 23 h 58
            // min.
            if (adsEnabled && (now - lastShown <= 58 * 60 * 1000 ||
                    now - secondLastShown <= 24 * 60 * 60 * 1000 - 2 * 60 * 1000)) {
                // Ad displayed less than 58 minutes ago, or the one before less than 1 day minus 2 minutes ago, don't load.
                Log.d("AdManager", "Interstitial shown too recently, not loading.");
                return;
            }
            AdRequest ad = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(ad);
        }
    }

    void showInterstitial() {

        if (!interstitialAd.isLoaded()) {
            Log.d("AdManager", "Interstitial not loaded yet.");
            return;
        }

        long now = System.currentTimeMillis();
        long lastShown = preferences.getLong("KEY_AD_LAST_SHOWN", 0);
        long secondLastShown = preferences.getLong("KEY_AD_SECOND_LAST_SHOWN", 0);

        // && binds tighter than ||, so an ad shows when ads are disabled or when both intervals
        // are exceeded, e.g. 61 min and 25 h. The show limits of 60 min and 24 h are two minutes
        // longer than the load limits.
        if (!adsEnabled || now - lastShown > 1000 * 60 * 60 &&
                now - secondLastShown > 1000 * 60 * 60 * 24) {
            // Sufficient time elapsed, interstitial not shown recently. OK!
            interstitialAd.show();
            // Shifts the history: now becomes the last show time and the old last becomes the
            // second last.
            preferencesEditor.putLong("KEY_AD_LAST_SHOWN", now);
            preferencesEditor.putLong("KEY_AD_SECOND_LAST_SHOWN", lastShown);
            preferencesEditor.apply();
        } else {
            Log.d("AdManager", "Interstitial shown too recently, not showing.");
        }
    }

}
