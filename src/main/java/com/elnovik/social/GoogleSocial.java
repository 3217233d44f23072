/*
 * The Google form of SocialNetwork.
 */
package com.elnovik.social;

public class GoogleSocial extends SocialNetwork {

    public static final String NETWORK_NAME = "Google";

    @Override
    public String getNetworkName() {
        return NETWORK_NAME;
    }

    @Override
    protected String getIdentityProvider() {
        // Returned as the identity provider of credentials that SocialNetwork.getCredential builds
        // for this network's account.
        return "https://accounts.google.com";
    }
}
