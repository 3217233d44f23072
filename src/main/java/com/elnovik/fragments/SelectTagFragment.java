/*
 * Shows an overlay where the user votes on tags for an item, opened with a circular reveal that
 * starts at coordinates given by the caller. newInstance packs the coordinates, tags, item ids and
 * first topic into the arguments. onCreateView unpacks them, binds each tag to the matching view
 * among five fixed TagViews and registers itself as their listener. A vote goes through
 * TagsManager. If it succeeds, the tag view is redrawn, a broadcast limited to this app announces
 * the item, analytics are logged and the overlay pops itself off the back stack.
 */
package com.elnovik.fragments;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.TagView;

import java.util.ArrayList;
import java.util.List;

public class SelectTagFragment extends Fragment implements TagsManager.TagsActionsListener {

    ViewGroup container;
    TagsManager tagsManager;


    ArrayList<Tag> itemTags;
    private String firstTopic;

    ArrayList<TagView> tagViews;
    private List<Long> itemIds;

    public static SelectTagFragment newInstance(int[] viewCoordinates, ArrayList<Tag> tags, List<Long> itemIds, String firstTopic) {
        Bundle args = new Bundle();
        args.putIntArray("viewCoordinates", viewCoordinates);
        args.putParcelableArrayList("tags", tags);
        // A Bundle cannot hold a List<Long>, so the ids travel as a primitive array, and
        // onCreateView turns them back into a list.
        args.putLongArray("itemIds", CommonUtilities.listToPrimitive(itemIds));
        args.putString("firstTopic", firstTopic);

        SelectTagFragment fragment = new SelectTagFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_select_tag, container, false);
        tagsManager = TagsManager.getInstance(getContext());
        itemTags = getArguments().getParcelableArrayList("tags");
        // A missing first topic becomes an empty string, so the analytics parameter is never null.
        firstTopic = getArguments().getString("firstTopic", "");

        long[] itemIdsArray = getArguments().getLongArray("itemIds");
        itemIds = new ArrayList<>();
        for (long l : itemIdsArray) {
            itemIds.add(l);
        }

        // A clickable root view consumes taps on the overlay's background, so they do not reach
        // views underneath.
        view.setEnabled(true);
        view.setClickable(true);
        // Waiting for the pre-draw pass means the view has been measured, so its width and height
        // are usable for the reveal radius.
        view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the reveal runs only on the first draw.
                        // Removing it from an observer that is no longer alive would throw, hence
                        // the check.
                        if (view.getViewTreeObserver().isAlive()) {
                            view.getViewTreeObserver().removeOnPreDrawListener
                                    (this);
                        }

                        // Circular reveal animations only exist from Lollipop onward; older
                        // devices show the overlay without animation.
                        if (UIUtils.isLollipopAndAbove()) {

                            final int[] coordinates;
                            if (getArguments() != null && getArguments().containsKey("viewCoordinates")) {
                                coordinates = getArguments().getIntArray("viewCoordinates");
                            } else {
                                coordinates = null;
                            }

                            // With no coordinates, the reveal grows from the view's top-left
                            // corner.
                            int[] cx = coordinates == null ? new int[]{0, 0} : coordinates;


                            // The radius goes from 0 to three times the larger side. On a
                            // 1080x1920 view that is 5760, well beyond the roughly 2203-pixel
                            // diagonal, so the circle covers the whole view from any starting
                            // point.
                            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx[0], cx[1], 0,
                                    Math.max(view.getWidth() * 3, view.getHeight() * 3));
                            anim.setDuration(600);
                            anim.setInterpolator(new AccelerateDecelerateInterpolator());
                            anim.start();

                        }

                        // Returning true lets the current frame draw instead of being cancelled.
                        return true;
                    }
                });

        View closeButton = view.findViewById(R.id.tags_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        tagViews = new ArrayList<>();
        tagViews.add((TagView) view.findViewById(R.id.tag1));
        tagViews.add((TagView) view.findViewById(R.id.tag2));
        tagViews.add((TagView) view.findViewById(R.id.tag3));
        tagViews.add((TagView) view.findViewById(R.id.tag4));
        tagViews.add((TagView) view.findViewById(R.id.tag5));


        // A tag with no matching view is skipped, and views left without a tag are never
        // initialised.
        for (Tag tag : itemTags) {
            TagView tagView = TagsManager.getAssociatedTagView(tag, tagViews);
            if (tagView != null) {
                initTagView(tagView, tag);
                tagView.setListener(this);
            }
        }

        return view;
    }


    /**
     * Pops the activity's most recent back-stack entry, so this overlay must have been added
     * through a back-stack transaction for this to close it.
     */
    public void hide() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void initTagView(TagView tagView, Tag tag) {
        long itemID = tag.getItemId();
        // Whether the tag counts as voted is checked against all of the item ids, not only the
        // tag's own item.
        tagView.init(itemID, tag.getCount(), tagsManager.isTagVoted(tag, itemID, itemIds));
    }


    @Override
    public void onItemTagged(long itemId, Tag tag) {
        // The state is read before voting so the log can name which way the vote went: if the tag
        // was voted before, the event is "Item untagged".
        boolean wasStateTagged = tagsManager.isTagVoted(tag, itemId, itemIds);
        // When the vote fails, nothing is refreshed, broadcast or logged, and the overlay stays
        // open.
        if (tagsManager.voteTag(itemId, itemIds, tag)) {
            TagView associatedTagView = TagsManager.getAssociatedTagView(tag, tagViews);
            if (associatedTagView != null) {
                initTagView(associatedTagView, tag);
            }

            Intent intent = new Intent("EVENT_ITEM_TAGGED");
            intent.putExtra("itemID", itemId);
            // Setting the package limits delivery to receivers inside this app.
            requireContext().sendBroadcast(intent.setPackage(requireActivity().getPackageName()));

            AnalyticsManager.log(wasStateTagged ? "Item untagged" : "Item tagged", new EventParameter[]{
                    EventParameter.from("Tag", tag.getName()),
                    EventParameter.from("Existing count", tag.getCount()),
                    EventParameter.from("From", "Summary"),
                    EventParameter.from("First topic", firstTopic)
            });
            hide();
        }
    }
}
