/*
 * Sends BassBoosterService the same extras that AudioSessionIdReceiver builds, then reads the apps
 * back through new AudioAppsManager instances, so what is checked is the stored state rather than
 * any one manager's memory.
 */
package com.calvara.bassbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioAppsManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void serviceHears(String packageName, int sessionId, boolean closed) {
        Intent intent = new Intent(app, BassBoosterService.class).putExtra("aa_package", packageName)
                .putExtra("aa_session_id", sessionId).putExtra("aa_closed", closed);
        BassBoosterServiceTest.startService(intent);
    }

    @Test
    public void knownAppsAreUpdatedAndUninstalledOnesListOnlyUnchecked() {
        // com.example.gone is never installed. Its open and close leave a single record holding
        // the later session 9 marked closed, which the list built with false does not show.
        serviceHears("com.example.gone", 7, false);
        serviceHears("com.example.gone", 9, true);

        assertEquals(1, new AudioAppsManager(app, true).getSessions().size());
        AudioApp saved = new AudioAppsManager(app, true).getSessions().get(0);
        assertEquals(9, saved.sessionId);
        assertTrue(saved.closed);
        assertEquals(0, new AudioAppsManager(app, false).getSessions().size());
    }

    @Test
    public void appsStayMostRecentlyUsedFirstEvenMonthsApart() {
        AudioAppsManager manager = new AudioAppsManager(app, true);
        AudioApp recent = new AudioApp("com.example.recent");
        // Thirty days is 2,592,000,000 ms, more than the int maximum of 2,147,483,647. Saved after
        // the older app, recent must still come first in the order.
        recent.lastUsedTime = TimeUnit.DAYS.toMillis(30);
        manager.saveSession(new AudioApp("com.example.old"));
        manager.saveSession(recent);

        assertEquals("com.example.recent", new AudioAppsManager(app, true).getSessions().get(0).packageName);
    }
}
