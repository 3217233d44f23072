/*
 * Checks the notifications tab of the user's own profile in two ways. The first test signs in
 * through a social network and, as several users, posts replies, an up vote and reads to the
 * server. It then opens the profile's fourth tab and follows a reply row and a badge row to the
 * screens they start. The second test builds UserEngagement objects by hand and binds each through
 * the notification models the list uses. For each it checks the row text, the seen or unseen
 * background and the intent a click starts. Each test starts with ProfileRun.newInstall and ends
 * with freshApp.
 */
package com.elnovik.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.AppStart;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.strings.DefaultStringsHelper;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.BadgeNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.EngagementNotificationModel;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The notifications tab of the user's own profile, and where its rows lead. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileNotificationsTest {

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
    public void engagementAndBadgeRowsShowAndOpenTheirTargets() throws Exception {
        // The social sign-in comes first, and the comments login then uses that network, so the
        // comment below belongs to a signed-in user.
        MainActivity main = (MainActivity) AppStart.launch();
        SocialManager.getInstance().getFacebookSocial().login(main);
        ProfileRun.waitFor("the Facebook sign-in", () -> SocialManager.getInstance().isFacebookLoggedIn());
        CommentsManager.getInstance(main).login(SocialManager.getInstance().getFacebookSocial());
        ProfileRun.waitFor("the comments login", CommentsManager::isLoggedInToSocialNetwork);
        SharedPreference.writeBoolean("seen_up_tut", true);

        // For the run: the user's comment, which two readers reply to and one up votes; five reads
        JsonObject me = ProfileRun.me();
        // The returned id is the parent of the two replies, the target of the up vote and the id
        // that the item intent has to carry.
        long commentId = ProfileRun.comment(me, 100002, "The budget vote will be close.", 0);
        JsonObject rita = ProfileRun.otherUser("Rita Voss");
        // Passing commentId as the last argument makes this a reply to the user's comment rather
        // than a top-level comment.
        ProfileRun.comment(rita, 100002, "Closer than last year.", commentId);
        ProfileRun.comment(ProfileRun.otherUser("Omar Haddad"), 100002, "We will see.", commentId);
        // The up vote is posted as the first replier, so the votes row names that user alone.
        assertTrue(ProfileRun.post("api/comment_up_vote/" + commentId + ".json", rita).get("success").getAsBoolean());
        // The reads leave out item 100002, which holds the comments.
        ProfileRun.read(me, 100001, 100003, 100004, 100005, 100006);

        // The reputation entry in the drawer starts UserProfileActivity, which ProfileRun.next
        // checks and returns.
        shadowOf(main).clickMenuItem(R.id.drawer_reputation);
        UserProfileActivity profile = ProfileRun.next(main, UserProfileActivity.class);
        ((TabLayout) profile.findViewById(R.id.tabs)).getTabAt(3).view.performClick();
        // The two replies make a single row: the first replier plus "and 1 other".
        View replies = ProfileRun.waitForText(profile, "Rita Voss and 1 other replied to your comment on");
        TextView votes = ProfileRun.waitForText(profile, "Rita Voss up voted your comment on");
        View badge = ProfileRun.waitForText(profile, "You earned the Scholar Bronze badge");
        AppStart.report(profile, "profile-notifications");
        // The votes row has the seen background although it was never clicked. The three getParent
        // calls climb from the text to the row that holds the container.
        assertEquals(R.drawable.engagement_container_seen, background((View) votes.getParent().getParent().getParent()));

        // A reply opens the item at the user's comment
        ((View) replies.getParent().getParent()).performClick();
        // The click only records the intent; the test builds the item page from it below.
        Intent item = shadowOf(profile).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        // The item id travels as a one-element long array.
        assertArrayEquals(new long[]{100002}, item.getLongArrayExtra("bundle_key_id"));
        // The default of -1 makes the assertion fail if the extra is missing.
        assertEquals(commentId, item.getLongExtra("bundle_comment_id", -1));
        // Built from the started intent, so the page opens exactly as the row asked.
        ItemViewActivity itemView = Robolectric.buildActivity(ItemViewActivity.class, item).setup().get();
        // the page's list holds the user's comment, which it scrolls to
        ProfileRun.waitFor("the comment on the item's page", () -> itemView.getSupportFragmentManager().getFragments().stream()
                .anyMatch(page -> page.getView() != null && page.getView().findViewById(R.id.recycler_view) != null
                        && ((RecyclerView) page.getView().findViewById(R.id.recycler_view)).getAdapter() instanceof ItemViewAdapter
                        && ((ItemViewAdapter) ((RecyclerView) page.getView().findViewById(R.id.recycler_view)).getAdapter())
                        .getCommentIndex(commentId) != -1));

        // A badge opens the user's badges
        ((View) badge.getParent().getParent()).performClick();
        // The badge row reopens UserProfileActivity with showBadges set.
        Intent badges = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), badges.getComponent().getClassName());
        assertTrue(badges.getBooleanExtra("showBadges", false));
    }

    @Test
    public void rowTextsBackgroundsAndTargetsFollowTheEngagementType() throws Exception {
        // A bare Activity is enough, because each row is bound directly without the notifications
        // list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager is used only to check that a click marks the engagement as clicked.
        UserProfileManager manager = UserProfileManager.getInstance(activity);

        // Replies on a comment: stand out until opened; one or more repliers
        UserEngagement replies = engagement(UserEngagement.TYPE_REPLIES_ON_COMMENT, 1);
        // A "post" comment type sends the click to DetailedSoapboxActivity with entry type 1,
        // while the default "article" opens ItemViewActivity, as the votes row shows.
        replies.details.commentType = "post";
        replies.details.itemId = 7001;
        replies.details.commentId = 900123;
        View row = bind(activity, replies);
        assertEquals("Rita Voss replied to your comment on Night buses", text(row));
        assertEquals(R.drawable.engagement_container_unseen, background(row));
        // The click goes to the container, which starts the activity and marks the engagement as
        // clicked.
        row.findViewById(R.id.container).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailedSoapboxActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(7001, opened.getLongExtra("itemID", -1));
        assertEquals(1, opened.getIntExtra("bundle_sp_entry_type", -1));
        assertEquals(900123, opened.getLongExtra("bundle_comment_id", -1));
        assertTrue(manager.isEngagementClicked(replies));
        assertEquals(R.drawable.engagement_container_seen, background(bind(activity, replies)));
        replies.details.numReplies = 3;
        // Bumping the time makes the row stand out again although this object was clicked;
        // numReplies of 3 gives the first replier and 3 - 1 = 2 others.
        replies.time++;
        assertEquals("Rita Voss and 2 others replied to your comment on Night buses", text(bind(activity, replies)));
        assertEquals(R.drawable.engagement_container_unseen, background(bind(activity, replies)));

        // Votes on a comment: never stand out; up or down votes, one or more voters
        UserEngagement votes = engagement(UserEngagement.TYPE_VOTES_ON_COMMENT, 1);
        votes.details.upvotes = 1;
        votes.details.points = 1;
        assertEquals("Rita Voss up voted your comment on Night buses", text(bind(activity, votes)));
        assertEquals(R.drawable.engagement_container_seen, background(bind(activity, votes)));
        // Three up votes give the first voter and 3 - 1 = 2 others.
        votes.details.upvotes = 3;
        assertEquals("Rita Voss and 2 others up voted your comment on Night buses", text(bind(activity, votes)));
        // With 4 down votes set beside the 3 up votes, the row says "down voted" and counts 4 - 1
        // = 3 others.
        votes.details.downvotes = 4;
        assertEquals("Rita Voss and 3 others down voted your comment on Night buses", text(bind(activity, votes)));
        row = bind(activity, votes);
        assertEquals("0\npoints", ((TextView) row.findViewById(R.id.points)).getText().toString());
        row.findViewById(R.id.container).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        // The default "article" comment type leads to ItemViewActivity.
        assertEquals(ItemViewActivity.class.getName(), opened.getComponent().getClassName());

        // Tags, by the user and by others after them
        UserEngagement tagged = engagement(UserEngagement.TYPE_TAGGED_ITEM, 0);
        assertEquals("You tagged Night buses", text(bind(activity, tagged)));
        // upvotesAfterMe counts the others as they are, without the minus one: 2 gives "and 2
        // others".
        tagged.details.upvotesAfterMe = 2;
        assertEquals("You and 2 others tagged Night buses", text(bind(activity, tagged)));

        // Posts and polls: their votes, discussion and poll votes open the entry
        UserEngagement entryVotes = engagement(UserEngagement.TYPE_UGC_ENTRY_VOTES, 0);
        // The "poll" object type names the entry in the text and gives entry type 0.
        entryVotes.details.objectType = "poll";
        entryVotes.details.objectID = 7005;
        // Two up votes give the first voter and 2 - 1 = 1 other.
        entryVotes.details.upvotes = 2;
        // With commentId at -1 the intent carries no bundle_comment_id extra.
        entryVotes.details.commentId = -1;
        row = bind(activity, entryVotes);
        assertEquals("Rita Voss and 1 other up voted your poll Night buses", text(row));
        row.findViewById(R.id.container).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(7005, opened.getLongExtra("itemID", -1));
        assertEquals(0, opened.getIntExtra("bundle_sp_entry_type", -1));
        assertFalse(opened.hasExtra("bundle_comment_id"));
        UserEngagement discussion = engagement(UserEngagement.TYPE_UGC_ENTRY_DISCUSSION, 0);
        discussion.details.objectType = "post";
        assertEquals("Rita Voss commented on your post Night buses", text(bind(activity, discussion)));
        // Discussion rows stand out, as unclicked replies do.
        assertEquals(R.drawable.engagement_container_unseen, background(bind(activity, discussion)));
        UserEngagement pollVotes = engagement(UserEngagement.TYPE_POLL_VOTES, 0);
        // Poll votes open the poll by pollID, not by itemId.
        pollVotes.details.pollID = 7004;
        // For poll votes the row gives the total count and names no voter.
        pollVotes.details.totalVotes = 5;
        row = bind(activity, pollVotes);
        assertEquals("Your poll Night buses got 5 votes", text(row));
        row.findViewById(R.id.container).performClick();
        assertEquals(7004, shadowOf(activity).getNextStartedActivity().getLongExtra("itemID", -1));

        // Badge events: a new or dusty badge stands out, a clean one does not
        UserEngagement obtained = badgeEngagement(UserEngagement.TYPE_OBTAINED_BADGE, 3);
        // Level 3 shows as Gold, where the first test's earned badge shows as Bronze.
        assertEquals("You earned the Scholar Gold badge", text(bind(activity, obtained)));
        assertEquals(R.drawable.engagement_container_unseen, background(bind(activity, obtained)));
        UserEngagement dusty = badgeEngagement(UserEngagement.TYPE_DUSTY_BADGE, 2);
        assertEquals("Your badge got dusty", text(bind(activity, dusty)));
        assertEquals(R.drawable.engagement_container_unseen, background(bind(activity, dusty)));
        UserEngagement clean = badgeEngagement(UserEngagement.TYPE_CLEANED_AGAIN_BADGE, 2);
        assertEquals("Your badge is clean again", text(bind(activity, clean)));
        // Dusty and new badges stand out, but a badge that is clean again does not.
        assertEquals(R.drawable.engagement_container_seen, background(bind(activity, clean)));

        // A kind the app does not know shows no row
        assertEquals(View.GONE, bind(activity, engagement("SOMETHING-NEW", 0)).findViewById(R.id.container).getVisibility());
    }

    /**
     * Builds an engagement at a fixed time with the fields that rows read: a headline, the
     * "article" comment type, item 100002, no comment (-1) and a first user.
     */
    private static UserEngagement engagement(String type, int numReplies) {
        UserEngagement engagement = new UserEngagement(type, 1_700_000_000_000L);
        engagement.details = new UserEngagementsDetails();
        engagement.details.headline = "Night buses";
        engagement.details.numReplies = numReplies;
        engagement.details.commentType = "article";
        engagement.details.itemId = 100002;
        engagement.details.commentId = -1;
        // Gson fills the first user's fields by name from JSON; the name in the row texts comes
        // from displayName.
        engagement.details.firstUser = new Gson().fromJson(
                "{\"displayName\":\"Rita Voss\",\"networkName\":\"AndroidDevice\",\"networkUserId\":\"d-1\"}",
                UserEngagementsDetails.FirstUser.class);
        return engagement;
    }

    /**
     * A plain engagement with the badge fields added: the reader badge in the "world" subsystem at
     * the given level.
     */
    private static UserEngagement badgeEngagement(String type, int level) {
        UserEngagement engagement = engagement(type, 0);
        engagement.details.badgeType = Badge.TYPE_READER;
        engagement.details.subsystem = "world";
        engagement.details.ownedLevel = level;
        return engagement;
    }

    /** The row as the notifications list shows it. */
    @SuppressWarnings("unchecked")
    private static View bind(Activity activity, UserEngagement engagement) {
        // Types that start with "BADGE-" get the badge model, which also takes a UserProfile;
        // every other type, unknown ones included, gets the engagement model.
        NotificationRecyclerViewModel model = engagement.getEngagementType().startsWith("BADGE-")
                ? new BadgeNotificationModel(activity, engagement, DefaultStringsHelper.create(activity), new UserProfile())
                : new EngagementNotificationModel(activity, engagement, DefaultStringsHelper.create(activity));
        // The holder comes from the same static factory the list uses, keyed by the model's item
        // type, with a new FrameLayout as its parent.
        RecyclerView.ViewHolder holder = NotificationRecyclerViewModel.createViewHolder(
                new FrameLayout(activity), model.getItemType(), LayoutInflater.from(activity));
        // The row is bound on its own, so position 0 stands for any position.
        model.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.engagement_text)).getText().toString();
    }

    private static int background(View row) {
        // Robolectric's drawable shadow gives the resource id the background was created from, so
        // backgrounds are compared by resource rather than by drawable object.
        return shadowOf(row.findViewById(R.id.container).getBackground()).getCreatedFromResId();
    }
}
