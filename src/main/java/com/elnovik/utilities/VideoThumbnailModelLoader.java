/*
 * Glide model loader that turns a VideoThumbnail into an InputStream for image loading. Factory
 * builds every loader with one shared ModelCache of thumbnail-to-GlideUrl entries. The
 * three-argument constructor wraps an OkHttp URL loader that uses the client from HTTPSConnection,
 * and getUrl gives the base class the model's own URL. getResourceFetcher is overridden to return
 * a VideoThumbnailFetcher for the model, so the fetch itself goes through that fetcher rather than
 * the wrapped URL loader.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.VideoThumbnail;

import java.io.InputStream;

public class VideoThumbnailModelLoader extends BaseGlideUrlLoader<VideoThumbnail> {

    // This is the modelLoader factory class.
    public static class Factory implements ModelLoaderFactory<VideoThumbnail, InputStream> {
        /**
         * Held by the factory, not by each loader, so all loaders built by one Factory share this
         * cache of up to 100 entries.
         */
        private final ModelCache<VideoThumbnail, GlideUrl> modelCache = new ModelCache<VideoThumbnail, GlideUrl>(100);

        @Override
        public ModelLoader<VideoThumbnail, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Every built loader receives the same modelCache, so URL lookups cached by one loader
            // are seen by the others.
            return new VideoThumbnailModelLoader(context, modelCache, factories);
        }

        /**
         * The factory holds no connection or stream that would need releasing.
         */
        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    /**
     * Takes the base class's defaults for the URL loader and cache, so it skips the OkHttp client
     * and the shared cache used by the other constructor.
     */
    public VideoThumbnailModelLoader(Context context) {
        super(context);
    }

    public VideoThumbnailModelLoader(Context context, ModelCache<VideoThumbnail, GlideUrl> modelCache, GenericLoaderFactory factories) {
        // Builds an OkHttp-backed URL loader from the client returned by HTTPSConnection.getClient
        // and passes it to the base class with the factory's shared cache.
        super(new OkHttpUrlLoader.Factory(HTTPSConnection.getClient(context)).build(context,factories), modelCache);
    }

    // The normal URL modeled as a GlideUrl.
    @Override
    protected String getUrl(VideoThumbnail model, int width, int height) {
        return model.getURL();
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(
            VideoThumbnail model, int width, int height) {
        // Width and height are ignored; the fetcher receives only the model.
        return new VideoThumbnailFetcher(model);
    }
}
