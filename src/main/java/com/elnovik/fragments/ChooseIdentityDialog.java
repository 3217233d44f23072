/*
 * Shows the identities passed in as arguments as clickable rows, so the user can pick which one to
 * comment with. Anonymous identities are always listed; a non-anonymous one is listed only when
 * its social network is known and reports logged in. Picking an anonymous identity that has no
 * display name opens the nickname dialog, and the CommentsManager listener later receives the new
 * name, links the two identities and applies the login. Any other pick applies the login at once,
 * using the root social identity. The listener is registered in onCreate and removed in onDestroy.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;

public class ChooseIdentityDialog extends DialogFragment {

    CommentsManager commentsMgr;
    /**
     * Read from the arguments in onCreate, then walked twice: once to build the rows and again by
     * getSocialIdentity to find the root social identity.
     */
    private ArrayList<LoginIdentity> identities;
    /**
     * Set only by a row click; until then both the listener and setLoginIdentity do nothing.
     */
    private LoginIdentity chosenIdentity;

    /**
     * Stores the list under the same "identities" key that onCreate reads, so the list lives in
     * the fragment arguments rather than in a field set from outside.
     */
    public static DialogFragment newInstance(ArrayList<LoginIdentity> identities) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("identities", identities);
        DialogFragment fragment = new ChooseIdentityDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
        // Registered before any row can be clicked, so a name change reported by the child
        // nickname dialog is already heard.
        commentsMgr.addListener(commentsListener);
        identities = getArguments().getParcelableArrayList("identities");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.great));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_choose_identity, null);
        builder.setView(view);
        ViewGroup container = view.findViewById(R.id.container);
        ImageLoader imageLoader = new ImageLoader(getContext());
        // With no list, the dialog shows only its title and an empty container.
        if (identities != null) {
            for (LoginIdentity identity : identities) {
                if (!identity.isAnonymous()) {
                    SocialNetwork social =
                            SocialManager.getInstance().getSocialWithNetworkName(identity.networkName);
                    // A network that is unknown or logged out hides that identity, since logging
                    // in with it could not go on.
                    if (social == null || !social.isLoggedIn())
                        continue;
                }
                ViewGroup row =
                        (ViewGroup) inflater.inflate(R.layout.choose_identity_row, container,
                                false);
                imageLoader.loadUserAvatar(((ImageView) row.findViewById(R.id.image_avatar)),
                        identity.networkName, identity.userName);
                TextView text = row.findViewById(R.id.text_identity);
                text.setText(identity.displayName);
                // An anonymous identity with no name would show a blank row, so the nickname
                // prompt is shown instead.
                if (identity.isAnonymous() && TextUtils.isEmpty(identity.displayName)) {
                    text.setText(getString(R.string.choose_nickname));
                }
                // The shared click handler reads the identity back from this tag, not from the
                // loop variable.
                row.setTag(identity);
                container.addView(row);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginIdentity identity = (LoginIdentity) view.getTag();
                        chosenIdentity = identity;
                        // Uses the same test as the row label. A nickname is needed first, so the
                        // result comes back through onDisplayNameChanged and not from here.
                        if (identity.isAnonymous() && TextUtils.isEmpty(identity.displayName)) {
                            new CommentChangeDisplayNameDialog().show(getChildFragmentManager(),
                                    CommentChangeDisplayNameDialog.TAG);
                        } else {
                            setLoginIdentity(getSocialIdentity());
                        }
                    }
                });
            }
        }

        return builder.create();
    }

    /**
     * Acts only after a row was chosen. It saves the new nickname on the chosen identity, links it
     * to the root social identity, then applies the login with that social identity.
     */
    private CommentsManager.CommentsListener commentsListener =
            new CommentsManager.BaseCommentListener() {
                @Override
                public void onDisplayNameChanged(String nickname) {
                    if (chosenIdentity != null) {
                        chosenIdentity.displayName = nickname;
                        LoginIdentity identity = getSocialIdentity();
                        commentsMgr.linkIdentity(chosenIdentity, identity);
                        setLoginIdentity(identity);
                    }
                }
            };

    /**
     * Asks the manager to rename the chosen anonymous identity, but only when a root social
     * identity exists. The outcome arrives later at commentsListener.
     */
    public void onDisplayNameChosen(String nickname) {
        LoginIdentity identity = getSocialIdentity();
        if (identity != null && chosenIdentity.isAnonymous()) {
            commentsMgr.changeDisplayName(nickname, chosenIdentity);
        }
    }


    /**
     * Makes the chosen identity the login for the given identity's network (none when the list has
     * no root social identity), with the flag false. It saves that network's credential for the
     * chosen identity through SmartLockHelper when the network is known, then closes the dialog.
     */
    private void setLoginIdentity(LoginIdentity identity) {
        if (chosenIdentity != null) {
            String networkName = identity == null ? null : identity.networkName;
            commentsMgr.setLoginIdentity(chosenIdentity, networkName, false);
            SocialNetwork social =
                    SocialManager.getInstance().getSocialWithNetworkName(networkName);
            if (social != null) {
                SmartLockHelper.saveCredential(getActivity(),
                        social.getCredential(chosenIdentity));
            }
            dismiss();
        }
    }

    /**
     * Returns the first non-anonymous identity marked rootIdentity, in list order, or null when
     * there is none.
     */
    public LoginIdentity getSocialIdentity() {
        for (LoginIdentity identity : identities) {
            if (!identity.isAnonymous() && identity.rootIdentity)
                return identity;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared manager so it no longer calls back into a destroyed
        // fragment.
        commentsMgr.removeListener(commentsListener);
    }
}
