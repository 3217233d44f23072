/*
 * Checks that a new push token is registered with the server and registered again when the app
 * language changes. The token goes in through PushHost.newToken. The test then waits, in order,
 * for each expected request in StandInServer's recorded list, with the field seen marking how far
 * that list has been matched. Firebase Messaging's stored state is cleared after each test.
 */
package com.elnovik.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.SharedPreference;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** A new push token is registered with the stand-in, and a language change moves it there and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TokenRegistrationTest {
    private static final String TOKEN = "fcm-token-t9-0001";

    private int seen;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every device has an id; the registration names the device by it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21d07e4b88");
        // The device id is written before launch so it is in place when the app starts.
        AppSingletons.launch();
    }

    @After
    public void tearDown() throws Exception {
        AppSingletons.reset();
        // clearStoreForTest is looked up as a declared method and made accessible, then invoked as
        // a static method with a null receiver.
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
    }

    @Test
    public void newTokenIsRegisteredAndMovesWithTheLanguage() throws Exception {
        // Starting the search at the current list size skips requests made before the token
        // arrives.
        seen = StandInServer.start().requests().size();
        PushHost.newToken(TOKEN);

        waitFor("POST https://content.elnovik.test/api/world/register_notification_id.json");
        // The registration keeps the token and the device hash the stand-in answered
        waitUntil(() -> SharedPreference.readLong("dev_hash", -1L) > 0);
        assertEquals(TOKEN, SharedPreference.readString("gcm_reg_id", ""));

        // Switching to German must first delete the world registration, then register at the
        // German host and path; waitFor checks this order because it searches only past its last
        // match.
        LocaleManager.getInstance().setLocale("de", RuntimeEnvironment.getApplication());

        waitFor("POST https://content.elnovik.test/api/world/delete_notification_id.json");
        waitFor("POST https://content-de.elnovik.test/api/welt/register_notification_id.json");

        // And back: the German registration goes, the world one comes again
        LocaleManager.getInstance().setLocale("en", RuntimeEnvironment.getApplication());
        waitFor("POST https://content-de.elnovik.test/api/welt/delete_notification_id.json");
        waitFor("POST https://content.elnovik.test/api/world/register_notification_id.json");
        AppSingletons.settle();
    }

    /** Waits for the request to reach the stand-in after the ones already waited for. */
    private void waitFor(String request) throws Exception {
        // Searches only requests after seen, and on a match moves seen just past it. For example,
        // seen 5 and a match at index 2 of the sublist give seen 8.
        waitUntil(() -> {
            List<String> requests = StandInServer.start().requests();
            int at = requests.subList(seen, requests.size()).indexOf(request);
            if (at < 0) {
                return false;
            }
            seen += at + 1;
            return true;
        });
    }

    /**
     * Checks the condition once, then up to 200 rounds of main looper idling and 25 ms sleeps,
     * about five seconds. On failure the message lists at most the last eight requests.
     */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 200 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            met = condition.getAsBoolean();
        }
        List<String> requests = StandInServer.start().requests();
        assertTrue(requests.subList(Math.max(0, requests.size() - 8), requests.size()).toString(), met);
    }
}
