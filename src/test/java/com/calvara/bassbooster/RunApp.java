package com.calvara.bassbooster;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the app": launches the launcher activity, BassBoosterActivity, under Robolectric and writes a screenshot.
 * Not named *Test, so a plain `mvn test` skips it. Run it with
 *   mvn -q -Prun test                                   (profile in pom.xml), or
 *   mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 * Output file: -Dscreenshot.file=... (default target/screenshots/app.png).
 * Device: -Dqualifiers=w411dp-h891dp-xxhdpi (any Robolectric qualifiers; default 320x470 mdpi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("qualifiers");
        if (qualifiers != null && !qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        BassBoosterActivity activity = Robolectric.buildActivity(BassBoosterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Screenshots.capture(activity);
        File file = Screenshots.writePng(bitmap,
                new File(System.getProperty("screenshot.file", "target/screenshots/app.png")));
        System.out.println("App started; screenshot (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): "
                + file.getAbsolutePath());
    }
}
