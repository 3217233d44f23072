/*
 * Chooses feed positions for native ads from the base consumer's first index, starting index and
 * frequency, and stores the result in the inherited positions field.
 */
package com.elnovik.nfa;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class DefaultFeedConsumer extends BaseAdConsumer {
    public DefaultFeedConsumer(Context context, NativeAdsManager adsManager) {
        super(context, adsManager);
    }

    @Override
    public String getTag() {
        return "Summary";
    }

    @Override
    public List<Integer> getPositions(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> models, List<RecyclerViewModel> adModels) {
        ArrayList<Integer> positions = new ArrayList<>();
        int first = getFirstIndex();
        int startingFrequency = getStartingFrequencyIndex();
        int finalFrequency = getFrequency();

        for (int i = 0; i < models.size(); i++) {
            RecyclerViewModel item = models.get(i);
            if (adModels.contains(item))
                continue;

            if (i == first) {
                positions.add(i);
                continue;
            }

            if (i == startingFrequency && i > first) {
                positions.add(i);
                continue;
            }

            if ((i - startingFrequency) % finalFrequency == 0 && i > startingFrequency) {
                positions.add(i);
            }
        }

        this.positions = positions;
        return positions;
    }

    @Override
    public int getAdType() {
        return ConfigFetcher.NATIVE;
    }
}
