/*
 * Launches the feed and waits for the update check's failure log under its exact tag. It then
 * requires every log with that tag to start with the Play store not-found error code and a colon,
 * since Robolectric has no store to answer.
 */
package com.elnovik.itemview;

import static org.junit.Assert.assertTrue;

import com.elnovik.utilities.LogUtils;
import com.google.android.play.core.install.model.InstallErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The feed's daily in-app update check asks the Play app-update package; there is no store here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateCheckTest {
    @Test
    public void theCheckEndsWithThePackagesNoStoreAnswer() throws Exception {
        ItemViews.launch();

        // The tag must match the logged tag character for character, including the text after the
        // prefix.
        String failed = LogUtils.TAG_UPDATE_PROMPT + "Not shows the install ststus ";
        ItemViews.waitFor("the update check's answer", () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.tag.equals(failed)));
        assertTrue(ShadowLog.getLogs().stream().filter(log -> log.tag.equals(failed))
                .allMatch(log -> log.msg.startsWith(InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND + ":")));
    }
}
