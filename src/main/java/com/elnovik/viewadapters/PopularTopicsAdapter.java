package com.elnovik.viewadapters;

import com.elnovik.model.Topic;

/**
 * Topic lists of the topics management screen report the follow / block changes the user makes
 * on a topic through this adapter's listener.
 */
public class PopularTopicsAdapter {

    private PopularTopicsAdapter() {
    }

    public interface OnTopicStateChangeListener {
        /**
         * @param newType the topic's new type: Constants.FAVOURITE (0), Constants.BLOCK (1), or
         *                -1 when the topic is neither followed nor blocked any more
         */
        void onTopicStateChanged(Topic topic, int newType);
    }
}
