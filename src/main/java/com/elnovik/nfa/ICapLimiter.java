package com.elnovik.nfa;

/**
 * Counts the impressions of an ad unit (or of one network within it) against a cap.
 */
public interface ICapLimiter {

    boolean hasReachedCap();

    void recordImpression();
}
