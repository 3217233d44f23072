/*
 * Supplies the views for native ad rows. Static helpers map an ad type to its layout and build the
 * matching view holder, adding setup for some ad types. The nested RealAdViewProvider is the base
 * for per-SDK binding and decides collapsed or expanded layout and placement styling from a layout
 * mode override and the Bundle args. The carrier view itself only holds a provider reference.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Constants.ViewTypes;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.UIUtils;
import com.sharethrough.sdk.BasicAdView;

public class NativeAdCarrier extends View
{
    /**
     * Set and read through the accessors below; nothing else in this class uses it.
     */
    private RealAdViewProvider realAdProvider;

    public NativeAdCarrier(Context context)
    {
        super(context);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    public RealAdViewProvider getRealAdProvider()
    {
        return realAdProvider;
    }

    public void setRealAdProvider(RealAdViewProvider realAdProvider)
    {
        this.realAdProvider = realAdProvider;
    }

    /**
     * Types with no match, MOPUB among them, fall back to the large cover layout; both
     * Sharethrough types share one outer layout and are told apart by the inner layout chosen in
     * createViewHolder.
     */
    public static int getLayoutResourceId(int adType)
    {
        if (adType == ViewTypes.FACEBOOK) return R.layout.native_ad_facebook;
        if (adType == ViewTypes.FACEBOOK_COLLAPSED) return R.layout.native_ad_collapsed_facebook;
        if (adType == ViewTypes.SHARETHROUGH) return R.layout.native_ad_sharethrough;
        if (adType == ViewTypes.SHARETHROUGH_COLLAPSED) return R.layout.native_ad_sharethrough;
        if (adType == ViewTypes.FLURRY) return R.layout.native_ad_large_cover_layout;
        if (adType == ViewTypes.FLURRY_COLLAPSED) return R.layout.native_ad_collapsed;
        if (adType == ViewTypes.ADMOB) return R.layout.native_ad_admob;
        if (adType == ViewTypes.APPLOVIN) return R.layout.native_ad_applovin;
        if (adType == ViewTypes.MOPUB_COLLAPSED) return R.layout.native_ad_mopub_collapsed;
        if (adType == ViewTypes.DFP_UNIFIED_AD) return R.layout.native_ad_dfp_unified_ad;
        if (adType == ViewTypes.DFP_UNIFIED_AD_COLLAPSED) return R.layout.native_ad_dfp_unified_ad_collapsed;
        if (adType == ViewTypes.HYPER) return R.layout.native_ad_large_cover_layout;
        if (adType == ViewTypes.HYPER_COLLAPSED) return R.layout.native_ad_collapsed;
        if (adType == ViewTypes.TEADS) return R.layout.native_ad_teads;
        return R.layout.native_ad_large_cover_layout;
    }

    /**
     * The inflated root must be a ViewGroup, and for both Sharethrough types the holder's root
     * must be a BasicAdView, or the casts throw.
     */
    public static RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int adType)
    {
        int layoutId = getLayoutResourceId(adType);
        ViewGroup view = (ViewGroup) inflater.inflate(layoutId, parent, false);

        NativeAdViewHolder viewHolder;
        // The DFP holder is built from its own inflation of the layout, not from view.
        if (adType == ViewTypes.DFP_UNIFIED_AD || adType == ViewTypes.DFP_UNIFIED_AD_COLLAPSED)
            viewHolder = new NativeDFPAdapter.DFPViewHolder(inflater.inflate(layoutId, parent, false));
        else viewHolder = new NativeAdViewHolder(view);

        // Expanded and collapsed Sharethrough differ only in the first layout id passed here; the
        // other ids are the views the SDK fills.
        if (adType == ViewTypes.SHARETHROUGH)
        {
            BasicAdView basicAdView = (BasicAdView) viewHolder.root;
            basicAdView.prepareWithResourceIds(
                    R.layout.native_ad_sharethrough_large_cover,
                    R.id.ad_title,
                    -1,
                    R.id.category,
                    R.id.cover_parent,
                    R.id.ad_icon,
                    R.id.brand_logo,
                    R.id.slug);
            NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(basicAdView, viewHolder);
        }
        else if (adType == ViewTypes.SHARETHROUGH_COLLAPSED)
        {
            BasicAdView basicAdView = (BasicAdView) viewHolder.root;
            basicAdView.prepareWithResourceIds(
                    R.layout.native_ad_sharethrough_collapsed,
                    R.id.ad_title,
                    -1,
                    R.id.category,
                    R.id.cover_parent,
                    R.id.ad_icon,
                    R.id.brand_logo,
                    R.id.slug);
            NativeSharethroughAdsAdapter.initializeSharethroughViewHolder(basicAdView, viewHolder);
        }
        else if (adType == ViewTypes.ADMOB)
        {
            // Add extra spacing above the ad
            int paddingSize = CommonUtilities.getSizeInDp(parent.getContext(), 16);
            // The 16 from getSizeInDp is applied as top padding only.
            viewHolder.root.setPadding(0, paddingSize, 0, 0);
        }

        // Only these expanded types get their cover and cover parent passed to
        // ImageViewAspectRatioUtil with 3, and only when those views exist; collapsed types keep
        // their layout sizes.
        if (adType == ViewTypes.ADMOB ||
                adType == ViewTypes.SHARETHROUGH ||
                adType == ViewTypes.FACEBOOK ||
                adType == ViewTypes.FLURRY ||
                adType == ViewTypes.MOPUB ||
                adType == ViewTypes.APPLOVIN ||
                adType == ViewTypes.DFP_UNIFIED_AD ||
                adType == ViewTypes.HYPER)
        {
            if (viewHolder.cover != null)
                ImageViewAspectRatioUtil.updateLayoutParams(
                        3, viewHolder.cover);
            if (viewHolder.coverParent != null)
                ImageViewAspectRatioUtil.updateLayoutParams(
                        3, viewHolder.coverParent);
        }

        return viewHolder;
    }


    /**
     * Base class for per-SDK providers.
     */
    public abstract static class RealAdViewProvider
    {
        /**
         * -1 means no override; setLayoutMode replaces it, and bindView in NativeAdItem sets it
         * from the ad before each bind.
         */
        int layoutMode = -1;

        public abstract int getItemViewType();

        abstract String getProviderName();

        String priorityString()
        {
            return "";
        }

        public abstract Object getRealNativeAd();

        /**
         * Order of precedence: an override wins, then the COMMENTS placement gives 1 and ITEM_VIEW
         * gives 0, and other placements use UIUtils.getListMode.
         */
        public int getListMode(Context context, Bundle args)
        {
            if (layoutMode != -1) return layoutMode;
            if (getAdType(args) == ConfigFetcher.COMMENTS) return 1;
            if (getAdType(args) == ConfigFetcher.ITEM_VIEW) return 0;
            return UIUtils.getListMode(context);
        }

        public boolean isCollapsed(Context context, Bundle args)
        {
            // With no override the list mode is compared to MODE_COLLAPSED; with an override any
            // nonzero mode counts as collapsed, so setLayoutMode(1) gives true and
            // setLayoutMode(0) gives false whatever the args.
            return layoutMode == -1 ? getListMode(context, args) == Constants.MODE_COLLAPSED : layoutMode != 0;
        }

        public static int getAdType(Bundle args)
        {
            // Null args or a missing key give 0.
            return args != null && args.containsKey(Constants.BUNDLE_AD_TYPE) ? args.getInt(Constants.BUNDLE_AD_TYPE) : 0;
        }

        public abstract void onBindViewHolder(int position, NativeAdViewHolder viewHolder);

        /**
         * Subclasses can return false to hold back an ad at a list position; NativeAdItem.isLoaded
         * then reports the slot as not loaded.
         */
        public boolean readyToShowAd(int listPosition)
        {
            return true; // Default implementation
        }

        /**
         * The three placement checks are separate, and all of them act on the one type returned by
         * getAdType.
         */
        public void applyItemViewChanges(Bundle args, NativeAdViewHolder viewHolder)
        {
            Context context = viewHolder.itemView.getContext();
            // Only the card is checked, so a layout with a card in the ITEM_VIEW placement must
            // also contain bottomDivider and sponsor.
            if (getAdType(args) == ConfigFetcher.ITEM_VIEW && viewHolder.card != null)
            {
                viewHolder.card.setCardElevation(0);
                viewHolder.bottomDivider.setVisibility(View.VISIBLE);
                viewHolder.sponsor.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.sponsor.setTextColor(ContextCompat.getColor(context, R.color.default_text_color_lighter));
            }

            if (getAdType(args) == ConfigFetcher.COMMENTS)
            {
                if (viewHolder.root != null)
                {
                    viewHolder.root.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(viewHolder.root, 8);
                    UIUtils.setTopMargin(viewHolder.root, 8);
                }
                if (viewHolder.card != null)
                {
                    viewHolder.card.setBackgroundResource(R.drawable.nativead_container);
                    UIUtils.setSidesMargin(viewHolder.card, 8);
                    UIUtils.setTopMargin(viewHolder.card, 8);
                }
            }

            // Styles root and card alike, removing margins and using the side, top and bottom
            // padding given below; the card also loses its elevation.
            if (getAdType(args) == ConfigFetcher.FULL_CONTENT)
            {
                if (viewHolder.root != null)
                {
                    viewHolder.root.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(viewHolder.root, 0);
                    UIUtils.setTopMargin(viewHolder.root, 0);
                    UIUtils.setSidePadding(viewHolder.root, 16);
                    UIUtils.setPaddingTop(viewHolder.root, 8);
                    UIUtils.setPaddingBottom(viewHolder.root, 8);
                }
                if (viewHolder.card != null)
                {
                    viewHolder.card.setCardElevation(0);
                    viewHolder.card.setBackgroundResource(R.drawable.nativead_full_content);
                    UIUtils.setSidesMargin(viewHolder.card, 0);
                    UIUtils.setTopMargin(viewHolder.card, 0);
                    UIUtils.setSidePadding(viewHolder.card, 16);
                    UIUtils.setPaddingTop(viewHolder.card, 8);
                    UIUtils.setPaddingBottom(viewHolder.card, 8);
                }
            }
        }

        /**
         * Overrides the list mode, e.g. to force the collapsed ad layout
         */
        public void setLayoutMode(int newMode)
        {
            layoutMode = newMode;
        }
    }
}
