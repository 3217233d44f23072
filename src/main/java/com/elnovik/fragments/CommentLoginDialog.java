/*
 * Lets the user pick Facebook or Google for commenting, with the terms of service as a condition.
 * OK does nothing but show a snackbar until the TOS checkbox is ticked. It then either starts the
 * network login, whose success comes back through onLoggedIn and goes on into the comments login,
 * or logs into comments at once when the network is already logged in. The comments listener
 * closes the dialog on login or on any error. The checkbox and CommentTOSDialog both write the
 * "comments_tos" preference, and onDismissed resyncs the box afterwards.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class CommentLoginDialog extends DialogFragment implements SocialManager.SocialListener,
        CommentTOSDialog.TOSDialogListener {

    public static final String TAG = "CommentLogin";
    ProgressBar progressBar;
    CheckBox TOSCheckBox;
    RadioGroup radioGroup;
    CommentsManager commentsManager;
    SocialManager socialManager;

    public static DialogFragment newInstance(int state) {
        Bundle args = new Bundle();
        args.putInt("state", state);
        DialogFragment fragment = new CommentLoginDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsManager = CommentsManager.getInstance(getActivity());
        commentsManager.addListener(commentsListener);
        socialManager = SocialManager.getInstance();
        // Registered as a SocialListener so network login results reach onLoggedIn and onError.
        socialManager.addSocialListener(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_comment_choose_network, null);

        String title = getString(R.string.choose_network);
        builder.setView(view).setTitle(title);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        progressBar = view.findViewById(R.id.progress);
        TOSCheckBox = view.findViewById(R.id.checkbox);
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is saved at once under the same key that CommentTOSDialog writes.
                SharedPreference.writeBoolean("comments_tos", isChecked);
            }
        });
        final TextView textView = (TextView) view.findViewById(R.id.tos_text);
        // Adds the underline to the existing paint flags instead of replacing them.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentTOSDialog dialog = new CommentTOSDialog();
                // The target fragment is how CommentTOSDialog.sendCallback reaches onDismissed
                // here. It is shown in the activity's fragment manager, not as a child.
                dialog.setTargetFragment(CommentLoginDialog.this, 0);
                dialog.show(getActivity().getSupportFragmentManager(), CommentTOSDialog.TAG);
            }
        });
        radioGroup = view.findViewById(R.id.radio_networks);
        // Facebook is preselected, so one network is always checked when OK is first tapped.
        radioGroup.check(R.id.radio_facebook);
        AlertDialog dialog = builder.create();

        // Hook up the views
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // The buttons exist only after show, so their text and handlers are set here.
                setNegativeText(R.string.cancel);
                getDialog().setTitle(R.string.choose_network);
                Button negativeButton =
                        ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
                Button posButton =
                        ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the listener stops the default dismiss, so the dialog stays open while
                // a login runs and is closed by commentsListener.
                posButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!TOSCheckBox.isChecked()) {
                            Snackbar.make(TOSCheckBox, R.string.please_agree_tos,
                                    Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
                        if (checkedRadioButtonId == R.id.radio_facebook) {
                            // Not logged in yet: the network login starts, and on success
                            // onLoggedIn carries on with the comments login.
                            if (!socialManager.isFacebookLoggedIn()) {
                                socialManager.getFacebookSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getFacebookSocial());
                            }
                        } else if (checkedRadioButtonId == R.id.radio_google) {
                            if (!socialManager.isGoogleLoggedIn()) {
                                socialManager.getGoogleSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getGoogleSocial());
                                showProgress();
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void setNegativeText(int text) {
        AlertDialog dialog = (AlertDialog) getDialog();
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setText(getString(text));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(commentsListener);
    }

    /**
     * Any login result closes the dialog: success hides the progress bar first, and an error of
     * any code simply dismisses.
     */
    private CommentsManager.CommentsListener commentsListener =
            new CommentsManager.BaseCommentListener() {

                @Override
                public void onLogin(boolean newUser, boolean userLogin,
                                    ArrayList<LoginIdentity> identities) {
                    progressBar.setVisibility(View.GONE);
                    dismiss();
                }

                @Override
                public void onError(int errorCode, Object... params) {
                    dismiss();
                }
            };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every activity result, together with the activity, to SocialManager.
        SocialManager.getInstance().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Reads the accepted state back after the TOS dialog has written it. Setting the box fires its
     * change listener, which writes the same value again.
     */
    @Override
    public void onDismissed() {
        TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
    }

    @Override
    public void onLoggedIn(SocialNetwork social) {
        commentsManager.login(social);
        showProgress();
    }

    @Override
    public void onError(SocialNetwork social) {
        Snackbar.make(radioGroup, R.string.connection_error, Snackbar.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoggedOut(SocialNetwork social) {

    }
}
