package com.elnovik.utilities;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class AdapterUtils {

    /**
     * Calculate the list index of the <code>itemCount</code>-th (zero based) <code>RecyclerViewModel</code>
     * whose underlying model is an instance of <code>clazz</code>.
     *
     * @param clazz The desired type of the underlying model.
     * @return The list index of the matching element; <code>-1</code> if no such element was found,
     * or if itemCount is negative.
     */
    public static int indexOfModelClass(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> groupItems, Class<?> clazz, final int itemCount) {
        int currentCount = 0;

        for (int i = 0; i < groupItems.size(); i++) {
            RecyclerViewModel<?, RecyclerView.ViewHolder> recyclerViewModel = groupItems.get(i);

            if (clazz.isInstance(recyclerViewModel.getModel()) && currentCount++ == itemCount)
                return i;
        }

        return -1;
    }

    /**
     * Calculate the list index of the <code>itemCount</code>-th (zero based) <code>RecyclerViewModel</code>
     * that is an instance of <code>clazz</code>.
     *
     * @param clazz The desired <code>RecyclerViewModel</code> type.
     * @return The list index of the matching element; <code>-1</code> if no such element was found,
     * or if itemCount is negative.
     */
    public static int indexOfClass(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> groupItems, Class<?> clazz, final int itemCount) {
        int currentCount = 0;

        for (int i = 0; i < groupItems.size(); i++) {
            RecyclerViewModel<?, RecyclerView.ViewHolder> recyclerViewModel = groupItems.get(i);

            if (clazz.isInstance(recyclerViewModel) && currentCount++ == itemCount)
                return i;
        }

        return -1;
    }

    /**
     * Calculate the list index of the first <code>RecyclerViewModel</code> that is an instance of
     * <code>clazz</code>.
     *
     * @param clazz The desired <code>RecyclerViewModel</code> type.
     * @return The list index of the matching element; <code>-1</code> if no such element was found.
     */
    public static int indexOfClass(List<RecyclerViewModel<?, RecyclerView.ViewHolder>> groupItems, Class<?> clazz) {
        return indexOfClass(groupItems, clazz, 0);
    }


}
