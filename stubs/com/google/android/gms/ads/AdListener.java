/*
 * Stand-in for the ad service's AdListener: the callbacks an AdView reports its load to. Both do
 * nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
