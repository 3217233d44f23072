/*
 * Shows the comments terms of service. OK stores true and Cancel stores false under
 * "comments_tos", and each then tells any listeners. Only the two buttons do this: closing it
 * another way writes nothing and calls nothing.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

public class CommentTOSDialog extends DialogFragment {
    public static final String TAG = "tos";

    /**
     * Called after the preference has been written, so implementations can read the new state
     * right away.
     */
    public interface TOSDialogListener {
        void onDismissed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_comments_tos);
        builder.setTitle(R.string.TOS);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreference.writeBoolean("comments_tos", true);
                sendCallback();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreference.writeBoolean("comments_tos", false);
                sendCallback();
            }
        });
        return builder.create();
    }

    private void sendCallback() {
        // The target fragment, set by CommentLoginDialog, and the host activity are checked on
        // their own, so both are notified when both implement the listener.
        Fragment fragment = getTargetFragment();
        if (fragment instanceof TOSDialogListener)
            ((TOSDialogListener) fragment).onDismissed();
        Activity activity = getActivity();
        if (activity instanceof TOSDialogListener)
            ((TOSDialogListener) activity).onDismissed();
    }
}
