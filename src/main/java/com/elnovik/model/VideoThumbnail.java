package com.elnovik.model;

/**
 * Glide model for the thumbnail of a full-content video: the video's URI, from which
 * VideoThumbnailModelLoader fetches a frame. Equal URIs make equal models, so the loaders' shared
 * cache finds them again.
 */
public class VideoThumbnail {

    private final String url;

    public VideoThumbnail(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoThumbnail && (url == null ? ((VideoThumbnail) o).url == null : url.equals(((VideoThumbnail) o).url));
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
