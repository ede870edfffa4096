package com.calvara.bassbooster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Apps manager allows to save audio sessions for persistent storage
 */
class AudioAppsManager {
    /**
     * Log tag for the verbose messages written by saveSession.
     */
    private final String tag = "AudioAppsManager";
    private Context context = null;
    private Gson gson = new Gson();
    private ArrayList<AudioApp> sessions = new ArrayList<>();
    private boolean skipPackageCheck = false;
    private SharedPreferences prefs;

    /**
     * When skipPackageCheck is true, loadSessions keeps saved entries without asking
     * PackageManager, so uninstalled apps stay in the list and loadAppInfo is not called on them.
     */
    AudioAppsManager(Context context, boolean skipPackageCheck) {
        this.context = context;
        this.skipPackageCheck = skipPackageCheck;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        loadSessions();
    }

    /**
     * Linear scan by package name; returns -1 when absent so saveSession can tell a new app from
     * an update. Throws on a null packageName.
     */
    private int indexOfPackage(String packageName) {
        for (int pos = 0; pos < sessions.size(); pos++)
            if (packageName.equals(sessions.get(pos).packageName)) return pos;
        return -1;
    }

    /* saves a sorted sessions ArrayList */
    private void saveSessions() {
        // Sorting here means the list is reordered after every save, so the add-on-top in
        // saveSession only holds until this runs.
        Collections.sort(sessions);
        String json = gson.toJson(sessions);
        // apply() writes asynchronously; a reader in another process right after the broadcast may
        // still see the previous value.
        prefs.edit().putString("KEY_AUDIO_SESSIONS", json).apply();
        // Listeners are told after the write is queued so a reload picks up the new JSON.
        context.sendBroadcast(new Intent("com.calvara.bassbooster.NEW_AUDIO_SESSION_INFO"));
    }

    /* checks if an app is installed already */
    private boolean isPackageInstalled(String packagename) {
        try {
            // Only existence matters; the returned info is discarded and a missing package is
            // signalled by the exception.
            context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * get an audio session by its package name
     *
     * @param packageName a package name
     * @return either an AudioApp or a new AudioApp defined by the packageName
     */
    AudioApp getSession(String packageName) {
        // A miss returns a fresh AudioApp that is not added to the list or saved; callers must
        // pass it to saveSession to keep it.
        for (AudioApp app : sessions) {
            if (packageName.equals(app.packageName))
                return app;
        }
        return (new AudioApp(packageName));
    }

    /**
     * Reloads the list of saved sessions from preferences, dropping apps that are
     * no longer installed unless the package check is skipped
     *
     * @return an ArrayList of AudioApps or an empty list
     */
    ArrayList<AudioApp> loadSessions() {
        // The list is replaced rather than cleared, so a list previously returned by getSessions
        // keeps its old contents.
        sessions = new ArrayList<>();
        if (prefs.contains("KEY_AUDIO_SESSIONS")) {
            String json = prefs.getString("KEY_AUDIO_SESSIONS", null);
            // A stored value that parses to JSON null yields a null array and Arrays.asList then
            // throws.
            AudioApp[] savedList = gson.fromJson(json, AudioApp[].class);
            sessions = new ArrayList<>(Arrays.asList(savedList));
            // Entries returned on this path never get loadAppInfo called.
            if (skipPackageCheck) return sessions;
            // Iterator removal is needed because removing from the list inside a for-each would
            // throw ConcurrentModificationException.
            Iterator<AudioApp> i = sessions.iterator();
            while (i.hasNext()) {
                AudioApp app = i.next();
                if (isPackageInstalled(app.packageName))
                    app.loadAppInfo(context);
                else i.remove();
            }
        }
        return sessions;
    }

    /* save new session inside the list or updates existing one if any */
    void saveSession(AudioApp addApp) {
        int location = indexOfPackage(addApp.packageName);
        if (location < 0) {
            Log.v(tag, "saving new app " + addApp.packageName);
            // New apps go to index 0 before saveSessions sorts the whole list.
            sessions.add(0, addApp); // add on top
        } else {
            Log.v(tag, "updating " + addApp.packageName);
            // For a known package only sessionId is copied; other fields of addApp are ignored.
            sessions.get(location).sessionId = addApp.sessionId; // update sessionId
        }
        saveSessions();
    }

    /**
     * get available sessions list
     *
     * @return an ArrayList of current sessions
     */
    ArrayList<AudioApp> getSessions() {
        // Returns the live list, not a copy, so caller changes affect what the next save writes.
        return sessions;
    }
}
