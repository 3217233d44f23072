package com.elnovik.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.elnovik.R;

/**
 * The text of one poll option. Before the user votes it is a plain selectable option; after the
 * vote (or once the poll is closed) the share of votes the option got is filled in behind the
 * text from the start edge, in a stronger colour for the option the user voted for.
 */
public class PollOptionTextView extends AppCompatTextView {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Share of the votes, 0 to 1; negative while results are not shown.
     */
    private float fraction = -1f;

    public PollOptionTextView(Context context) {
        super(context);
    }

    public PollOptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PollOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPollOption(String option) {
        setText(option);
    }

    /**
     * Shows the option as a choice the user can still pick.
     */
    public void initPreVote() {
        fraction = -1f;
        setBackgroundResource(R.drawable.selector_poll_option);
        invalidate();
    }

    /**
     * Shows the result of the option.
     *
     * @param votes        votes the option got
     * @param totalVotes   votes of the whole poll
     * @param votedByUser  whether the user voted for this option
     */
    public void initPostVote(int votes, int totalVotes, boolean votedByUser) {
        fraction = totalVotes > 0 ? Math.max(0f, Math.min(1f, votes / (float) totalVotes)) : 0f;
        fillPaint.setColor(ContextCompat.getColor(getContext(), votedByUser
                ? R.color.background_poll_option_voted
                : R.color.background_poll_option_not_voted));
        setBackgroundResource(R.drawable.drawable_round_rect_poll_default);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fraction > 0f) {
            int width = getWidth();
            int fillWidth = Math.round(width * fraction);
            boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
            int scrollX = getScrollX();
            if (rtl) {
                canvas.drawRect(scrollX + width - fillWidth, 0, scrollX + width, getHeight(), fillPaint);
            } else {
                canvas.drawRect(scrollX, 0, scrollX + fillWidth, getHeight(), fillPaint);
            }
        }
        super.onDraw(canvas);
    }
}
