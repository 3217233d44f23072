/*
 * Builds a reply box for one comment. It reads the post data and the parent comment from the
 * arguments, then shows the parent's body and avatar above a text field and a send button. Send is
 * enabled only while the field has text. A tap checks the text with CommentsManager against the
 * post id, fills the parent and the text into the post data, sends the reply and closes. With no
 * parent comment it shows a toast and dismisses.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class CommentReplyDialog extends DialogFragment {

    /**
     * Changed on send, with parent and comment set just before reply is called.
     */
    private CommentPostData postData;
    private Comment parent;
    /**
     * No listener is registered, so the manager is used only to check and send the reply.
     */
    CommentsManager commentsMgr;
    private EditText editComment;
    private ImageView sendComment;

    /**
     * The keys here must match the ones read in onCreateDialog.
     */
    public static DialogFragment newInstance(CommentPostData postData, Comment comment) {
        Bundle args = new Bundle();
        args.putParcelable("bundle_comment_postdata", postData);
        args.putParcelable("bundle_comment", comment);
        DialogFragment fragment = new CommentReplyDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_reply_comment, null);
        // Hides the actions and metadata sections of the reply layout.
        view.findViewById(R.id.actions).setVisibility(View.GONE);
        view.findViewById(R.id.metadata).setVisibility(View.GONE);

        // Read here rather than in onCreate, so every new dialog takes them from the arguments
        // again.
        postData = getArguments().getParcelable("bundle_comment_postdata");
        parent = getArguments().getParcelable("bundle_comment");
        if (parent != null) {
            String title = getString(R.string.reply_to, parent.getDisplayName());

            TextView comment = view.findViewById(R.id.comment);
            ImageView imageAvatar = view.findViewById(R.id.avatar);
            comment.setText(parent.getBody());
            // Adds 8 dp of bottom padding, converted to pixels by CommonUtilities.getSizeInDp.
            comment.setPadding(0, 0, 0, CommonUtilities.getSizeInDp(getActivity(), 8));
            ImageLoader loader = new ImageLoader(getActivity());
            loader.loadAvatar(imageAvatar, parent);

            builder.setView(view).setTitle(title);
            editComment = view.findViewById(R.id.enter_comment);
            sendComment = view.findViewById(R.id.send_comment);

            // Starts disabled and is enabled by any text of length above zero, even one space.
            // isValidComment then decides on send.
            sendComment.setEnabled(false);
            editComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    sendComment.setEnabled(s.length() > 0);
                }
            });

            editComment.setHint(R.string.enter_reply);
            loader.loadUserAvatar((ImageView) view.findViewById(R.id.enter_comment_avatar));
            sendComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String comment = editComment.getText().toString();
                    // When the comment fails the check, nothing happens and the dialog stays open.
                    if (commentsMgr.isValidComment(comment, postData.id)) {
                        postData.parent = parent;
                        postData.comment = comment;
                        commentsMgr.reply(postData);
                        dismiss();
                    }
                }
            });
        } else {
            // onCreateDialog must still return a dialog, so after the toast and dismiss an empty
            // built dialog is returned below.
            Toast.makeText(getActivity(), R.string.error_try_again_later, Toast.LENGTH_SHORT)
                    .show();
            dismiss();
        }
        return builder.create();
    }
}
