/*
 * Glide DataFetcher that supplies a comment author's avatar as an InputStream. loadData picks the
 * source: when the comment's isFacebook() is true, it asks SocialManager's Facebook SocialNetwork
 * for an avatar URL and opens that URL; otherwise it opens the bundled emptyavatar drawable. The
 * opened stream is kept in the field input so that cleanup and cancel can close it. getId supplies
 * the author's network ID as the identity for the loaded data.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import okhttp3.OkHttpClient;

public class CommentAvatarFetcher implements DataFetcher<InputStream> {

    private final OkHttpClient client;
    private Comment comment;
    private final Context context;
    InputStream input;
    private SocialNetwork socialNetwork;

    CommentAvatarFetcher(Context context, Comment comment, OkHttpClient client) {
        this.comment = comment;
        this.client = client;
        this.context = context.getApplicationContext();
    }

    @Override
    public InputStream loadData(Priority pri)
            throws Exception {

        // If the comment is a Facebook one but getAvatarURL returns an empty string, url stays
        // empty and input stays null. loadData then returns null.
        String url = "";
        input = null;
        if (comment.isFacebook()) {
            socialNetwork = SocialManager.getInstance().getFacebookSocial();
            url = socialNetwork.getAvatarURL(comment.getAuthorNetworkID());

        } else {
            input = context.getResources().openRawResource(R.drawable.emptyavatar);
        }
        if (!TextUtils.isEmpty(url)) {

            // The stream is opened with java.net.URL, so this request does not go through the
            // OkHttpClient held in client.
            input = new URL(url).openStream();
            return input;
        } else {
            return input;
        }
    }

    @Override
    public void cleanup() {

        // Closing twice is harmless: cancel leaves input set, and this method then closes it again
        // before clearing it.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        input = null;
    }

    @Override
    public String getId() {
        // Keyed by author, so comments from the same author resolve to the same avatar data.
        return String.valueOf(comment
                .getAuthorNetworkID());
    }

    @Override
    public void cancel() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
