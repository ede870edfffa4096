/*
 * Holds the record of one audio app: its package, last audio session id, last use time and closed
 * and locked flags. The label and icon are loaded on demand from the package manager. The natural
 * ordering puts the most recently used app first.
 */
package com.calvara.bassbooster;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.util.Log;

class AudioApp implements Comparable {
    private final String logTag = "AudioApp";

    String packageName;
    /**
     * Stays at AudioEffect.ERROR_BAD_VALUE until a real session id is assigned.
     */
    int sessionId = AudioEffect.ERROR_BAD_VALUE;
    long lastUsedTime = 0;
    boolean closed = false;
    boolean locked = false;

    // Filled by loadAppInfo, not persisted
    transient String label = "";
    transient Drawable icon = null;


    AudioApp(String packageName) {
        this.packageName = packageName;
    }

    public int compareByLastUsed(AudioApp aa) {
        // Orders most recently used first. The times are compared as longs, so no gap overflows.
        return Long.valueOf(aa.lastUsedTime).compareTo(lastUsedTime);
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be an AudioApp, or the cast throws.
        return compareByLastUsed((AudioApp) o);
    }


    /**
     * A null context leaves label and icon unchanged. An unknown package leaves the icon unchanged
     * and sets the label to (unknown).
     */
    void loadAppInfo(Context context) {
        if (context == null) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        //Retrieve more app data (label, icon)
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(logTag, "Couldn't find package : " + packageName);
        }
        label = appInfo != null ? (String) packageManager.getApplicationLabel(appInfo) : "(unknown)";
    }
}
