/*
 * Lets the user edit a profile tagline in an AlertDialog and save it through UserProfileManager.
 * The starting text arrives in the fragment arguments and is put into the EditText when the dialog
 * is shown. A TextWatcher keeps the OK button enabled only while the text is valid. OK sends an
 * asynchronous update and the dialog stays open until that update succeeds. On success the host
 * activity's tagline is refreshed, the keyboard is hidden and the dialog is dismissed; on failure
 * a Snackbar is shown and the dialog stays open.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;

public class EditTaglineDialog extends DialogFragment {

    public static final String TAG = "EditTaglineDialog";
    private EditText editTagline;
    UserProfileManager userProfileManager;

    /**
     * Stores the tagline under the "tagline" key only when it is non-empty. For null or empty
     * input the key is left out, and onShow then reads back null.
     */
    public static EditTaglineDialog newInstance(String currentTagline){

        Bundle args = new Bundle();

        if (!TextUtils.isEmpty(currentTagline))
            args.putString("tagline", currentTagline);

        EditTaglineDialog fragment = new EditTaglineDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the EditText's window token, so it must run after onCreateDialog has assigned
     * editTagline and while the fragment is attached to an activity.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTagline.getWindowToken(), 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is fetched once per fragment instance and reused by the OK handler set up in
        // onShow.
        userProfileManager = UserProfileManager.getInstance(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_tagline, null);
        // Passing a null listener still creates the button, but no click handler is set here. The
        // real handler is attached in onShow through getButton, which replaces AlertDialog's
        // automatic dismiss-on-click, so the dialog can stay open while the update request is
        // running.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        editTagline = dialogView.findViewById(R.id.change_tagline);
        editTagline.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the setText in onShow, so the OK button state
                // always matches the current text.
                updatePositiveButton();
            }
        });

        builder.setView(dialogView);
        builder.setTitle(R.string.tagline_hint);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
            }
        });

        final AlertDialog dialog = builder.create();
        // The button only exists and getDialog() only returns this dialog once it is shown, so
        // filling in the text and wiring OK is done here rather than in onCreateDialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                String currentTagline = "";

                // If no tagline was stored, getString returns null, and setText then shows an
                // empty field with OK disabled.
                if (getArguments() != null)
                    currentTagline = getArguments().getString("tagline");

                editTagline.setText(currentTagline);

                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is read when OK is pressed, and the title changes to a
                        // please-wait message, with OK disabled, while the request is pending.
                        final String tagline = editTagline.getText().toString();
                        dialog.setTitle(getString(R.string.please_wait));
                        view.setEnabled(false);

                        // The callback's tagline parameter shadows the local one, but
                        // updateTaglineOnActivity below uses the captured text the user entered.
                        userProfileManager.updateUserTagline(tagline, new TaskListener<String>() {
                            @Override
                            public void onSuccess(String tagline) {
                                if (getActivity() == null)
                                    return;
                                updateTaglineOnActivity();
                                hideKeyboard();
                                dismiss();
                            }

                            // Any failure, such as the host not being a UserProfileActivity, is
                            // caught and ignored, so dismissal still goes ahead.
                            private void updateTaglineOnActivity() {
                                try {
                                    UserProfileActivity activity = (UserProfileActivity) getActivity();
                                    activity.updateTagline(tagline);
                                } catch (Throwable ignore) { }
                            }

                            @Override
                            public void onError() {
                                dialog.setTitle(R.string.tagline_hint);
                                view.setEnabled(isValidTagline());
                                Snackbar.make(editTagline, R.string.connection_error, Snackbar.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Needs the dialog to exist; it is reached through afterTextChanged, which first fires from
     * the setText in onShow.
     */
    private void updatePositiveButton() {
        boolean valid = isValidTagline();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
    }

    /**
     * Accepts 1 to 100 characters: "" gives false, a 100-character text gives true, and 101
     * characters gives false.
     */
    private boolean isValidTagline() {
        String tagline = editTagline.getText().toString();
        return (!TextUtils.isEmpty(tagline)
                && tagline.length() <= 100);
    }

}
