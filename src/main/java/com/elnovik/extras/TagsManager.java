/*
 * Tags that readers put on items. A tag counts once per user for a whole story: voting it on any
 * of the cluster's items counts for all of them, and voting it again takes the vote back. The
 * user's votes are kept in the preferences; the count on the Tag changes at once and is set back
 * when the server refuses.
 */
package com.elnovik.extras;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Tag;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.TagView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGW;

public class TagsManager {

    public static final String TAG = TagsManager.class.getName();

    private static final String KEY_VOTED_TAGS = "tags_voted";

    private static TagsManager instance;

    private static String URL_VOTE_TAG;

    private final HTTPSConnection client;

    public interface TagsActionsListener {
        void onItemTagged(long itemId, Tag tag);
    }

    private TagsManager(Context context) {
        client = new HTTPSConnection(context.getApplicationContext());
        updateURLs();
    }

    public static synchronized TagsManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagsManager(context);
        }
        return instance;
    }

    public static void updateURLs() {
        String host = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        if (host != null && host.startsWith("http://")) {
            host = "https://" + host.substring("http://".length());
        }
        URL_VOTE_TAG = host + "api/" + LocaleManager.getInstance().getCurrentLocale().getSubsystem()
                + "/vote_tag.json";
    }

    /**
     * The view of the given tag among the tag views.
     */
    public static TagView getAssociatedTagView(Tag tag, List<TagView> tagViews) {
        for (TagView tagView : tagViews) {
            if (tagView != null && isViewOf(tagView, tag)) {
                return tagView;
            }
        }
        return null;
    }

    private static boolean isViewOf(TagView tagView, Tag tag) {
        return tag.getName() != null && tag.getName().equals(tagView.getTagName());
    }

    private static String key(long itemId, Tag tag) {
        return itemId + ":" + tag.getName();
    }

    /**
     * True when the user voted this tag on the item or on any other item of its cluster.
     */
    public boolean isTagVoted(Tag tag, long itemId, List<Long> itemIds) {
        List<String> voted = SharedPreference.readStringList(KEY_VOTED_TAGS);
        if (voted.contains(key(itemId, tag))) {
            return true;
        }
        if (itemIds != null) {
            for (Long id : itemIds) {
                if (id != null && voted.contains(key(id, tag))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Votes the tag on the item, or takes back the user's vote on it for the cluster. False when
     * there is no identity to vote with yet.
     */
    public boolean voteTag(final long itemId, final List<Long> itemIds, final Tag tag) {
        JsonObject voter = CommentsManager.getBaseJsonObject();
        if (!voter.has("userName") || voter.get("userName").isJsonNull()
                || TextUtils.isEmpty(voter.get("userName").getAsString())) {
            LOGW(TAG, "No identity to tag with yet");
            return false;
        }
        final boolean value = !isTagVoted(tag, itemId, itemIds);
        final int oldCount = tag.getCount();
        final List<String> oldVotes = SharedPreference.readStringList(KEY_VOTED_TAGS);
        List<String> votes = new ArrayList<>(oldVotes);
        if (value) {
            votes.add(key(itemId, tag));
            tag.count = oldCount + 1;
        } else {
            votes.remove(key(itemId, tag));
            if (itemIds != null) {
                for (Long id : itemIds) {
                    if (id != null) {
                        votes.remove(key(id, tag));
                    }
                }
            }
            tag.count = Math.max(0, oldCount - 1);
        }
        SharedPreference.writeStringList(KEY_VOTED_TAGS, votes);

        JsonObject container = new JsonObject();
        JsonObject vote = new JsonObject();
        vote.addProperty("itemID", itemId);
        vote.addProperty("tag", tag.getName());
        vote.addProperty("value", value);
        container.add("voter", voter);
        container.add("vote", vote);
        client.postDataAsync(URL_VOTE_TAG, container.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't vote tag");
                undo();
            }

            private void undo() {
                tag.count = oldCount;
                SharedPreference.writeStringList(KEY_VOTED_TAGS, oldVotes);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.isSuccessful() ? response.body().string() : null;
                try {
                    JsonElement element = TextUtils.isEmpty(body) ? null : JsonParser.parseString(body);
                    JsonObject json = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
                    if (json != null && json.has("success") && json.get("success").getAsBoolean()) {
                        if (json.has("count")) {
                            tag.count = json.get("count").getAsInt();
                        }
                        return;
                    }
                } catch (RuntimeException e) {
                    LOGE(TAG, "Couldn't parse tag vote answer");
                }
                LOGW(TAG, "Tag vote refused " + body);
                undo();
            }
        });
        return true;
    }
}
