/*
 * The commenting identity and everything done with comments. It keeps two identities in the
 * preferences: the one the user logged in with (through a social network, or an anonymous
 * identity chosen after that) and a silent one, an anonymous device account made on first use so
 * that profile, engagements and push registration work before any login. It logs in, migrates a
 * silent or anonymous account to a social network, links and renames identities, posts, replies,
 * votes on, deletes and reports comments, blocks users (kept on the device and used to filter
 * comments), keeps the comments fetched for clusters and soapbox entries and the latest comment of
 * each feed cluster. Results reach the listeners on the main thread.
 *
 * Error codes given to onError: 0 not logged in, 1 terms not accepted, 2 banned (the ban end in
 * ms as a Long), 3 bad words, 4 too many logins, 5 failed (try again later), 6 migration failed
 * (the SocialNetwork), 7 nickname in use (the nickname).
 */
package com.elnovik.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.connection.ServerKeyRecoveryInterceptor;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.SoapboxComments;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.utilities.SharedPreference;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * One instance per process, made by getInstance. Its in-memory state (vote and report metadata,
 * kept comments, latest comments, last posted texts and listeners) is guarded by locking each
 * container, because network callbacks change it from other threads than the one the UI reads it
 * on.
 */
public class CommentsManager {

    public static final String TAG = CommentsManager.class.getName();

    private static final int ERROR_NOT_LOGGED_IN = 0;
    private static final int ERROR_TOS_NOT_ACCEPTED = 1;
    private static final int ERROR_BANNED = 2;
    private static final int ERROR_BAD_WORDS = 3;
    private static final int ERROR_FREQUENT_LOGIN = 4;
    private static final int ERROR_TRY_AGAIN_LATER = 5;
    private static final int ERROR_MIGRATION_FAILED = 6;
    private static final int ERROR_NICKNAME_IN_USE = 7;

    /**
     * The network name of device accounts; a login under this name counts as anonymous, any other
     * name as a social network.
     */
    private static final String ANONYMOUS_NETWORK = "AndroidDevice";

    private static final String KEY_NETWORK = "comments_nn";
    private static final String KEY_USER = "comments_un";
    private static final String KEY_SERVER_KEY = "comments_sk";
    private static final String KEY_DISPLAY_NAME = "comments_dn";
    private static final String KEY_ANONYMOUS_NICKNAME = "comments_an";
    /**
     * The network under which the current anonymous identity was chosen; empty for a social login
     * or an anonymous identity with no network behind it.
     */
    private static final String KEY_LINKED_NETWORK = "comments_ln";
    private static final String KEY_SILENT_NETWORK = "comments_snn";
    private static final String KEY_SILENT_USER = "comments_sun";
    private static final String KEY_SILENT_SERVER_KEY = "comments_ssk";
    private static final String KEY_SILENT_DISPLAY_NAME = "comments_sdn";
    /**
     * User names of every identity known to be the user's, so isCurrentUser still recognises
     * comments written under an earlier or linked identity.
     */
    private static final String KEY_IDENTITIES = "comments_ids";
    /**
     * Network ids of blocked authors, kept only on the device and read on each check.
     */
    private static final String KEY_BLOCKED = "comments_blocked";
    /**
     * A random id made once and kept; it is the user name of the silent device account, so each
     * silent login and key recovery asks for the same account.
     */
    private static final String KEY_DEVICE_ID = "comments_device_id";

    private static CommentsManager instance;

    /**
     * Set by updateURLs from the current locale. The %1$d templates take a comment, item or entry
     * id; URL_LATEST_COMMENTS takes a comma-separated id list through %1$s. Writes go to the https
     * host, the two reads to the host as configured.
     */
    private static String URL_BASE;
    private static String URL_BASE_HTTPS;
    private static String URL_LOGIN;
    private static String URL_MIGRATE;
    private static String URL_LINK_IDENTITY;
    private static String URL_CHANGE_DISPLAY_NAME;
    private static String URL_ITEM_ADD_COMMENT;
    private static String URL_POST_ADD_COMMENT;
    private static String URL_POLL_ADD_COMMENT;
    private static String URL_COMMENT_UPVOTE;
    private static String URL_COMMENT_DOWNVOTE;
    private static String URL_COMMENT_DELETE;
    private static String URL_COMMENT_REPORT;
    private static String URL_BLOCK_USER;
    private static String URL_LATEST_COMMENTS;
    private static String URL_ARTICLE_COMMENTS;

    private final Context context;
    private final HTTPSConnection client;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread whatever thread
     * the network answer came on.
     */
    private final Handler handler;
    /**
     * Guarded by locking the list itself; dispatch copies it before calling out.
     */
    private final List<CommentsListener> listeners;
    /**
     * Vote and report state, by comment type and then comment id, loaded from the database when
     * the manager is made and changed in memory before the database follows.
     */
    private final SparseArray<LongSparseArray<CommentMetadata>> metadatas;
    /**
     * The comments fetched for each article cluster, by cluster id; a newer fetch for the same
     * cluster replaces the older one.
     */
    private final LongSparseArray<ClusterComments> clusterComments;
    /**
     * Soapbox comments by comment type and then entry id, so a poll and a post can each keep their
     * comments.
     */
    private final SparseArray<LongSparseArray<SoapboxComments>> soapboxComments;
    /**
     * The latest comment of each feed cluster, by cluster id, filled by fetchLatestComments and
     * refreshed after a post or delete.
     */
    private final LongSparseArray<LatestComment> latestComments;
    /**
     * The trimmed text last sent for each item or entry id, used by isValidComment to refuse the
     * same text twice in a row.
     */
    private final Map<Long, String> lastPostedComments;
    /**
     * Set while a silent login request is out, so a second call does not start another one.
     */
    private boolean silentLoginRunning;

    public interface CommentsListener {
        /**
         * newUser is what the server answered; userLogin is false for the silent device login and
         * true for a login the user made; identities is given only when the server offered more
         * than one, else null.
         */
        void onLogin(boolean newUser, boolean userLogin, ArrayList<LoginIdentity> identities);

        void onError(int errorCode, Object... params);

        void onDisplayNameChanged(String nickname);

        void onLoginIdentityChosen(LoginIdentity identity, boolean isNewAnonymous);

        void onMigrate(SocialNetwork socialNetwork);

        /**
         * position is where the new comment goes in the shown list; a new top-level comment is
         * given 0.
         */
        void onPosted(Comment comment, int position, long relatedItemID);

        /**
         * position is the index after the parent and its replies, or -1 when the parent was not
         * among the kept comments.
         */
        void onReplied(Comment comment, int position, long relatedItemID);

        /**
         * success is false when the server refused or could not be reached, after the counts were
         * set back.
         */
        void onVoted(Comment comment, boolean success, long relatedItemID);

        void onReported(Comment comment, long relatedItemID);

        void onUserBlocked(String networkId);
    }

    /**
     * An adapter with empty bodies, so a listener overrides only the callbacks it needs.
     */
    public static class BaseCommentListener implements CommentsListener {

        @Override
        public void onLogin(boolean newUser, boolean userLogin, ArrayList<LoginIdentity> identities) {

        }

        @Override
        public void onError(int errorCode, Object... params) {

        }

        @Override
        public void onDisplayNameChanged(String nickname) {

        }

        @Override
        public void onLoginIdentityChosen(LoginIdentity identity, boolean isNewAnonymous) {

        }

        @Override
        public void onMigrate(SocialNetwork socialNetwork) {

        }

        @Override
        public void onPosted(Comment comment, int position, long relatedItemID) {

        }

        @Override
        public void onReplied(Comment comment, int position, long relatedItemID) {

        }

        @Override
        public void onVoted(Comment comment, boolean success, long relatedItemID) {

        }

        @Override
        public void onReported(Comment comment, long relatedItemID) {

        }

        @Override
        public void onUserBlocked(String networkId) {

        }
    }

    private CommentsManager(Context context) {
        // The application context is kept rather than the caller's, since the singleton outlives
        // any activity that first asked for it.
        this.context = context.getApplicationContext();
        client = new HTTPSConnection(this.context);
        handler = new Handler(Looper.getMainLooper());
        listeners = new ArrayList<>();
        // Earlier votes and reports come from the database at start, so a comment voted in an
        // earlier run cannot be voted the same way again.
        metadatas = CommentDBAdapter.getInstance(this.context).getAll();
        clusterComments = new LongSparseArray<>();
        soapboxComments = new SparseArray<>();
        latestComments = new LongSparseArray<>();
        lastPostedComments = new HashMap<>();
        // The URLs must be set before the silent login below uses URL_LOGIN.
        updateURLs();
        // The connection's interceptor is handed this manager's recoverServerKey, so it can get a
        // fresh server key for a request and retry with it.
        ServerKeyRecoveryInterceptor.setRecovery(new ServerKeyRecoveryInterceptor.Recovery() {
            @Override
            public String recoverServerKey() {
                return CommentsManager.this.recoverServerKey();
            }
        });
        // A device with neither a user login nor a silent account gets a silent account at once,
        // so engagements and profile work before any login.
        if (!isLoggedIn() && !isLoggedInSilently()) {
            loginSilently();
        }
    }

    /**
     * The context of the first call makes the instance; later calls get the same instance whatever
     * context they pass.
     */
    public static synchronized CommentsManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommentsManager(context);
        }
        return instance;
    }

    public static void updateURLs() {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS = toHttps(URL_BASE);
        String subsystem = LocaleManager.getInstance().getCurrentLocale().getSubsystem();

        URL_LOGIN = URL_BASE_HTTPS + "api/" + subsystem + "/comments_login.json";
        URL_MIGRATE = URL_BASE_HTTPS + "api/" + subsystem + "/comments_migrate.json";
        URL_LINK_IDENTITY = URL_BASE_HTTPS + "api/" + subsystem + "/comments_link_identity.json";
        URL_CHANGE_DISPLAY_NAME = URL_BASE_HTTPS + "api/" + subsystem + "/comments_change_display_name.json";
        URL_ITEM_ADD_COMMENT = URL_BASE_HTTPS + "api/" + subsystem + "/item_add_comment/%1$d.json";
        URL_POST_ADD_COMMENT = URL_BASE_HTTPS + "api/post_add_comment/%1$d.json";
        URL_POLL_ADD_COMMENT = URL_BASE_HTTPS + "api/poll_add_comment/%1$d.json";
        URL_COMMENT_UPVOTE = URL_BASE_HTTPS + "api/comment_up_vote/%1$d.json";
        URL_COMMENT_DOWNVOTE = URL_BASE_HTTPS + "api/comment_down_vote/%1$d.json";
        URL_COMMENT_DELETE = URL_BASE_HTTPS + "api/delete_comment/%1$d.json";
        URL_COMMENT_REPORT = URL_BASE_HTTPS + "api/comment_report_abuse/%1$d.json";
        URL_BLOCK_USER = URL_BASE_HTTPS + "api/" + subsystem + "/block_user.json";
        URL_LATEST_COMMENTS = URL_BASE + "api/" + subsystem + "/get_latest_comments/%1$s.json";
        URL_ARTICLE_COMMENTS = URL_BASE + "api/article_get_comments/%1$d.json";
    }

    /**
     * The https form of a host for writes; a host that is already https stays as it is.
     */
    static String toHttps(String host) {
        if (host != null && host.startsWith("http://")) {
            return "https://" + host.substring("http://".length());
        }
        return host;
    }

    // ---------------------------------------------------------------------------------------
    // Identity state

    public static boolean isLoggedIn() {
        // Both a user name and a server key must be stored; a user name alone, as after an
        // interrupted login, does not count.
        return !TextUtils.isEmpty(SharedPreference.readString(KEY_USER, null))
                && !TextUtils.isEmpty(SharedPreference.readString(KEY_SERVER_KEY, null));
    }

    /**
     * True while only the silent device account is there, with no login of the user's own.
     */
    public static boolean isLoggedInSilently() {
        // Because of the !isLoggedIn() check, this and isLoggedIn() are never both true.
        return !isLoggedIn()
                && !TextUtils.isEmpty(SharedPreference.readString(KEY_SILENT_USER, null))
                && !TextUtils.isEmpty(SharedPreference.readString(KEY_SILENT_SERVER_KEY, null));
    }

    public static boolean isLoggedInAnonymously() {
        // The network name decides the kind of login: an AndroidDevice login is anonymous, any
        // other stored network is social.
        return isLoggedIn() && ANONYMOUS_NETWORK.equals(getNetworkName());
    }

    public static boolean isLoggedInToSocialNetwork() {
        return isLoggedIn() && !ANONYMOUS_NETWORK.equals(getNetworkName());
    }

    /**
     * An anonymous identity chosen under a social login is linked to that network.
     */
    public static boolean isAnonymousLinkedToSocial() {
        return isLoggedInAnonymously()
                && !TextUtils.isEmpty(SharedPreference.readString(KEY_LINKED_NETWORK, null));
    }

    public static boolean isTOSAccepted() {
        // Terms start unaccepted, so assertLogin refuses posting, voting and reporting until the
        // flag is written elsewhere.
        return SharedPreference.readBoolean("comments_tos", false);
    }

    public static boolean isEnabled() {
        // Comments are on unless turned off; while off, fetchLatestComments fetches nothing.
        return SharedPreference.readBoolean("comments_ena", true);
    }

    /**
     * These getters give an empty string rather than null when nothing is stored, so callers can
     * call equals on the result.
     */
    public static String getNetworkName() {
        return SharedPreference.readString(KEY_NETWORK, "");
    }

    public static String getUserName() {
        return SharedPreference.readString(KEY_USER, "");
    }

    public static String getServerKey() {
        return SharedPreference.readString(KEY_SERVER_KEY, "");
    }

    public static String getSilentNetworkName() {
        return SharedPreference.readString(KEY_SILENT_NETWORK, "");
    }

    public static String getSilentUserName() {
        return SharedPreference.readString(KEY_SILENT_USER, "");
    }

    public static String getSilentServerKey() {
        return SharedPreference.readString(KEY_SILENT_SERVER_KEY, "");
    }

    /**
     * The name the user comments under; the silent account's name before any login.
     */
    public static String getCurrentDisplayName() {
        if (isLoggedIn()) {
            return SharedPreference.readString(KEY_DISPLAY_NAME, "");
        }
        return SharedPreference.readString(KEY_SILENT_DISPLAY_NAME, "");
    }

    public static String getAnonymousNickname() {
        return SharedPreference.readString(KEY_ANONYMOUS_NICKNAME, "");
    }

    /**
     * The identity requests are made with, as LoginIdentity.toJsonObject: the login, else the
     * silent account.
     */
    public static JsonObject getBaseJsonObject() {
        return getBaseIdentity().toJsonObject();
    }

    /**
     * Takes the user's login when there is one, else the silent account; with neither, every field
     * is an empty string.
     */
    private static LoginIdentity getBaseIdentity() {
        LoginIdentity identity = new LoginIdentity();
        if (isLoggedIn()) {
            identity.networkName = getNetworkName();
            identity.userName = getUserName();
            identity.serverKey = getServerKey();
            identity.displayName = SharedPreference.readString(KEY_DISPLAY_NAME, "");
        } else {
            identity.networkName = getSilentNetworkName();
            identity.userName = getSilentUserName();
            identity.serverKey = getSilentServerKey();
            identity.displayName = SharedPreference.readString(KEY_SILENT_DISPLAY_NAME, "");
        }
        return identity;
    }

    /**
     * Adds the device's time zone id, such as "Europe/Paris", and the current locale's language to
     * a request body.
     */
    public static void addTZAndLocale(JsonObject params) {
        params.addProperty("timeZone", TimeZone.getDefault().getID());
        params.addProperty("locale", LocaleManager.getInstance().getCurrentLocale().getLang());
    }

    /**
     * True for the user's own login, silent account or any identity the server listed as theirs.
     */
    public static boolean isCurrentUser(String authorNetworkID) {
        // An empty id is refused first: with nobody logged in getUserName() returns "", which
        // would otherwise match an empty author id.
        if (TextUtils.isEmpty(authorNetworkID)) {
            return false;
        }
        if (authorNetworkID.equals(getUserName()) || authorNetworkID.equals(getSilentUserName())) {
            return true;
        }
        // Identities from other logins or from linking are found here; the list grows through
        // rememberIdentity.
        return SharedPreference.readStringList(KEY_IDENTITIES).contains(authorNetworkID);
    }

    public static boolean isCommentOwner(Comment comment) {
        // Only the current login's user name counts, not the silent account or other known
        // identities; delete relies on this.
        return isLoggedIn() && getUserName().equals(comment.getAuthorNetworkID());
    }

    /**
     * Wider than isCommentOwner: vote uses it so the user cannot vote on a comment made under any
     * of their identities.
     */
    public static boolean isCommentOwnerOfAnyNetwork(Comment comment) {
        return isCurrentUser(comment.getAuthorNetworkID());
    }

    /**
     * Overwrites the whole user login at once and adds its user name to the known identities, so
     * its comments keep counting as the user's after a later switch.
     */
    private static void storeLogin(LoginIdentity identity) {
        SharedPreference.writeString(KEY_NETWORK, identity.networkName);
        SharedPreference.writeString(KEY_USER, identity.userName);
        SharedPreference.writeString(KEY_SERVER_KEY, identity.serverKey);
        SharedPreference.writeString(KEY_DISPLAY_NAME, identity.displayName == null ? "" : identity.displayName);
        rememberIdentity(identity);
    }

    /**
     * The silent account is not added to the known identities; isCurrentUser compares its user
     * name directly.
     */
    private static void storeSilentLogin(LoginIdentity identity) {
        SharedPreference.writeString(KEY_SILENT_NETWORK, identity.networkName);
        SharedPreference.writeString(KEY_SILENT_USER, identity.userName);
        SharedPreference.writeString(KEY_SILENT_SERVER_KEY, identity.serverKey);
        SharedPreference.writeString(KEY_SILENT_DISPLAY_NAME, identity.displayName == null ? "" : identity.displayName);
    }

    /**
     * Identities without a user name are skipped, and a name already in the list is not written
     * again, so the list holds each name once.
     */
    private static void rememberIdentity(LoginIdentity identity) {
        if (identity == null || TextUtils.isEmpty(identity.userName)) {
            return;
        }
        List<String> known = SharedPreference.readStringList(KEY_IDENTITIES);
        if (!known.contains(identity.userName)) {
            known.add(identity.userName);
            SharedPreference.writeStringList(KEY_IDENTITIES, known);
        }
    }

    /**
     * The id is made on first need and written back, so later calls return the same value.
     */
    private static String getDeviceId() {
        String deviceId = SharedPreference.readString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SharedPreference.writeString(KEY_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    // ---------------------------------------------------------------------------------------
    // Login

    private void loginSilently() {
        // Only the check and set of the flag are locked; the request itself runs outside the lock.
        synchronized (this) {
            if (silentLoginRunning) {
                return;
            }
            silentLoginRunning = true;
        }
        JsonObject body = new JsonObject();
        body.addProperty("networkName", ANONYMOUS_NETWORK);
        // The device id is the account's user name, so repeated silent logins ask for the same
        // account.
        body.addProperty("userName", getDeviceId());
        client.postDataAsync(URL_LOGIN, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't log in silently");
                // The flag is cleared on failure too, so a later attempt can start again.
                silentLoginRunning = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared before the answer is read, so a refused or unreadable answer does not
                // leave the flag set.
                silentLoginRunning = false;
                if (!response.isSuccessful()) {
                    LOGE(TAG, "Silent login answered " + response.code());
                    return;
                }
                String body = response.body().string();
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json) && json.has("identity")) {
                    LoginIdentity identity = new Gson().fromJson(json.get("identity"), LoginIdentity.class);
                    storeSilentLogin(identity);
                    LOGI(TAG, "Logged in silently");
                    // userLogin is false, telling listeners this login came from the device
                    // account and not from the user.
                    dispatchOnLogin(getBoolean(json, "newUser"), false, null);
                } else {
                    LOGW(TAG, "Silent login refused " + body);
                }
            }
        });
    }

    /**
     * Logs the identity requests are made with in again on the current content host, and keeps
     * and returns its new server key; null when that cannot be done (a social identity whose
     * network is not signed in, or a refused login). It blocks, so it runs off the main thread.
     */
    private String recoverServerKey() {
        // Read before the request, so the new key goes to the same slot, login or silent, that the
        // identity was taken from.
        final boolean loggedIn = isLoggedIn();
        LoginIdentity current = getBaseIdentity();
        // With no stored identity there is nothing to log in again.
        if (TextUtils.isEmpty(current.userName)) {
            return null;
        }
        JsonObject body;
        // A device identity logs in again with its network name and user name alone, as
        // loginSilently does.
        if (ANONYMOUS_NETWORK.equals(current.networkName)) {
            body = new JsonObject();
            body.addProperty("networkName", ANONYMOUS_NETWORK);
            body.addProperty("userName", current.userName);
        } else {
            // A social identity needs its network still signed in, since the body carries that
            // network's access token.
            SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(current.networkName);
            if (social == null || !social.isLoggedIn()) {
                return null;
            }
            body = getSocialJsonObject(social);
        }
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = client.post(URL_LOGIN, body.toString())) {
            JsonObject json = response.isSuccessful() ? parseObject(response.body().string()) : null;
            if (json == null || !isSuccess(json) || !json.has("identity")) {
                return null;
            }
            LoginIdentity identity = new Gson().fromJson(json.get("identity"), LoginIdentity.class);
            // A key for another user name is not kept, so the stored identity cannot end up with a
            // key that belongs to a different account.
            if (identity.serverKey == null || !current.userName.equals(identity.userName)) {
                return null;
            }
            SharedPreference.writeString(loggedIn ? KEY_SERVER_KEY : KEY_SILENT_SERVER_KEY, identity.serverKey);
            LOGI(TAG, "Recovered the server key of " + identity.userName);
            return identity.serverKey;
        } catch (IOException e) {
            LOGE(TAG, "Couldn't recover the server key");
            return null;
        }
    }

    /**
     * Logs into comments with a network that is signed in. A successful login that offers more
     * than one identity passes them on, so the user can choose one.
     */
    public void login(final SocialNetwork social) {
        // Without a signed-in network there is nothing to send, so listeners are told to try again
        // later.
        if (social == null || !social.isLoggedIn()) {
            dispatchOnError(ERROR_TRY_AGAIN_LATER);
            return;
        }
        JsonObject body = getSocialJsonObject(social);
        // When a silent account exists, its network name, user name and server key go along as
        // "device".
        if (!TextUtils.isEmpty(getSilentUserName())) {
            body.add("device", silentIdentityJson());
        }
        client.postDataAsync(URL_LOGIN, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't log in with " + social.getNetworkName());
                dispatchOnError(ERROR_TRY_AGAIN_LATER);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    dispatchOnError(ERROR_TRY_AGAIN_LATER);
                    return;
                }
                String body = response.body().string();
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json) && json.has("identity")) {
                    Gson gson = new Gson();
                    LoginIdentity identity = gson.fromJson(json.get("identity"), LoginIdentity.class);
                    storeLogin(identity);
                    // A social login is not an anonymous identity chosen under a network, so the
                    // linked network is cleared.
                    SharedPreference.writeString(KEY_LINKED_NETWORK, "");
                    // Every identity the server lists is remembered, so comments under any of them
                    // count as the user's in isCurrentUser.
                    ArrayList<LoginIdentity> identities = parseIdentities(gson, json);
                    for (LoginIdentity known : identities) {
                        rememberIdentity(known);
                    }
                    AnalyticsManager.log("User logged in to comments",
                            EventParameter.from("Network", social.getNetworkName()));
                    // A single identity needs no choice, so listeners get null unless there are at
                    // least two.
                    dispatchOnLogin(getBoolean(json, "newUser"), true,
                            identities.size() > 1 ? identities : null);
                } else {
                    // A refusal is mapped to its error code, e.g. a ban answer to code 2 with the
                    // ban end.
                    checkError(body);
                }
            }
        });
    }

    /**
     * Moves the silent or anonymous account, with what it earned, to a signed-in network. The
     * user then comments with that network.
     */
    public void migrate(final SocialNetwork social) {
        if (social == null || !social.isLoggedIn()) {
            // The SocialNetwork goes along as the error's parameter, so the listener knows which
            // migration failed.
            dispatchOnError(ERROR_MIGRATION_FAILED, social);
            return;
        }
        JsonObject body = new JsonObject();
        // The source is the login if there is one, else the silent account, as getBaseJsonObject
        // picks.
        body.add("from", getBaseJsonObject());
        body.add("to", getSocialJsonObject(social));
        client.postDataAsync(URL_MIGRATE, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't migrate to " + social.getNetworkName());
                dispatchOnError(ERROR_MIGRATION_FAILED, social);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed status leaves the body null, which parseObject turns into null, so it
                // falls to the error branch below.
                String body = response.isSuccessful() ? response.body().string() : null;
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json) && json.has("identity")) {
                    LoginIdentity identity = new Gson().fromJson(json.get("identity"), LoginIdentity.class);
                    storeLogin(identity);
                    SharedPreference.writeString(KEY_LINKED_NETWORK, "");
                    AnalyticsManager.log("User migrated account",
                            EventParameter.from("Network", social.getNetworkName()));
                    dispatchOnMigrate(social);
                } else {
                    LOGW(TAG, "Migration refused " + body);
                    dispatchOnError(ERROR_MIGRATION_FAILED, social);
                }
            }
        });
    }

    /**
     * Ends the comments login and the network's sign-in; the silent account stays.
     */
    public void logout() {
        // The network is looked up before the keys are cleared, since getNetworkName reads the key
        // cleared below.
        SocialNetwork social = SocialManager.getInstance().getSocialWithNetworkName(getNetworkName());
        if (social == null) {
            // When the stored network name finds no network, the network the anonymous identity
            // was chosen under is tried.
            social = SocialManager.getInstance().getSocialWithNetworkName(
                    SharedPreference.readString(KEY_LINKED_NETWORK, ""));
        }
        // Only the user login is cleared; the silent keys stay, so afterwards isLoggedInSilently
        // holds if a silent account was made.
        SharedPreference.writeString(KEY_NETWORK, "");
        SharedPreference.writeString(KEY_USER, "");
        SharedPreference.writeString(KEY_SERVER_KEY, "");
        SharedPreference.writeString(KEY_DISPLAY_NAME, "");
        SharedPreference.writeString(KEY_LINKED_NETWORK, "");
        // The network's own sign-in is ended only when it is still signed in. No listener is told
        // of the logout.
        if (social != null && social.isLoggedIn()) {
            social.logout();
        }
        AnalyticsManager.log("User logged out of comments");
    }

    /**
     * Makes the given identity the one the user comments with. An anonymous identity keeps its
     * nickname and the network it was chosen under.
     */
    public void setLoginIdentity(LoginIdentity identity, String networkName, boolean isNewAnonymous) {
        // No server call is made: the identity, with the server key it came with, is stored and
        // becomes the one requests are made with.
        storeLogin(identity);
        if (identity.isAnonymous()) {
            SharedPreference.writeString(KEY_ANONYMOUS_NICKNAME,
                    identity.displayName == null ? "" : identity.displayName);
            // A null network name is stored as "", which isAnonymousLinkedToSocial reads as not
            // linked.
            SharedPreference.writeString(KEY_LINKED_NETWORK, networkName == null ? "" : networkName);
        } else {
            SharedPreference.writeString(KEY_LINKED_NETWORK, "");
        }
        dispatchOnLoginIdentityChosen(identity, isNewAnonymous);
    }

    /**
     * Ties an anonymous identity, with its nickname, to the user's root social identity.
     */
    public void linkIdentity(final LoginIdentity identity, LoginIdentity rootIdentity) {
        // Either identity missing makes this return quietly, with no request and no listener call.
        if (identity == null || rootIdentity == null) {
            return;
        }
        JsonObject body = new JsonObject();
        JsonObject identityJson = identity.toJsonObject();
        // The nickname is added to the identity's JSON here explicitly, so the server gets the
        // name the anonymous identity is linked under.
        identityJson.addProperty("displayName", identity.displayName);
        body.add("identity", identityJson);
        body.add("root", rootIdentity.toJsonObject());
        client.postDataAsync(URL_LINK_IDENTITY, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't link identity");
                dispatchOnError(ERROR_TRY_AGAIN_LATER);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.isSuccessful() ? response.body().string() : null;
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json)) {
                    // On success the linked identity joins the known identities, so its comments
                    // count as the user's.
                    rememberIdentity(identity);
                    LOGI(TAG, "Linked identity " + identity.userName);
                } else {
                    dispatchOnError(ERROR_TRY_AGAIN_LATER);
                }
            }
        });
    }

    /**
     * Renames the identity the user comments with.
     */
    public void changeDisplayName(String nickname) {
        // Renaming needs a login of the user's own; the silent account alone gets error 0.
        if (!isLoggedIn()) {
            dispatchOnError(ERROR_NOT_LOGGED_IN);
            return;
        }
        changeDisplayName(nickname, getBaseIdentity());
    }

    /**
     * Renames any identity the caller has, not only the current one; the identity object is
     * changed in place on success.
     */
    public void changeDisplayName(final String nickname, final LoginIdentity identity) {
        JsonObject body = new JsonObject();
        body.add("identity", identity.toJsonObject());
        body.addProperty("displayName", nickname);
        client.postDataAsync(URL_CHANGE_DISPLAY_NAME, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't change display name");
                dispatchOnError(ERROR_TRY_AGAIN_LATER);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    dispatchOnError(ERROR_TRY_AGAIN_LATER);
                    return;
                }
                String body = response.body().string();
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json)) {
                    // The caller's LoginIdentity gets the new name, so lists that show it stay
                    // current.
                    identity.displayName = nickname;
                    // The stored name changes only when the renamed identity is the current login;
                    // renaming another identity leaves the stored name alone.
                    if (isLoggedIn() && getUserName().equals(identity.userName)) {
                        SharedPreference.writeString(KEY_DISPLAY_NAME, nickname);
                        if (identity.isAnonymous()) {
                            SharedPreference.writeString(KEY_ANONYMOUS_NICKNAME, nickname);
                        }
                    }
                    AnalyticsManager.log("User changed nickname");
                    dispatchOnDisplayNameChanged(nickname);
                } else {
                    // The nickname goes along as the error's parameter, e.g. for code 7 when the
                    // name is already in use.
                    checkError(body, nickname);
                }
            }
        });
    }

    /**
     * A social identity as the login endpoint takes it: network name, the network's user id,
     * access token and display name.
     */
    private static JsonObject getSocialJsonObject(SocialNetwork social) {
        JsonObject body = new JsonObject();
        body.addProperty("networkName", social.getNetworkName());
        body.addProperty("userName", social.getUserId());
        body.addProperty("accessToken", social.getAccessToken());
        body.addProperty("displayName", social.getDisplayName());
        return body;
    }

    /**
     * Unlike getSocialJsonObject, this carries the silent account's server key, not an access
     * token.
     */
    private static JsonObject silentIdentityJson() {
        JsonObject object = new JsonObject();
        object.addProperty("networkName", getSilentNetworkName());
        object.addProperty("userName", getSilentUserName());
        object.addProperty("serverKey", getSilentServerKey());
        return object;
    }

    /**
     * Gives an empty list, not null, when "identities" is missing or not an array, so callers can
     * loop without checks.
     */
    private static ArrayList<LoginIdentity> parseIdentities(Gson gson, JsonObject json) {
        ArrayList<LoginIdentity> identities = new ArrayList<>();
        JsonElement element = json.get("identities");
        if (element != null && element.isJsonArray()) {
            Type type = new TypeToken<ArrayList<LoginIdentity>>() {
            }.getType();
            ArrayList<LoginIdentity> parsed = gson.fromJson(element, type);
            if (parsed != null) {
                identities.addAll(parsed);
            }
        }
        return identities;
    }

    // ---------------------------------------------------------------------------------------
    // Comments

    /**
     * A comment is sent when it has text and is not the one just sent for the same item.
     */
    public boolean isValidComment(String comment, long id) {
        // Null, empty or whitespace-only text is refused before the last-post check.
        if (comment == null || TextUtils.isEmpty(comment.trim())) {
            return false;
        }
        synchronized (lastPostedComments) {
            // Both sides are trimmed texts: after "Hi" was sent for id 5, "Hi " for id 5 is
            // refused, while "Hi" for id 6 is accepted.
            return !comment.trim().equals(lastPostedComments.get(id));
        }
    }

    public void post(String comment, SoapboxEntry entry) {
        // The entry's type and id make the post data, so the URL is the poll or post one, never
        // the article one.
        post(comment, CommentPostData.createWithSoapboxIds(entry));
    }

    public void post(String comment, CommentPostData postData) {
        postData.comment = comment;
        // The parent is cleared so post data reused from a reply still makes a top-level comment.
        postData.parent = null;
        send(postData, false);
    }

    /**
     * The caller sets the reply text in postData.comment and the parent comment before calling.
     */
    public void reply(CommentPostData postData) {
        send(postData, true);
    }

    private void send(final CommentPostData postData, final boolean isReply) {
        // Not logged in or terms unaccepted: the listeners get the error and nothing is sent.
        if (!assertLogin()) {
            return;
        }
        // The trimmed text is both sent and recorded, so isValidComment compares like with like.
        final String text = postData.comment.trim();
        JsonObject container = new JsonObject();
        JsonObject commentObject = new JsonObject();
        commentObject.addProperty("body", text);
        // Only article comments carry their cluster id; soapbox comments are addressed by the
        // entry id in the URL.
        if (postData.isArticle()) {
            commentObject.addProperty("clusterId", postData.clusterId);
        }
        // inReplyTo is sent only for a reply with a parent; a reply without one goes out as a
        // plain comment.
        if (isReply && postData.parent != null) {
            commentObject.addProperty("inReplyTo", postData.parent.getId());
        }
        container.add("comment", commentObject);
        container.add("author", getBaseJsonObject());

        // An article goes to the item URL, a poll to the poll URL, and any other type to the post
        // URL.
        String url;
        if (postData.isArticle()) {
            url = String.format(URL_ITEM_ADD_COMMENT, postData.id);
        } else if (postData.type == Comment.TYPE_SOAPBOX_POLL) {
            url = String.format(URL_POLL_ADD_COMMENT, postData.id);
        } else {
            url = String.format(URL_POST_ADD_COMMENT, postData.id);
        }
        // The text is recorded before the request, so a second tap while it is out is already
        // refused by isValidComment.
        synchronized (lastPostedComments) {
            lastPostedComments.put(postData.id, text);
        }
        AnalyticsManager.log(isReply ? "User replied to a comment" : "User commented",
                EventParameter.from("Type", postData.isArticle() ? "Article" : "Community"));
        // Each failure path below removes the recorded text, so the user can send the same text
        // again after an error.
        client.postDataAsync(url, container.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't send comment");
                forgetPosted();
                dispatchOnError(ERROR_TRY_AGAIN_LATER);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    forgetPosted();
                    dispatchOnError(ERROR_TRY_AGAIN_LATER);
                    return;
                }
                String body = response.body().string();
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json) && json.has("comment")) {
                    Comment comment = new Gson().fromJson(json.get("comment"), Comment.class);
                    // The position is taken before refreshArticleComments replaces the kept
                    // comments, so it indexes the list as it stood before the new reply.
                    int replyPosition = isReply ? getReplyPosition(postData) : 0;
                    if (postData.isArticle()) {
                        // Refetches the cluster's comments and latest comment in this callback,
                        // off the main thread, since refreshArticleComments blocks.
                        refreshArticleComments(postData.clusterId, postData.id);
                    }
                    if (isReply) {
                        // The server's comment is given the parent object the reply was made to,
                        // so listeners can nest it.
                        comment.setParent(postData.parent);
                        dispatchOnReplied(comment, replyPosition, postData.id);
                    } else {
                        dispatchOnPosted(comment, 0, postData.id);
                    }
                } else {
                    forgetPosted();
                    checkError(body);
                }
            }

            // Removes whatever text is recorded for the id, so a retry of the same text passes
            // isValidComment.
            private void forgetPosted() {
                synchronized (lastPostedComments) {
                    lastPostedComments.remove(postData.id);
                }
            }
        });
    }

    /**
     * Where a reply goes among the shown comments: after its parent and the parent's replies.
     * -1 when the parent is not among the comments kept here.
     */
    private int getReplyPosition(CommentPostData postData) {
        // Article comments are kept by cluster id and soapbox comments by entry id, so the key
        // depends on the type.
        List<Comment> comments = getStoredComments(postData.type,
                postData.isArticle() ? postData.clusterId : postData.id);
        if (comments == null || postData.parent == null) {
            return -1;
        }
        long parentId = postData.parent.getId();
        // For [A, B replying to A, C replying to B, D] and parent A: the scan starts at 1, B and C
        // have A as ancestor, D does not, so 3 is returned.
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getId() == parentId) {
                int position = i + 1;
                while (position < comments.size() && hasAncestor(comments.get(position), parentId)) {
                    position++;
                }
                return position;
            }
        }
        return -1;
    }

    /**
     * Walks the parent chain to its top, so replies at any depth below the ancestor count.
     */
    private static boolean hasAncestor(Comment comment, long ancestorId) {
        for (Comment parent = comment.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getId() == ancestorId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Votes once up or down; a vote the other way replaces the earlier one. The counts change at
     * once and are set back when the server refuses.
     */
    public boolean vote(final Comment comment, final int type, final boolean upvote, final long relatedItemID) {
        if (!assertLogin()) {
            return false;
        }
        // The user's own comments, under any identity, get no vote, and no request is sent.
        if (isCommentOwnerOfAnyNetwork(comment)) {
            return false;
        }
        CommentMetadata meta = getMetadata(type, comment.getId());
        // Voting the same way twice is refused without a request; only a vote the other way goes
        // on.
        if (meta != null && ((meta.isUpVoted() && upvote) || (meta.isDownVoted() && !upvote))) {
            return false;
        }
        // The counts and status from before the vote are kept for undo.
        final int oldUpVotes = comment.getUpVotes();
        final int oldDownVotes = comment.getDownVotes();
        final boolean hadMetadata = meta != null;
        final int oldStatus = hadMetadata ? meta.status : 0;
        // A first vote gets fresh metadata; a switch first takes back the earlier vote, e.g. 10 up
        // and 2 down with an upvote, then a downvote, gives 9 up and 3 down.
        if (meta == null) {
            meta = new CommentMetadata(comment.getId(), type);
        } else if (meta.isUpVoted()) {
            comment.decUpvote();
        } else if (meta.isDownVoted()) {
            comment.decDownvote();
        }
        if (upvote) {
            meta.upVote();
            comment.incUpvote();
        } else {
            meta.downVote();
            comment.incDownvote();
        }
        final CommentMetadata finalMetadata = meta;
        // The new state is kept in memory at once, but the database is written only after the
        // server agrees.
        putMetadata(type, finalMetadata);
        AnalyticsManager.log(upvote ? "User upvoted a comment" : "User downvoted a comment");

        String url = String.format(upvote ? URL_COMMENT_UPVOTE : URL_COMMENT_DOWNVOTE, comment.getId());
        client.postDataAsync(url, getBaseJsonObject().toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't vote for comment");
                undo();
            }

            // Sets the counts back and restores the status, or drops metadata that did not exist
            // before, then tells listeners the vote failed.
            private void undo() {
                comment.setUpVotes(oldUpVotes);
                comment.setDownVotes(oldDownVotes);
                if (hadMetadata) {
                    finalMetadata.status = oldStatus;
                } else {
                    removeMetadata(type, comment.getId());
                }
                dispatchOnVoted(comment, false, relatedItemID);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.isSuccessful() ? response.body().string() : null;
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json)) {
                    // The server's counts replace the local guess when the answer carries both.
                    if (json.has("upVotes") && json.has("downVotes")) {
                        comment.setUpVotes(json.get("upVotes").getAsInt());
                        comment.setDownVotes(json.get("downVotes").getAsInt());
                    }
                    CommentDBAdapter.getInstance(context).updateOrInsert(finalMetadata);
                    dispatchOnVoted(comment, true, relatedItemID);
                } else {
                    LOGW(TAG, "Vote refused " + body);
                    undo();
                }
            }
        });
        // true means the vote was applied locally and sent, not that the server took it.
        return true;
    }

    /**
     * Deletes the user's own comment; the callers take it off the list at once.
     */
    public boolean delete(final Comment comment, final CommentPostData postData) {
        if (!assertLogin()) {
            return false;
        }
        // Only a comment of the current login can be deleted; a comment of another known identity
        // returns false.
        if (!isCommentOwner(comment)) {
            LOGW(TAG, "Called delete without ownership of the comment");
            return false;
        }
        // Feed cards show the latest comment's count, so it drops at once by the size of
        // comment.flatten(), floored at 0: e.g. 5 with a flatten of 3 gives 2.
        LatestComment latest = postData.isArticle() ? getLatestComment(postData.clusterId) : null;
        if (latest != null) {
            // The count drops at once, as the callers take the comment off the list at once.
            latest.setMaxCommentsInCluster(Math.max(0, latest.getMaxCommentsInCluster() - comment.flatten().size()));
        }
        String url = String.format(URL_COMMENT_DELETE, comment.getId());
        client.postDataAsync(url, getBaseJsonObject().toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't delete comment");
                dispatchOnError(ERROR_TRY_AGAIN_LATER);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.isSuccessful() ? response.body().string() : null;
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json)) {
                    LOGI(TAG, "Deleted comment " + comment.getId());
                    // After an article delete the cluster's comments and latest comment are
                    // refetched, which replaces the count lowered above with the server's.
                    if (postData.isArticle()) {
                        refreshArticleComments(postData.clusterId, postData.id);
                    }
                } else {
                    // A refusal goes to the listeners as an error; no success callback exists for
                    // a delete.
                    checkError(body);
                }
            }
        });
        return true;
    }

    /**
     * Reports a comment as abuse. It is marked reported at once; listeners hear of it when the
     * server took the report, and the comment is then filtered out.
     */
    public boolean report(final Comment comment, int type, final CommentPostData postData) {
        if (!assertLogin()) {
            return false;
        }
        // A report is kept whatever the server says: the metadata is marked and saved before the
        // request.
        CommentMetadata meta = getMetadata(type, comment.getId());
        if (meta == null) {
            meta = new CommentMetadata(comment.getId(), type);
        }
        meta.report();
        putMetadata(type, meta);
        // Written to the database now, so the report lasts even when the request fails.
        CommentDBAdapter.getInstance(context).updateOrInsert(meta);
        AnalyticsManager.log("User reported abuse for a comment",
                EventParameter.from("Name", comment.getDisplayName()),
                EventParameter.from("By", getCurrentDisplayName()));
        String url = String.format(URL_COMMENT_REPORT, comment.getId());
        client.postDataAsync(url, getBaseJsonObject().toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't report comment");
                dispatchOnError(ERROR_TRY_AGAIN_LATER);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.isSuccessful() ? response.body().string() : null;
                JsonObject json = parseObject(body);
                if (json != null && isSuccess(json)) {
                    // The kept comments are filtered again and listeners told only after the
                    // server took the report.
                    refilterStoredComments();
                    dispatchOnReported(comment, postData.id);
                } else {
                    checkError(body);
                }
            }
        });
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Blocked users

    /**
     * Hides the user's comments and entries on this device from now on, and tells the server.
     */
    public boolean blockUser(String authorNetworkID, long relatedId, int type, String displayName) {
        // An empty id or one of the user's own identities is refused, so the user cannot hide
        // their own comments.
        if (TextUtils.isEmpty(authorNetworkID) || isCurrentUser(authorNetworkID)) {
            return false;
        }
        // The id is added once; the list is written only when it changed.
        List<String> blocked = SharedPreference.readStringList(KEY_BLOCKED);
        if (!blocked.contains(authorNetworkID)) {
            blocked.add(authorNetworkID);
            SharedPreference.writeStringList(KEY_BLOCKED, blocked);
        }
        AnalyticsManager.log("User blocked a user",
                EventParameter.from("Name", displayName),
                EventParameter.from("By", getCurrentDisplayName()));
        JsonObject body = new JsonObject();
        body.add("blocker", getBaseJsonObject());
        JsonObject blockedObject = new JsonObject();
        blockedObject.addProperty("authorNetworkID", authorNetworkID);
        blockedObject.addProperty("type", type);
        blockedObject.addProperty("id", relatedId);
        body.add("blocked", blockedObject);
        // The kept comments are filtered before the request, so the block shows at once whatever
        // the server answers.
        refilterStoredComments();
        client.postDataAsync(URL_BLOCK_USER, body.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't send block");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LOGI(TAG, "Block sent, answer " + response.code());
                // The answer is only logged; the response is closed so the connection is released.
                response.close();
            }
        });
        // Listeners hear of the block right away, not after the server answers.
        dispatchOnUserBlocked(authorNetworkID);
        return true;
    }

    /**
     * Reads the stored list on each call, so a block takes effect without any cache to update.
     */
    public boolean isCommentingUserBlocked(String authorNetworkID) {
        return !TextUtils.isEmpty(authorNetworkID)
                && SharedPreference.readStringList(KEY_BLOCKED).contains(authorNetworkID);
    }

    /**
     * Only the device list is emptied; nothing goes to the server and the kept comments are not
     * filtered again.
     */
    public void clearBlockedUsersList() {
        SharedPreference.writeStringList(KEY_BLOCKED, new ArrayList<String>());
    }

    // ---------------------------------------------------------------------------------------
    // Kept comments and metadata

    public CommentMetadata getMetadata(int type, long commentId) {
        // Both the type and the comment id are needed; null when no vote or report exists for
        // them.
        synchronized (metadatas) {
            LongSparseArray<CommentMetadata> ofType = metadatas.get(type);
            return ofType == null ? null : ofType.get(commentId);
        }
    }

    /**
     * The inner map for a type is made on first use.
     */
    private void putMetadata(int type, CommentMetadata metadata) {
        synchronized (metadatas) {
            LongSparseArray<CommentMetadata> ofType = metadatas.get(type);
            if (ofType == null) {
                ofType = new LongSparseArray<>();
                metadatas.put(type, ofType);
            }
            ofType.put(metadata.getCommentId(), metadata);
        }
    }

    private void removeMetadata(int type, long commentId) {
        synchronized (metadatas) {
            LongSparseArray<CommentMetadata> ofType = metadatas.get(type);
            if (ofType != null) {
                ofType.remove(commentId);
            }
        }
    }

    /**
     * A null list is ignored; otherwise the cluster's kept comments are replaced whole.
     */
    public void addClusterComments(ClusterComments comments) {
        if (comments == null) {
            return;
        }
        synchronized (clusterComments) {
            clusterComments.put(comments.getClusterId(), comments);
        }
    }

    /**
     * Filters the kept comments again, after a block or a report.
     */
    private void refilterStoredComments() {
        // This manager is passed to each list's filter; article lists are filtered as type 0, each
        // soapbox list by the type it is kept under.
        synchronized (clusterComments) {
            for (int i = 0; i < clusterComments.size(); i++) {
                clusterComments.valueAt(i).filter(this, Comment.TYPE_ARTICLE);
            }
        }
        synchronized (soapboxComments) {
            for (int i = 0; i < soapboxComments.size(); i++) {
                LongSparseArray<SoapboxComments> ofType = soapboxComments.valueAt(i);
                for (int j = 0; j < ofType.size(); j++) {
                    // keyAt(i) is the comment type of the outer entry, the same type the list was
                    // stored with.
                    ofType.valueAt(j).filter(this, soapboxComments.keyAt(i));
                }
            }
        }
    }

    public ClusterComments getClusterComments(long clusterId) {
        synchronized (clusterComments) {
            return clusterComments.get(clusterId);
        }
    }

    public void addSoapboxComments(SoapboxComments comments, long id, int type) {
        synchronized (soapboxComments) {
            LongSparseArray<SoapboxComments> ofType = soapboxComments.get(type);
            if (ofType == null) {
                ofType = new LongSparseArray<>();
                soapboxComments.put(type, ofType);
            }
            ofType.put(id, comments);
        }
    }

    /**
     * Searches every type, in ascending key order, and returns the first list kept under this
     * entry id.
     */
    public SoapboxComments getSoapboxComments(long id) {
        synchronized (soapboxComments) {
            for (int i = 0; i < soapboxComments.size(); i++) {
                SoapboxComments comments = soapboxComments.valueAt(i).get(id);
                if (comments != null) {
                    return comments;
                }
            }
        }
        return null;
    }

    /**
     * The shown comments kept for an article's cluster (type 0) or a soapbox entry.
     */
    private List<Comment> getStoredComments(int type, long id) {
        // Type 0 is the article case, looked up by cluster id; any other type by entry id.
        if (type == Comment.TYPE_ARTICLE) {
            ClusterComments comments = getClusterComments(id);
            return comments == null ? null : comments.getAllCommentsFiltered();
        }
        synchronized (soapboxComments) {
            LongSparseArray<SoapboxComments> ofType = soapboxComments.get(type);
            SoapboxComments comments = ofType == null ? null : ofType.get(id);
            return comments == null ? null : comments.getAllCommentsFiltered();
        }
    }

    /**
     * True when fewer comments are shown for the cluster (type 0) or entry than it has, because
     * some were filtered out.
     */
    public boolean hasAnyFilteredComments(int type, long id, int commentsCount) {
        // E.g. 12 comments on the cluster and 10 shown gives true; nothing kept gives false.
        List<Comment> shown = getStoredComments(type, id);
        return shown != null && shown.size() < commentsCount;
    }

    // ---------------------------------------------------------------------------------------
    // Latest comments of the feed clusters

    /**
     * Fetches and keeps the latest comment of the clusters showing these items. It blocks, so the
     * feed task calls it off the main thread before it shows the clusters.
     */
    public void fetchLatestComments(long[] itemIds) {
        // Nothing to ask for, or comments turned off: no request is made.
        if (itemIds == null || itemIds.length == 0 || !isEnabled()) {
            return;
        }
        // The ids are joined with commas, so {11, 12, 13} becomes "11,12,13" in the URL.
        StringBuilder ids = new StringBuilder();
        for (long itemId : itemIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(itemId);
        }
        // null, as no cluster's entry is to be cleared before the answer is stored.
        keepLatestComments(client.getDataFromServer(String.format(URL_LATEST_COMMENTS, ids)), null);
    }

    /**
     * Fetches the comments and the latest comment of an article's cluster again after a comment
     * there was posted or deleted, so the count, the kept comments and the feed card follow; a
     * cluster left without comments has no latest one. It blocks, so it runs off the main thread.
     */
    private void refreshArticleComments(long clusterId, long itemId) {
        // An answer without "comments" leaves the kept comments as they were.
        JsonObject json = parseObject(client.getDataFromServer(String.format(URL_ARTICLE_COMMENTS, itemId)));
        if (json != null && json.has("comments")) {
            ClusterComments comments = new Gson().fromJson(json, ClusterComments.class);
            comments.filter(this, Comment.TYPE_ARTICLE);
            addClusterComments(comments);
        }
        // The cluster's entry is cleared before the answer is stored, so a cluster with no
        // comments left loses its latest comment.
        keepLatestComments(client.getDataFromServer(String.format(URL_LATEST_COMMENTS, String.valueOf(itemId))), clusterId);
    }

    /**
     * Stores each latest comment by its cluster id; clearedClusterId, when given, is removed
     * first.
     */
    private void keepLatestComments(String body, Long clearedClusterId) {
        JsonObject json = parseObject(body);
        // An unreadable or missing answer changes nothing, so the old entries, including a cluster
        // to be cleared, stay.
        if (json == null || !json.has("latestComments") || !json.get("latestComments").isJsonArray()) {
            LOGW(TAG, "No latest comments in " + body);
            return;
        }
        Gson gson = new Gson();
        JsonArray array = json.getAsJsonArray("latestComments");
        // Removal and the new entries happen under one lock, so a reader never sees the cluster
        // between the two.
        synchronized (latestComments) {
            if (clearedClusterId != null) {
                latestComments.remove(clearedClusterId);
            }
            for (JsonElement element : array) {
                LatestComment latestComment = gson.fromJson(element, LatestComment.class);
                // A later entry for the same cluster replaces an earlier one.
                latestComments.put(latestComment.getClusterId(), latestComment);
            }
        }
    }

    /**
     * The kept object itself is returned, so changes made to it, as delete makes to its count,
     * show in every holder.
     */
    public LatestComment getLatestComment(long clusterId) {
        synchronized (latestComments) {
            return latestComments.get(clusterId);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private boolean assertLogin() {
        // The login is checked before the terms, so only one error reaches the listeners.
        if (!isLoggedIn()) {
            dispatchOnError(ERROR_NOT_LOGGED_IN);
            return false;
        }
        if (!isTOSAccepted()) {
            dispatchOnError(ERROR_TOS_NOT_ACCEPTED);
            return false;
        }
        return true;
    }

    /**
     * Gives null for an empty body, an answer that is not a JSON object (e.g. an array) or one
     * that does not parse, so callers need a single null check.
     */
    private static JsonObject parseObject(String body) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            LOGE(TAG, "Couldn't parse server answer");
            return null;
        }
    }

    private static boolean isSuccess(JsonObject json) {
        return getBoolean(json, "success");
    }

    /**
     * A missing, null or non-primitive value counts as false.
     */
    private static boolean getBoolean(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }

    /**
     * Maps the server's error to its code and tells the listeners.
     */
    private void checkError(String body, Object... extras) {
        // A missing or null "error" becomes "", which falls through to error 5.
        JsonObject json = parseObject(body);
        String error = json != null && json.has("error") && !json.get("error").isJsonNull()
                ? json.get("error").getAsString() : "";
        LOGW(TAG, String.format("Error from server => %s", error));
        // A ban end wins over any error text, and the ban end is its only parameter, not the
        // extras.
        if (json != null && json.has("banEnd")) {
            dispatchOnError(ERROR_BANNED, json.get("banEnd").getAsLong());
        } else if (error.endsWith("contains bad words")) {
            dispatchOnError(ERROR_BAD_WORDS, extras);
        } else if (error.startsWith("Too many logins")) {
            dispatchOnError(ERROR_FREQUENT_LOGIN, extras);
        } else if (error.startsWith("Display name already in use")) {
            dispatchOnError(ERROR_NICKNAME_IN_USE, extras);
        } else if (error.startsWith("Not logged in")) {
            dispatchOnError(ERROR_NOT_LOGGED_IN, extras);
        } else {
            dispatchOnError(ERROR_TRY_AGAIN_LATER, extras);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Listeners

    public void addListener(CommentsListener listener) {
        // Null is ignored and a listener already added is not added twice.
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(CommentsListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * One listener call, so every dispatchOn method shares the same posting and copying in
     * dispatch.
     */
    private interface Dispatch {
        void to(CommentsListener listener);
    }

    private void dispatch(final Dispatch dispatch) {
        // The call is posted to the main thread, so listeners can touch views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<CommentsListener> copy;
                synchronized (listeners) {
                    // The copy lets listeners add or remove listeners during the callback without
                    // breaking the loop.
                    copy = new ArrayList<>(listeners);
                }
                for (CommentsListener listener : copy) {
                    synchronized (listeners) {
                        // A listener removed by an earlier one in the same round is skipped.
                        if (!listeners.contains(listener)) {
                            continue;
                        }
                    }
                    dispatch.to(listener);
                }
            }
        });
    }

    private void dispatchOnLogin(final boolean newUser, final boolean userLogin,
                                 final ArrayList<LoginIdentity> identities) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onLogin(newUser, userLogin, identities);
            }
        });
    }

    /**
     * params go to onError as given, e.g. the ban end for code 2 or the nickname for code 7.
     */
    private void dispatchOnError(final int errorCode, final Object... params) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onError(errorCode, params);
            }
        });
    }

    private void dispatchOnDisplayNameChanged(final String nickname) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onDisplayNameChanged(nickname);
            }
        });
    }

    private void dispatchOnLoginIdentityChosen(final LoginIdentity identity, final boolean isNewAnonymous) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onLoginIdentityChosen(identity, isNewAnonymous);
            }
        });
    }

    private void dispatchOnMigrate(final SocialNetwork social) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onMigrate(social);
            }
        });
    }

    private void dispatchOnPosted(final Comment comment, final int position, final long relatedItemID) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onPosted(comment, position, relatedItemID);
            }
        });
    }

    private void dispatchOnReplied(final Comment comment, final int position, final long relatedItemID) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onReplied(comment, position, relatedItemID);
            }
        });
    }

    private void dispatchOnVoted(final Comment comment, final boolean success, final long relatedItemID) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onVoted(comment, success, relatedItemID);
            }
        });
    }

    private void dispatchOnReported(final Comment comment, final long relatedItemID) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onReported(comment, relatedItemID);
            }
        });
    }

    private void dispatchOnUserBlocked(final String networkId) {
        dispatch(new Dispatch() {
            @Override
            public void to(CommentsListener listener) {
                listener.onUserBlocked(networkId);
            }
        });
    }
}
