/*
 * Builds the text for user-engagement notifications (replies, tags, comment and post or poll
 * votes, badges) from string resources, and turns the HTML results into Spanned text with
 * Html.fromHtml. The constructor calls init with the current display name and true, so a new
 * helper phrases the subject with the "you" and "your" resources. Calling init again re-targets
 * the helper at another user by recomputing referName and owner. Counts of other people come from
 * a plural resource through quantityOfCount. The static create factory returns the Hebrew subclass
 * when the app's preview locale is "he".
 */
package com.elnovik.utilities.strings;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Badge;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

/**
 * Centralizes all user engagement strings.
 */
public class DefaultStringsHelper implements IStringHelper {

    protected String userDisplayName;
    protected final Context context;
    protected boolean isCurrentUser;
    /**
     * referName is the subject form and owner the possessive form. Both are derived only in init,
     * so set them through init rather than by changing userDisplayName or isCurrentUser directly.
     */
    protected String referName;
    protected final UserProfileManager upm;
    protected String owner;

    public DefaultStringsHelper(Context context) {
        this.context = context;
        this.upm = UserProfileManager.getInstance(context);
        init(CommentsManager.getCurrentDisplayName(), true);
    }

    /**
     * Must run before any text method, because every format call reads referName or owner. The
     * constructor guarantees this by calling init itself.
     */
    public void init(String userDisplayName, boolean isCurrentUser) {
        this.userDisplayName = userDisplayName;
        this.isCurrentUser = isCurrentUser;
        this.referName = isCurrentUser ? getString(R.string.you) : userDisplayName;
        this.owner = isCurrentUser ? getString(R.string.your) : userDisplayName;
    }

    /**
     * numReplies includes the first replier, who is named directly. Only the rest are phrased as a
     * count: with numReplies 3, the first user's name goes with quantityOfCount(2). With 0 or 1
     * reply, the single-replier resource is used.
     */
    public Spanned getCommentRepliesText(UserEngagement engagement) {
        String repliers;
        UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
        if (engagement.getDetails().numReplies > 1) {
            repliers = quantityOfCount(engagement.getDetails().numReplies - 1);
            return Html.fromHtml(getString(R.string.engagement_replies_on_comments_multi, firstUser.getDisplayName(), repliers, owner, engagement.getDetails().headline));
        } else {
            return Html.fromHtml(getString(R.string.engagement_replies_on_comments, firstUser.getDisplayName(), owner, engagement.getDetails().headline));
        }
    }

    /**
     * Unlike the vote methods, upvotesAfterMe is not reduced by one, because the subject here is
     * referName rather than a listed first user. Any value of 1 or more selects the multi
     * resource.
     */
    public Spanned getItemTaggedText(UserEngagement engagement) {
        if (engagement.getDetails().upvotesAfterMe >= 1) {
            String voters = quantityOfCount(engagement.getDetails().upvotesAfterMe);
            return Html.fromHtml(getString(R.string.engagement_tag_multi, referName, voters, engagement.getDetails().headline));
        } else {
            return Html.fromHtml(getString(R.string.engagement_tag, referName, engagement.getDetails().headline));
        }
    }

    /**
     * otherUpvotes counts the first voter, so the number passed as "others" is one less. For
     * example, 4 gives quantityOfCount(3), while 0 or 1 falls to the single-voter resource.
     */
    public Spanned getCommentVotesText(UserEngagement engagement, int otherUpvotes, String userName) {
        String otherVoters;
        UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
        if (otherUpvotes > 1) {
            otherVoters = quantityOfCount(otherUpvotes -1);
            return Html.fromHtml(getString(R.string.engagement_votes_on_comments_multi, firstUser.getDisplayName(), otherVoters, userName, owner, engagement.getDetails().headline));
        } else {
            return Html.fromHtml(getString(R.string.engagement_votes_on_comments, firstUser.getDisplayName(), userName, owner, engagement.getDetails().headline));
        }
    }

    public Spanned getSoapboxVotesText(UserEngagement engagement, int otherVotes, String userName, int soapboxPostType) {
        String otherVoters;
        UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
        if (otherVotes > 1) {
            otherVoters = quantityOfCount(otherVotes -1);
            // Only SoapboxEntry.TYPE_POST selects the post resources; every other type value gets
            // the poll wording.
            int id = soapboxPostType == SoapboxEntry.TYPE_POST ? R.string.engagement_votes_on_post_multi : R.string.engagement_votes_on_poll_multi;
            return Html.fromHtml(getString(id, firstUser.getDisplayName(), otherVoters, userName, owner, engagement.getDetails().headline));
        } else {
            int id = soapboxPostType == SoapboxEntry.TYPE_POST ? R.string.engagement_votes_on_post : R.string.engagement_votes_on_poll;
            return Html.fromHtml(getString(id, firstUser.getDisplayName(), userName, owner, engagement.getDetails().headline));
        }
    }

    protected String quantityOfCount(int count) {
        // The count serves twice: as the quantity that picks the plural form and as the format
        // argument shown in the text.
        return context.getResources().getQuantityString(R.plurals.others_plurals, count, count);
    }

    public String getBadgeObtainedString(Badge badge) {
        return getString(R.string.badge_obtained, referName, upm.getBadgeNameAndLevel(badge));
    }

    /**
     * The varargs array is forwarded as the format arguments, so the argument order must match the
     * placeholders in each resource.
     */
    protected String getString(int resId, String... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    protected String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Only an exact "he" preview locale picks the Hebrew helper; anything else gets this default
     * class. The application context must be an ElnoVikApplication for the cast to succeed.
     */
    public static IStringHelper create(Context context) {
        if (((ElnoVikApplication) context.getApplicationContext()).getPreviewLocale().equals("he")) {
            return new HebrewStringsHelper(context);
        } else {
            return new DefaultStringsHelper(context);
        }
    }
}
