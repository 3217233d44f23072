package com.elnovik.viewadapters.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges items (ads) into a list at fixed intervals.
 */
public final class ListMergeUtil {

    private ListMergeUtil() {
    }

    /**
     * Inserts {@code items} into {@code list} in place: the first at index {@code first}, the
     * second at index {@code startFrom} and every next one {@code frequency} places after the one
     * before it. An item is only inserted where at least one element of the list follows it, so a
     * list that is too short takes fewer items. For example, 10 stories with first 3, startFrom 9
     * and frequency 7 give ads at indexes 3 and 9.
     *
     * @return the indexes the items were inserted at
     */
    public static <T> List<Integer> mergeWithFrequency(List<T> list, List<? extends T> items,
                                                       int first, int startFrom, int frequency) {
        List<Integer> positions = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            int index = i == 0 ? first : startFrom + frequency * (i - 1);
            if (index < 0 || index >= list.size()) {
                break;
            }
            list.add(index, items.get(i));
            positions.add(index);
        }
        return positions;
    }
}
