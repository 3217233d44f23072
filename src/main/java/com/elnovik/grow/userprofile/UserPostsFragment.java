/*
 * Shows a list of soapbox entries, polls and posts, in a RecyclerView, or an empty-state view when
 * there are none. Entries arrive as a parcelable list, either in a "bundle_sp_entries" broadcast
 * received while the fragment is resumed or from saved instance state, and onDataReady turns them
 * into adapter models through transform. The fragment is also the adapter's action listener:
 * votes, poll choices, block, delete and report go to SoapboxManager, while open, comments and
 * edit start other activities. SoapboxManager errors come back through soapboxListener and end in
 * a snackbar, often after the affected row is rebound.
 */
package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.R;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.List;

public class UserPostsFragment extends Fragment implements SoapboxActionListener {

  RecyclerView recyclerView;
  private TextView emptyViewTitle;
  private View emptyView;
  /**
   * Holds the last list received or restored; it is null until data arrives and is written to
   * saved state under the same key the broadcast extra uses.
   */
  ArrayList<SoapboxEntry> soapboxEntries;
  SoapboxAdapter soapboxAdapter;
  private CommentsManager commentsManager;
  private LinearLayout bottomSheetView;

  private SoapboxManager soapboxManager;
  /**
   * Added to SoapboxManager in onResume and removed in onPause, so it only handles errors reported
   * between those two calls.
   */
  private SoapboxManager.SoapboxListener soapboxListener =
      new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int errorType, Object... data) {
          UserPostsFragment.this.handleError(errorType, data);
        }
      };

  private BroadcastReceiver receiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Views and getActivity() are only touched while the fragment is attached and its host
          // is not destroyed; otherwise the broadcast is just logged.
          if (isAdded() && !CommonUtilities.isActivityDestroyed(getActivity())) {
            // The filter also admits ACTION_PAGE_SELECT, but only the entries action is acted on;
            // any other action is dropped here.
            if (intent.getAction().equals("bundle_sp_entries")) {
              // Replaces the whole list; a missing extra gives null, which onDataReady treats as
              // the empty state.
              soapboxEntries =
                  intent.getParcelableArrayListExtra("bundle_sp_entries");
              onDataReady();
            }
          } else LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
        }
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    soapboxManager = SoapboxManager.getInstance(getContext());
    commentsManager = CommentsManager.getInstance(getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.fragment_user_posts, container, false);
    recyclerView = rootView.findViewById(R.id.recycler_view);

    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(mLayoutManager);
    Context context = getContext();
    soapboxAdapter = new SoapboxAdapter(context);
    recyclerView.setAdapter(soapboxAdapter);
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    // 16 is passed through getSizeInDp and becomes the vertical gap the decoration adds between
    // items.
    final int padding = CommonUtilities.getSizeInDp(context, 16);
    final VerticalSpaceItemDecoration itemDecoration =
        new VerticalSpaceItemDecoration(padding);
    recyclerView.addItemDecoration(itemDecoration);

    emptyView = rootView.findViewById(R.id.empty_view);
    emptyViewTitle = rootView.findViewById(R.id.text_empty_title);
    emptyViewTitle.setText(getString(R.string.empty_state_user_posts));
    // The bottom sheet is looked up in the host activity's layout, not in this fragment's
    // rootView, and its text views are tinted with the default comment-action colour.
    bottomSheetView = getActivity().findViewById(R.id.bottom_sheet);
    UIUtils.tintAllTextViews(bottomSheetView,
        ContextCompat.getColor(getContext(), R.color.comment_actions_default));

    return rootView;
  }

  private void onDataReady() {
    // Null and empty lists both lead to the empty state, and the adapter is not cleared, so any
    // earlier rows stay in it, hidden along with the RecyclerView.
    if (soapboxEntries == null || soapboxEntries.isEmpty()) {
      showEmptyView();
    } else {
      hideEmptyView();
      // update Soapbox recycler
      soapboxAdapter.setData(transform(soapboxEntries));
      soapboxAdapter.notifyDataSetChanged();
    }
  }

  private void hideEmptyView() {
    recyclerView.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);
  }

  private void showEmptyView() {
    emptyView.setVisibility(View.VISIBLE);
    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_empty_state_live);
    emptyViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    emptyViewTitle.setCompoundDrawablePadding(
        CommonUtilities.getSizeInDp(getActivity(), 32));
    emptyView.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
  }

  @Override
  public void onResume() {
    super.onResume();
    soapboxManager.addListener(soapboxListener);
    soapboxAdapter.onResume();

    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; this
    // registration must stay paired with the unregister in onPause.
    IntentFilter filter = new IntentFilter("bundle_sp_entries");
    filter.addAction("ACTION_PAGE_SELECT");
    ContextCompat.registerReceiver(requireActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public void onPause() {
    super.onPause();
    soapboxManager.removeListener(soapboxListener);
    soapboxAdapter.onPause();
    // Undoes the registration made in onResume; since every resume registers again, the two calls
    // must stay paired.
    getContext().unregisterReceiver(receiver);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      // Reads the key written by onSaveInstanceState; if nothing was saved the list becomes null
      // and the empty state is shown.
      soapboxEntries = savedInstanceState.getParcelableArrayList("bundle_sp_entries");
      onDataReady();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    soapboxAdapter.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nothing is saved before data arrives, so a later restore leaves soapboxEntries null.
    if (soapboxEntries != null) {
      outState.putParcelableArrayList("bundle_sp_entries",
          soapboxEntries);
    }
  }

  private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> transform(
      List<SoapboxEntry> soapboxEntries) {
    List<RecyclerViewModel<?, RecyclerView.ViewHolder>> recyclerViewModels = new ArrayList<>();

    if (soapboxEntries != null && !soapboxEntries.isEmpty()) {
      // One ImageLoader is created per call and shared by every model built in this pass.
      ImageLoader imageLoader = new ImageLoader(getContext());
      for (SoapboxEntry soapboxEntry : soapboxEntries) {
        // Entries that are neither a poll nor a post get no model and are never shown; three
        // entries with one of some other type give two rows.
        if (soapboxEntry.isPoll()) {
          recyclerViewModels.add(SoapboxPollModel.create(getContext(), imageLoader,
              soapboxEntry, this , false));
        } else if (soapboxEntry.isPost()) {
          recyclerViewModels.add(SoapboxPostModel.create(getContext(), imageLoader,
              soapboxEntry, this, false));
        }
      }
    }

    return recyclerViewModels;
  }

  @Override
  public void onSoapboxEntryPressed(SoapboxEntry soapboxEntry) {
    startDetailedActivity(soapboxEntry, false);
  }

  @Override
  public void onPollOptionPressed(SoapboxEntry soapboxEntry, String optionId) {
    // Only the manager is told about the vote; unlike a post vote, this method does not rebind the
    // row.
    SoapboxManager.getInstance(getContext()).castPollVote(soapboxEntry,
        optionId);
  }

  @Override
  public void onSoapboxEntryVotePressed(SoapboxEntry soapboxEntry, boolean isUpVote) {
    SoapboxManager.getInstance(getContext()).vote(soapboxEntry, isUpVote);

    // once we vote on a post, refresh its item
    int pos = soapboxAdapter.indexById(soapboxEntry.getId());
    soapboxAdapter.notifyItemChanged(pos);
  }

  @Override
  public void onSoapboxEntryActionExpand(SoapboxEntry soapboxEntry) {
    SoapboxBottomSheetFragment.newInstance(soapboxEntry).show(getChildFragmentManager(), SoapboxBottomSheetFragment.TAG);
  }

  @Override
  public void onEntryBlockPressed(SoapboxEntry soapboxEntry) {
    // After a successful block, every row whose author the comments manager now reports as blocked
    // is removed, not only this entry, so other posts by the same author go too.
    if (soapboxManager.block(soapboxEntry)) {
      soapboxAdapter.removeEntries(new Predicate<SoapboxEntry>() {
        @Override
        public boolean apply(SoapboxEntry input) {
          return commentsManager.isCommentingUserBlocked(input.authorNetworkID);
        }
      });
    }
    // Checked whether or not the block succeeded, so an adapter that is already empty still
    // switches to the empty state.
    if (soapboxAdapter.getItemCount() == 0) {
      showEmptyView();
    }
  }

  @Override
  public void onEntryDeletePressed(SoapboxEntry soapboxEntry) {
    if (soapboxManager.delete(soapboxEntry)) {
      soapboxAdapter.removeEntry(soapboxEntry);
    }
    // As with block, the empty check runs even if the delete failed and nothing was removed.
    if (soapboxAdapter.getItemCount() == 0) {
      showEmptyView();
    }
  }

  @Override
  public void onEntryReportPressed(SoapboxEntry soapboxEntry) {
    if (soapboxManager.report(soapboxEntry)) {
      soapboxAdapter.removeEntry(soapboxEntry);
    }
    // Runs even when the report failed, so an empty adapter always ends in the empty state.
    if (soapboxAdapter.getItemCount() == 0) {
      showEmptyView();
    }
  }

  @Override
  public void onCommentsPressed(SoapboxEntry soapboxEntry) {
    startDetailedActivity(soapboxEntry, true);
  }

  @Override
  public void onEntryEditPressed(SoapboxEntry soapboxEntry) {
    Intent intent = new Intent(getActivity(), ComposeSoapboxEntryActivity.class);
    intent.putExtra("itemID", soapboxEntry.getId());
    intent.putExtra("bundle_sp_entry_type", soapboxEntry.getType());
    intent.putExtra("mailbox", soapboxEntry.mailbox);

    startActivityForResult(intent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
  }

  public void startDetailedActivity(SoapboxEntry soapboxEntry, boolean scrollComments) {
    Intent intent = new Intent(getActivity(), DetailedSoapboxActivity.class);
    intent.putExtra("itemID", soapboxEntry.getId());
    intent.putExtra("bundle_sp_entry_type", soapboxEntry.getType());
    // scrollComments is true only when the call comes from onCommentsPressed and false from
    // onSoapboxEntryPressed.
    intent.putExtra("bundle_scroll_comments", scrollComments);
    startActivity(intent);
  }

  private void handleError(int error, Object[] data) {
    switch (error) {
      case SoapboxManager.ERROR_CANNOT_VOTE_TWICE:
        // When the entry is supplied, its row is rebound and the specific message is shown; with
        // no data the case falls through to the connection message.
        if (data.length > 0) {
          SoapboxEntry entry = (SoapboxEntry) data[0];
          int pos = soapboxAdapter.indexById(entry.getId());
          if (pos != -1) {
            soapboxAdapter.notifyItemChanged(pos);
          }
          showSnackbar(R.string.error_cannot_vote_twice);
          return;
        }
        // fall through
      case SoapboxManager.ERROR_NO_CONNECTION:
        showSnackbar(R.string.connection_error);
        return;
      case SoapboxManager.ERROR_CANNOT_VOTE_SELF_POST:
        showSnackbar(R.string.error_cannot_vote_self_post);
        return;
      // Unlisted errors rebind the entry's row when data[0] is an entry, then leave the switch to
      // show the unknown-error message.
      default:
        if (data != null && data.length > 0) {
          Object errorData = data[0];
          if (errorData instanceof SoapboxEntry) {
            SoapboxEntry soapboxEntry = (SoapboxEntry) errorData;
            int pos = soapboxAdapter.indexById(soapboxEntry.getId());
            if (pos != -1) {
              soapboxAdapter.notifyItemChanged(pos);
            }
          }
        }
    }
    // Reached only from the default case, because every other case returns before this point.
    showSnackbar(R.string.unknown_error);
  }

  private void showSnackbar(@StringRes int message) {
    // Anchored on the RecyclerView, so it needs onCreateView to have run first.
    Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG).show();
  }
}
