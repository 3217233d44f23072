/*
 * Loads the app's pictures with Glide 3: item photos, full-content images, video thumbnails and
 * avatars. On first use it registers the app's Glide parts: the OkHttp loader built on the app's
 * HTTP client for every URL, VideoThumbnailModelLoader for VideoThumbnail models and
 * CommentAvatarModelLoader for the avatar of a comment's author.
 *
 * Image names sent by the server (moreImageNames) carry the picture's size as "WIDTHxHEIGHT",
 * for example "a41f_640x360.jpg". A name that is not an absolute URL is served from the static
 * content host under "images/".
 */
package com.elnovik.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageLoader {

    private static final Pattern RESOLUTION = Pattern.compile("(\\d+)x(\\d+)");
    private static boolean registered;

    private final Context context;
    private final int listMode;

    public ImageLoader(Context context) {
        this(context, Constants.MODE_EXPANDED);
    }

    /**
     * @param listMode the feed's list mode; in the collapsed mode (1) pictures are small squares
     *                 and get the square placeholder
     */
    public ImageLoader(Context context, int listMode) {
        this.context = context;
        this.listMode = listMode;
        register(context);
    }

    private static synchronized void register(Context context) {
        if (registered) {
            return;
        }
        Glide glide = Glide.get(context);
        glide.register(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(HTTPSConnection.getClient(context)));
        glide.register(VideoThumbnail.class, InputStream.class, new VideoThumbnailModelLoader.Factory());
        glide.register(Comment.class, InputStream.class, new CommentAvatarModelLoader.Factory());
        registered = true;
    }

    /**
     * Whether large pictures are shown, which is the case in the expanded list mode.
     */
    public static boolean canDisplayLargeImages() {
        return SharedPreference.readInteger("list_mode", Constants.MODE_EXPANDED) != Constants.MODE_COLLAPSED;
    }

    /**
     * The width and height written in an image name as "WIDTHxHEIGHT"; {-1, -1} when the name
     * holds no size.
     */
    public static int[] getImageResolution(String imageName) {
        int[] resolution = {-1, -1};
        if (TextUtils.isEmpty(imageName)) {
            return resolution;
        }
        Matcher matcher = RESOLUTION.matcher(imageName);
        while (matcher.find()) {
            try {
                resolution[0] = Integer.parseInt(matcher.group(1));
                resolution[1] = Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException e) {
                resolution[0] = -1;
                resolution[1] = -1;
            }
        }
        return resolution;
    }

    /**
     * The URL of an image name: absolute URLs are kept, other names are served from the static
     * content host under "images/".
     */
    public static String getImageUrl(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return imageName;
        }
        if (imageName.startsWith("http://") || imageName.startsWith("https://")) {
            return imageName;
        }
        String name = imageName.startsWith("/") ? imageName.substring(1) : imageName;
        return LocaleManager.getInstance().getCurrentLocale().getStaticContentHost() + "images/" + name;
    }

    private int getPlaceholder() {
        return listMode == Constants.MODE_COLLAPSED ? R.drawable.image_placeholder_square : R.drawable.gradient_placeholder;
    }

    /**
     * The request that loads an item photo; also used to preload the photos of a feed.
     */
    public DrawableRequestBuilder<String> getPhotoRequest(Photo photo) {
        return Glide.with(context)
                .load(photo.getUrl())
                .placeholder(getPlaceholder())
                .centerCrop();
    }

    /**
     * Loads an item photo into a view; a photo without an image clears the view.
     *
     * @param animate  whether the photo fades in
     * @param listener told when the load ends, may be null
     */
    public void loadImage(Photo photo, ImageView imageView, boolean animate,
                          RequestListener<String, GlideDrawable> listener) {
        if (photo == null || !photo.hasImage()) {
            Glide.clear(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        DrawableRequestBuilder<String> request = getPhotoRequest(photo).listener(listener);
        if (animate) {
            request.crossFade();
        } else {
            request.dontAnimate();
        }
        request.into(imageView);
    }

    /**
     * Loads a picture by URL, fitted inside the view, as in an article's full content.
     */
    public void loadImage(String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.gradient_placeholder)
                .fitCenter()
                .into(imageView);
    }

    /**
     * The request for the thumbnail of a video, taken from a frame of the video itself.
     */
    public DrawableTypeRequest<VideoThumbnail> loadVideoThumbnail(VideoThumbnail videoThumbnail) {
        DrawableTypeRequest<VideoThumbnail> request = Glide.with(context).load(videoThumbnail);
        request.placeholder(R.drawable.gradient_placeholder).centerCrop();
        return request;
    }

    /**
     * Loads the avatar of the user commenting now, or the anonymous avatar when nobody is
     * signed in.
     */
    public void loadUserAvatar(ImageView imageView) {
        if (CommentsManager.isLoggedIn()) {
            loadUserAvatar(imageView, CommentsManager.getNetworkName(), CommentsManager.getUserName());
        } else {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.anon_avatar_profile);
        }
    }

    /**
     * Loads the avatar a social network gives for a user; the empty avatar when the network has
     * none for them (anonymous users, unknown networks).
     */
    public void loadUserAvatar(ImageView imageView, String networkName, String networkUserId) {
        String url = null;
        if (!TextUtils.isEmpty(networkName) && !TextUtils.isEmpty(networkUserId)) {
            SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(networkName);
            if (social != null) {
                url = social.getAvatarURL(networkUserId);
            }
        }
        if (TextUtils.isEmpty(url)) {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.emptyavatar);
            return;
        }
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.emptyavatar)
                .error(R.drawable.emptyavatar)
                .dontAnimate()
                .into(imageView);
    }

    /**
     * Loads the avatar of a comment's author.
     */
    public void loadAvatar(ImageView imageView, Comment comment) {
        loadAvatar(imageView, comment, false);
    }

    /**
     * Loads the avatar of a comment's author.
     *
     * @param animate whether the avatar fades in
     */
    public void loadAvatar(ImageView imageView, Comment comment, boolean animate) {
        if (comment == null) {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.emptyavatar);
            return;
        }
        DrawableTypeRequest<Comment> request = Glide.with(context).load(comment);
        request.placeholder(R.drawable.emptyavatar).error(R.drawable.emptyavatar);
        if (animate) {
            request.crossFade();
        } else {
            request.dontAnimate();
        }
        request.into(imageView);
    }
}
