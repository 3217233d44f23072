/*
 * The user's profile and engagements: the URLs the profile tasks post the identity to, the
 * parsing of their answers, the tagline update, badge names and comment badge images, and which
 * engagements the user has seen or opened (kept in the preferences).
 */
package com.elnovik.social;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.InFeed;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.BadgeDrawable;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * Singleton that builds profile request bodies, parses profile, engagement and in-feed answers,
 * posts tagline updates, and maps badges to names and drawables. Seen and clicked engagement state
 * lives in SharedPreference.
 */
public class UserProfileManager {

    public static final String TAG = UserProfileManager.class.getName();

    /**
     * Preference key holding the time, in milliseconds, at which the engagements were last marked
     * as seen.
     */
    private static final String KEY_ENGAGEMENTS_SEEN = "up_eng_seen";
    /**
     * Preference key holding the list of engagement keys the user has opened, oldest first.
     */
    private static final String KEY_CLICKED_ENGAGEMENTS = "up_eng_clicked";
    /**
     * Cap on the stored clicked keys; once it is passed, the oldest keys are dropped first.
     */
    private static final int MAX_CLICKED_ENGAGEMENTS = 200;

    private static UserProfileManager instance;

    /**
     * These four URLs are static and set only by updateURLs, so every instance uses the current
     * locale's endpoints.
     */
    private static String URL_BASE_HTTPS;
    public static String URL_PERSONAL_PROFILE_SUBSYSTEM;
    public static String URL_PERSONAL_ENG;
    private static String URL_UPDATE_TAGLINE;

    static {
        // Runs once when the class loads, so the URLs are set before the first request. This needs
        // LocaleManager to be usable at that point.
        updateURLs();
    }

    private final Context context;
    private final HTTPSConnection client;
    private final Handler handler;

    private UserProfileManager(Context context) {
        // The application context is kept instead of the one passed in, so the long-lived
        // singleton holds no reference to a caller's activity.
        this.context = context.getApplicationContext();
        client = new HTTPSConnection(this.context);
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized UserProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserProfileManager(context);
        }
        return instance;
    }

    /**
     * Must be called again after the locale changes, or requests keep going to the old locale's
     * endpoints.
     */
    public static void updateURLs() {
        URL_BASE_HTTPS = CommentsManager.toHttps(LocaleManager.getInstance().getCurrentLocale().getContentHost());
        String subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        URL_PERSONAL_PROFILE_SUBSYSTEM = URL_BASE_HTTPS + "api/" + subsystem + "/get_personal_profile.json";
        URL_PERSONAL_ENG = URL_BASE_HTTPS + "api/" + subsystem + "/get_personal_engagements.json";
        URL_UPDATE_TAGLINE = URL_BASE_HTTPS + "api/" + subsystem + "/update_tagline.json";
    }

    /**
     * Profiles go with commenting: they are offered while comments are switched on.
     */
    public static boolean isSupported() {
        return CommentsManager.isEnabled();
    }

    public static boolean hasBadgeOfType(List<Badge> badges, String badgeType) {
        // A null list or a null type gives false. Null entries are skipped, and any owned level
        // counts, including zero.
        if (badges == null || badgeType == null) {
            return false;
        }
        for (Badge badge : badges) {
            if (badge != null && badgeType.equals(badge.badgeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Engagements where others answered the user, and badge changes, stand out until opened.
     */
    public static boolean isHighPriority(UserEngagement engagement) {
        // The engagement must not be null. Any type other than these four is treated as normal
        // priority.
        String type = engagement.getEngagementType();
        return UserEngagement.TYPE_REPLIES_ON_COMMENT.equals(type)
                || UserEngagement.TYPE_UGC_ENTRY_DISCUSSION.equals(type)
                || UserEngagement.TYPE_OBTAINED_BADGE.equals(type)
                || UserEngagement.TYPE_DUSTY_BADGE.equals(type);
    }

    /**
     * Bundles the identity that the profile tasks post; each value is added as given, including
     * nulls.
     */
    public JsonObject getUserProfileJsonObject(String networkName, String serverKey, String userName) {
        JsonObject object = new JsonObject();
        object.addProperty("networkName", networkName);
        object.addProperty("userName", userName);
        object.addProperty("serverKey", serverKey);
        return object;
    }

    public UserProfile parseUserProfileResponse(String json) {
        JsonObject object = parseObject(json);
        // A missing "success" field counts as success, while an explicit false means the server
        // refused, and that gives null just like unreadable JSON.
        if (object == null || (object.has("success") && !object.get("success").getAsBoolean())) {
            return null;
        }
        try {
            // Gson maps the object's fields onto UserProfile by name. Any mapping failure is
            // logged and turned into null rather than thrown.
            return new Gson().fromJson(object, UserProfile.class);
        } catch (Exception e) {
            LOGE(TAG, "Couldn't parse user profile");
            return null;
        }
    }

    public ArrayList<UserEngagement> parseUserEngagementResponse(String json) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // UserEngagement items instead of plain maps.
        Type type = new TypeToken<ArrayList<UserEngagement>>() {
        }.getType();
        return parseList(json, "engagements", type);
    }

    public ArrayList<InFeed> parseInFeedsResponse(String json) {
        Type type = new TypeToken<ArrayList<InFeed>>() {
        }.getType();
        return parseList(json, "inFeeds", type);
    }

    /**
     * The list under the key; empty when the answer has none, null when there is no answer.
     */
    private <T> ArrayList<T> parseList(String json, String key, Type type) {
        JsonObject object = parseObject(json);
        // There are three outcomes. No answer or a refusal gives null, a missing or non-array key
        // gives an empty list, and a readable array gives the parsed items.
        if (object == null || (object.has("success") && !object.get("success").getAsBoolean())) {
            return null;
        }
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonArray()) {
            return new ArrayList<>();
        }
        try {
            ArrayList<T> list = new Gson().fromJson(element, type);
            return list == null ? new ArrayList<T>() : list;
        } catch (Exception e) {
            LOGE(TAG, "Couldn't parse " + key);
            return null;
        }
    }

    private static JsonObject parseObject(String json) {
        // Null and "" both count as no answer.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // Only a JSON object at the top level is accepted; a top-level array or primitive
            // gives null.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            LOGE(TAG, "Couldn't parse server answer");
            return null;
        }
    }

    /**
     * Sends the new tagline; the listener hears of the outcome on the main thread.
     */
    public void updateUserTagline(final String tagline, final TaskListener<String> listener) {
        JsonObject body = new JsonObject();
        // The user is identified by CommentsManager's base object, so that must describe the
        // logged-in user before this is called.
        body.add("user", CommentsManager.getBaseJsonObject());
        body.addProperty("tagline", tagline);
        // The callback results are not delivered directly. They go through post below, so the
        // listener always runs on the main thread.
        client.postDataAsync(URL_UPDATE_TAGLINE, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't update tagline");
                post(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response gives a null body, and parseObject turns that into null.
                // Unlike the parse methods, this path needs "success" to be present and true.
                String body = response.isSuccessful() ? response.body().string() : null;
                JsonObject json = parseObject(body);
                boolean success = json != null && json.has("success") && json.get("success").getAsBoolean();
                if (!success) {
                    LOGW(TAG, "Tagline refused " + body);
                }
                post(success);
            }

            // The only place the listener is called. Each request produces exactly one onSuccess
            // or onError, and onSuccess echoes the tagline that was sent.
            private void post(final boolean success) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onSuccess(tagline);
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        });
    }

    /**
     * Everything received until now counts as seen.
     */
    public void markEngagementsAsSeen() {
        // Stores a timestamp rather than a set of ids, so seen state is a single cut-off time for
        // all engagements.
        SharedPreference.writeLong(KEY_ENGAGEMENTS_SEEN, System.currentTimeMillis());
    }

    public void markEngagementAsClicked(UserEngagement engagement) {
        String key = getEngagementKey(engagement);
        List<String> clicked = SharedPreference.readStringList(KEY_CLICKED_ENGAGEMENTS);
        if (!clicked.contains(key)) {
            clicked.add(key);
            // New keys are appended at the end, so removing index 0 drops the oldest. For example,
            // adding a 201st key removes the first and leaves 200.
            while (clicked.size() > MAX_CLICKED_ENGAGEMENTS) {
                clicked.remove(0);
            }
            // Preferences are rewritten only when a new key was added; clicking the same
            // engagement twice writes nothing.
            SharedPreference.writeStringList(KEY_CLICKED_ENGAGEMENTS, clicked);
        }
    }

    public boolean isEngagementClicked(UserEngagement engagement) {
        return SharedPreference.readStringList(KEY_CLICKED_ENGAGEMENTS).contains(getEngagementKey(engagement));
    }

    /**
     * Builds the identity used for clicked state. For a type T, time 123 and details with item 5,
     * object 7 and comment 9, the key is "T:123:5:7:9". Without details the key is "T:123", so two
     * such engagements of one type at the same time share clicked state.
     */
    private static String getEngagementKey(UserEngagement engagement) {
        StringBuilder key = new StringBuilder();
        key.append(engagement.getEngagementType()).append(':').append(engagement.getTime());
        if (engagement.getDetails() != null) {
            key.append(':').append(engagement.getDetails().itemId)
                    .append(':').append(engagement.getDetails().objectID)
                    .append(':').append(engagement.getDetails().commentId);
        }
        return key.toString();
    }

    /**
     * The badge's name and, for levelled badges, its level, e.g. "Scholar Gold".
     */
    public String getBadgeNameAndLevel(Badge badge) {
        // Superfan returns early with its subsystem and no level. An unknown type falls back to
        // the raw badgeType text and still gets a level.
        String name;
        if (Badge.TYPE_READER.equals(badge.badgeType)) {
            name = context.getString(R.string.badge_reader);
        } else if (Badge.TYPE_COMMENTER.equals(badge.badgeType)) {
            name = context.getString(R.string.badge_commenter);
        } else if (Badge.TYPE_EDITOR.equals(badge.badgeType)) {
            name = context.getString(R.string.badge_editor);
        } else if (Badge.TYPE_SUPERFAN.equals(badge.badgeType)) {
            name = context.getString(R.string.badge_superfan);
            // For example, a subsystem of "Premier League" gives the superfan string followed by "
            // Premier League"; an empty subsystem gives the superfan string alone.
            return TextUtils.isEmpty(badge.subsystem) ? name : name + " " + badge.subsystem;
        } else {
            name = badge.badgeType;
        }
        String level = getLevelName(badge.ownedLevel);
        return level == null ? name : name + " " + level;
    }

    /**
     * Only levels 1, 2 and 3 have names. Any other level gives null, so the badge name is shown
     * without a level.
     */
    private String getLevelName(int level) {
        if (level == 1) {
            return context.getString(R.string.bronze);
        } else if (level == 2) {
            return context.getString(R.string.silver);
        } else if (level == 3) {
            return context.getString(R.string.gold);
        }
        return null;
    }

    /**
     * The small badge shown beside a commenter's name: the reader (scholar) badge first, else the
     * commenter (debater) badge; null when neither was earned.
     */
    public Drawable getCommentBadgeDrawable(List<Badge> badges) {
        Badge reader = getOwnedBadge(badges, Badge.TYPE_READER);
        int resId = 0;
        if (reader != null) {
            // A dedicated scholar image takes precedence, and 0 means there is none, so the
            // generic image is then chosen by level.
            resId = BadgeDrawable.getDedicatedCommentScholarResourceId(context, reader);
            if (resId == 0) {
                resId = pickByLevel(reader.ownedLevel, R.drawable.ic_comment_scholar_bronze,
                        R.drawable.ic_comment_scholar_silver, R.drawable.ic_comment_scholar_gold);
            }
        } else {
            Badge commenter = getOwnedBadge(badges, Badge.TYPE_COMMENTER);
            if (commenter != null) {
                resId = pickByLevel(commenter.ownedLevel, R.drawable.ic_comment_debater_bronze,
                        R.drawable.ic_comment_debater_silver, R.drawable.ic_comment_debater_gold);
            }
        }
        // 0 means neither badge is owned, and null tells the caller to show no badge.
        return resId == 0 ? null : ContextCompat.getDrawable(context, resId);
    }

    private static Badge getOwnedBadge(List<Badge> badges, String badgeType) {
        if (badges == null) {
            return null;
        }
        for (Badge badge : badges) {
            // A badge counts only when its ownedLevel is at least 1, so level-0 entries are
            // ignored. The first match in list order wins.
            if (badge != null && badgeType.equals(badge.badgeType) && badge.ownedLevel >= 1) {
                return badge;
            }
        }
        return null;
    }

    /**
     * Levels of 3 and above give gold, and 2 gives silver. Every other value, such as 1 or 0,
     * gives bronze.
     */
    private static int pickByLevel(int level, int bronze, int silver, int gold) {
        if (level >= 3) {
            return gold;
        }
        return level == 2 ? silver : bronze;
    }

    /**
     * The superfan art of the badge's subsystem, e.g. ic_badge_premier_league_superfan; 0 when
     * there is none.
     */
    public int getSuperfanDrawableResourceId(Badge badge) {
        if (TextUtils.isEmpty(badge.subsystem)) {
            return 0;
        }
        // "Premier League" becomes "ic_badge_premier_league_superfan". Only spaces are replaced,
        // and toLowerCase follows the default locale. getIdentifier returns 0 when no drawable has
        // that name.
        String name = "ic_badge_" + badge.subsystem.toLowerCase().replaceAll(" ", "_") + "_superfan";
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
