/*
 * The feed card that invites the user to the massive invite challenge. Its button starts the
 * challenge; once started, the feeds show the progress card instead.
 */
package com.elnovik.grow.massiveinvite;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;

public class MassiveInvitePromoter extends InFeedItem {

    public MassiveInvitePromoter() {
        super(null, null);
    }

    @Override
    public int getType() {
        return TYPE_MASSIVE_INVITE_PROMOTER;
    }

    @Override
    public int getLayoutId() {
        return R.layout.grow_item_massiveinvite_promoter;
    }

    @Override
    public void bindView(View view) {
        super.bindView(view);
        Context context = view.getContext();
        MassiveInviteManager.Status status = MassiveInviteManager.getInstance(context).getStatus();
        // Both numbers fall back to 0 when no status has been stored yet.
        int installsLeft = status == null ? 0 : status.installsLeft;
        int givenDays = status == null ? 0 : status.givenDays;
        ((TextView) view.findViewById(R.id.title)).setText(context.getString(R.string.massive_promoter_title));
        ((TextView) view.findViewById(R.id.description)).setText(
                context.getString(R.string.massive_dialog_description, installsLeft, givenDays));
        TextView action = view.findViewById(R.id.action);
        action.setText(R.string.invite_my_friends);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MassiveInvitePromoter.this.onClick(v.getContext());
            }
        });
        // Closing sends a broadcast that takes cards of this type out of every feed.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GrowManager.removeItem(v.getContext(), MassiveInvitePromoter.this);
            }
        });
    }

    @Override
    protected void onClick(Context context) {
        // startChallenge needs an Activity. With any other context the click does nothing and the
        // card stays.
        if (context instanceof Activity) {
            MassiveInviteManager.getInstance(context).startChallenge((Activity) context);
            // The promoter is removed right after the start request is sent, before the server
            // replies.
            GrowManager.removeItem(context, this);
        }
    }
}
