/*
 * Asks for a new nickname and sends it to CommentsManager. OK is enabled only while the text is
 * longer than two characters. Tapping OK runs the change on a background thread, and the dialog
 * stays open until the manager's listener reports back. On success it hides the keyboard and
 * closes. On error code 7 it shows the nickname in an error line and plays the UIUtils.nope
 * animation. The listener is registered in onCreate and removed in onDestroy.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.UIUtils;

public class CommentChangeDisplayNameDialog extends DialogFragment {

    /**
     * The tag under which ChooseIdentityDialog shows this dialog in its child fragment manager.
     */
    public static final String TAG = "change_dis";

    CommentsManager commentsMgr;
    private EditText mNicknameEdit;
    private TextView errorView;
    /**
     * Holds the only way this dialog closes after OK, since the positive button's own dismiss is
     * bypassed in onShow.
     */
    private CommentsManager.CommentsListener commentsListener =
            new CommentsManager.BaseCommentListener() {
                @Override
                public void onDisplayNameChanged(String nickname) {
                    hideKeyboard();
                    dismiss();
                }

                @Override
                public void onError(int errorCode, Object... params) {
                    // 7: the nickname is already in use
                    if (errorCode == 7) {
                        // The message is shown only when the first param is the nickname string,
                        // which it formats into the text.
                        if (params != null && params[0] instanceof String) {
                            String nickname = (String) params[0];
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(getString(R.string.error_nickname_in_use, nickname));
                            UIUtils.nope(errorView).start();
                        }
                    }
                }
            };

    /**
     * Uses the nickname field's window token. It is called on success and on Cancel, both times
     * before the dialog goes away.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mNicknameEdit.getWindowToken(),
                0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
        commentsMgr.addListener(commentsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commentsMgr.removeListener(commentsListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_display_name,
                null);
        errorView = v.findViewById(R.id.text_error);
        // Hidden until the manager reports an error.
        errorView.setVisibility(View.GONE);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        mNicknameEdit = v.findViewById(R.id.change_nickname);
        mNicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so the enabled state of OK always follows the current
                // text.
                updatePositiveButton();
            }
        });
        builder.setView(v);
        builder.setTitle(R.string.choose_nickname);
        // A null listener here only creates the button; its real click handler is attached in
        // onShow.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
            }
        });
        AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown. Replacing the button's click
        // listener here also stops the default dismiss on tap, so the dialog waits for the
        // manager's callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(isValidNickname());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String newNickname = mNicknameEdit.getText().toString();
                        // The change runs on the thread-pool executor, off the main thread. Its
                        // result comes back through commentsListener, not through this task.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // Under the identity chooser, the chosen anonymous identity is renamed.
                                if (getParentFragment() instanceof ChooseIdentityDialog) {
                                    ((ChooseIdentityDialog) getParentFragment()).onDisplayNameChosen(newNickname);
                                } else {
                                    commentsMgr.changeDisplayName(newNickname);
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        });
        return dialog;
    }

    private void updatePositiveButton() {
        boolean valid = isValidNickname();
        // Called from the TextWatcher, which fires only while the dialog exists, so getDialog is
        // the AlertDialog built above.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(valid);
    }

    public boolean isValidNickname() {
        // The length counts every character with no trimming: "ab" fails, "abc" passes, and three
        // spaces also pass.
        return mNicknameEdit.getText().toString().length() > 2;
    }
}
