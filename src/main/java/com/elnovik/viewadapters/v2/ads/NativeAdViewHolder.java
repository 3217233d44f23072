/*
 * Looks up every view an ad layout might hold once, when the holder is made, so that providers can
 * fill its fields directly when binding. Fields for views that a given layout lacks stay null, so
 * code that uses an optional view checks it first.
 */
package com.elnovik.viewadapters.v2.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;

/**
 * The view holder of every native ad layout (NativeAdCarrier.getLayoutResourceId). A layout holds
 * only some of the views; the others stay null. The ad choices view is added by the provider that
 * needs one.
 */
public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    public ViewGroup root;
    public CardView card;
    public ViewGroup container;
    public View cover;
    public View coverParent;
    public TextView title;
    public TextView description;
    public TextView action;
    public TextView sponsor;
    public ViewGroup sponsorContainer;
    public TextView category;
    public ImageView brandLogo;
    public View starsContainer;
    public View bottomDivider;
    /**
     * Not looked up in the constructor; it stays null until some code assigns it.
     */
    public View adChoice;

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        // root is null when a layout's top view is a single view rather than a ViewGroup.
        root = itemView instanceof ViewGroup ? (ViewGroup) itemView : null;
        card = itemView.findViewById(R.id.ad_card);
        container = itemView.findViewById(R.id.ad_container);
        cover = itemView.findViewById(R.id.ad_cover);
        coverParent = itemView.findViewById(R.id.cover_parent);
        title = itemView.findViewById(R.id.ad_title);
        description = itemView.findViewById(R.id.ad_description);
        action = itemView.findViewById(R.id.ad_action);
        sponsor = itemView.findViewById(R.id.sponsor);
        sponsorContainer = itemView.findViewById(R.id.sponsor_container);
        category = itemView.findViewById(R.id.category);
        brandLogo = itemView.findViewById(R.id.brand_logo);
        starsContainer = itemView.findViewById(R.id.stars_container);
        bottomDivider = itemView.findViewById(R.id.bottom_divider);
    }
}
