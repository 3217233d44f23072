package com.elnovik.nfa;

import java.util.Locale;

/**
 * One ad network of the ad config's waterfall, read from the config JSON ({@code name},
 * {@code priority}, {@code capLimit}, {@code customFields}). A lower priority is tried first; the
 * ad unit is stamped on by ConfigFetcher.
 */
public class Network implements Comparable<Network> {

    private String name;
    private int priority;
    private CapLimit capLimit;
    private CustomFields customFields;
    private transient String adUnit;

    public String getNetworkName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    @Override
    public int compareTo(Network another) {
        return Integer.compare(priority, another.priority);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s(priority %d, cap %s)", name, priority, capLimit);
    }

    /**
     * The network's own ids: the placement id (Facebook, AdMob, DFP unit, in-read pid) and the
     * Sharethrough placement key.
     */
    public static class CustomFields {
        private String placementID;
        private String placementKey;

        public String getPlacementID() {
            return placementID;
        }

        public String getPlacementKey() {
            return placementKey;
        }
    }
}
