/*
 * One social network the user can sign in with to comment (Facebook or Google). login() runs the
 * network's own sign-in, and the outcome goes to SocialManager, which tells its listeners. The
 * signed-in account gives CommentsManager the user id, access token and name it logs in with.
 */
package com.elnovik.social;

import android.app.Activity;
import android.content.Intent;

import com.elnovik.model.LoginIdentity;

import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

public abstract class SocialNetwork {

    public static final String TAG = SocialNetwork.class.getName();

    protected final SignInStandIn signIn;

    protected SocialNetwork() {
        signIn = SignInStandIn.forNetwork(getNetworkName());
    }

    /**
     * The name the comments server knows the network by, as in LoginIdentity.networkName.
     */
    public abstract String getNetworkName();

    /**
     * The identity provider a saved credential names for this network.
     */
    protected abstract String getIdentityProvider();

    public void login(Activity activity) {
        LOGI(TAG, "Signing in with " + getNetworkName());
        signIn.signIn(activity, new SignInStandIn.Callback() {
            @Override
            public void onSignedIn(SignInStandIn.Account account) {
                SocialManager.getInstance().dispatchLoggedIn(SocialNetwork.this);
            }

            @Override
            public void onSignInFailed() {
                LOGW(TAG, "Sign in failed with " + getNetworkName());
                SocialManager.getInstance().dispatchError(SocialNetwork.this);
            }
        });
    }

    public void logout() {
        signIn.signOut();
        SocialManager.getInstance().dispatchLoggedOut(this);
    }

    public boolean isLoggedIn() {
        return signIn.getCurrentAccount() != null;
    }

    public String getUserId() {
        SignInStandIn.Account account = signIn.getCurrentAccount();
        return account == null ? null : account.id;
    }

    public String getAccessToken() {
        SignInStandIn.Account account = signIn.getCurrentAccount();
        return account == null ? null : account.token;
    }

    public String getDisplayName() {
        SignInStandIn.Account account = signIn.getCurrentAccount();
        return account == null ? null : account.name;
    }

    /**
     * Passes a result on to the network's sign-in; true when it was the sign-in's own.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return signIn.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The picture of the given user, known only for the signed-in account; "" when unknown.
     */
    public String getAvatarURL(String userId) {
        SignInStandIn.Account account = signIn.getCurrentAccount();
        if (account != null && account.id.equals(userId) && account.pictureUrl != null) {
            return account.pictureUrl;
        }
        return "";
    }

    /**
     * The credential that lets this network's account sign in again as the given identity.
     */
    public CredentialsStandIn.Credential getCredential(LoginIdentity identity) {
        if (identity == null || identity.userName == null) {
            return null;
        }
        return new CredentialsStandIn.Credential(identity.userName, getIdentityProvider(),
                identity.displayName);
    }
}
