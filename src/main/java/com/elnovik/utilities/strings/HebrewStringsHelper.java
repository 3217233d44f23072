/*
 * Overrides the default engagement texts with Hebrew-specific argument lists, which leave out the
 * owner possessive in replies and comment votes. For the current user, badge and tag texts switch
 * to dedicated "self" resources when these exist. It reuses the parent's state set by init
 * (isCurrentUser, referName, owner) and its quantityOfCount and getString helpers.
 */
package com.elnovik.utilities.strings;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;

public class HebrewStringsHelper extends DefaultStringsHelper {

    public HebrewStringsHelper(Context context) {
        super(context);
    }

    public String getBadgeObtainedString(Badge badge) {
        // The "self" resource is looked up by name at run time, and getIdentifier returns 0 when
        // it is absent. In that case, or when the user is not the current user, the shared
        // badge_obtained resource is used with owner instead of the parent's referName.
        int id = this.context.getResources().getIdentifier("badge_obtained_self", "string", this.context.getPackageName());
        return isCurrentUser && id != 0? getString(id, upm.getBadgeNameAndLevel(badge)) :
                getString(R.string.badge_obtained, this.owner, upm.getBadgeNameAndLevel(badge));
    }

    /**
     * Same count logic as the parent (numReplies minus one for the others), but no owner argument
     * is passed to either resource.
     */
    public Spanned getCommentRepliesText(UserEngagement engagement) {
        String repliers;
        UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
        if (engagement.getDetails().numReplies > 1) {
            repliers = quantityOfCount(engagement.getDetails().numReplies - 1);
            return Html.fromHtml(getString(R.string.engagement_replies_on_comments_multi, firstUser.getDisplayName(), repliers, engagement.getDetails().headline));
        } else {
            return Html.fromHtml(getString(R.string.engagement_replies_on_comments, firstUser.getDisplayName(), engagement.getDetails().headline));
        }
    }

    public Spanned getItemTaggedText(UserEngagement engagement) {
        // A current user gets engagement_tag_self with only the headline when that resource
        // exists. Otherwise the multi variant takes the voter count but not referName, and the
        // single variant still takes referName.
        int id = this.context.getResources().getIdentifier("engagement_tag_self", "string", this.context.getPackageName());
        if (this.isCurrentUser && id != 0) {
            return Html.fromHtml(getString(id, engagement.details.headline));
        } else {
            // The plural string is computed even when upvotesAfterMe is 0, although in that case
            // it is then discarded.
            String voters = quantityOfCount(engagement.getDetails().upvotesAfterMe);
            return engagement.getDetails().upvotesAfterMe >= 1 ? Html.fromHtml(getString(R.string.engagement_tag_multi, voters, engagement.getDetails().headline)) :
                    Html.fromHtml(getString(R.string.engagement_tag, referName, engagement.getDetails().headline));
        }
    }

    /**
     * Mirrors the parent's vote logic (otherUpvotes minus one for the others) but omits the owner
     * argument.
     */
    public Spanned getCommentVotesText(UserEngagement engagement, int otherUpvotes, String userName) {
        String otherVoters;
        UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
        if (otherUpvotes > 1) {
            otherVoters = quantityOfCount(otherUpvotes - 1);
            return Html.fromHtml(getString(R.string.engagement_votes_on_comments_multi, firstUser.getDisplayName(), otherVoters, userName, engagement.getDetails().headline));
        } else {
            return Html.fromHtml(getString(R.string.engagement_votes_on_comments, firstUser.getDisplayName(), userName, engagement.getDetails().headline));
        }
    }
}
