package com.elnovik.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.AppStart;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.fragments.EditTaglineDialog;
import com.elnovik.social.CommentsManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** The user profile, the user's own (made on the create-profile path) and another user's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UserProfileTest {

    @Before
    public void setUp() throws Exception {
        ProfileRun.newInstall();
    }

    /** The next tests find none of this one's singletons. */
    @After
    public void tearDown() throws Exception {
        ProfileRun.freshApp();
    }

    @Test
    public void ownProfileFromTheMenuThroughCreateProfileThenAnotherUsersFromAPost() throws Exception {
        // The cast holds only if AppStart.launch ends on the main screen.
        MainActivity main = (MainActivity) AppStart.launch();
        // ProfileRun.me later reads the app's identity from CommentsManager, so the silent login
        // has to be done before anything else happens.
        ProfileRun.waitFor("the silent login", CommentsManager::isLoggedInSilently);

        // No profile seen yet: the menu leads to the create-profile path, which signs in
        shadowOf(main).clickMenuItem(R.id.drawer_reputation);
        // ProfileRun.next drains the intents main has started until one names this class, then
        // builds and sets up the activity with that intent.
        CreateUserProfileActivity create = ProfileRun.next(main, CreateUserProfileActivity.class);
        create.findViewById(R.id.checkbox).performClick();
        create.findViewById(R.id.login_facebook_container).performClick();
        // The chooser is a fragment added under the tag "choose_identity", and its commit runs on
        // the main looper, so it appears only after the looper is idled.
        ProfileRun.waitFor("the identity chooser",
                () -> create.getSupportFragmentManager().findFragmentByTag("choose_identity") != null);
        DialogFragment chooser = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("choose_identity");
        // findText looks only at shown views, so this finds the visible "Facebook user" row. The
        // next assertion checks the sign-in right after the click, with no wait.
        ProfileRun.findText(chooser.getDialog().getWindow().getDecorView(), "Facebook user").performClick();
        assertTrue(CommentsManager.isLoggedInToSocialNetwork());

        // What the user did, for the run: five reads and a post
        JsonObject me = ProfileRun.me();
        // Each read first fetches the item's cluster to find its uri, then reports it opened as
        // this user. Five reads count toward the READER badge.
        ProfileRun.read(me, 100001, 100002, 100003, 100004, 100005);
        JsonObject post = new JsonObject();
        post.addProperty("title", "My first post");
        post.addProperty("body", "Reading the morning news with coffee.");
        JsonObject create_post = new JsonObject();
        create_post.add("post", post);
        create_post.add("author", me);
        assertTrue(ProfileRun.post("api/world/create_post.json", create_post).get("success").getAsBoolean());

        create.findViewById(R.id.btnDone).performClick();
        UserProfileActivity profile = ProfileRun.next(create, UserProfileActivity.class);
        ProfileRun.waitForText(profile, "7 reputation points");
        ProfileRun.waitForText(profile, "your badges: 1 earned");
        // The post's title view is kept so its card can be opened later in this test.
        View myPost = ProfileRun.waitForText(profile, "My first post");
        List<String> texts = AppStart.texts(profile.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Facebook user", "Reputation", "Badges", "Posts",
                "Notifications", "Scholar Bronze", "15 points to the next level")));

        // Edit the tagline
        profile.findViewById(R.id.change_tagline).performClick();
        ProfileRun.waitFor("the tagline dialog",
                () -> profile.getSupportFragmentManager().findFragmentByTag(EditTaglineDialog.TAG) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(EditTaglineDialog.TAG)).getDialog();
        ((EditText) dialog.findViewById(R.id.change_tagline)).setText("Morning news, evening sport");
        // The dialog closes only after the save answers, so the test waits for it to close rather
        // than checking at once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProfileRun.waitFor("the tagline saved", () -> !dialog.isShowing());
        assertEquals("Morning news, evening sport",
                ((android.widget.TextView) profile.findViewById(R.id.text_user_tagline)).getText().toString());
        assertTrue(StandInServer.start().requests().contains("POST https://content.elnovik.test/api/world/update_tagline.json"));
        AppStart.report(profile, "profile-own");
        // the posts open as in the community
        while (!myPost.hasOnClickListeners()) {
            // The title view has no listener itself; the walk goes up to the nearest ancestor that
            // has one, as a tap would reach it.
            myPost = (View) myPost.getParent();
        }
        myPost.performClick();
        // Asserts only that the detail screen was started; the activity it returns is not used.
        ProfileRun.next(profile, DetailedSoapboxActivity.class);

        // Another user's profile, from the avatar of their post in the community
        main.findViewById(R.id.tab_community).performClick();
        // main is still alive behind the profile, so its community tab can be used directly.
        View card = ProfileRun.waitForText(main, "Night buses: which routes are missing?");
        // Climbs from the found title to the card view that holds the author's avatar.
        while (card.findViewById(R.id.image_avatar) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.image_avatar).performClick();
        UserProfileActivity other = ProfileRun.next(main, UserProfileActivity.class);
        ProfileRun.waitForText(other, "Harbor FC since 1998.");
        ProfileRun.waitForText(other, "Tom Becker badges:");
        // The tagline edit button stays hidden on another user's profile.
        assertFalse(other.findViewById(R.id.change_tagline).isShown());
        assertEquals(3, ((ViewPager) other.findViewById(R.id.view_pager)).getAdapter().getCount());
        // AppStart.report dumps this screen under the given name and returns its texts.
        AppStart.report(other, "profile-other");
    }

    @Test
    public void taglineTakesOneToHundredCharactersAndARefusalKeepsTheDialog() throws Exception {
        // Creating the manager with only the application, with no launch, is enough for the silent
        // login that the next line waits for.
        CommentsManager.getInstance(RuntimeEnvironment.getApplication());
        ProfileRun.waitFor("the silent login", CommentsManager::isLoggedInSilently);
        // The extras name the silent identity, so the screen shows the user's own profile with its
        // tagline button.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("bundle_username", CommentsManager.getSilentUserName())
                .putExtra("bundle_network_name", CommentsManager.getSilentNetworkName());
        // The controller is kept so the screen can be recreated in the last part of the test.
        ActivityController<UserProfileActivity> screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        UserProfileActivity profile = screen.get();
        profile.findViewById(R.id.change_tagline).performClick();
        ProfileRun.waitFor("the tagline dialog",
                () -> profile.getSupportFragmentManager().findFragmentByTag(EditTaglineDialog.TAG) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(EditTaglineDialog.TAG)).getDialog();
        EditText text = dialog.findViewById(R.id.change_tagline);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        assertFalse(ok.isEnabled());
        text.setText("x");
        assertTrue(ok.isEnabled());
        text.setText(repeat('x', 100));
        assertTrue(ok.isEnabled());
        // The input caps the text at 100 characters, so 101 x's become 100 and OK stays enabled.
        text.setText(repeat('x', 101));
        assertEquals(100, text.getText().length());
        assertTrue(ok.isEnabled());
        text.setText("");
        assertFalse(ok.isEnabled());

        // the server refuses it: the dialog stays, and so does the shown tagline
        int asked = StandInServer.start().requests().size();
        text.setText("What the heck");
        ok.performClick();
        // The error is shown inside the dialog's own view, so the search runs on the dialog's
        // window, not the activity's.
        ProfileRun.waitFor("the refusal", () -> ProfileRun.findText(dialog.getWindow().getDecorView(),
                profile.getString(R.string.connection_error)) != null);
        assertTrue(StandInServer.start().requests().subList(asked, StandInServer.start().requests().size())
                .contains("POST https://content.elnovik.test/api/world/update_tagline.json"));
        assertTrue(dialog.isShowing());
        // No tagline was ever saved on this fresh install, so its view is still hidden after the
        // refusal.
        assertFalse(profile.findViewById(R.id.text_user_tagline).isShown());

        // the screen is recreated while a tagline is being saved: the answer finds the old dialog gone
        String save = "POST https://content.elnovik.test/api/world/update_tagline.json";
        int saves = Collections.frequency(StandInServer.start().requests(), save);
        text.setText("Harbor walks");
        ok.performClick();
        screen.recreate();
        ProfileRun.waitFor("the save", () -> Collections.frequency(StandInServer.start().requests(), save) == saves + 1);
        // The real-time sleep lets the answer come back off the main thread. The idle then runs
        // its callbacks against the destroyed screen, and the test passes if nothing throws.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns count copies of c; a count of 0 gives an empty string.
     */
    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
