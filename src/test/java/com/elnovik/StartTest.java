/*
 * Checks, on a 360x640dp xhdpi screen, that starting the app as the launcher does ends on
 * MainActivity, then passes that screen to AppStart.report as "start".
 */
package com.elnovik;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher's splash loads the config from the stand-in and opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void launcherReachesMainActivity() throws Exception {
        Activity screen = AppStart.launch();

        // The activity's class name is the failure message, so a failing run names the screen it
        // reached.
        assertTrue(screen.getClass().getName(), screen instanceof MainActivity);
        AppStart.report(screen, "start");
    }
}
