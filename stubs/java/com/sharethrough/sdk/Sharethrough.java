/*
 * Stand-in for the Sharethrough SDK's Sharethrough (com.sharethrough.sdk), which no registry
 * serves. fetchAds brings a batch of plain creatives for the placement key at once;
 * putCreativeIntoAdView gives a list position the next ready creative, and the same one again
 * each time that position is shown.
 */
package com.sharethrough.sdk;

import android.util.SparseArray;

import java.util.LinkedList;

public class Sharethrough {

    public interface OnStatusChangeListener {
        void newAdsToShow();

        void noAdsToShow();
    }

    private static final int BATCH_SIZE = 3;

    private final STRSdkConfig config;
    private final LinkedList<Creative> readyCreatives = new LinkedList<>();
    private final SparseArray<Creative> placedCreatives = new SparseArray<>();
    private OnStatusChangeListener listener;
    private int fetchedCount;

    public Sharethrough(STRSdkConfig config) {
        this.config = config;
    }

    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches a batch of creatives; the stand-in has them at once, so they are ready (and the
     * listener told) before this returns.
     */
    public void fetchAds() {
        for (int i = 0; i < BATCH_SIZE; i++) {
            fetchedCount++;
            readyCreatives.add(new Creative("Sponsored story " + fetchedCount,
                    "A sponsored story of the placement " + config.placementKey,
                    "Sharethrough advertiser", "Sponsored"));
        }
        if (listener != null)
            listener.newAdsToShow();
    }

    public int getNumberOfAdsReadyToShow() {
        return readyCreatives.size();
    }

    public boolean isAdAtPosition(int position) {
        return placedCreatives.get(position) != null;
    }

    public void putCreativeIntoAdView(BasicAdView adView, int position) {
        Creative creative = placedCreatives.get(position);
        if (creative == null) {
            creative = readyCreatives.poll();
            if (creative == null) {
                if (listener != null)
                    listener.noAdsToShow();
                return;
            }
            placedCreatives.put(position, creative);
        }
        adView.showCreative(creative.title, creative.description, creative.advertiser, creative.slug);
    }

    private static class Creative {
        final String title;
        final String description;
        final String advertiser;
        final String slug;

        Creative(String title, String description, String advertiser, String slug) {
            this.title = title;
            this.description = description;
            this.advertiser = advertiser;
            this.slug = slug;
        }
    }
}
