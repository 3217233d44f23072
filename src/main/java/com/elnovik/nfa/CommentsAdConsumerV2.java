/*
 * Places native ads among comment rows. getPositions counts top-level comments (those without a
 * parent) and computes insertion positions, moving past reply rows so an ad never splits a thread,
 * and stores them. missingAdsCount asks for at most three ads at a time, and none while fewer than
 * half of the held ads have recorded an impression. onCommentBind limits fill requests by posting
 * fillRunnable to the main thread only after the bound position moves more than seven rows.
 * consume sets layout mode 1, keeps the ads and notifies the adapter once per batch.
 */
package com.elnovik.nfa;

import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.Comment;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.ads.AdAdapterV2;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentsAdConsumerV2 implements AdConsumerV2 {
    private static final String TAG = CommentsAdConsumerV2.class.getName();

    private NativeAdsManager adsManager;
    private final ArrayList<NativeAd> ads = new ArrayList<>();
    private boolean isVisible;

    private static final int firstAdPosition = 6;
    /**
     * One ad per 7 top-level comments; startFrom and minimumCountForAds are the thresholds
     * getPositions uses for short threads.
     */
    private static final int frequency = 7;
    private static final int startFrom = 6;
    private static final int minimumCountForAds = 3;
    private AdAdapterV2 adapter;
    private int lastBindPosition;
    private Handler handler;
    private List<Integer> positions;
    private Runnable fillRunnable;

    public CommentsAdConsumerV2(NativeAdsManager adsManager) {
        this.adsManager = adsManager;
        this.handler = new Handler(Looper.getMainLooper());
        positions = new ArrayList<>();
        fillRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper; it refills only while visible and when more than half
                // of the held ads have impressions, e.g. 3 of 4 gives 0.75.
                if (isVisible() && getImpressionRate() > 0.5) {
                    adsManager.fillConsumer(CommentsAdConsumerV2.this);
                }
            }
        };
    }

    @Override
    public void consume(List<NativeAd> consumedAds) {

        for (int i = 0; i < consumedAds.size(); i++) {
            final NativeAd ad = consumedAds.get(i);
            ad.setLayoutMode(1);

            ads.add(ad);

            String network = ((ad.getNetwork() != null) ? ad.getNetwork().getNetworkName() : "");
            LogUtils.LOGI(NativeAdsManager.TAG, String.format("%s consumed ad #%d  %s", getTag(), i, network));

        }
        // The adapter hears about the whole batch once, after every ad has been added.
        if (adapter != null) {
            adapter.onAdConsumed(consumedAds);
        }
    }

    @Override
    public void recycleAds() {
        Iterator<NativeAd> iterator = ads.iterator();
        while (iterator.hasNext()) {
            NativeAd ad = iterator.next();
            if (ad != null && ad.recyclable()) {
                ad.recycle(adsManager);
                // Unlike the base class, recycled ads are removed here, so missingAdsCount rises
                // again afterwards.
                iterator.remove();
            }
        }

    }

    @Override
    public int missingAdsCount() {
        int count = positions.size() - ads.size();
        // With 10 positions and 2 ads but no impressions, the rate is 0 and this returns 0; with
        // both impressed it returns min(8, 3) = 3. A negative count passes through unchanged.
        if (getImpressionRate() < 0.5 && !ads.isEmpty()) {
            return 0;
        }
        return Math.min(count, minimumCountForAds);
    }

    public double getImpressionRate() {
        // An empty list counts as rate 1.0 so the first fill is never blocked.
        if (ads.isEmpty()) {
            return 1.0;
        }
        return getImpressionCount() / (double) ads.size();
    }

    @Override
    public void onDestroy() {
        // Removes any pending fillRunnable before the ads are destroyed.
        handler.removeCallbacksAndMessages(null);
        for (NativeAd ad : ads) {
            if (ad != null) {
                ad.destroy();
            }
        }
        ads.clear();
        adapter = null;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return null;
    }

    @Override
    public List<NativeAd> getNativeAds() {
        return ads;
    }

    @Override
    public boolean improveAd(NativeAd ad) {
        return false;
    }

    @Override
    public int canImproveAd(int position) {
        return -1;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.COMMENTS;
    }

    @Override
    public String getTag() {
        return "Comments";
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> recyclerModels, List<RecyclerViewModel> models) {
        ArrayList<Integer> adPositions = new ArrayList<Integer>();
        LogUtils.LOGD("getting comments positions " + recyclerModels.size());

        int c = 0;
        for (RecyclerViewModel<?, RecyclerView.ViewHolder> cmd : recyclerModels) {
            if (cmd.getModel() instanceof Comment && ((Comment) cmd.getModel()).getParent() == null) {
                c++;
            }
        }

        // Fewer than 3 top-level comments gives no ads, and the stored positions keep their
        // previous value.
        if (c < minimumCountForAds) {
            return adPositions;
        }

        // With 3 to 6 top-level comments a single ad goes after the last row, at index
        // recyclerModels.size().
        if (c <= startFrom) {
            adPositions.add(recyclerModels.size());
            positions = adPositions;
            return adPositions;
        }

        int count = 0;
        for (int i = 0; i < recyclerModels.size(); i++) {
            RecyclerViewModel<?, RecyclerView.ViewHolder> model = recyclerModels.get(i);
            // Rows that are not CommentModel are skipped and do not count toward the frequency.
            if (!((RecyclerViewModel) model instanceof CommentModel)) {
                if (models.contains(model)) {
                    // this is a main model that we don't want to add ads
                }
                continue;
            }

            Comment comment = (Comment) recyclerModels.get(i).getModel();

            if (comment.getParent() != null) {
                // the comment is a reply - do not count
                continue;
            }

            count++;

            // On every seventh top-level comment, the ad is placed after that comment's trailing
            // replies.
            if (count == frequency) {
                // put the ad at the end of this comment with replies
                while (i + 1 < recyclerModels.size() && recyclerModels.get(i + 1).getModel() instanceof Comment
                        && ((Comment) recyclerModels.get(i + 1).getModel()).getParent() != null) {
                    // the next row is a reply in this thread, so go past it
                    i++;
                }

                LogUtils.LOGV(TAG, "Adding ad at position " + (adPositions.size() + i + 1));
                // adPositions.size() accounts for ads already inserted earlier, which shift later
                // rows: an ad after row 9 goes to 10, and a second after row 20 goes to 1+20+1 =
                // 22.
                adPositions.add(adPositions.size() + i + 1);

                count = 0;
            }
        }

        positions = adPositions;
        return adPositions;
    }

    @Override
    public void fill() {
        if (isVisible) {
            adsManager.fillConsumer(this);
        }
    }

    public int getFilledAdsCount() {
        return ads.size();
    }

    public void setVisible(final boolean visible) {
        isVisible = visible;
    }

    public NativeAdsManager getAdManager() {
        return adsManager;
    }

    public void setAdapter(final AdAdapterV2 adapter) {
        this.adapter = adapter;
    }


    public int getImpressionCount() {
        int count = 0;
        for (int i = 0; i < ads.size(); i++) {
            // Counts ads that have recorded an impression, which getImpressionRate divides by the
            // number of held ads.
            if (ads.get(i).isImpressionRecorded()) {
                count++;
            }
        }
        return count;
    }

    public void onCommentBind(int lastPosition) {
        // From lastBindPosition 0, a bind at 8 differs by more than 7, so it posts a fill and
        // stores 8; a following bind at 12 differs by only 4 and does nothing.
        if (Math.abs(this.lastBindPosition - lastPosition) > frequency) {
            this.lastBindPosition = lastPosition;
            //prevent from calling load too many ads
            handler.post(fillRunnable);
        }

    }
}
