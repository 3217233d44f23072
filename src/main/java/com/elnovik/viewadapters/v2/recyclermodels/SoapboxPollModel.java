/*
 * Binds a poll-type soapbox entry into a RecyclerView row. onBindViewHolder fills the header
 * fields and inflates one poll_option_row per option. It then chooses between vote results, a
 * progress spinner or tappable options, based on expiry, whether the user has voted and whether
 * results are present. bindPollResults and bindPollOptions both read those rows by child index
 * through fillOptionsCollections, so the rows must be inflated earlier in the same bind. A vote
 * tap fades the options and sets transient state on the row, and a later bindPollResults undoes
 * both. Each bind ends by applying the user's stored font increment.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;
import com.elnovik.views.PollOptionTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SoapboxPollModel extends RecyclerViewModel<SoapboxEntry, SoapboxPollModel.PollViewHolder> {
	/**
	 * Value returned by getItemType for every instance of this model.
	 */
	public static final int TYPE_POLL = 2;

	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;
	/**
	 * True enables the detailed layout: the card is not clickable, a blocked-comments indicator
	 * can show, option text wraps, and an expired poll shows results even when pollResult.votes is
	 * null.
	 */
	private final boolean isDetailedView;
	private final SoapboxActionListener listener;

	private final SoapboxManager soapboxManager;
	private final CommentsManager commentsManager;

	public SoapboxPollModel(Context context, SoapboxEntry entry, ImageLoader imageLoader, SoapboxActionListener listener, boolean isDetailedView) {
		super(context, entry);
		this.imageLoader = imageLoader;
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);

		soapboxManager = SoapboxManager.getInstance(context);
		commentsManager = CommentsManager.getInstance(context);

		this.isDetailedView = isDetailedView;
	}

	@Override
	public void onBindViewHolder(final PollViewHolder holder, int position) {
		SoapboxManager.isEntryOwnerOfAnyNetwork(model);

		// In the list, the whole card forwards taps to onSoapboxEntryPressed. In the detailed
		// view, the card is disabled and the indicator reports whether any comments were filtered.
		if (!isDetailedView) {
			holder.blockedCommentsIndicator.setVisibility(View.GONE);
			holder.container.setEnabled(true);
			holder.container.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null) {
							listener.onSoapboxEntryPressed(model);
						}
					}
				}
			);
		} else {
			holder.container.setEnabled(false);
			boolean hasBlockedComments = commentsManager.hasAnyFilteredComments(model.getCommentType(), model.getId(), model.commentsCount);

			if (hasBlockedComments) {
				holder.blockedCommentsIndicator.setVisibility(View.VISIBLE);
			} else {
				holder.blockedCommentsIndicator.setVisibility(View.GONE);
			}
		}

		holder.title.setText(model.title);

		//Set metadata
		if (model.postTime != 0) {
			holder.metadata.setVisibility(View.VISIBLE);
			holder.metadata.setText(CommonUtilities.getSoapboxMetadata(model, holder.metadata.getContext()));
			holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			holder.metadata.setVisibility(View.GONE);
		}

		//Set votes count
		holder.votesCount.setText(context.getResources().getQuantityString(R.plurals.votes_plurals, model.totalVotes, model.totalVotes));

		//Set time remaining
		if (model.isPollExpired()) {
			holder.timeRemaining.setText(context.getString(R.string.final_results));
		} else {
			// expirationDate is treated as seconds and converted to milliseconds for
			// formatDuration; for example, 3600 becomes 3,600,000.
			String timeLeft = DateTimeUtil.formatDuration(TimeUnit.SECONDS.toMillis(model.expirationDate));
			holder.timeRemaining.setText(context.getString(R.string.time_left, timeLeft));
		}

		imageLoader.loadUserAvatar(holder.avatar, model.authorNetwork, model.authorNetworkID);

		holder.avatar.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtilities.handleAvatarClick(v.getContext(), model);
				}
			}
		);

		// The spinner starts hidden on every bind; only the branches below show it again.
		holder.pollProgressBar.setVisibility(View.GONE);

		//Inflate a row per poll option
		holder.pollOptionsContainer.removeAllViews();
		if (model.options != null) {
			for (int i = 0; i < model.options.size(); i++) {
				inflater.inflate(R.layout.poll_option_row, holder.pollOptionsContainer, true);
			}
		}

		// Expired poll: results bind when pollResult has votes, or when it exists at all in the
		// detailed view; otherwise the spinner shows. Open poll already voted on: the spinner
		// shows in the list view while pollResult is null; otherwise results bind. If pollResult
		// is null there, bindPollResults returns at once and the rows keep their layout defaults.
		if (model.isPollExpired()) {
			if (model.pollResult != null && (model.pollResult.votes != null || isDetailedView)) {
				bindPollResults(holder);
			} else {
				holder.pollProgressBar.setVisibility(View.VISIBLE);
			}
		} else if (soapboxManager.hasUserCastedVote(model)) {
			if (model.pollResult == null && !isDetailedView) {
				holder.pollProgressBar.setVisibility(View.VISIBLE);
			} else {
				bindPollResults(holder);
			}
		} else {
			bindPollOptions(holder);
		}

		holder.expand.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onSoapboxEntryActionExpand(model);
					}
				}
			}
		);

		bindSoapboxOptions(holder);

		setFontSize(holder);
	}

	/**
	 * Fills the action bar. The comment label is the count plus its plural word. The score is net
	 * votes: 10 up and 3 down shows "7". Vote icons are tinted from the stored metadata.
	 */
	public void bindSoapboxOptions(final PollViewHolder holder) {
		int actionColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);
		UIUtils.tintDrawables(holder.comments, actionColor);
		holder.comments.setText(String.valueOf(model.commentsCount).concat(" ").concat(context.getResources().getQuantityString(R.plurals.comments_plurals, model.commentsCount)));
		holder.actionVotesCount.setText(String.valueOf(model.upVotes - model.downVotes));

		// Read once per bind and captured by the click listeners below. Their guards see this
		// snapshot until the row is bound again.
		final SoapboxMetadata metadata = soapboxManager.getMetadata(model.getId());

		int downvotedColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_downvoted);
		int upvotedColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_upvoted);
		int defaultColor = ContextCompat.getColor(holder.upVote.getContext(), R.color.comment_actions_default);
		// Up-voted tints only the up arrow, down-voted tints only the down arrow, and no metadata
		// or no vote leaves both in the default colour.
		if (metadata != null && (metadata.isUpVoted() || metadata.isDownVoted())) {
			if (metadata.isUpVoted()) {
				UIUtils.tintImageView(holder.downVote, defaultColor);
				UIUtils.tintImageView(holder.upVote, upvotedColor);
			} else if (metadata.isDownVoted()) {
				UIUtils.tintImageView(holder.upVote, defaultColor);
				UIUtils.tintImageView(holder.downVote, downvotedColor);
			}
		} else {
			UIUtils.tintImageView(holder.upVote, defaultColor);
			UIUtils.tintImageView(holder.downVote, defaultColor);
		}

		holder.comments.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onCommentsPressed(model);
					}
				}
			}
		);


		holder.upVote.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A second up-vote is ignored. Switching from a down-vote to an up-vote still
					// reaches the listener.
					if (metadata != null && metadata.isUpVoted()) {
						return;
					}

					if (listener != null) {
						listener.onSoapboxEntryVotePressed(model, true);
					}
				}
			}
		);

		holder.downVote.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A repeat down-vote is dropped the same way.
					if (metadata != null && metadata.isDownVoted()) {
						return;
					}

					if (listener != null) {
						listener.onSoapboxEntryVotePressed(model, false);
					}
				}
			}
		);
	}

	/**
	 * Shows each option's tally and percentage. It needs both options and pollResult, and does
	 * nothing if either is null.
	 */
	private void bindPollResults(final PollViewHolder holder) {
		if (model.options == null || model.pollResult == null) {
			return;
		}

		// Clears the transient state set by animateOnPollVoted, so RecyclerView can recycle this
		// row again once results arrive.
		if (ViewCompat.hasTransientState(holder.itemView)) {
			ViewCompat.setHasTransientState(holder.itemView, false);
		}

		//Display the poll container
		holder.pollOptionsContainer.setVisibility(View.VISIBLE);
		// Fades the options back from the 0.3 alpha left by the vote animation.
		if (holder.pollOptionsContainer.getAlpha() < 1) {
			holder.pollOptionsContainer.animate().alpha(1).setDuration(200).start();
		}

		// In results mode, tapping an option never votes. It only explains why: the poll is
		// closed, or the user already voted.
		View.OnClickListener pollOptionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (model.isPollExpired()) {
					Snackbar.make(holder.itemView, R.string.poll_closed, Snackbar.LENGTH_LONG).show();
				} else {
					Snackbar.make(holder.itemView, R.string.already_voted, Snackbar.LENGTH_LONG).show();
				}
			}
		};

		List<PollOptionTextView> optionViews = new ArrayList<>();
		List<TextView> percentViews = new ArrayList<>();
		List<ViewGroup> optionRows = new ArrayList<>();
		fillOptionsCollections(holder.pollOptionsContainer, optionViews, percentViews, optionRows);

		//Set the values to the views
		for (int i = 0; i < model.options.size(); i++) {
			String option = model.options.get(i);

			if (TextUtils.isEmpty(option)) {
				continue;
			}

			PollOptionTextView optionView = optionViews.get(i);
			TextView percentView = percentViews.get(i);
			ViewGroup optionRow = optionRows.get(i);

			optionView.setVisibility(View.VISIBLE);
			optionView.setPollOption(option);
			optionView.setTag(option);
			// The view gets this option's count, the overall total and whether the current user
			// picked it, so it can draw its share.
			optionView.initPostVote(model.pollResult.countOf(option), model.pollResult.getTotalVotes(), soapboxManager.hasUserVotedOption(model, option));

			optionView.setOnClickListener(pollOptionClickListener);

			// An end padding of 52 leaves room for the percent label beside the text. The pre-vote
			// layout hides that label and uses 8.
			UIUtils.setEndPadding(optionView, 52);

			if (isDetailedView) {
				optionView.setEllipsize(null);
				optionView.setSingleLine(false);
			} else {
				optionView.setEllipsize(TextUtils.TruncateAt.END);
				optionView.setMaxLines(1);
			}

			percentView.setVisibility(View.VISIBLE);
			// For example, a percentOf result of 42 is rendered as "42%".
			percentView.setText(String.format("%1$d%%", model.pollResult.percentOf(option)));

			optionRow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the options as tappable choices before the user votes. The percent labels are hidden
	 * and each tap may cast a vote.
	 */
	private void bindPollOptions(final PollViewHolder holder) {
		if (model.options == null) {
			return;
		}

		List<PollOptionTextView> optionViews = new ArrayList<>();
		List<TextView> percentViews = new ArrayList<>();
		List<ViewGroup> optionRows = new ArrayList<>();
		fillOptionsCollections(holder.pollOptionsContainer, optionViews, percentViews, optionRows);

		//Set the values to the views
		for (int i = 0; i < model.options.size(); i++) {
			String option = model.options.get(i);

			if (TextUtils.isEmpty(option)) {
				continue;
			}

			PollOptionTextView optionView = optionViews.get(i);
			TextView hiddenView = percentViews.get(i);
			ViewGroup optionRow = optionRows.get(i);

			hiddenView.setVisibility(View.GONE);
			optionRow.setVisibility(View.VISIBLE);

			optionView.setVisibility(View.VISIBLE);
			optionView.setTag(option);
			optionView.setPollOption(option);
			optionView.initPreVote();
			optionView.setClickable(true);

			UIUtils.setEndPadding(optionView, 8);

			if (isDetailedView) {
				optionView.setEllipsize(null);
				optionView.setSingleLine(false);
			} else {
				optionView.setEllipsize(TextUtils.TruncateAt.END);
				optionView.setMaxLines(1);
			}

			optionView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// canCastVote is checked again at tap time because state may have changed
						// since binding. The animation runs only for a logged-in user, but the
						// listener is called either way with the option text taken from the view
						// tag.
						if (canCastVote()) {
							if (CommentsManager.isLoggedIn()) {
								animateOnPollVoted(holder);
							}

							if (listener != null && v.getTag() instanceof String) {
								listener.onPollOptionPressed(model, (String) v.getTag());
							}
						}
					}
				}
			);
		}
	}

	/**
	 * Gathers three lists aligned by index with model.options. It assumes the first options.size()
	 * children of root are poll_option_row groups. Any other child would fail the ViewGroup cast,
	 * and too few children would make the cast dereference null.
	 */
	private void fillOptionsCollections(ViewGroup root, List<PollOptionTextView> optionViews, List<TextView> percentViews, List<ViewGroup> optionRows) {
		if (model.options == null) {
			return;
		}

		for (int i = 0; i < model.options.size(); i++) {
			//Cache the needed views
			ViewGroup optionRow = (ViewGroup) root.getChildAt(i);
			PollOptionTextView optionView = optionRow.findViewById(R.id.text_option);
			TextView percentView = optionRow.findViewById(R.id.text_option_percent);

			optionViews.add(optionView);
			percentViews.add(percentView);
			optionRows.add(optionRow);
		}
	}

	private void animateOnPollVoted(PollViewHolder holder) {
		// Transient state keeps RecyclerView from recycling the row while the animation runs.
		if (!ViewCompat.hasTransientState(holder.itemView)) {
			ViewCompat.setHasTransientState(holder.itemView, true);
		}

		// The animators are built first, but start() is called only after the bar's alpha and
		// scale are reset. The bar therefore grows from 0 alpha and 0.3 scale to full over 800 ms,
		// while the options dim to 0.3 over 600 ms.
		ViewPropertyAnimator hideOptions = holder.pollOptionsContainer.animate().alpha(0.3f).setDuration(600);
		ViewPropertyAnimator progressBarVisible = holder.pollProgressBar.animate().alpha(1).scaleX(1.0f).scaleY(1.0f).setDuration(800);
		ViewCompat.setAlpha(holder.pollProgressBar, 0);
		ViewCompat.setScaleX(holder.pollProgressBar, 0.3f);
		ViewCompat.setScaleY(holder.pollProgressBar, 0.3f);
		holder.pollProgressBar.setVisibility(View.VISIBLE);
		hideOptions.start();
		progressBarVisible.start();
	}

	private boolean canCastVote() {
		// A vote is possible only if the user has not voted, the poll is open and no results are
		// attached yet.
		return !soapboxManager.hasUserCastedVote(model) && !model.isPollExpired() && !model.hasPollResults();
	}

	/**
	 * Option and percent text use the text_size_big dimension converted to sp plus the user
	 * increment; for example, 16 sp with an increment of 2 gives 18 sp. The title uses
	 * text_size_large in the same way. Nothing changes unless the row count matches the option
	 * count.
	 */
	private void setFontSize(PollViewHolder holder) {
		int fontIncrement = getFontIncrement();
		float fontSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_big);
		final float fontSizeSP = CommonUtilities.pixelsToSp(context, fontSize);
		float pollResultsFontSizeSP = fontSizeSP + fontIncrement;
		if (model.options != null && holder.pollOptionsContainer != null &&
			holder.pollOptionsContainer.getChildCount() == model.options.size()) {

			for (int i = 0; i < model.options.size(); i++) {
				ViewGroup optionRow = (ViewGroup) holder.pollOptionsContainer.getChildAt(i);
				PollOptionTextView optionView = optionRow.findViewById(R.id.text_option);
				TextView percentView = optionRow.findViewById(R.id.text_option_percent);
				percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, pollResultsFontSizeSP);
				optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, pollResultsFontSizeSP);
			}

			float titleFontSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_large);
			final float titleFontSizeSP = CommonUtilities.pixelsToSp(context, titleFontSize);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSizeSP + fontIncrement);
		}
	}

	private int getFontIncrement() {
		// Defaults to 0 when unset, which leaves the sizes at their dimension values.
		return SharedPreference.readInteger("font_size", 0);
	}

	/**
	 * Trims the entry's title in place before wrapping it. The model holds the application context
	 * rather than the caller's context.
	 */
	public static RecyclerViewModel create(Context context, ImageLoader imageLoader, SoapboxEntry soapboxEntry, SoapboxActionListener listener, boolean isDetailedView) {
		if (!TextUtils.isEmpty(soapboxEntry.title)) {
			soapboxEntry.title = soapboxEntry.title.trim();
		}
		return new SoapboxPollModel(context.getApplicationContext(), soapboxEntry, imageLoader, listener, isDetailedView);
	}

	/**
	 * Looks up every row view once at construction so each bind only sets values.
	 */
	public static class PollViewHolder extends RecyclerView.ViewHolder {
		public ViewGroup container;
		public ImageView avatar;
		public TextView title;
		public TextView metadata;
		public TextView votesCount;
		public TextView timeRemaining;
		public ProgressBar pollProgressBar;
		public ViewGroup pollOptionsContainer;
		public TextView comments;
		public TextView blockedCommentsIndicator;
		public TextView actionVotesCount;
		public ImageView upVote;
		public ImageView downVote;
		public ImageView expand;

		public PollViewHolder(View itemView) {
			super(itemView);

			container = itemView.findViewById(R.id.container);
			avatar = itemView.findViewById(R.id.image_avatar);
			title = itemView.findViewById(R.id.text_title);
			metadata = itemView.findViewById(R.id.text_metadata);
			votesCount = itemView.findViewById(R.id.text_votes_count);
			timeRemaining = itemView.findViewById(R.id.text_time_remaining);
			pollProgressBar = itemView.findViewById(R.id.progress_poll);
			pollOptionsContainer = itemView.findViewById(R.id.container_poll_options);
			comments = itemView.findViewById(R.id.action_comments);
			blockedCommentsIndicator = itemView.findViewById(R.id.text_blocked_comments);
			actionVotesCount = itemView.findViewById(R.id.action_vote_count);
			upVote = itemView.findViewById(R.id.action_up_vote);
			downVote = itemView.findViewById(R.id.action_down_vote);
			expand = itemView.findViewById(R.id.action_expand);
		}
	}

	@Override
	public int getItemType() {
		return TYPE_POLL;
	}
}
