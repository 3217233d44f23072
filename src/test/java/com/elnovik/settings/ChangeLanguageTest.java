/*
 * Drives the settings screens to switch the edition from English to German, and checks what
 * follows: the current locale's subsystem, the new-edition notice, the German feed, the move of
 * the push registration, and the host a comment goes to. Screens launches the activities, waits on
 * the looper and exposes the request log as method-plus-URL strings, so the tests compare requests
 * sent after a noted index. The second test also checks that picking the current edition, or
 * undoing through the snackbar, leaves English in place. It then checks that a comment key from
 * the English host is replaced by a login on the German one. Screens.freshDevice and
 * forgetManagers run around each test, so preferences and managers don't carry over.
 */
package com.elnovik.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.elnovik.AppStart;
import com.elnovik.MainActivity;
import com.elnovik.ManageLocaleActivity;
import com.elnovik.R;
import com.elnovik.comments.Screens;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;
import com.google.android.material.snackbar.Snackbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Changing the content language among the config's locales, from the settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChangeLanguageTest {
    @Before
    public void fresh() throws Exception {
        Screens.freshDevice();
    }

    @After
    public void forget() throws Exception {
        Screens.forgetManagers();
    }

    @Test
    public void pickingGermanSwitchesHostsFeedsAndThePushRegistration() throws Exception {
        // The device is registered for push messages with the English edition.
        SharedPreference.writeString("gcm_reg_id", "push-token");
        MainActivity main = Screens.launch().get();
        // The change-language row is looked up on settings tab 0.
        FragmentActivity settings = Screens.openSettings(main, 0);
        settings.findViewById(R.id.change_lang).performClick();
        FragmentActivity languages = Screens.next(settings);
        assertTrue(languages instanceof ManageLocaleActivity);
        RadioGroup group = languages.findViewById(R.id.radio_group);
        // The config's locales are listed in order, with English first and checked as the current
        // one.
        assertEquals("English", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("Deutsch", ((RadioButton) group.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        // Marks the end of the log so far; the switch's requests are read from here on.
        int before = Screens.requestsSince(0).size();

        group.getChildAt(1).performClick();
        // The subsystem changes as soon as the radio is clicked, while the host requests follow
        // asynchronously.
        assertEquals("welt", LocaleManager.getInstance().getCurrentLocale().getSubsystem());
        // Waits until the window shows the new-edition notice with Deutsch filled in.
        Screens.waitUntil(() -> AppStart.visibleTexts(languages.getWindow().getDecorView())
                .contains(languages.getString(R.string.locale_new_edition, "Deutsch")));
        // Closing both screens returns to main, whose All News feed must refill with a German
        // story.
        languages.finish();
        settings.finish();
        Screens.waitUntil(() -> AppStart.row(Screens.feed(main, R.id.tab_all_news), "Landtag beschliesst neues Schulgesetz") != null);
        // Waits for the new registration on the German host; the checks below expect the old
        // token's delete on the English host and a feed read from the German static host.
        Screens.waitUntil(() -> Screens.requestsSince(before).contains("POST https://content-de.elnovik.test/api/welt/register_notification_id.json"));
        List<String> sent = Screens.requestsSince(before);
        assertTrue(sent.toString(), sent.contains("POST https://content.elnovik.test/api/world/delete_notification_id.json"));
        assertTrue(sent.toString(), sent.stream().anyMatch(r -> r.startsWith("GET https://static-de.elnovik.test/api6/welt/get_mixed_summary_global/")));
    }

    @Test
    public void undoGoesBackAndTheIdentityGetsAKeyOnTheNewHost() throws Exception {
        Screens.configure();
        // Built without main, so only the language screen and the managers it uses run.
        FragmentActivity languages = Robolectric.buildActivity(ManageLocaleActivity.class).setup().get();
        // The quiet sign-in gives the comments manager the English host's key, which is used
        // later.
        Screens.signInQuietly(languages);
        RadioGroup group = languages.findViewById(R.id.radio_group);
        List<String> events = new ArrayList<>();

        // Picking the edition already read changes nothing.
        group.getChildAt(0).performClick();
        assertEquals("en", LocaleManager.getInstance().getCurrentLocale().getLang());
        // No broadcast at all, so picking the current edition neither changes the locale nor
        // announces anything.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        group.getChildAt(1).performClick();
        Snackbar.SnackbarLayout snackbar = findSnackbar(languages);
        // The snackbar's action reverts the switch.
        snackbar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("en", LocaleManager.getInstance().getCurrentLocale().getLang());
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        for (android.content.Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            events.add(intent.getAction());
        }
        // One event for the switch and one for the undo, so the undo is announced as a language
        // change too.
        assertEquals(2, events.stream().filter("event_language_changed"::equals).count());

        // In German, a comment is written to the German host: the key the English host gave is
        // refused there (401), a login there gives a new one, and the comment goes through.
        group.getChildAt(1).performClick();
        // The log index is taken after the second switch, so only the comment's own requests are
        // counted.
        int before = Screens.requestsSince(0).size();
        List<Comment> posted = new ArrayList<>();
        CommentsManager.getInstance(languages).addListener(new CommentsManager.BaseCommentListener() {
            @Override
            public void onPosted(Comment comment, int position, long relatedItemID) {
                posted.add(comment);
            }
        });
        CommentsManager.getInstance(languages).post("Gute Nachricht", CommentPostData.createForArticle(6001, 200001));
        Screens.waitUntil(() -> !posted.isEmpty());
        assertEquals("Gute Nachricht", posted.get(0).getBody());
        List<String> sent = Screens.requestsSince(before);
        String write = "POST https://content-de.elnovik.test/api/welt/item_add_comment/200001.json";
        // Exactly two writes: the refused one and the retry after the login.
        assertEquals(sent.toString(), 2, sent.stream().filter(write::equals).count());
        assertTrue(sent.toString(), sent.contains("POST https://content-de.elnovik.test/api/welt/comments_login.json"));
    }

    private static Snackbar.SnackbarLayout findSnackbar(FragmentActivity activity) throws InterruptedException {
        List<Snackbar.SnackbarLayout> found = new ArrayList<>();
        // Each poll searches the whole window again, and found stays empty until a layout appears,
        // so get(0) is the first one in depth-first order.
        Screens.waitUntil(() -> {
            find(activity.getWindow().getDecorView(), found);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void find(View view, List<Snackbar.SnackbarLayout> found) {
        // The search doesn't descend into a snackbar, and it goes only through view groups.
        if (view instanceof Snackbar.SnackbarLayout) {
            found.add((Snackbar.SnackbarLayout) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
