/*
 * Binds one user-engagement notification into a recycler row. onBindViewHolder reads the
 * engagement type string, sets the row background from the engagement's clicked state, and hands
 * off to one bind method per known type; any other type hides the row. Each bind method sets the
 * visibility of the avatar, points and divider views, fills the timestamp and message, and
 * installs a click listener on the container. That listener opens either the item view or the
 * soapbox detail screen. Both listeners mark the engagement as clicked through the profile manager
 * before starting the activity, so a later bind of a high-priority engagement draws the seen
 * background.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.model.Photo;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.strings.IStringHelper;

/**
 * The model is a UserEngagement, and the views are the nested EngagementViewHolder. Every bind
 * method reads the inherited model and context and writes into the holder's views.
 */
public class EngagementNotificationModel extends NotificationRecyclerViewModel<UserEngagement, EngagementNotificationModel.EngagementViewHolder> {

    /**
     * Created once per model in the constructor and used for the avatar and tagged-item photo
     * loads.
     */
    private final ImageLoader imageLoader;
    private final IStringHelper stringsHelper;
    /**
     * Read only by setContainerBackground for the clicked state; the click listeners fetch the
     * manager again inside onClick.
     */
    private final UserProfileManager userProfileManager;

    public EngagementNotificationModel(Context context, UserEngagement model, IStringHelper strings) {
        super(context, model);
        imageLoader = new ImageLoader(context);
        this.stringsHelper = strings;
        this.userProfileManager = UserProfileManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(EngagementViewHolder holder, int position) {
        final String type = model.getEngagementType();
        // The background is set before the type dispatch, so a recycled holder never keeps the
        // previous row's seen or unseen background, even for unknown types.
        setContainerBackground(holder.container, model);
        // Visibility is restored on every bind because a recycled holder may have been collapsed
        // by an earlier unknown-type bind.
        holder.container.setVisibility(View.VISIBLE);
        if ("GOT-REPLIES-ON-COMMENT".equals(type)) {
            bindCommentReplied(holder);
        } else if ("GOT-VOTES-ON-COMMENT".equals(type)) {
            bindCommentVoted(holder);
        } else if ("TAGGED-AN-ITEM".equals(type)) {
            bindItemTagged(holder);
        } else if ("POLL-VOTES".equals(type)) {
            bindPollVoted(holder);
        } else if ("UGC-ENTRY-DISCUSSION".equals(type)) {
            bindUGCEntryDiscussion(holder);
        } else if ("UGC-ENTRY-VOTES".equals(type)) {
            bindUGCEntryVoted(holder);
        } else {
            // Unknown engagement types collapse the whole row rather than showing stale or partial
            // content.
            holder.container.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first user's avatar and a message. The post resource is used when getSoapboxType
     * reports TYPE_POST, and the poll resource for any other value. The display name and headline
     * are the format arguments, and the result is parsed as HTML.
     */
    private void bindUGCEntryDiscussion(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        final String time = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(time);
        final int entryType = model.getDetails().getSoapboxType(model.getEngagementType());
        final UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        // When firstUser is null, this bind leaves the avatar image and message text untouched.
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
            String text = context.getString(
                    entryType == SoapboxEntry.TYPE_POST ? R.string.engagement_discussion_post_entry : R.string.engagement_discussion_poll_entry,
                    firstUser.getDisplayName(),
                    model.getDetails().headline);
            holder.text.setText(Html.fromHtml(text));
        }
    }

    /**
     * Shows whichever vote direction has more votes, with ties going to upvotes. For example, 3 up
     * and 3 down gives count 3 with the up-voted label, while 1 up and 4 down gives 4 with the
     * down-voted label. The string helper builds the message from the count, the label and the
     * soapbox type.
     */
    private void bindUGCEntryVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);
        final String time = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(time);
        // bindItemTagged zeroes the corner radius and border on the same image view, so this bind
        // restores the avatar styling for a recycled holder.
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));
        final UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        int count;
        String string;
        if (model.getDetails().upvotes >= model.getDetails().downvotes) {
            count = model.getDetails().upvotes;
            string = context.getString(R.string.up_voted);
        } else {
            count = model.getDetails().downvotes;
            string = context.getString(R.string.down_voted);
        }
        int entryType = model.details.getSoapboxType(model.engagementType);
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
            holder.text.setText(stringsHelper.getSoapboxVotesText(model, count, string, entryType));
        }
    }

    /**
     * Poll votes show no image. The headline and the total vote count are the format arguments of
     * the message, which is parsed as HTML.
     */
    private void bindPollVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        String text = context.getString(R.string.engagement_poll_votes,
                model.getDetails().headline, model.getDetails().totalVotes);
        holder.text.setText(Html.fromHtml(text));
        final String time = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(time);
    }

    /**
     * Article comments open the item view, and all others open the soapbox. The points view and
     * divider are hidden for this type, so only the avatar, message and time show.
     */
    public void bindCommentReplied(EngagementViewHolder holder) {
        if (model.getDetails().isArticleComment()) {//is an article comment
            setOnClickListenerForItemView(holder);
        } else {
            setOnClickListenerForSoapbox(holder);
        }
        int commentPoints = model.getDetails().points;
        holder.points.setText(UIUtils.getCountAndTextSpannable(
                context, commentPoints, R.string.points, true, 1.75f));
        final String time = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(time);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);

        final UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
            holder.text.setText(stringsHelper.getCommentRepliesText(model));
        }
    }

    /**
     * Uses the same tie rule as bindUGCEntryVoted for the count and label. The points view shows
     * the comment points when upvotes win or tie, and zero when downvotes outnumber upvotes. For
     * example, 2 up and 5 down with points 7 shows count 5, the down-voted label and 0 points.
     */
    public void bindCommentVoted(EngagementViewHolder holder) {
        if (model.getDetails().isArticleComment()) {//is an article comment
            setOnClickListenerForItemView(holder);
        } else {
            setOnClickListenerForSoapbox(holder);
        }
        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.VISIBLE);
        int commentPoints = model.getDetails().points;
        final String time = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(time);
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));
        final UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        int count;
        String string;
        if (model.getDetails().upvotes >= model.getDetails().downvotes) {
            count = model.getDetails().upvotes;
            string = context.getString(R.string.up_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(
                    context, commentPoints, R.string.points, true, 1.75f));
        } else {
            count = model.getDetails().downvotes;
            string = context.getString(R.string.down_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(
                    context, 0, R.string.points, true, 1.75f));
        }
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
            holder.text.setText(stringsHelper.getCommentVotesText(model, count, string));
        }
    }

    /**
     * Tagged items always open the item view. The message text is set without any first-user
     * check. The image shows the item photo when one exists with an image and is hidden otherwise.
     */
    public void bindItemTagged(EngagementViewHolder holder) {
        setOnClickListenerForItemView(holder);
        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.text.setText(stringsHelper.getItemTaggedText(model));
        int commentPoints = model.getDetails().points;
        holder.points.setText(UIUtils.getCountAndTextSpannable(
                context, commentPoints, R.string.points, true, 1.75f));
        final String time = DateTimeUtil.getFormatedTime(model.getTime());
        holder.metadata.setText(time);
        final Photo photo = model.getDetails().getPhoto();
        if (photo != null && photo.hasImage()) {
            // Square, borderless, non-oval styling replaces the rounded avatar styling that other
            // binds apply to this shared view.
            holder.image.setCornerRadius(0.0f);
            holder.image.setBorderWidth(0.0f);
            holder.image.setOval(false);
            holder.image.setVisibility(View.VISIBLE);
            imageLoader.loadImage(photo, holder.image, false, null);
        } else {
            holder.image.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemType() {
        return 1;
    }

    /**
     * Looks up the row's views once per inflated row. Every bind method writes into these fields,
     * and the container receives both the background and the click listener.
     */
    public static class EngagementViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public RoundedImageView image;
        public TextView text;
        public TextView metadata;
        public TextView points;
        public View divider;

        public EngagementViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            image = view.findViewById(R.id.image);
            text = view.findViewById(R.id.engagement_text);
            metadata = view.findViewById(R.id.engagement_metadata);
            points = view.findViewById(R.id.points);
            divider = view.findViewById(R.id.divider);
        }
    }


    /**
     * Defines click handler for inline views. Open the Article if clicked
     */
    public void setOnClickListenerForItemView(EngagementViewHolder holder) {
        // The listener captures this model, so rebinding a recycled holder replaces it with the
        // current row's listener. The item id is sent as a one-element array with index 0,
        // repeated as the related item id, along with the cluster flag. A comment id of -1 means
        // there is no comment to target, and the extra is omitted.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
                userProfileManager.markEngagementAsClicked(model);
                final Intent intent = new Intent(v.getContext(), ItemViewActivity.class);
                long id = model.getDetails().itemId;
                intent.putExtra("bundle_key_id", new long[]{id});
                intent.putExtra("bundle_index", 0);
                intent.putExtra("bundle_rel_item_id", id);
                intent.putExtra("bundle_showing_cluster", true);
                final long commentID = model.getDetails().commentId;
                if (commentID != -1) {
                    intent.putExtra("bundle_comment_id", commentID);
                }
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Defines click handler for inline views which are soapbox entry. Open the Soapbox if clicked
     */
    public void setOnClickListenerForSoapbox(EngagementViewHolder holder) {
        // The screen gets the id chosen by getId for this engagement type and the soapbox type. A
        // comment id other than -1 also adds the scroll-to-comments flag and the comment id.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final UserProfileManager userProfileManager = UserProfileManager.getInstance(context);
                userProfileManager.markEngagementAsClicked(model);
                final Intent intent = new Intent(context, DetailedSoapboxActivity.class);
                intent.putExtra("itemID", getId(model));
                intent.putExtra("bundle_sp_entry_type",
                        model.details.getSoapboxType(model.engagementType));
                long objectID = model.getDetails().commentId;
                if (objectID != -1) {
                    intent.putExtra("bundle_scroll_comments", true);
                    intent.putExtra("bundle_comment_id", objectID);
                }
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Comment reply and comment vote types use itemId, and poll votes use pollID. Every other
     * type, including both UGC entry types, falls through to objectID.
     */
    private long getId(UserEngagement engagement) {
        if ("GOT-REPLIES-ON-COMMENT".equals(engagement.engagementType) ||
                "GOT-VOTES-ON-COMMENT".equals(engagement.engagementType)) {
            return engagement.getDetails().itemId;
        }
        if ("POLL-VOTES".equals(engagement.engagementType)) {
            return engagement.details.pollID;
        }
        return engagement.details.objectID;
    }

    /**
     * Only high-priority engagements can show the unseen background, and only until they are
     * marked clicked; all other engagements get the seen background.
     */
    private void setContainerBackground(View view, UserEngagement engagement) {
        if (UserProfileManager.isHighPriority(engagement)) {
            if (userProfileManager.isEngagementClicked(engagement)) {
                view.setBackgroundResource(R.drawable.engagement_container_seen);
            } else {
                view.setBackgroundResource(R.drawable.engagement_container_unseen);
            }
        } else {
            view.setBackgroundResource(R.drawable.engagement_container_seen);
        }
    }

}
