/*
 * The card that shows the user's reputation points.
 */
package com.elnovik.grow.userprofile.infeeds;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserProfile;

/**
 * The card reads only userProfile.points, which is formatted into both the title and the
 * description, and it shows a fixed badge icon. It uses the same list_infeed_general layout as the
 * next-badge card.
 */
public class TotalPointInFeedItem extends InFeedItem {

    public TotalPointInFeedItem(UserProfile userProfile, InFeed inFeed) {
        super(userProfile, inFeed);
    }

    @Override
    public int getType() {
        return TYPE_TOTAL_POINTS;
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_infeed_general;
    }

    @Override
    public void bindView(View view) {
        // The base bindView runs first: it reports the first showing to GrowManager and makes a
        // tap open the profile, and then the texts are filled.
        super.bindView(view);
        Context context = view.getContext();
        ((TextView) view.findViewById(R.id.title)).setText(
                context.getString(R.string.reputation_pts, userProfile.points));
        ((TextView) view.findViewById(R.id.description)).setText(
                context.getString(R.string.infeed_total_points_desc, userProfile.points));
        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.ic_menu_badge);
    }
}
