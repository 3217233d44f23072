/*
 * Tells the user that a mass invite has finished, showing their display name and the number of
 * installs obtained. If the current comments account is anonymous or silent, it also offers
 * Facebook and Google buttons that migrate the account to that network. A press either starts the
 * network's login, and SocialManager's onLoggedIn then migrates, or migrates at once if that
 * network is already logged in. CommentsManager reports the migration outcome to loginListener,
 * which shows a success message or, for error 6, a Snackbar with a retry action. Activity results
 * are passed on to both network SDKs so their login flows can finish.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.UIUtils;

public class MassiveInviteCompletedDialog extends DialogFragment implements SocialManager.SocialListener, View.OnClickListener
{
    public final static String TAG = "com.elnovik.fragments.MassiveInviteCompletedDialog";

    SocialManager socialManager;
    CommentsManager commentsManager;
    private CommentsManager.BaseCommentListener loginListener;

    /**
     * The install count is kept in the arguments and read back in onCreateDialog.
     */
    public static MassiveInviteCompletedDialog newInstance(long installsObtained) {
        MassiveInviteCompletedDialog massiveInviteFinishedDialog = new MassiveInviteCompletedDialog();
        Bundle args = new Bundle();
        args.putLong("installs_obtained", installsObtained);
        massiveInviteFinishedDialog.setArguments(args);
        return massiveInviteFinishedDialog;
    }

    /**
     * loginListener is assigned in onCreateDialog, which the DialogFragment lifecycle runs before
     * this callback, so the listener registered here is not null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);
        commentsManager = CommentsManager.getInstance(getContext());
        commentsManager.addListener(loginListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_massive_invite_completed, null);

        TextView headerTitle = (TextView) dialogView.findViewById(R.id.header_title);
        TextView headerSubtitle = (TextView) dialogView.findViewById(R.id.header_subtitle);
        View migrateContainer = dialogView.findViewById(R.id.migrate_container);
        TextView warningText = (TextView) dialogView.findViewById(R.id.warning_text);
        TextView signInText = (TextView) dialogView.findViewById(R.id.sign_in_text);

        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        warningText.setText(R.string.massive_invite_migrate_warning);
        signInText.setText(R.string.massive_invite_migrate_sign_in);


        CommentsManager.getInstance(getContext());
        // The migration section appears only for anonymous or silent accounts. Otherwise it is
        // hidden and the header gets 24 padding above and below to fill the space.
        if (!CommentsManager.isLoggedInAnonymously() && !CommentsManager.isLoggedInSilently()) {
            View headerContainer = (View) headerSubtitle.getParent();
            UIUtils.setPaddingTop(headerContainer, 24);
            UIUtils.setPaddingBottom(headerContainer, 24);
            migrateContainer.setVisibility(View.GONE);
        } else {
            migrateContainer.setVisibility(View.VISIBLE);
            initSocialNetworksUI(dialogView);
        }

        // The name stays empty unless an account is logged in.
        String name = "";
        if (CommentsManager.isLoggedIn()) {
            name = CommentsManager.getCurrentDisplayName();
        }
        // This assumes the fragment was created through newInstance; otherwise the arguments are
        // missing.
        long installsObtained = getArguments().getLong("installs_obtained");

        headerTitle.setText(getString(R.string.massive_dialog_completed_title, name));
        headerSubtitle.setText(getString(R.string.massive_dialog_completed_subtitle, installsObtained, getString(R.string.app_name)));

        builder.setView(dialogView);

        final View view = dialogView;
        // Captures the dialog view so Snackbars attach to it. It must be assigned before
        // onActivityCreated registers it.
        loginListener = new CommentsManager.BaseCommentListener() {
            @Override
            public void onError(int errorCode, Object... objects) {

                // Only code 6 is handled. Retry migrates again with objects[0], and only when that
                // is a SocialNetwork.
                if (errorCode == 6) {
                    Snackbar.make(view, R.string.unknown_error, Snackbar.LENGTH_LONG).setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (objects[0] instanceof SocialNetwork)
                                commentsManager.migrate((SocialNetwork) objects[0]);
                        }
                    }).show();
                }
            }

            @Override
            public void onMigrate(SocialNetwork socialNetwork) {
                // Checks isAdded because the result may arrive after the dialog has been removed,
                // when getString would fail.
                if (isAdded())
                    Snackbar.make(view, getString(R.string.migration_succeeded, socialNetwork.getNetworkName()), Snackbar.LENGTH_LONG).show();
            }
        };

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called only when the migration section is visible.
     */
    private void initSocialNetworksUI(View dialogView) {
        View loginFacebook = dialogView.findViewById(R.id.login_facebook_container);
        View loginGoogle = dialogView.findViewById(R.id.login_google_container);
        loginFacebook.setOnClickListener(this);
        loginGoogle.setOnClickListener(this);
    }

    /**
     * Any successful network login while this dialog is registered starts a migration to that
     * network.
     */
    @Override
    public void onLoggedIn(SocialNetwork socialNetwork) {
        commentsManager.migrate(socialNetwork);
    }

    @Override
    public void onError(SocialNetwork socialNetwork) {
    }

    @Override
    public void onLoggedOut(SocialNetwork socialNetwork) {
    }

    /**
     * Mirrors the login buttons on the login screen, but calls migrate instead of login, and no
     * terms check is made here.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.login_facebook_container) {
            if (!socialManager.isFacebookLoggedIn()) {
                socialManager.getFacebookSocial().login(getActivity());
            } else {
                commentsManager.migrate(socialManager.getFacebookSocial());
            }
        } else if (id == R.id.login_google_container) {
            if(!socialManager.isGoogleLoggedIn()){
                socialManager.getGoogleSocial().login(getActivity());
            } else {
                commentsManager.migrate(socialManager.getGoogleSocial());
            }
        }
    }

    /**
     * Both SDKs receive every result, and each is left to handle only its own request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        socialManager.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
        socialManager.getGoogleSocial().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same listener objects that onActivityCreated added.
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(loginListener);
    }
}
