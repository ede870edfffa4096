/*
 * Holds the app-wide analytics hooks. The trackEvent variants only write a verbose log line tagged
 * GAnalytics, and trackScreen on the shared static ScreenTracker does nothing, so calls from the
 * activities have no effect beyond logcat.
 */
package com.calvara.bassbooster;

import android.app.Application;
import android.util.Log;

public class BassBoosterApplication extends Application {

    public static ScreenTracker tracker = new ScreenTracker();

    public static void trackEvent(String category, String action) {
        Log.v("GAnalytics", "Category:" + category + ". Action:" + action + ".");
    }

    public static void trackEventWithValue(String category, String action, int value) {
        Log.v("GAnalytics", "Category:" + category + ". Action:" + action + ". Value:" + value);
    }

    public static void trackEventWithLabel(String category, String action, String label) {
        Log.v("GAnalytics", "Category:" + category + ". Action:" + action + ". Label:" + label);
    }

    public static class ScreenTracker {
        public void trackScreen(String activity) {

        }
    }
}
