/*
 * Lets Glide 3 load avatars from Comment models. The Factory creates a loader, and for each image
 * request the loader creates a CommentAvatarFetcher that receives the whole comment together with
 * the app's shared OkHttp client. The requested width and height are not passed on to the fetcher.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Comment;

import java.io.InputStream;

/**
 * Glide model loader for the avatar of a comment's author; the fetch is done by
 * CommentAvatarFetcher with the app's HTTP client.
 */
public class CommentAvatarModelLoader implements StreamModelLoader<Comment> {

    private final Context context;

    public static class Factory implements ModelLoaderFactory<Comment, InputStream> {

        @Override
        public ModelLoader<Comment, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new CommentAvatarModelLoader(context);
        }

        @Override
        public void teardown() {
            // Nothing to release.
        }
    }

    public CommentAvatarModelLoader(Context context) {
        // Holds only the application context, because Glide keeps loaders in its registry for
        // longer than any single screen.
        this.context = context.getApplicationContext();
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(Comment model, int width, int height) {
        // width and height are ignored; how the avatar is sized or chosen is left to
        // CommentAvatarFetcher.
        return new CommentAvatarFetcher(context, model, HTTPSConnection.getClient(context));
    }
}
