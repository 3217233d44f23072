/*
 * Keeps one checked flag that drives both the start icon, swapped by updateIcon, and the drawable
 * state, where onCreateDrawableState adds state_checked so state-list backgrounds and colours
 * follow it; setChecked is the path that changes the flag, and toggle goes through it.
 */
package com.elnovik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.elnovik.R;

/**
 * Shows the unique topic of an item with a follow / following icon. The checked state is
 * whether the topic is followed; it is also exposed as the view's checked drawable state.
 */
public class UniqueTopicView extends AppCompatTextView implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;
    private String uniqueTopic;

    public UniqueTopicView(Context context) {
        super(context);
        // The flag starts false, so each constructor sets the follow icon before any setChecked
        // call.
        updateIcon();
    }

    public UniqueTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateIcon();
    }

    public UniqueTopicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateIcon();
    }

    public void setUniqueTopic(String uniqueTopic) {
        this.uniqueTopic = uniqueTopic;
        setText(uniqueTopic);
    }

    public String getUniqueTopic() {
        return uniqueTopic;
    }

    @Override
    public void setChecked(boolean checked) {
        // The drawable state is rebuilt only when the flag really changes, while the icon is set
        // again on every call.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
        updateIcon();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    private void updateIcon() {
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(this,
                checked ? R.drawable.ic_light_following : R.drawable.ic_light_follow, 0, 0, 0);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that merging state_checked below has room in the returned
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
