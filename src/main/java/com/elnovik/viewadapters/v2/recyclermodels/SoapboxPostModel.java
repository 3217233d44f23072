/*
 * Binds one soapbox entry into a post row, either as a list row (trimmed preview, whole row
 * tappable) or as a detailed row (full body with web links and a blocked-comments indicator).
 * create trims the entry's text and builds the model on the application context. onBindViewHolder
 * then fills the text, metadata, avatar and click handlers, and ends with bindSoapboxOptions for
 * the comment and vote controls and setFontSize for the user's text scaling. Row, expand, comment
 * and vote taps go to the SoapboxActionListener, and do nothing when it is null. Vote state comes
 * from SoapboxManager metadata read at bind time.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;

public class SoapboxPostModel extends RecyclerViewModel<SoapboxEntry, SoapboxPostModel.PostViewHolder> {

    /**
     * View type returned by getItemType, which marks this model's rows apart from other
     * RecyclerViewModel types.
     */
    public static final int TYPE_POST = 1;

    private final ImageLoader imageLoader;
    private final SoapboxActionListener listener;
    private final CommentsManager commentsManager;
    private SoapboxManager soapboxManager;
    /**
     * When true, the full body is shown, the row click is disabled and the blocked-comments
     * indicator can appear.
     */
    private final boolean isDetailedView;

    public SoapboxPostModel(Context context, SoapboxEntry comment, ImageLoader imageLoader, SoapboxActionListener listener, boolean isDetailedView) {
        super(context, comment);
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.commentsManager = CommentsManager.getInstance(context);
        this.soapboxManager = SoapboxManager.getInstance(context);
        this.isDetailedView = isDetailedView;
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {

        SoapboxManager.isEntryOwnerOfAnyNetwork(model);

        holder.title.setText(model.title);

        // The autolink mask is set before setText because TextView applies it when text is
        // assigned. Both branches set visibility because holders are recycled and may still show
        // the previous entry's state.
        if(isDetailedView) {
            if(!TextUtils.isEmpty(model.body)) {
                holder.content.setAutoLinkMask(Linkify.WEB_URLS);
                holder.content.setText(model.body);
                holder.content.setVisibility(View.VISIBLE);
            } else {
                holder.content.setVisibility(View.GONE);
            }

            // The indicator shows when CommentsManager reports filtered comments for this entry,
            // given its comment type, id and comment count.
            if (commentsManager.hasAnyFilteredComments(model.getCommentType(), model.getId(), model.commentsCount)) {
                holder.blockedCommentsIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.blockedCommentsIndicator.setVisibility(View.GONE);
            }
        } else {
            // List rows always hide the indicator, so a holder last bound in detailed form cannot
            // keep it visible.
            holder.blockedCommentsIndicator.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(model.previewText)) {
                holder.content.setText(getPreviewText());
                holder.content.setVisibility(View.VISIBLE);
            } else {
                holder.content.setVisibility(View.GONE);
            }
        }

        // A postTime of 0 hides the metadata line. Otherwise LinkMovementMethod makes clickable
        // spans in the generated metadata respond to taps.
        if(model.postTime != 0) {
            holder.metadata.setVisibility(View.VISIBLE);
            holder.metadata.setText(CommonUtilities.getSoapboxMetadata(model, holder.metadata.getContext()));
            holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.metadata.setVisibility(View.GONE);
        }

        // Only list rows open the entry. The detailed form disables the container, so taps on it
        // do nothing.
        if(!isDetailedView) {
            holder.container.setEnabled(true);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSoapboxEntryPressed(model);
                    }
                }
            });
        } else {
            holder.container.setEnabled(false);
        }

        holder.expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSoapboxEntryActionExpand(model);
                }
            }
        }); 

        // The avatar is loaded from the author's network and network id. Tapping it goes to
        // CommonUtilities.handleAvatarClick, not to the listener.
        imageLoader.loadUserAvatar(holder.avatar, model.authorNetwork, model.authorNetworkID);

        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtilities.handleAvatarClick(view.getContext(), model);
            }
        });

        bindSoapboxOptions(holder);
        setFontSize(holder);
    }

    /**
     * Adds the integer stored under "font_size" (0 when unset) to base sizes read from dimension
     * resources and converted by CommonUtilities.pixelsToSp. For example, a base of 14 with an
     * increment of 2 sets the content to 16sp; the title gets the same increment over its larger
     * base.
     */
    private void setFontSize(PostViewHolder holder) {
        int fontSizeIncrement = getFontIncrement();

        float textSize = CommonUtilities.pixelsToSp(context, context.getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + fontSizeIncrement);

        float titleTextSize = CommonUtilities.pixelsToSp(context, context.getResources().getDimensionPixelSize(R.dimen.text_size_large));
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize + fontSizeIncrement);
    }

    /**
     * Returns the preview unchanged unless it is longer than 140 characters and has a space after
     * index 0. In that case the text is cut at its last space, wherever that falls, then "... "
     * and the read-more string are appended, and only that suffix is coloured. Example: a
     * 200-character preview whose last space is at index 190 keeps characters 0–189, and the span
     * runs from the new length minus the read-more length to the end.
     */
    private Spannable getPreviewText() {
        Spannable spannable = new SpannableString(model.previewText);

        if(!TextUtils.isEmpty(model.previewText) && model.previewText.length() > 140
                && model.previewText.lastIndexOf(" ") > 0) {

            int spanColor = ContextCompat.getColor(context, R.color.read_more);
            String readMoreTextRaw = context.getString(R.string.read_more);
            String spannableText = model.previewText.substring(0, model.previewText.lastIndexOf(" ")).concat("... ").concat(readMoreTextRaw);

            spannable = new SpannableString(spannableText);
            spannable.setSpan(new ForegroundColorSpan(spanColor), spannableText.length() - readMoreTextRaw.length(), spannableText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Fills the comment label, vote score and vote arrows. The score is upVotes minus downVotes,
     * so 12 up and 5 down shows 7. The comment label is the count, a space, then the plural form
     * chosen for that count.
     */
    public void bindSoapboxOptions(final PostViewHolder holder) {

        UIUtils.tintDrawables(holder.comments, ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default));

        holder.comments.setText(String.valueOf(model.commentsCount)
                .concat(" ")
                .concat(context.getResources().getQuantityString(R.plurals.comments_plurals, model.commentsCount)));
        holder.actionVotesCount.setText(String.valueOf(model.upVotes - model.downVotes));

        // Null when the manager holds no state for this id. The click handlers below capture this
        // value, so they judge vote state as it was at this bind.
        final SoapboxMetadata metadata = soapboxManager.getMetadata(model.getId());

        final int downvotedColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_downvoted);
        final int upvotedColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_upvoted);
        final int defaultColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);

        // An up vote tints up and resets down; a down vote does the reverse; no metadata or no
        // vote resets both.
        if(metadata != null && (metadata.isUpVoted() || metadata.isDownVoted())) {
            if(metadata.isUpVoted()) {
                UIUtils.tintImageView(holder.downVote,  defaultColor);
                UIUtils.tintImageView(holder.upVote, upvotedColor);
            } else if(metadata.isDownVoted()) {
                UIUtils.tintImageView(holder.upVote, defaultColor);
                UIUtils.tintImageView(holder.downVote, downvotedColor);
            }
        } else {
            UIUtils.tintImageView(holder.upVote, defaultColor);
            UIUtils.tintImageView(holder.downVote, defaultColor);
        }

        holder.comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCommentsPressed(model);
                }
            }
        });

        holder.upVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Repeating the vote already cast is ignored. The opposite direction is still
                // passed on, as true for up and false for down.
                if(metadata != null && metadata.isUpVoted()) {
                    return;
                }

                if (listener != null) {
                    listener.onSoapboxEntryVotePressed(model, true);
                }
            }
        });
        holder.downVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(metadata != null && metadata.isDownVoted()) {
                    return;
                }

                if (listener != null) {
                    listener.onSoapboxEntryVotePressed(model, false);
                }
            }
        });
    }

    private int getFontIncrement() {
        return SharedPreference.readInteger("font_size", 0);
    }

    /**
     * Trims preview, title and body in place, so the caller's entry object changes too; empty or
     * null fields are left alone. The model is built on the application context, which it keeps
     * for resources and managers.
     */
    public static RecyclerViewModel create(Context context, ImageLoader imageLoader, SoapboxEntry post, SoapboxActionListener listener, boolean isDetailedView) {

        if (!TextUtils.isEmpty(post.previewText)) {
            post.previewText = post.previewText.trim();
        }

        if(!TextUtils.isEmpty(post.title)) {
            post.title = post.title.trim();
        }

        if(!TextUtils.isEmpty(post.body)) {
            post.body = post.body.trim();
        }

        return new SoapboxPostModel(context.getApplicationContext(), post, imageLoader, listener, isDetailedView);
    }

    /**
     * The entry id serves as the item id.
     */
    @Override
    public long getItemId() {
        return model.getId();
    }

    @Override
    public int getItemType() {
        return TYPE_POST;
    }

    /**
     * Looks up every child view once when the holder is built, so binds only touch the cached
     * references.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;

        public ImageView avatar;

        public TextView content;

        public TextView metadata;

        public TextView title;

        public TextView comments;

        public TextView actionVotesCount;
        public TextView blockedCommentsIndicator;

        public ImageView upVote;
        public ImageView downVote;

        public ImageView expand;


        public PostViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            avatar = itemView.findViewById(R.id.image_avatar);
            content = itemView.findViewById(R.id.text_content);
            title = itemView.findViewById(R.id.text_title);
            metadata = itemView.findViewById(R.id.text_metadata);
            comments = itemView.findViewById(R.id.action_comments);
            blockedCommentsIndicator = itemView.findViewById(R.id.text_blocked_comments);
            actionVotesCount = itemView.findViewById(R.id.action_vote_count);
            upVote = itemView.findViewById(R.id.action_up_vote);
            downVote = itemView.findViewById(R.id.action_down_vote);
            expand = itemView.findViewById(R.id.action_expand);

        }
    }
}
