/*
 * The feed card that shows how far the user's massive invite challenge went: installs obtained
 * and still needed, and when it ends. Its button invites more friends.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.utilities.DateTimeUtil;

public class MassiveInviteProgress extends InFeedItem {

    private final Activity activity;

    /**
     * The activity is kept because startChallenge needs an Activity to open the share chooser.
     */
    public MassiveInviteProgress(Activity activity) {
        super(null, null);
        this.activity = activity;
    }

    @Override
    public int getType() {
        return TYPE_MASSIVE_INVITE_PROGRESS;
    }

    @Override
    public int getLayoutId() {
        return R.layout.grow_item_massive_invite_progress;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        Context context = view.getContext();
        MassiveInviteManager.Status status = MassiveInviteManager.getInstance(context).getStatus();
        // With no stored status both counts show as 0.
        int obtained = status == null ? 0 : status.installsObtained;
        int left = status == null ? 0 : status.installsLeft;
        ((TextView) view.findViewById(R.id.title)).setText(
                context.getString(R.string.massive_progress_dialog_title, obtained, obtained + left));
        ProgressBar progress = view.findViewById(R.id.progress);
        // The max is at least 1, so a 0/0 status still has a valid bar.
        progress.setMax(Math.max(1, obtained + left));
        progress.setProgress(obtained);
        TextView endDate = view.findViewById(R.id.end_date);
        // An endDate of 0 or no status hides the end-date line.
        if (status != null && status.endDate > 0) {
            endDate.setVisibility(View.VISIBLE);
            endDate.setText(context.getString(R.string.massive_dialog_end_date,
                    DateTimeUtil.getFormattedDate(status.endDate)));
        } else {
            endDate.setVisibility(View.GONE);
        }
        TextView action = view.findViewById(R.id.action);
        action.setText(R.string.invite_more_friends);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MassiveInviteProgress.this.onClick(v.getContext());
            }
        });
    }

    @Override
    protected void onClick(Context context) {
        // Uses the stored activity rather than the clicked view's context. For a started challenge
        // startChallenge only shares the stored link, if there is one.
        MassiveInviteManager.getInstance(activity).startChallenge(activity);
    }
}
