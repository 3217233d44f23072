package com.elnovik.nfa;

import java.util.Locale;

/**
 * A frequency cap as the ad config gives it: at most {@code times} impressions within the last
 * {@code frequencyInHours} hours.
 */
public class CapLimit {

    private int times;
    private double frequencyInHours;

    public CapLimit(int times, double frequencyInHours) {
        this.times = times;
        this.frequencyInHours = frequencyInHours;
    }

    public int getTimes() {
        return times;
    }

    public double getFrequencyInHours() {
        return frequencyInHours;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d per %.1fh", times, frequencyInHours);
    }
}
