/*
 * Binds the metadata row of an article detail list: an MREC banner ad, a "read on site" link and a
 * follow toggle for the item's unique topic. When ads may be shown, onBindViewHolder builds a
 * fresh MaxAdView on every bind, attaches the shared listener, loads it and logs an ad_request
 * event. The listener and the revenue callback then report loads, failures, displays, clicks and
 * paid revenue to Firebase Analytics, AnalyticsManager and Airbridge. Tapping the topic toggle
 * saves the follow state through TopicDBAdapter, broadcasts "event_topics_changed" inside the app
 * and starts RegisterNotificationIdTaskV7. List diffing compares the item ids of the provided
 * ItemMetadata.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ab180.airbridge.Airbridge;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.ApplovinIntAndNative;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.views.UniqueTopicView;

import java.util.HashMap;

/**
 * The model is an OptionalModelProvider, so the metadata can be absent: binding hides the topic
 * row and diffing returns false when provide() yields null.
 */
public class ItemMetadataModel extends RecyclerViewModel<OptionalModelProvider<ItemMetadata>, ItemMetadataModel.ViewHolder> {

    /**
     * Set once in the constructor and shared by the listener, both logging helpers and the
     * ad_request event; the revenue callback fetches its own instance instead.
     */
    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Attached to the "read on site" container only when the related content is not proprietary.
     */
    private final ArticleOptionsListener optionsListener;

    /**
     * Decides whether the "read on site" link is shown and supplies the source name in its label.
     */
    private final RelatedItems relatedItems;

    public ItemMetadataModel(Context context, RelatedItems relatedItems, ArticleOptionsListener optionsListener, OptionalModelProvider<ItemMetadata> model) {
        super(context, model);
        this.optionsListener = optionsListener;
        this.relatedItems = relatedItems;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
    /**
     * A single listener is reused by every MaxAdView this model creates. It is built as a field
     * initializer, before the constructor body sets mFirebaseAnalytics, but its callbacks only
     * read that field when the SDK fires them later.
     */
    private MaxAdViewAdListener maxAdViewAdListener =new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad){
            Log.e("ad_load", ad.getAdUnitId());
            logAnalytics("ad_load", ad, "Ad Loaded");
            AnalyticsManager.log("Ad Loaded", EventParameter.from("user_action", "article_detail_mrec"));
            Log.e("ApplovinAdCallback", "Ad Loaded");


        }
        @Override
        public void onAdLoadFailed(final String adUnitId, MaxError error){
            // String.valueOf turns a null message into the text "null", so the parameter is never
            // null.
            AnalyticsManager.log("Ad Load Failed", EventParameter.from("error_code",  String.valueOf(error.getMessage())));
            Log.e("ApplovinAdCallback","Ad Load Failed: "+error.getMessage());
            MaxAdWaterfallInfo waterfall = error.getWaterfall();
            // With no waterfall there are no per-network results, so one summary event goes
            // through logErrorAnalytics and the loop is skipped.
            if(waterfall==null){
                logErrorAnalytics("ad_load_failed", ApplovinIntAndNative.getInstance(context).applovinMRECAdUnitID(), error, "Ad Load Failed");
                return;
            }

            System.out.println( "Waterfall Name: " + waterfall.getName() + " and Test Name: " + waterfall.getTestName() );
            System.out.println("Waterfall latency was: " + waterfall.getLatencyMillis() + " milliseconds");
            // Logs one ad_load_failed event per network response that carries an error and skips
            // successful ones; a waterfall of three networks with two errors logs two events.
            for ( MaxNetworkResponseInfo networkResponse : waterfall.getNetworkResponses() )
            {
                if (networkResponse.getError() == null) continue;
                Bundle adParams = new Bundle();
                adParams.putString("ad_unit_id", ApplovinIntAndNative.getInstance(context).applovinMRECAdUnitID());
                // ad_source takes the name of the network error's own waterfall when it exists and
                // is non-empty, and falls back to the outer waterfall's name otherwise.
                adParams.putString("ad_source", networkResponse.getError().getWaterfall() != null && !networkResponse.getError().getWaterfall().getName().isEmpty() ? networkResponse.getError().getWaterfall().getName():waterfall.getName());
                adParams.putString("error_message", networkResponse.getError().getMessage());
                adParams.putInt("error_code", networkResponse.getError().getCode());
                adParams.putString("user_action", "article_detail_mrec");
                adParams.putString("ad_type", "MREC");
                mFirebaseAnalytics.logEvent("ad_load_failed", adParams);
            }
        }
        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error){
            Log.e("onAdDisplayFailed", ad.getAdUnitId());
            MaxAdWaterfallInfo waterfall = error.getWaterfall();
            // Follows the same pattern as the load failure path under the event name
            // ad_fail_to_display, but sends nothing to AnalyticsManager.
            if(waterfall==null){
                logErrorAnalytics("ad_fail_to_display", ApplovinIntAndNative.getInstance(context).applovinMRECAdUnitID(), error, "Ad Display Failed");
            }else {

            System.out.println("Waterfall Name: " + waterfall.getName() + " and Test Name: " + waterfall.getTestName());
            System.out.println("Waterfall latency was: " + waterfall.getLatencyMillis() + " milliseconds");
            // One ad_fail_to_display event per network response with an error, with ad_source
            // chosen the same way as for load failures.
            for (MaxNetworkResponseInfo networkResponse : waterfall.getNetworkResponses()) {
                if (networkResponse.getError() == null) continue;
                Bundle adParams = new Bundle();
                adParams.putString("ad_unit_id", ApplovinIntAndNative.getInstance(context).applovinMRECAdUnitID());
                adParams.putString("ad_source", networkResponse.getError().getWaterfall() != null && !networkResponse.getError().getWaterfall().getName().isEmpty() ? networkResponse.getError().getWaterfall().getName() : waterfall.getName());
                adParams.putString("error_message", networkResponse.getError().getMessage());
                adParams.putInt("error_code", networkResponse.getError().getCode());
                adParams.putString("user_action", "article_detail_mrec");
                adParams.putString("ad_type", "MREC");
                mFirebaseAnalytics.logEvent("ad_fail_to_display", adParams);
            }
        }}
        @Override
        public void onAdClicked(final MaxAd ad){
            AnalyticsManager.log("Ad Clicked", EventParameter.from("user_action", "article_detail_mrec"));
            logAnalytics("ad_clicked", ad, "Ad Clicked");
        }
        @Override
        public void onAdExpanded(final MaxAd ad){
            Log.e("ad_expanded", ad.getAdUnitId());
            logAnalytics("ad_expand", ad, "Ad Expanded");
        }
        @Override
        public void onAdCollapsed(final MaxAd ad){
            Log.e("ad_collapsed", ad.getAdUnitId());
            Log.e("ApplovinAdCallback","Ad Collapsed");
            logAnalytics("ad_collapsed", ad, "Ad Collapsed");
        }
        @Override
        public void onAdDisplayed(final MaxAd ad) {
            Log.e("ad_display", ad.getAdUnitId());
            logAnalytics("ad_display", ad, "Ad Displayed");
        }
        @Override
        public void onAdHidden(final MaxAd ad) {

            logAnalytics("ad_hide", ad, "Ad Hidden");
        }};
    /**
     * Serves the success-side callbacks: it reads unit id, network, placement and format from the
     * delivered ad rather than from configuration.
     */
    private void logAnalytics(String event, MaxAd ad, String logMessage) {
        Log.e("ApplovinAdCallback", logMessage);
        Bundle adParams = new Bundle();
        adParams.putString("ad_unit_id", ad.getAdUnitId());
        adParams.putString("ad_source", ad.getNetworkName());
        adParams.putString("ad_placement", ad.getNetworkPlacement());
        adParams.putString("user_action", "article_detail_mrec");
        // ad_type here is the SDK's format label, while the error paths hard-code "MREC".
        adParams.putString("ad_type", ad.getFormat().getLabel().toString());
        mFirebaseAnalytics.logEvent(event, adParams);
    }

// Logging error events
    private void logErrorAnalytics(String event, String adUnitId, MaxError error, String logMessage) {
        Log.e("ApplovinAdCallback", logMessage + ": " + error.getMessage());
        Bundle adParams = new Bundle();
        adParams.putString("ad_unit_id", adUnitId);
        // Both callers in this file call this method only when the waterfall is null, so from them
        // ad_source is always put as null.
        adParams.putString("ad_source", error.getWaterfall() != null ? error.getWaterfall().getName() : null);
        adParams.putString("error_message", error.getMessage());
        adParams.putInt("error_code", error.getCode());
        adParams.putString("user_action", "article_detail_mrec");
        adParams.putString("ad_type", "MREC");
        mFirebaseAnalytics.logEvent(event, adParams);
    }




    @Override
    public void onBindViewHolder(ItemMetadataModel.ViewHolder holder, int position) {
        // When ads are off, the whole ad block is skipped; the ViewHolder then never looked up
        // adView or containerMREC, so both stay null and are never touched.
        if (AdsRemovalHelper.canShowAdsCached()) {
            // A recycled holder still holds the ad view from its previous bind. It is destroyed
            // before being replaced, so each holder keeps at most one live MaxAdView.
            if (holder.adView != null) holder.adView.destroy();
            holder.adView = new MaxAdView(ApplovinIntAndNative.getInstance(context).applovinMRECAdUnitID(), MaxAdFormat.MREC,context);

            // 300 by 250 dp is the MREC size, converted for screen density; at a density of 2.0
            // this gives 600 by 500 px.
            final int widthPx = AppLovinSdkUtils.dpToPx( context, 300 );
            final int heightPx = AppLovinSdkUtils.dpToPx( context, 250 );

            holder.adView.setLayoutParams( new FrameLayout.LayoutParams( widthPx, heightPx ) );
            holder.adView.setListener(maxAdViewAdListener);

            // Clears whatever the container held, such as the layout's own mrec view or an earlier
            // ad view, so that only the new ad view sits inside it.
            holder.containerMREC.removeAllViews();
            holder.containerMREC.addView( holder.adView );
            holder.containerMREC.setVisibility(View.VISIBLE);

            holder.adView.setVisibility(View.VISIBLE);
            // The listener is set before loadAd, so load callbacks reach maxAdViewAdListener.
            holder.adView.loadAd();


            // Log Ad Request event
            Bundle adParams = new Bundle();
            adParams.putString("ad_unit_id", ApplovinIntAndNative.getInstance(context).applovinMRECAdUnitID());
            adParams.putString("user_action", "article_detail_mrec");
            adParams.putString("ad_type", "MREC");
            mFirebaseAnalytics.logEvent("ad_request", adParams);

            // Called for each paid impression; it sends the same revenue to Firebase as
            // ad_impression and to Airbridge as airbridge.adImpression.
            holder.adView.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(final MaxAd ad) {
                    double revenue = ad.getRevenue(); // In USD

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    // Log event to Firebase Analytics
                    Bundle adParams = new Bundle();
                    adParams.putString("ad_platform", "appLovin");
                    adParams.putString("ad_source", ad.getNetworkName());
                    adParams.putString("ad_format", ad.getFormat().getLabel());
                    adParams.putString("ad_unit_name", ad.getAdUnitId());
                    adParams.putDouble("value", revenue);
                    adParams.putString("ad_unit_id", ad.getAdUnitId());
                    adParams.putString("ad_type", "MREC");
                    adParams.putString("user_action", "article_detail_mrec");
                    adParams.putString("currency", "USD");
                    firebaseAnalytics.logEvent("ad_impression", adParams);
                    Log.e("MREC Revenue Callback","Ad Revenue Paid: " + revenue);

                    final String sdkName = ad.getNetworkName();
                    final String placementID = ad.getNetworkPlacement();
                    final double revenueValue = ad.getRevenue();

                    // The Airbridge payload nests the AppLovin details under adPartners.appLovin;
                    // both value and revenue come from ad.getRevenue().
                    Airbridge.trackEvent("airbridge.adImpression", new HashMap<String, Object>() {{
                        put("action", sdkName);
                        put("label", placementID);
                        put("value", revenueValue);
                        put("adPartners", new HashMap<String, Object>() {{
                            put("appLovin", new HashMap<String, Object>() {{
                                put("revenue", ad.getRevenue());
                                put("network_name", ad.getNetworkName());
                                put("network_placement", ad.getNetworkPlacement());
                                put("adunit_identifier", ad.getAdUnitId());
                                put("creative_identifier", ad.getCreativeId());
                                put("placement", ad.getPlacement());
                            }});
                        }});
                        put("currency", "USD");;
                    }});
                }
            });

        }
        // Container and text are both switched either way, because a recycled holder may carry the
        // opposite state. The label is the read_on_site string, a space, then the associated
        // source name.
        if (!relatedItems.proprietaryContent) {
            holder.readOnSiteContainer.setOnClickListener(optionsListener);
            holder.readOnSiteText.setText(context.getString(R.string.read_on_site).concat(" ").concat(relatedItems.getAssociatedSource()));
            holder.readOnSiteContainer.setVisibility(View.VISIBLE);
            holder.readOnSiteText.setVisibility(View.VISIBLE);
        } else {
            holder.readOnSiteContainer.setVisibility(View.GONE);
            holder.readOnSiteText.setVisibility(View.GONE);
        }

        // May be null; the check below treats null the same as an empty topic.
        final ItemMetadata itemMetadata = model.provide();

        // Without a topic, the follow toggle and the "get notified" text are both hidden.
        if (itemMetadata == null || TextUtils.isEmpty(itemMetadata.getUniqueTopic())) {
            holder.uniqueTopic.setVisibility(View.GONE);
            holder.getNotified.setVisibility(View.GONE);
        } else {
            holder.uniqueTopic.setVisibility(View.VISIBLE);
            holder.getNotified.setVisibility(View.VISIBLE);

            // The checked state comes from the local topic table; a topic that is not stored there
            // counts as not followed.
            final Topic topicsByName = TopicDBAdapter.getInstance(context).getTopicsByName(itemMetadata.getUniqueTopic());

            final boolean isFollowed = topicsByName != null && topicsByName.isFollowed();
            holder.uniqueTopic.setChecked(isFollowed);
            holder.uniqueTopic.setUniqueTopic(itemMetadata.getUniqueTopic());
            // A new listener is set on every bind, so a recycled holder always acts on the current
            // item's topic.
            holder.uniqueTopic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view is toggled first, and its new checked state is then read as the
                    // follow state to store.
                    holder.uniqueTopic.toggle();

                    final boolean isFollowedNew = holder.uniqueTopic.isChecked();
                    // The status is Constants.FAVOURITE when following and -1 when unfollowing.
                    final int status = isFollowedNew ? Constants.FAVOURITE : -1;
                    TopicDBAdapter.getInstance(v.getContext()).updateOrCreate(itemMetadata.getUniqueTopic(), isFollowedNew, status);


                    // setPackage limits the broadcast to receivers in this app.
                    Intent i = new Intent();
                    i.setAction("event_topics_changed");
                    i.setPackage(context.getPackageName());
                    context.sendBroadcast(i);
                    // The notification registration task runs after every change, so it sees the
                    // updated topic table.
                    new RegisterNotificationIdTaskV7(context).execute();

                    if (isFollowedNew) {
                        AnalyticsManager.log("Topic followed from item view", EventParameter.from("topic", holder.uniqueTopic.getUniqueTopic()));
                    } else {
                        AnalyticsManager.log("Topic unfollowed from item view", EventParameter.from("topic", holder.uniqueTopic.getUniqueTopic()));
                    }
                }
            });
        }
    }

    /**
     * Returns false for a different model class or when either side has no metadata; otherwise
     * compares item ids.
     */
    @Override
    public boolean isSameItem(RecyclerViewModel model) {
        if (!isSameModelClass(model)) {
            return false;
        }
        final OptionalModelProvider<ItemMetadata> modelProvider = (OptionalModelProvider<ItemMetadata>) model.getModel();
        final ItemMetadata item = modelProvider.provide();
        final ItemMetadata thisItem = this.model.provide();

        return item != null && thisItem != null && item.getItemId() == thisItem.getItemId();
    }

    /**
     * Uses the same item id test as isSameItem, so metadata that changed under the same id still
     * counts as the same content.
     */
    @Override
    public boolean isSameContent(RecyclerViewModel model) {
        if (!isSameModelClass(model)) {
            return false;
        }
        final OptionalModelProvider<ItemMetadata> modelProvider = (OptionalModelProvider<ItemMetadata>) model.getModel();
        final ItemMetadata item = modelProvider.provide();
        final ItemMetadata thisItem = this.model.provide();

        return item != null && thisItem != null && item.getItemId() == thisItem.getItemId();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_METADATA;
    }

    /**
     * Looks up its child views once, when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private UniqueTopicView uniqueTopic;
        private TextView getNotified;
        private ViewGroup readOnSiteContainer;
        public TextView readOnSiteText ;
        public MaxAdView adView;
        public ViewGroup containerMREC;
        private Context context;

        public ViewHolder(View itemView) {
            super(itemView);
            uniqueTopic = itemView.findViewById(R.id.unique_topic);
            getNotified = itemView.findViewById(R.id.get_notified);
            readOnSiteContainer = itemView.findViewById(R.id.containerReadOnSite);
            readOnSiteText = itemView.findViewById(R.id.textViewReadOnSite);

            // The ad views are looked up only when ads may be shown; otherwise they stay null, and
            // onBindViewHolder checks the same flag before using them.
            if (AdsRemovalHelper.canShowAdsCached())
            {
                adView = itemView.findViewById(R.id.mrec);
                containerMREC = itemView.findViewById(R.id.containerMREC);
            }
        }
    }

}
