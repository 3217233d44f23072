package com.elnovik.utilities.strings;

import android.text.Spanned;

import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;

/**
 * Builds the texts of the user engagement rows. DefaultStringsHelper.create picks the
 * implementation for the preview locale.
 */
public interface IStringHelper {

    Spanned getCommentRepliesText(UserEngagement engagement);

    Spanned getItemTaggedText(UserEngagement engagement);

    Spanned getCommentVotesText(UserEngagement engagement, int otherUpvotes, String userName);

    Spanned getSoapboxVotesText(UserEngagement engagement, int otherVotes, String userName, int soapboxPostType);

    String getBadgeObtainedString(Badge badge);
}
