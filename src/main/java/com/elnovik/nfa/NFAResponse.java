package com.elnovik.nfa;

import java.util.List;

/**
 * The ad config of one ad type, as the NFA endpoint answers it: the waterfall of networks and the
 * cap of the whole ad unit.
 */
public class NFAResponse {

    private List<Network> networks;
    private CapLimit capLimit;

    /**
     * The source the config was fetched for (null for the default config); set by ConfigFetcher.
     */
    public transient String sourceUsed;

    public List<Network> getNetworks() {
        return networks;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    @Override
    public String toString() {
        return "NFAResponse{networks=" + networks + ", capLimit=" + capLimit + ", source=" + sourceUsed + "}";
    }
}
