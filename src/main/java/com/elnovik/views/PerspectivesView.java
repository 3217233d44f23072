package com.elnovik.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

import static com.elnovik.utilities.Constants.PERSPECTIVE_DISCUSSED;
import static com.elnovik.utilities.Constants.PERSPECTIVE_MAJOR;
import static com.elnovik.utilities.Constants.PERSPECTIVE_NEWEST;

/**
 * The segmented control above the news feed that picks its perspective: Major (101), Newest
 * (102) or Discussed (103). The choice is kept in the "selected_perspective" preference and
 * every change is announced with the "event_perspective_changed" broadcast, whose "user_action"
 * extra tells a tap from a change made by the app (for example the fallback to another
 * perspective when one returns no stories).
 */
public class PerspectivesView extends LinearLayout implements View.OnClickListener {

    private TextView major;
    private TextView newest;
    private TextView discussed;
    private int perspective;

    public PerspectivesView(Context context) {
        super(context);
        init(context);
    }

    public PerspectivesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PerspectivesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.summary_perspective, this, true);
        major = findViewById(R.id.left);
        newest = findViewById(R.id.middle);
        discussed = findViewById(R.id.right);
        major.setText(R.string.major);
        newest.setText(R.string.newest);
        discussed.setText(R.string.discussed);
        major.setOnClickListener(this);
        newest.setOnClickListener(this);
        discussed.setOnClickListener(this);
        perspective = isInEditMode() ? PERSPECTIVE_MAJOR
                : SharedPreference.readInteger("selected_perspective", PERSPECTIVE_MAJOR);
        updateSelection();
    }

    @Override
    public void onClick(View v) {
        if (v == major) {
            setPerspective(PERSPECTIVE_MAJOR, true);
        } else if (v == newest) {
            setPerspective(PERSPECTIVE_NEWEST, true);
        } else if (v == discussed) {
            setPerspective(PERSPECTIVE_DISCUSSED, true);
        }
    }

    /**
     * @return the selected perspective, 101, 102 or 103
     */
    public int getPerspective() {
        return perspective;
    }

    /**
     * Selects a perspective, stores it and tells the open feeds. Selecting the current one, or
     * a value that is not a perspective, changes nothing.
     *
     * @param userAction whether the user picked it
     */
    public void setPerspective(int newPerspective, boolean userAction) {
        if (newPerspective == perspective || (newPerspective != PERSPECTIVE_MAJOR
                && newPerspective != PERSPECTIVE_NEWEST && newPerspective != PERSPECTIVE_DISCUSSED)) {
            return;
        }
        perspective = newPerspective;
        SharedPreference.writeInteger("selected_perspective", perspective);
        updateSelection();
        Intent intent = new Intent("event_perspective_changed");
        intent.putExtra("user_action", userAction);
        getContext().sendBroadcast(intent.setPackage(getContext().getPackageName()));
    }

    private void updateSelection() {
        major.setSelected(perspective == PERSPECTIVE_MAJOR);
        newest.setSelected(perspective == PERSPECTIVE_NEWEST);
        discussed.setSelected(perspective == PERSPECTIVE_DISCUSSED);
    }
}
