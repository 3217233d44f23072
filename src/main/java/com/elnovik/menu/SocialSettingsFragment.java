/*
 * Settings screen for the commenting feature. It shows a sign-in/sign-out button, a line saying
 * who the user comments as, two switches saved to shared preferences, a nickname editor and an
 * action to clear blocked users. The fragment listens to SocialManager from onCreateView until
 * onDestroyView, and to CommentsManager only between onStart and onStop. The CommentsManager
 * callbacks refresh the labels and open identity, terms-of-service or login dialogs. Login state is
 * read from CommentsManager's static methods each time it is needed, not cached here. The
 * community-related rows are hidden when ApplovinIntAndNative reports hideCommunityTab.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.font.TextViewPlus;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentChangeDisplayNameDialog;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.ApplovinIntAndNative;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

/**
 * Social Settings
 */
public class SocialSettingsFragment extends Fragment implements SocialManager.SocialListener {
    /**
     * Holds this app's package info; its packageName selects the sign-in label in both initViews
     * and the logout handler.
     */
    PackageInfo pInfo;
	private TextViewPlus commentingIdentity;
	private View rootView;
	private SwitchCompat mCommentsSwitch, mEnableReplyNotification;
	private TextView mCommentAsText, clearBlockedUsers;
	private ColorStateList csl;
	private Animation extra_zoom_in_animation;
	private TextView loginButton;
	private LinearLayout mCommentSet,notificationReplies;
	private ImageView mEditNickName;

	private CommentsManager commentsMgr;

	private SocialManager mSocialManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained in onCreate so it is ready before initViews wires the click handlers that use
		// it.
		commentsMgr = CommentsManager.getInstance(getActivity());
		mSocialManager = SocialManager.getInstance();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params are not resolved against the
		// container.
		rootView = inflater.inflate(R.layout.fragment_tab_social, null);
		// Registered here and removed in onDestroyView, so it is registered only while the view
		// exists.
		mSocialManager.addSocialListener(this);
		initViews();



		return rootView;
	}

	private void initViews() {
		loginButton = (TextView)	 rootView.findViewById(R.id.login_button);
		mCommentSet = (LinearLayout) rootView.findViewById(R.id.cmt_set);
		clearBlockedUsers = (TextView) rootView.findViewById(R.id.clear_blocked_users);
		notificationReplies = (LinearLayout)rootView.findViewById(R.id.notification_set);

		try {
			// Looking up the app's own package is not expected to fail, so a failure is rethrown
			// unchecked and ends the app.
			pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		// Hides the comment, blocked-users and reply-notification rows together;
		// commentingIdentity is hidden by the same check further down.
		if(ApplovinIntAndNative.getInstance(getContext()).hideCommunityTab()) {
			mCommentSet.setVisibility(View.GONE);
			clearBlockedUsers.setVisibility(View.GONE);
			notificationReplies.setVisibility(View.GONE);
		}
		if (CommentsManager.isLoggedIn()) {
			loginButton.setText(R.string.signout);
		} else {
			// One package name gets a literal label instead of the string resource; the logout
			// handler below repeats this check, so both must be changed together.
			if (pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")){
				loginButton.setText("Login with Social Media");
			}else {
				loginButton.setText(R.string.signin);
			}

		}
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				 // State is checked at tap time. When logged out, the login dialog opens and its
				 // outcome arrives through commentsListener.onLogin. When logged in, logout
				 // happens immediately and the label is reset.
				 if (!CommentsManager.isLoggedIn()) {
					 CommentLoginDialog df = new CommentLoginDialog();
					 df.show(getFragmentManager(), "CommentLogin");
				 } else {
					 commentsMgr.logout();
					 // mCommentAsText is assigned later in initViews, but always before any click
					 // can run this code.
					 mCommentAsText.setVisibility(View.GONE);
					 if (pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")){
						 loginButton.setText("Login with Social Media");
					 }else {
						 loginButton.setText(R.string.signin);
					 }
				}
			}
		});
		mCommentAsText = (TextView) rootView.findViewById(R.id.comment_as);

		mEditNickName = (ImageView) rootView.findViewById(R.id.edit_nickname);
		mEditNickName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommentChangeDisplayNameDialog df = new CommentChangeDisplayNameDialog();
				df.show(getFragmentManager(), "change_dis");
			}
		});
		clearBlockedUsers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commentsMgr.clearBlockedUsersList();
                // The Snackbar is anchored on the button itself to confirm the list was cleared.
                Snackbar.make(clearBlockedUsers, R.string.done, Snackbar.LENGTH_LONG).show();
			}
		});

		extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);



		mCommentsSwitch = (SwitchCompat) rootView.findViewById(R.id.enable_comments);
		mEnableReplyNotification = (SwitchCompat) rootView.findViewById(R.id.reply_notifications);

		commentingIdentity = (TextViewPlus) rootView.findViewById(R.id.commenting_identity);
		if(ApplovinIntAndNative.getInstance(getContext()).hideCommunityTab()) {
			commentingIdentity.setVisibility(View.GONE);
		}

		// The listeners are attached before the saved states are applied below. So applying a
		// value that differs from the layout's initial state triggers a write of that same value.
		mCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreference.writeBoolean("comments_ena", isChecked);
			}
		});
		mEnableReplyNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreference.writeBoolean("comments_reply_not", isChecked);
			}
		});



			// Both switches default to on when nothing has been stored yet.
			mCommentsSwitch.setChecked(SharedPreference.readBoolean("comments_ena", true));

			mEnableReplyNotification.setChecked(SharedPreference.readBoolean("comments_reply_not", true));
		// Sets the initial "commenting as" line from the current login state.
		updateCommentAsText();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLoggedIn(SocialNetwork network) {
	}

	@Override
	public void onLoggedOut(SocialNetwork network) {

	}
	@Override
	public void onError(SocialNetwork network) {
        // Connection errors from any social network are shown as a Snackbar anchored on the
        // commenting-as text.
        Snackbar.make(mCommentAsText, R.string.connection_error, Snackbar.LENGTH_LONG).show();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mSocialManager.removeSocialListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only while started, so these callbacks that touch views and the fragment
		// manager run only while the fragment is visible.
		commentsMgr.addListener(commentsListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		commentsMgr.removeListener(commentsListener);
	}

	private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
		@Override
		public void onLogin(boolean newUser, boolean userLogin, ArrayList<LoginIdentity> identities) {
			if (userLogin) {
                Snackbar.make(mCommentAsText, R.string.logged_in, Snackbar.LENGTH_LONG).show();
			}
			// For the "AndroidDevice" network, this shows the anonymous nickname. If the comments
			// switch is on, updateCommentAsText below replaces it with the signed-in-anonymously
			// text built from the stored "comments_an" value.
			if (CommentsManager.getNetworkName().equals("AndroidDevice"))
				mCommentAsText.setText(getString(R.string.commenting_as, CommentsManager.getAnonymousNickname()));
			// A silent login leaves the button label unchanged.
			if(!CommentsManager.isLoggedInSilently())
				loginButton.setText(R.string.signout);
			if(mCommentsSwitch.isChecked())
				updateCommentAsText();
			// The identity chooser opens only on a user login with a non-empty list; the user's
			// pick comes back through onLoginIdentityChosen.
			if (userLogin && identities != null && !identities.isEmpty()) {
				androidx.fragment.app.DialogFragment df = ChooseIdentityDialog.newInstance(identities);
				df.show(getActivity().getSupportFragmentManager(), "choose_identity");
			}
		}

		@Override
		public void onDisplayNameChanged(String newname) {
			if (CommentsManager.getNetworkName().equals("AndroidDevice"))
				mCommentAsText.setText(getString(R.string.commenting_as, CommentsManager.getAnonymousNickname()));
		};

		@Override
		public void onLoginIdentityChosen(LoginIdentity identity, boolean isNewAnonymous) {
			super.onLoginIdentityChosen(identity, isNewAnonymous);
			// The "tos" tag check keeps a second terms dialog from stacking on one already
			// showing; the dialog also opens only while terms are not yet accepted.
			if (getFragmentManager().findFragmentByTag("tos") == null && !CommentsManager.isTOSAccepted()) {
				new CommentTOSDialog().show(getFragmentManager(), "tos");
			}
		};

		@Override
		public void onError(int errorCode, Object...params) {
			// Code 1 asks for terms acceptance, 0 for login, 2 reports a ban, 4 frequent logins
			// and 5 a temporary failure; any other code is ignored.
			switch (errorCode) {

			case 1:
				new CommentTOSDialog().show(getFragmentManager(), "tos");
				break;
			case 0:
			    new CommentLoginDialog().show(getFragmentManager(), "CommentLogin");
				break;
			case 2:
				// The ban expiry time is passed as the first parameter
				Object object = params[0];
				// A null or non-Long value skips the message silently; DateTimeUtil turns the
				// timestamp into the text used in the banned message.
				if (object != null && object instanceof Long) {
					long date = (Long) object;
					String bantime = DateTimeUtil.getBanTime(date);
                    Snackbar.make(mCommentAsText, getString(R.string.banned, bantime), Snackbar.LENGTH_LONG).show();
				}
				break;
			case 4:
				Toast.makeText(getActivity(), R.string.frequent_login_error, Toast.LENGTH_LONG).show();
				break;
			case 5:
                Snackbar.make(mCommentAsText, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
				break;
			}
		};
	};

	/**
	 * When logged out, the line is hidden. The anonymous network shows the stored "comments_an"
	 * nickname, which is empty if none is stored. "Google" and "Facebook" are replaced by
	 * localized names, and any other network name is shown as received.
	 */
	private void updateCommentAsText() {
		if (CommentsManager.isLoggedIn()) {

			mCommentAsText.setVisibility(View.VISIBLE);
			if (CommentsManager.getNetworkName().equals("AndroidDevice"))
				mCommentAsText.setText(getString(R.string.signed_in_anonymously, SharedPreference.readString("comments_an", "")));
				else {
				String networkName = CommentsManager.getNetworkName();
				if ("Google".equals(networkName)) {
					networkName = getString(R.string.google);
				} else if ("Facebook".equals(networkName)) {
					networkName = getString(R.string.facebook);
				}
				 mCommentAsText.setText(getString(R.string.signed_in_with, networkName));
			}
		} else {
			mCommentAsText.setVisibility(View.GONE);
		}
	}


}
