/*
 * Shows a bottom sheet of actions for one soapbox entry, which newInstance stores as a parcelable
 * argument. setupDialog inflates the sheet, tints its text and attaches a callback so that
 * dragging the sheet away dismisses the fragment. It then asks SoapboxManager to set which actions
 * are visible, passing a listener that forwards block, delete, report and edit to the host and
 * then closes the sheet. The host is the activity if it implements SoapboxActionListener,
 * otherwise the parent fragment. With neither, the manager is not called and no action is wired.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elnovik.R;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;

public class SoapboxBottomSheetFragment extends BottomSheetDialogFragment {

    public static final String TAG = "com.elnovik.fragments.SoapboxBottomSheetFragment";

    /**
     * Dismissing on the hidden state closes the dialog fragment when the user swipes the sheet
     * fully away, so no invisible dialog is left behind.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };


    public static SoapboxBottomSheetFragment newInstance(SoapboxEntry clickedEntry) {
        Bundle args = new Bundle();
        args.putParcelable("entry", clickedEntry);

        SoapboxBottomSheetFragment fragment = new SoapboxBottomSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The entry is read from the arguments newInstance filled; it is the entry handed to the
        // manager and the forwarded actions.
        SoapboxEntry entry = getArguments().getParcelable("entry");

        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.soapbox_bottom_sheet, null);
        // The content must be set before reading its parent, because the parent only exists once
        // the dialog has placed the view in its own layout.
        dialog.setContentView(contentView);

        LinearLayout bottomSheet = (LinearLayout) contentView.findViewById(R.id.bottom_sheet);
        int defaultColor = ContextCompat.getColor(getContext(), R.color.comment_actions_default);
        UIUtils.tintAllTextViews(bottomSheet, defaultColor);

        // The parent is the dialog's sheet container, whose CoordinatorLayout params carry the
        // BottomSheetBehavior needed for the callback.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // The host listener is resolved once and captured by the anonymous listener below.
        final SoapboxActionListener listener = getListener();
        if (listener != null) {
            // Only the four moderation actions are forwarded. Expand, press, vote, comments and
            // poll callbacks from the sheet do nothing here.
            SoapboxManager.getInstance(getContext()).updateBottomSheetVisibilities(bottomSheet, entry, new SoapboxActionListener() {
                @Override
                public void onSoapboxEntryActionExpand(SoapboxEntry entry) {

                }

                @Override
                public void onSoapboxEntryPressed(SoapboxEntry entry) {

                }

                @Override
                public void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean voted) {

                }

                @Override
                public void onCommentsPressed(SoapboxEntry entry) {

                }

                @Override
                public void onEntryBlockPressed(SoapboxEntry entry) {
                    if (listener != null) {
                        listener.onEntryBlockPressed(entry);
                    }
                    // The sheet closes after forwarding, whatever the host does with the action.
                    dismiss();
                }

                @Override
                public void onEntryDeletePressed(SoapboxEntry entry) {
                    if (listener != null) {
                        listener.onEntryDeletePressed(entry);
                    }
                    dismiss();
                }

                @Override
                public void onEntryReportPressed(SoapboxEntry entry) {
                    if (listener != null) {
                        listener.onEntryReportPressed(entry);
                    }
                    dismiss();
                }

                @Override
                public void onEntryEditPressed(SoapboxEntry entry) {
                    if (listener != null) {
                        listener.onEntryEditPressed(entry);
                    }
                    dismiss();
                }

                @Override
                public void onPollOptionPressed(SoapboxEntry entry, String optionId) {

                }
            });
        }
    }

    /**
     * The activity takes precedence over the parent fragment; the result is null when neither
     * implements the interface.
     */
    private SoapboxActionListener getListener() {
        SoapboxActionListener listener = null;
        if (getActivity() instanceof SoapboxActionListener) {
            listener = (SoapboxActionListener) getActivity();
        } else if (getParentFragment() instanceof SoapboxActionListener) {
            listener = (SoapboxActionListener) getParentFragment();
        }
        return listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

}
