/*
 * Shows the comments login screen, with Facebook and Google buttons gated behind acceptance of the
 * terms of service. A button press either starts that network's own login, or, if the network is
 * already logged in, logs into comments at once. When the network login finishes, SocialManager
 * calls onLoggedIn, which then logs into comments. CommentsManager reports the outcome to
 * commentsListener, which hides the progress bar, shows messages for errors and may offer an
 * identity chooser. Both listeners are registered in onCreate and removed in onDestroy. A
 * Handler posts the delayed switch to the user profile screen.
 */
package com.elnovik.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.CreateUserProfileActivity;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class LoginFragment extends Fragment implements View.OnClickListener, SocialManager.SocialListener, CommentTOSDialog.TOSDialogListener {

    private CommentsManager mCommentManager;
    private SocialManager mSocialManager;
    private ProgressBar progressBar;
    private TextView TOSText;
    private CheckBox TOSCheckBox;
    private View loginFacebook;
    private View loginGoogle;
    private View loginTwitter;
    private TextView descriptionText;

    /**
     * Receives comment-login results from CommentsManager. It is a field so that the same instance
     * can be removed in onDestroy.
     */
    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onLogin(boolean newUser, boolean userLogin, ArrayList<LoginIdentity> loginIdentities) {
            if (userLogin) {
                Snackbar.make(loginFacebook, R.string.logged_in, Snackbar.LENGTH_LONG).show();
            }
            progressBar.setVisibility(View.GONE);
            // When hosted by the profile-creation screen, the avatar is reloaded so it reflects
            // the account that just logged in.
            if ((getActivity() instanceof CreateUserProfileActivity)) {
                CreateUserProfileActivity parentActivity = (CreateUserProfileActivity) getActivity();
                parentActivity.loadAvatar();
            }
            // A chooser appears only after a user login that returned at least one identity;
            // a null or empty list skips it.
            if (userLogin && loginIdentities != null && !loginIdentities.isEmpty()) {
                ChooseIdentityDialog.newInstance(loginIdentities)
                        .show(getActivity().getSupportFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onError(int errorCode, Object... objects) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (errorCode == 1) {
                new CommentTOSDialog().show(getFragmentManager(), "tos");
            } else if (errorCode == 0) {
                CommentLoginDialog commentLoginDialog = new CommentLoginDialog();
                commentLoginDialog.show(getFragmentManager(), "CommentLogin");
            } else if (errorCode == 2) {
                // For a ban, objects[0] is expected to hold the ban end as a Long, which
                // DateTimeUtil turns into readable text for the message; any other value shows
                // nothing.
                Object o = objects[0];
                if (o != null && o instanceof Long) {
                    long banEnd = (Long) o;
                    String banTime = DateTimeUtil.getBanTime(banEnd);
                    Snackbar.make(descriptionText, getString(R.string.banned, banTime), Snackbar.LENGTH_LONG).show();
                }

            } else if(errorCode == 4) {
                Toast.makeText(getActivity(), R.string.frequent_login_error, Toast.LENGTH_LONG).show();

            } else if (errorCode == 5) {
                Snackbar.make(descriptionText, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
            }
        }
    };
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommentManager = CommentsManager.getInstance(getActivity());
        // Registered before any view exists, so commentsListener callbacks assume onCreateView has
        // already set the views they touch.
        mCommentManager.addListener(commentsListener);
        mSocialManager = SocialManager.getInstance();
        mSocialManager.addSocialListener(this);

        // Created on the thread that runs onCreate, so posted runnables run on that thread's
        // looper.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        progressBar = view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        descriptionText = view.findViewById(R.id.desc);
        TOSCheckBox = view.findViewById(R.id.checkbox);
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once under "comments_tos".
                SharedPreference.writeBoolean("comments_tos", isChecked);
            }
        });
        TOSText = view.findViewById(R.id.tos_text);

        TOSText.setPaintFlags(TOSText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Underlines the hyperlink
        TOSText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentTOSDialog dialog = new CommentTOSDialog();
                // Setting this fragment as the target lets the terms dialog call back onDismissed,
                // which syncs the checkbox.
                dialog.setTargetFragment(LoginFragment.this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), "tos");
            }
        });

        loginFacebook = view.findViewById(R.id.login_facebook_container);
        loginGoogle = view.findViewById(R.id.login_google_container);

        loginFacebook.setOnClickListener(this);
        loginGoogle.setOnClickListener(this);
        descriptionText.setText(getString(R.string.login_fragment_desc));
        return view;
    }

    @Override
    public void onClick(View v) {

        // Login continues if either the box is ticked or the terms were accepted earlier;
        // otherwise a prompt is shown and nothing starts.
        if (!TOSCheckBox.isChecked() && !CommentsManager.isTOSAccepted()) {
            Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
            return;
        }

        final int id = v.getId();
        if (id == R.id.login_facebook_container) {
            // When the network is not logged in yet, only its own login is started; the comment
            // login then follows from onLoggedIn. The progress bar is shown only when the comment
            // login starts directly.
            if (!mSocialManager.isFacebookLoggedIn()) {
                mSocialManager.getFacebookSocial().login(getActivity());
            } else {
                mCommentManager.login(mSocialManager.getFacebookSocial());
                progressBar.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.login_google_container) {
            if(!mSocialManager.isGoogleLoggedIn()){
                mSocialManager.getGoogleSocial().login(getActivity());

            } else {
                mCommentManager.login(mSocialManager.getGoogleSocial());
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called by SocialManager after a network login, whether it was started from this screen or
     * elsewhere.
     */
    @Override
    public void onLoggedIn(SocialNetwork socialNetwork) {
        mCommentManager.login(socialNetwork);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(SocialNetwork socialNetwork) {
        Snackbar.make(loginFacebook, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onLoggedOut(SocialNetwork socialNetwork) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the singletons from calling into a destroyed fragment. The handler
        // is cleared as well, so a pending profile switch never runs afterwards.
        mSocialManager.removeSocialListener(this);
        mCommentManager.removeListener(commentsListener);

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * After 500 ms the host activity finishes with a slide transition and the user profile screen
     * is started. Nothing here checks whether the fragment is still attached when the runnable
     * runs.
     */
    public void startUserProfileActivity() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
                getActivity().finish();
                startActivity(CommonUtilities.generateUserProfileIntent(getActivity()));
            }
        }, 500);
    }

    @Override
    public void onDismissed() {
        // Called when the terms dialog closes; the checkbox shows whatever acceptance is now
        // stored, whether or not the user accepted in the dialog.
        TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
    }
}
