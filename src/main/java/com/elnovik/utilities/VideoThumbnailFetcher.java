/*
 * Glide calls loadData to get the frame as JPEG bytes and later cleanup to close the stream it was
 * given. cancel can arrive from another thread at any time but only stops a load that has not yet
 * reached frame extraction. getId returns the video URL, which Glide uses to key the result.
 */
package com.elnovik.utilities;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.elnovik.model.VideoThumbnail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Glide fetcher that takes a frame of a video (the one at its start) as the video's thumbnail and
 * hands it to Glide as a JPEG stream.
 */
public class VideoThumbnailFetcher implements DataFetcher<InputStream> {

    private final VideoThumbnail model;
    private InputStream stream;
    /**
     * volatile, so a flag set by cancel on another thread is seen by loadData.
     */
    private volatile boolean cancelled;

    public VideoThumbnailFetcher(VideoThumbnail model) {
        this.model = model;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = model.getURL();
            // http and https links go to the overload that takes request headers (none here); any
            // other string is handed over as a local path.
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // Cancellation is checked only here, after the slow source setup; returning null ends
            // the load without data.
            if (cancelled) {
                return null;
            }
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                throw new IOException("No frame in video " + url);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 90; the frame is recycled once its bytes are in the buffer, since only the
            // copy is handed on.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            frame.recycle();
            stream = new ByteArrayInputStream(out.toByteArray());
            return stream;
        } finally {
            // Runs on every path, including a throwing setDataSource, a missing frame or a
            // cancelled load.
            retriever.release();
        }
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            stream = null;
        }
    }

    @Override
    public String getId() {
        return model.getURL();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
