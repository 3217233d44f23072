/*
 * Plays the Mars story's videos. A story video goes through CoverageVideoFeedActivity to
 * VideoPlayerActivity, whose YouTube page is driven by hand, and a full-content video opens
 * ExoPlayerVideoActivity on its file URI. whenReady returns the script URL the page was last sent,
 * which the tests compare to the loadVideo call expected for an id. The second test runs the
 * player on several address forms to check which id is taken from each.
 */
package com.elnovik.itemview;

import static com.elnovik.itemview.ItemViews.pageRow;
import static com.elnovik.itemview.ItemViews.tap;
import static com.elnovik.itemview.OpenStoryTest.MARS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.elnovik.AppStart;
import com.elnovik.CoverageVideoFeedActivity;
import com.elnovik.ExoPlayerVideoActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.video.VideoPlayerActivity;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentVideoModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewHeaderModel;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Videos of a story play in the YouTube player, full-content videos in the video player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoTest {
    @Rule
    public final TestRule openedItems = ItemViews.forgetOpenedItems();

    /**
     * The device reports its network (the player starts its page then) and the page's script
     * reports the player ready; returns what the page was told to do.
     */
    static String whenReady(VideoPlayerActivity activity) throws InterruptedException {
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        // Calls onAvailable with the active network on every callback the activity registered with
        // the shadow connectivity manager.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }
        // Finds the WebView somewhere inside youtube_view by a search over its views.
        WebView page = (WebView) AppStart.find(activity.findViewById(R.id.youtube_view), view -> view instanceof WebView);
        // The bridge interface appears only after the page starts, so the test waits for it before
        // using it.
        ItemViews.waitFor("the player page", () -> shadowOf(page).getJavascriptInterface("YouTubePlayerBridge") != null);
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(page).getJavascriptInterface("YouTubePlayerBridge");
        // The iframe-API-ready call is sent before ready, the order the player page reports them
        // in.
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        // getLastLoadedUrl can be null before any load; String.valueOf turns null into text so the
        // check does not throw.
        ItemViews.waitFor("the video to load", () -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("loadVideo"));
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void aStoryVideoPlaysItsYouTubeIdAndAFullContentVideoItsUri() throws Exception {
        ItemViewActivity item = ItemViews.openStory(ItemViews.launch(), MARS);

        // tap returns the intent the click started, and the test starts that activity itself.
        Intent videos = tap(item, pageRow(item, ItemViewHeaderModel.ViewHolder.class).findViewById(R.id.option_videos));
        CoverageVideoFeedActivity list = ItemViews.start(videos);
        Intent play = tap(list, ItemViews.rowWith(list.findViewById(R.id.recycler_view), "Watch: the sample capsule drop test"));
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("javascript:loadVideo('Xk3tQ9pLm2A',0.0)", whenReady(ItemViews.start(play)));

        // The full-content row's thumbnail opens the ExoPlayer screen, whose player_view VideoView
        // must hold the clip URI.
        Intent clip = tap(item, pageRow(item, FullContentVideoModel.ViewHolder.class).findViewById(R.id.video_thumbnail));
        assertEquals(ExoPlayerVideoActivity.class.getName(), clip.getComponent().getClassName());
        ExoPlayerVideoActivity player = ItemViews.start(clip);
        assertEquals("https://static.elnovik.test/video/fc100036_clip.mp4",
                shadowOf((VideoView) player.findViewById(R.id.player_view)).getVideoURIString());
    }

    @Test
    public void theYouTubeIdIsTakenFromWatchShortAndEmbedAddresses() throws Exception {
        // Each pair is an address and the id expected from it: a query such as a start time is
        // dropped, and the short and embed forms give the last path part.
        String[][] cases = {
                {"https://www.youtube.com/watch?v=Xk3tQ9pLm2A&t=30", "Xk3tQ9pLm2A"},
                {"https://youtu.be/b7Qm2Lp0aZc", "b7Qm2Lp0aZc"},
                {"https://youtu.be/b7Qm2Lp0aZc?t=42", "b7Qm2Lp0aZc"},
                {"https://www.youtube.com/embed/Zz9yXw8vU7t", "Zz9yXw8vU7t"},
        };
        for (String[] c : cases) {
            // Each case starts a new player activity directly, passing the address as VIDEO_URL
            // the same way a tapped story video does.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("VIDEO_URL", c[0]);
            assertEquals("javascript:loadVideo('" + c[1] + "',0.0)", whenReady(ItemViews.start(intent)));
        }
    }
}
