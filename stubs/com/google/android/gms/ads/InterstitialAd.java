/*
 * Stand-in for the ad service's full-screen interstitial, which no registry here serves. loadAd
 * makes a blank ad ready at once; show() only logs and uses it up, so the next show needs another
 * load.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId = null;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public void show() {
        if (loaded) {
            Log.i("InterstitialAd", "Showing interstitial " + adUnitId);
            loaded = false;
        }
    }
}
