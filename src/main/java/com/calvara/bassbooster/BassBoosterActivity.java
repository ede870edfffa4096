/*
 * Main equalizer screen that adds a banner ad, an interstitial ad and analytics on top of what
 * AbstractBassBoosterActivity provides. The banner's load result sets the bottom margin of the six
 * band seek bars. Because of that, their layout is applied only after the banner reports back.
 * onResume stamps the time and schedules an interstitial load; onPause cancels it. The reset and
 * save menu actions show the interstitial only once enough time has passed since that stamp.
 */
package com.calvara.bassbooster;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

@SuppressWarnings("deprecation")
public class BassBoosterActivity extends AbstractBassBoosterActivity {

    private InterstitialAdManager interstitialAd = null;
    private Handler handler = new Handler();
    /**
     * Milliseconds timestamp rewritten on every onResume; onOptionsItemSelected measures elapsed
     * time from it.
     */
    private long lastAdTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AdView adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("BassBoosterActivity", "onAdLoaded()");
                    // The banner's pixel height becomes the seek bars' bottom margin, so the bars
                    // end above the ad.
                    applyThemeDrawables(adView.getHeight());
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    Log.d("BassBoosterActivity", "onAdFailedToLoad()");
                    // With no ad shown the bars get a zero bottom margin.
                    applyThemeDrawables(0);
                }
            });
        }

        interstitialAd = new InterstitialAdManager(this);

        BassBoosterApplication.tracker.trackScreen("BassBoosterActivity");
    }

    @Override
    protected void updateUi() {
    }

    @Override
    protected void refreshSessionState() {
    }

    /**
     * key_app_theme holds the theme spinner position stored by SettingsActivity; index 1 lets the
     * bars wrap their content, and any other index fixes their width to R.dimen.seekbarWidth.
     */
    private void applyThemeDrawables(int footerHeight) {
        final boolean isDarkThemeEnabled = prefs.getInt("key_app_theme", 0) == 1;

        int seekbarContainerWidth;
        if (isDarkThemeEnabled) {
            seekbarContainerWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        } else {
            seekbarContainerWidth = (int) resources.getDimension(R.dimen.seekbarWidth);
        }

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                seekbarContainerWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.bottomMargin = footerHeight;
        params.gravity = Gravity.CENTER_HORIZONTAL;

        // One params object is shared by all six bars, and bandSeekBars must hold at least six
        // entries or get throws.
        for (int x = 0; x < 6; x++) {
            bandSeekBars.get(x).setLayoutParams(params);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reset_eq:
            case R.id.menu_save_to_custom:
                // 10 * 2000 is 20000 ms, so the interstitial appears only when more than 20
                // seconds have passed since the last onResume. The menu action itself still runs
                // through super either way.
                if (System.currentTimeMillis() - lastAdTime > 10 * 2000) {
                    interstitialAd.showInterstitial();
                    BassBoosterApplication.trackEvent("Ads", item.getItemId() == R.id.menu_reset_eq
                            ? "show_ad_on_reset" : "show_ad_on_save");
                }

                return super.onOptionsItemSelected(item);

            case R.id.menu_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token clears every pending runnable, so leaving within 15 seconds of resuming
        // cancels the scheduled load.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        lastAdTime = System.currentTimeMillis();

        // 1000 * 15 is 15000 ms. Each return to the screen posts a fresh load.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadInterstitial();
                BassBoosterApplication.trackEvent("Ads", "load_ad_after_" + 10 + "s");
            }
        }, 1000 * 15);
    }
}
