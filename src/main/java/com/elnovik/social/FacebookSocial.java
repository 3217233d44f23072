/*
 * The Facebook form of SocialNetwork.
 */
package com.elnovik.social;

public class FacebookSocial extends SocialNetwork {

    public static final String NETWORK_NAME = "Facebook";

    @Override
    public String getNetworkName() {
        return NETWORK_NAME;
    }

    @Override
    protected String getIdentityProvider() {
        // Returned as the identity provider of credentials that SocialNetwork.getCredential builds
        // for this network's account.
        return "https://www.facebook.com";
    }
}
