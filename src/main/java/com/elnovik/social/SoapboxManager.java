/*
 * Sends user posts and polls to a content server and tracks what the user has done with them. Each
 * action builds a JSON body, sends it asynchronously through HTTPSConnection, and parses the reply
 * with Gson. The outcome reaches registered SoapboxListener objects through runnables posted to
 * the main thread. Per-entry local state (vote direction, report flag, poll read token, voted
 * option) lives in an in-memory LongSparseArray loaded once from SoapboxDBAdapter and written back
 * with updateOrInsert. Endpoint strings are static and rebuilt from the current locale's content
 * host by updateURLs, which the constructor calls. castPollVote, vote, delete and report keep a
 * retry Runnable when login is missing, and executePendingRetries runs it later.
 */
package com.elnovik.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.collection.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.SoapboxDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.PollResult;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.tasks.GetPollResultsTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.viewadapters.v2.SoapboxActionListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.elnovik.utilities.LogUtils.LOGE;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGV;
import static com.elnovik.utilities.LogUtils.LOGW;

public class SoapboxManager {

    public static final String TAG = SoapboxManager.class.getName();

    /**
     * Codes passed as the first argument of SoapboxListener.onError. checkError maps server error
     * text onto 101, 102, 103 and 105. The other codes come from local checks. Listeners can also
     * receive the literal 1 from assertLogin when the terms-of-service flag is not set.
     */
    public static final int ERROR_CANNOT_VOTE_SELF_POST = 100;
    public static final int ERROR_CANNOT_VOTE_TWICE = 101;
    public static final int ERROR_POLL_STILL_OPEN = 102;
    public static final int ERROR_BAD_WORDS = 103;
    public static final int ERROR_NO_CONNECTION = 104;
    public static final int ERROR_UNKNOWN = 105;
    public static final int ERROR_NOT_LOGGED_IN = 106;

    /**
     * Lazily created by getInstance, so the context passed on the first call decides which
     * application context is kept.
     */
    private static SoapboxManager instance;
    /**
     * Filled on the first isSupported call and reused afterwards.
     */
    private static ArrayList<String> supportedLanguages;

    /**
     * Computed at class load from whatever locale is current then; updateURLs recomputes both base
     * strings and all endpoints.
     */
    private static String URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
    /**
     * Only the scheme text is swapped, so a host that already starts with https is left as it is.
     */
    private static String URL_BASE_HTTPS =
            LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http:", "https:");

    /**
     * The %1$s placeholder takes a string argument. These two public strings are also reassigned
     * by updateURLs.
     */
    public static String URL_GET_USER_GENERATED_CONTENT = URL_BASE + "api2/%1$s/get_user_generated_content.json";
    public static String URL_GET_USER_GENERATED_CONTENT_UP = URL_BASE + "api/%1$s/get_user_generated_content.json";
    /**
     * These stay null until updateURLs runs, which the constructor guarantees before any instance
     * method can use them. Write endpoints use the HTTPS base, and read endpoints use the plain
     * base.
     */
    private static String URL_CREATE_POST;
    private static String URL_CREATE_POLL;
    private static String URL_POLL_UPVOTE;
    private static String URL_POST_UPVOTE;
    private static String URL_POLL_DOWNVOTE;
    private static String URL_POST_DOWNVOTE;
    private static String URL_POLL_REPORT;
    private static String URL_POST_REPORT;
    private static String URL_CAST_POLL_VOTE;
    private static String URL_GET_POST;
    public static String URL_GET_POLL_RESULTS;
    public static String URL_GET_POLL_RESULTS_WITH_TOKEN;
    public static String URL_POLL_DELETE;
    public static String URL_POST_DELETE;
    public static String URL_POST_EDIT;

    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * Activity alive.
     */
    private final Context context;
    private final CommentsManager commentsMgr;
    private final HTTPSConnection client;
    /**
     * Keyed by entry id. Vote, cast and report mutate it at once, while the database copy is
     * written at separate points in each flow.
     */
    private final LongSparseArray<SoapboxMetadata> metadatas;
    /**
     * Only changed and iterated inside runnables posted to the main handler, and each access is
     * also synchronized on the list.
     */
    private final List<SoapboxListener> listeners;
    /**
     * Bound to the main looper so OkHttp callback threads never call listeners directly.
     */
    private final Handler handler;
    /**
     * delete adds ids here when the request is sent, before any server answer. Nothing in this
     * class removes them, so isDeleted stays true for the life of the singleton.
     */
    private final ArrayList<Long> deletedIds;
    /**
     * Holds at most one deferred action; a later login failure in another method replaces an
     * earlier one.
     */
    private Runnable retryRunnable;

    /**
     * Concrete class with empty hooks, so a subclass overrides only the events it cares about.
     * Every hook is called on the main thread.
     */
    public static class SoapboxListener {
        public void onPollVoted(SoapboxEntry entry, boolean voted) {

        }

        public void onSoapboxEntryCreated(SoapboxEntry entry) {

        }

        public void onPollResultReceived(SoapboxEntry entry) {

        }

        /**
         * extras may be empty, may hold the affected entry, or, for ERROR_CANNOT_VOTE_TWICE from
         * castPollVote, may hold the poll entry and its PollResult.
         */
        public void onError(int code, Object... extras) {

        }

        public void onEntryDeleted(SoapboxEntry entry) {

        }

        public void onPostEdited(SoapboxEntry entry) {

        }
    }

    /**
     * The application context is taken first so that CommentsManager, HTTPSConnection and the
     * database adapter all receive it. updateURLs runs last so the private endpoint fields are set
     * before any request.
     */
    public SoapboxManager(Context context) {
        this.context = context.getApplicationContext();
        commentsMgr = CommentsManager.getInstance(this.context);
        client = new HTTPSConnection(this.context);
        metadatas = SoapboxDBAdapter.getInstance(this.context).getAll();
        listeners = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        deletedIds = new ArrayList<>();
        updateURLs();
    }

    public static SoapboxManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoapboxManager(context);
        }
        return instance;
    }

    /**
     * Call this after the locale changes so every format string points at the new host. Because
     * the fields are static, this affects every user of these constants.
     */
    public static void updateURLs() {
        URL_BASE = LocaleManager.getInstance().getCurrentLocale().getContentHost();
        URL_BASE_HTTPS =
                LocaleManager.getInstance().getCurrentLocale().getContentHost().replace("http:", "https:");

        URL_GET_USER_GENERATED_CONTENT =
                URL_BASE + "api2/%1$s/get_user_generated_content.json";
        URL_GET_USER_GENERATED_CONTENT_UP = URL_BASE + "api/%1$s/get_user_generated_content.json";
        URL_CREATE_POST = URL_BASE_HTTPS + "api/%1$s/create_post.json";
        URL_CREATE_POLL = URL_BASE_HTTPS + "api/%1$s/create_poll.json";
        URL_POLL_UPVOTE = URL_BASE_HTTPS + "api/poll_up_vote/%1$d.json";
        URL_POST_UPVOTE = URL_BASE_HTTPS + "api/post_up_vote/%1$d.json";
        URL_POLL_DOWNVOTE = URL_BASE_HTTPS + "api/poll_down_vote/%1$d.json ";
        URL_POST_DOWNVOTE = URL_BASE_HTTPS + "api/post_down_vote/%1$d.json ";
        URL_POLL_REPORT = URL_BASE_HTTPS + "api/poll_report_abuse/%1$d.json";
        URL_POST_REPORT = URL_BASE_HTTPS + "api/post_report_abuse/%1$d.json";
        URL_CAST_POLL_VOTE = URL_BASE_HTTPS + "api/cast_poll_vote.json";
        URL_GET_POST = URL_BASE + "api/get_post/%1$d.json";
        URL_GET_POLL_RESULTS = URL_BASE + "api/get_poll_results/%1$d.json";
        URL_GET_POLL_RESULTS_WITH_TOKEN =
                URL_BASE + "api/get_poll_results/%1$d.json?readToken=%2$s";
        URL_POLL_DELETE = URL_BASE_HTTPS + "api/delete_poll/%1$d.json";
        URL_POST_DELETE = URL_BASE_HTTPS + "api/delete_post/%1$d.json";
        URL_POST_EDIT = URL_BASE_HTTPS + "api/edit_post/%1$d.json";
    }

    /**
     * No connection check is made here, so offline failures arrive through onFailure as
     * ERROR_UNKNOWN. The body has the shape {"poll":{title, expirationDate, options},
     * "author":{...}}, and the mailbox name is appended as a URL parameter.
     */
    public void createPoll(final String title, List<String> options, long expirationInMillis, String mailboxName) {
        if (!assertLogin()) {
            return;
        }

        AnalyticsManager.log("User posted",
                EventParameter.from("Type", "Poll"),
                EventParameter.from("Options count", options.size()),
                EventParameter.from("Duration", expirationInMillis));

        JsonObject container = new JsonObject();
        JsonObject pollObject = new JsonObject();
        JsonObject authorObject = CommentsManager.getBaseJsonObject();

        JsonArray optionArray = new JsonArray();
        for (String option : options) {
            optionArray.add(option);
        }

        pollObject.addProperty("title", title);
        // TimeUnit truncates, so 86400000 ms becomes 86400 s and 1500 ms becomes 1 s. The server
        // and the local entry both get seconds.
        long expirationInSeconds = TimeUnit.MILLISECONDS.toSeconds(expirationInMillis);
        pollObject.addProperty("expirationDate", expirationInSeconds);
        pollObject.add("options", optionArray);
        container.add("poll", pollObject);
        container.add("author", authorObject);

        String locale =  LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        // The locale's subsystem string fills the %1$s slot of the create_poll path.
        String createPollUrl = String.format(URL_CREATE_POLL, locale);
        createPollUrl = CommonUtilities.addURLParameter(createPollUrl, "mailbox", mailboxName);
        client.postDataAsync(createPollUrl, container.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't create poll");
                dispatchOnError(ERROR_UNKNOWN);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // An OkHttp response body can be read only once, so the string is kept and
                    // reused for logging and checkError.
                    String body = response.body().string();
                    try {
                        JsonObject json = (new JsonParser()).parse(body).getAsJsonObject();
                        // A reply with success false goes to checkError, which turns the server's
                        // error text into an error code for listeners.
                        if (json.get("success").getAsBoolean()) {
                            LOGI(TAG, "Create poll successfully " + body);
                            long pollID = json.get("pollID").getAsLong();
                            SoapboxEntry entry = new SoapboxEntry();
                            entry.pollID = pollID;
                            entry.title = title;
                            entry.displayName = CommentsManager.getCurrentDisplayName();
                            // postTime and updateTime are device-clock milliseconds, while
                            // expirationDate stays in seconds as sent.
                            entry.updateTime = System.currentTimeMillis();
                            entry.postTime = System.currentTimeMillis();
                            // Precondition: the caller's list must be an ArrayList at run time, or
                            // this cast throws ClassCastException inside the callback.
                            entry.options = (ArrayList<String>) options;
                            entry.expirationDate = expirationInSeconds;
                            entry.authorNetwork = CommentsManager.getNetworkName();
                            entry.authorNetworkID = CommentsManager.getUserName();
                            // The server's reply supplies only the new id. The other fields are
                            // filled from the request and the current user, so listeners can show
                            // the poll without fetching it.
                            dispatchOnEntryCreated(entry);
                        } else {
                            checkError(body);
                        }
                    } catch (JsonSyntaxException e) {
                        dispatchOnError(ERROR_UNKNOWN);
                        e.printStackTrace();
                    }

                } else {
                    dispatchOnError(ERROR_UNKNOWN);
                }
            }
        });
    }

    /**
     * This follows the same flow as createPoll, with a body of {"post":{title, body},
     * "author":{...}}. There is no connection check, and success dispatches onSoapboxEntryCreated
     * with a locally built entry.
     */
    public void createPost(final String title, final String content, String mailboxName) {
        if (!assertLogin()) {
            return;
        }

        AnalyticsManager.log("User posted",
                EventParameter.from("Type", "Post"));

        JsonObject container = new JsonObject();
        JsonObject bodyObject = new JsonObject();
        JsonObject authorObject = CommentsManager.getBaseJsonObject();

        bodyObject.addProperty("title", title);
        bodyObject.addProperty("body", content);

        container.add("post", bodyObject);
        container.add("author", authorObject);
        String locale = LocaleManager.getInstance().getCurrentLocale().getSubsystem();
        String createPostUrl = String.format(URL_CREATE_POST, locale);
        createPostUrl = CommonUtilities.addURLParameter(createPostUrl, "mailbox", mailboxName);
        client.postDataAsync(createPostUrl, container.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't create post");
                dispatchOnError(ERROR_UNKNOWN);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    try {
                        JsonObject json = (new JsonParser()).parse(body).getAsJsonObject();
                        if (json.get("success").getAsBoolean()) {
                            LOGI(TAG, "Create post successfully " + body);
                            long postID = json.get("postID").getAsLong();
                            SoapboxEntry entry = new SoapboxEntry();
                            entry.postID = postID;
                            entry.title = title;
                            // The local entry uses the full content as its preview text, because
                            // the server reply carries only postID.
                            entry.previewText = content;
                            entry.displayName = CommentsManager.getCurrentDisplayName();
                            entry.updateTime = System.currentTimeMillis();
                            entry.postTime = System.currentTimeMillis();
                            entry.authorNetwork = CommentsManager.getNetworkName();
                            entry.authorNetworkID = CommentsManager.getUserName();
                            dispatchOnEntryCreated(entry);
                        } else {
                            checkError(body);
                        }
                    } catch (JsonSyntaxException e) {
                        dispatchOnError(ERROR_UNKNOWN);
                        e.printStackTrace();
                    }

                } else {
                    dispatchOnError(ERROR_UNKNOWN);
                }
            }
        });
    }

    /**
     * The plain results URL is used once the poll has expired, even if a token is stored. Before
     * expiry, the token URL is used, and only when metadata holds a non-empty readToken. For
     * example, an open poll with token "t" requests get_poll_results/<id>.json?readToken=t. When
     * neither condition holds, the method only logs, and no listener is called.
     */
    public void getPollResult(final SoapboxEntry entry) {
        SoapboxMetadata meta = metadatas.get(entry.getId());
        boolean isExpired = entry.isPollExpired();
        // Only allowed to use getPollResult api after expiry or user has casted vote and has the
        // key
        if (isExpired || (meta != null && !TextUtils.isEmpty(meta.readToken))) {
            // The id is formatted with %1$d, which needs an integral value such as the long that
            // getId returns.
            String pollResultUrl = isExpired ? String.format(URL_GET_POLL_RESULTS, entry.getId()) :
                    String.format(URL_GET_POLL_RESULTS_WITH_TOKEN, entry.getId(), meta.readToken);
            client.getDataAsync(pollResultUrl, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is only logged here; unlike the other requests, it does
                    // not dispatch onError.
                    LOGE(TAG, "Couldn't get poll results");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        try {
                            String body = response.body().string();
                            LOGV(TAG, "Poll results body " + body);
                            GetPollResultsTask.PollResultResponse pollResultResponse =
                                    parsePollResultsResponse(body);
                            // On success the caller's entry object is mutated in place by setFrom
                            // before dispatch. Otherwise checkError receives the entry as an
                            // extra, so, for example, "Poll is still open for votes" reaches
                            // listeners as ERROR_POLL_STILL_OPEN together with that entry.
                            if (pollResultResponse != null && pollResultResponse.success) {
                                LOGI(TAG, "dispatching onPollResultsReceived");
                                entry.setFrom(pollResultResponse);
                                dispatchOnPollResultReceived(entry);
                            } else {
                                checkError(body, entry);
                            }
                        } catch (Exception e) {
                            // Any exception here, including a body read failure, is only logged,
                            // and listeners get no callback.
                            LOGE(TAG, "Error parsing server vote response");
                        }
                    } else {
                        dispatchOnError(ERROR_UNKNOWN);
                    }
                }
            });
        } else {
            LOGI(TAG, "Must have valid readToken for using get_poll_results api");
        }
    }

    /**
     * A false return means no request was sent: login missing (a retry is stored), no network, or
     * a vote already recorded locally. A true return only means the request left, not that the
     * server accepted it. The chosen option and read token are stored later by updateMetadata from
     * the response.
     */
    public boolean castPollVote(final SoapboxEntry pollEntry, final String option) {
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, String.format("Retrying castPollVote for poll %d with option %s", pollEntry.getId(), option));
                    castPollVote(pollEntry, option);
                }
            };
            return false;
        }

        if (!assertConnection()) {
            return false;
        }
        SoapboxMetadata meta = metadatas.get(pollEntry.getId());
        if (meta != null && meta.userCastedPollVote()) {
            return false;
        }
        if (meta == null) {
            meta = new SoapboxMetadata(pollEntry.getId(), SoapboxEntry.TYPE_POLL);
        }
        // The metadata is put into the map before sending, so updateMetadata finds this same
        // object when the response arrives.
        metadatas.put(pollEntry.getId(), meta);
        AnalyticsManager.log("User voted in a poll");
        // Do actual cast
        JsonObject container = new JsonObject();
        JsonObject authorContainer = CommentsManager.getBaseJsonObject();
        JsonObject voteContainer = new JsonObject();
        // Body shape: {"voter":{...}, "vote":{"forPoll": id, "option": option}}.
        voteContainer.addProperty("forPoll", pollEntry.getId());
        voteContainer.addProperty("option", option);
        container.add("voter", authorContainer);
        container.add("vote", voteContainer);
        client.postDataAsync(URL_CAST_POLL_VOTE, container.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LOGE(TAG, "Couldn't cast vote for poll");
                dispatchOnError(ERROR_UNKNOWN);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String body = response.body().string();
                        LOGV(TAG, "pollResults body = " + body);
                        PollResult result = parseCastPollResponse(body);
                        // A null result, from an empty or malformed body, ends the callback
                        // without notifying listeners.
                        if (result != null) {
                            if (result.success) {
                                // The local total is bumped by one so the UI can show the new vote
                                // without a refetch; the result itself replaces pollResult.
                                pollEntry.totalVotes++;
                                updateMetadata(result);
                                pollEntry.pollResult = result;
                                dispatchOnPollResultReceived(pollEntry);
                            } else {
                                LOGI(TAG, "Error ->" + result.error);
                                // This compares exact text. A duplicate vote still stores the
                                // returned read token and option, which lets getPollResult use the
                                // token URL afterwards. Listeners then receive the entry and
                                // result as extras.
                                if ("Can't vote twice".equals(result.error)) {
                                    updateMetadata(result);
                                    pollEntry.pollResult = result;
                                    dispatchOnError(ERROR_CANNOT_VOTE_TWICE, pollEntry, result);
                                } else {
                                    dispatchOnError(ERROR_UNKNOWN);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGE(TAG, "Error parsing server vote response");
                    }
                } else {
                    dispatchOnError(ERROR_UNKNOWN);
                }
            }

            // Writes readToken and votedOption into the entry's metadata and persists them. After
            // this, userCastedPollVote and hasUserVotedOption see the vote across restarts.
            void updateMetadata(PollResult result) {
                SoapboxMetadata meta = metadatas.get(pollEntry.getId());
                if (meta == null) {
                    meta = new SoapboxMetadata(pollEntry.getId(), SoapboxEntry.TYPE_POLL);
                }
                meta.readToken = result.readToken;
                meta.votedOption = option;
                SoapboxDBAdapter.getInstance(context).updateOrInsert(meta);
            }
        });
        return true;
    }

    /**
     * Votes are applied optimistically: counts and metadata change before the request and are
     * rolled back by undo on any failure. A false return means nothing was sent: login missing
     * (retry stored), own entry, no network, or a repeat in the same direction.
     */
    public boolean vote(final SoapboxEntry entry, final boolean upvote) {
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying vote");
                    vote(entry, upvote);
                }
            };
            return false;
        }
        // Uses the any-network check, so an author signed in through another network still cannot
        // vote on their own entry.
        if (CommentsManager.isCurrentUser(entry.authorNetworkID)) {
            dispatchOnError(ERROR_CANNOT_VOTE_SELF_POST);
            return false;
        }
        if (!assertConnection()) {
            return false;
        }
        boolean shouldVote = true;
        SoapboxMetadata meta = metadatas.get(entry.getId());
        // You cannot either up-vote or down-vote twice
        if (meta != null) {
            if (meta.isUpVoted() && upvote) {
                shouldVote = false;
            } else if (meta.isDownVoted() && !upvote) {
                shouldVote = false;
            }
        }
        if (shouldVote) {

            final int oldUpVotes = entry.upVotes;
            final int oldDownVotes = entry.downVotes;
            // The snapshot is taken before any mutation so undo can restore the exact prior state,
            // both in the map and in the database.
            final SoapboxMetadata copyMetadata = new SoapboxMetadata(meta);
            final int newStatus = upvote
                    ? SoapboxMetadata.STATUS_UPVOTED
                    : SoapboxMetadata.STATUS_DOWNVOTED;
            // A brand-new metadata object starts with the target status, and upVote or downVote is
            // still applied to it below.
            if (meta == null) {
                meta = new SoapboxMetadata(entry.getId(),
                        newStatus, SoapboxMetadata.typeOf(entry));
            } else if (meta.isUpVoted() && !upvote) {
                entry.upVotes--;
            } else if (meta.isDownVoted() && upvote) {
                entry.downVotes--;
            }
            final SoapboxMetadata finalMetadata = meta;

            metadatas.put(entry.getId(), finalMetadata);
            if (upvote) {
                finalMetadata.upVote();
                entry.upVotes++;
            } else {
                finalMetadata.downVote();
                entry.downVotes++;
            }
            AnalyticsManager.log(
                    String.format("User %s a post", upvote ? "upvoted" : "downvoted"),
                    EventParameter.from("Type", entry.isPoll() ? "Poll" : "Post"));
            //Do actual voting
            final JsonObject container = CommentsManager.getBaseJsonObject();
            // The endpoint is picked by entry type (poll or post) and direction, and the id fills
            // %1$d.
            String voteUrl = String.format(
                    entry.isPoll() ? (upvote ? URL_POLL_UPVOTE : URL_POLL_DOWNVOTE)
                            : (upvote ? URL_POST_UPVOTE : URL_POST_DOWNVOTE),
                    entry.getId());

            client.postDataAsync(voteUrl, container.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LOGE(TAG, "Couldn't create post");
                    e.printStackTrace();
                    // Counts are restored before the error is posted, so listeners read the
                    // original values.
                    undo();
                    dispatchOnError(ERROR_UNKNOWN, entry);
                }

                // Restores the snapshot counts and metadata and writes the snapshot to the
                // database, overwriting any optimistic state.
                private void undo() {
                    entry.upVotes = oldUpVotes;
                    entry.downVotes = oldDownVotes;
                    metadatas.put(entry.getId(), copyMetadata);
                    SoapboxDBAdapter.getInstance(context).updateOrInsert(copyMetadata);
                }


                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        LOGI(TAG, "Voted soapbox entry successfully");
                        String body = response.body().string();
                        // On success updateVoteResponse replaces the optimistic counts with the
                        // server's totals before listeners are told.
                        if (updateVoteResponse(body, entry)) {
                            SoapboxDBAdapter.getInstance(context).updateOrInsert(finalMetadata);
                            dispatchOnPollVoted(entry, upvote);
                        } else {
                            LOGE(TAG, "Cant vote soapbox entry");
                            // On a refused vote, the error carries the entry as an extra and the
                            // optimistic changes are rolled back.
                            checkError(body, entry);
                            undo();
                        }
                    } else {
                        undo();
                        dispatchOnError(ERROR_UNKNOWN, entry);
                    }
                }
            });
        }
        return shouldVote;
    }

    /**
     * This delegates to CommentsManager using the entry's author id, id, comment type and display
     * name. It returns false without calling anything when the entry or its author id is missing.
     */
    public boolean block(SoapboxEntry entry) {
        if (entry != null && !TextUtils.isEmpty(entry.authorNetworkID)) {
            return commentsMgr.blockUser(entry.authorNetworkID, entry.getId(), entry.getCommentType(), entry.displayName);
        }
        return false;
    }

    /**
     * No retry is stored here, unlike vote and delete. The request is made only for the owner of a
     * post, never for a poll, and only with a connection. On success the passed entry's title,
     * previewText and body are overwritten before onPostEdited is dispatched.
     */
    public boolean editPost(final SoapboxEntry entry, final String title, final String content) {
        if (!assertLogin()) {
            return false;
        }
        if (!isEntryOwner(entry)) {
            LOGW(TAG, "Called edit while without ownership of the post");
            return false;
        }
        if (entry.isPoll()) {
            LOGW(TAG, "Called edit post with a poll :|");
            return false;
        }
        if (!assertConnection()) {
            return false;
        }
        JsonObject container = new JsonObject();
        JsonObject bodyObject = new JsonObject();
        JsonObject authorObject = CommentsManager.getBaseJsonObject();

        bodyObject.addProperty("title", title);
        bodyObject.addProperty("body", content);

        container.add("post", bodyObject);
        container.add("author", authorObject);

        String editPostUrl = String.format(URL_POST_EDIT, entry.getId());
        client.postDataAsync(editPostUrl, container.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LOGI(TAG, "Error report " + e.getMessage());
                dispatchOnError(ERROR_UNKNOWN);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    JsonElement je = (new JsonParser()).parse(body);
                    // The reply must contain a boolean "success". On false, its "error" string is
                    // logged, and checkError parses the body again to pick the listener code.
                    boolean success = je.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
                    if (success) {
                        entry.title = title;
                        entry.previewText = content;
                        entry.body = content;
                        dispatchOnPostEdited(entry);
                        LOGI(TAG, "Edited successfully");
                    } else {
                        String errorMsg = je.getAsJsonObject().getAsJsonPrimitive("error").getAsString();
                        LOGE(TAG, errorMsg);
                        checkError(body);
                    }
                } else {
                    dispatchOnError(ERROR_UNKNOWN);
                }
            }
        });
        return true;
    }

    public boolean delete(final SoapboxEntry entry) {
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying delete");
                    delete(entry);
                }
            };
            return false;
        }
        if (!isEntryOwner(entry)) {
            LOGW(TAG, "Called delete while without ownership of the post");
            return false;
        }
        if (!assertConnection()) {
            return false;
        }
        JsonObject container = CommentsManager.getBaseJsonObject();
        String deleteUrl = String.format(entry.isPoll() ? URL_POLL_DELETE : URL_POST_DELETE,
                entry.getId());
        // The id is recorded before sending, so isDeleted reports true even if the request fails
        // or the server refuses.
        deletedIds.add(entry.getId());
        client.postDataAsync(deleteUrl, container.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LOGI(TAG, "Error report " + e.getMessage());
                dispatchOnError(ERROR_UNKNOWN);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only successful HTTP responses are examined; other status codes produce no
                // callback.
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    JsonElement je = (new JsonParser()).parse(body);
                    boolean success = je.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
                    if (success) {
                        dispatchOnEntryDeleted(entry);
                        LOGI(TAG, "Deleted soapbox entry");
                    } else {
                        String errorMsg = je.getAsJsonObject().getAsJsonPrimitive("error").getAsString();
                        LOGE(TAG, errorMsg);
                        checkError(body);
                    }
                }
            }
        });
        return true;
    }

    /**
     * The report flag is set and persisted locally before the request and is kept whatever the
     * server answers. Failures are only logged, and no listener callback comes from this flow.
     */
    public boolean report(final SoapboxEntry entry) {
        if (!assertLogin()) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    LOGI(TAG, "Retrying delete");
                    report(entry);
                }
            };
            return false;
        }
        if (!assertConnection()) {
            return false;
        }
        SoapboxMetadata meta = metadatas.get(entry.getId());
        if (meta == null) {
            meta = new SoapboxMetadata(entry.getId(), SoapboxMetadata.typeOf(entry));
        }
        meta.report();
        metadatas.put(entry.getId(), meta);
        SoapboxDBAdapter.getInstance(context).updateOrInsert(meta);
        final JsonObject container = CommentsManager.getBaseJsonObject();
        String reportUrl = String.format(entry.isPoll() ? URL_POLL_REPORT : URL_POST_REPORT,
                entry.getId());
        // The reported author's display name and the reporter's display name are sent as analytics
        // parameters.
        String reportedUserName = entry.displayName;
        String reporterName = CommentsManager.getCurrentDisplayName();
        AnalyticsManager.log("User reported abuse for a post",
                EventParameter.from("Name", reportedUserName),
                EventParameter.from("By", reporterName));
        client.postDataAsync(reportUrl, container.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LOGI(TAG, "Error report " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    JsonElement je = (new JsonParser()).parse(body);
                    boolean success = je.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
                    LOGI(TAG, "Reported soapbox entry");
                    if (!success) {
                        String errorMsg = je.getAsJsonObject().getAsJsonPrimitive("error").getAsString();
                        LOGE(TAG, errorMsg);
                    }
                }
            }
        });
        return true;
    }

    /**
     * The reply's "error" string is mapped as follows: text starting with "Poll is still open for
     * votes" gives 102, three exact bad-word messages give 103, text containing "duplicate key
     * value" gives 101, and any other non-empty text gives 105. Each mapped case dispatches
     * onError with the given extras. An empty string or a parse failure returns ERROR_UNKNOWN
     * without dispatching. Callers here ignore the return value.
     */
    private int checkError(String body, Object... extras) {
        try {
            String errorString = (new JsonParser()).parse(body).getAsJsonObject().getAsJsonPrimitive("error").getAsString();
            LOGW(TAG, String.format("Error from server => %s", errorString));
            if (!TextUtils.isEmpty(errorString)) {
                if (errorString.startsWith("Poll is still open for votes")) {
                    dispatchOnError(ERROR_POLL_STILL_OPEN, extras);
                    return ERROR_POLL_STILL_OPEN;
                } else {
                    if (errorString.equals("Title contains bad words")
                            || errorString.equals("One of the options contains bad words")
                            || errorString.equals("Body contains bad words")) {
                        dispatchOnError(ERROR_BAD_WORDS, extras);
                        return ERROR_BAD_WORDS;
                    } else if (errorString.contains("duplicate key value")) {
                        dispatchOnError(ERROR_CANNOT_VOTE_TWICE, extras);
                        return ERROR_CANNOT_VOTE_TWICE;
                    } else {
                        dispatchOnError(ERROR_UNKNOWN, extras);
                        return ERROR_UNKNOWN;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ERROR_UNKNOWN;
    }

    /**
     * Reads success, upVotes and downVotes. All three must be present even on failure, since a
     * missing one throws and yields false. For example,
     * {"success":true,"upVotes":12,"downVotes":3} sets the entry to 12 and 3 and returns true.
     */
    private boolean updateVoteResponse(String body, SoapboxEntry entry) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement je = parser.parse(body);
            boolean success = je.getAsJsonObject().getAsJsonPrimitive("success").getAsBoolean();
            int upVotes = je.getAsJsonObject().getAsJsonPrimitive("upVotes").getAsInt();
            int downVotes = je.getAsJsonObject().getAsJsonPrimitive("downVotes").getAsInt();
            if (success) {
                entry.upVotes = upVotes;
                entry.downVotes = downVotes;
            }
            return success;
        } catch (Exception e) {
            LOGE(TAG, "Error parsing server vote response");
            return false;
        }
    }

    /**
     * Both checks run, so a user who is logged out and has not accepted the terms triggers two
     * error callbacks. The result re-reads both flags rather than reusing the earlier answers.
     */
    private boolean assertLogin() {
        if (!CommentsManager.isLoggedIn()) {
            dispatchOnError(ERROR_NOT_LOGGED_IN);
        }
        if (!CommentsManager.isTOSAccepted()) {
            dispatchOnError(1);
        }
        return CommentsManager.isLoggedIn() && CommentsManager.isTOSAccepted();
    }

    /**
     * The range is (0, 7 days]: 604800000 ms passes, 604800001 fails, and 0 or negative values
     * fail.
     */
    public static boolean isValidPollLength(long milliseconds) {
        return milliseconds > 0 && milliseconds <= TimeUnit.DAYS.toMillis(7);
    }

    /**
     * Returns null for an empty string or malformed JSON. An empty result is handled by
     * castPollVote as "do nothing".
     */
    public PollResult parseCastPollResponse(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            Type type = new TypeToken<PollResult>() {
            }.getType();
            return new Gson().fromJson(jsonString, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public GetPollResultsTask.PollResultResponse parsePollResultsResponse(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            Type type = new TypeToken<GetPollResultsTask.PollResultResponse>() {
            }.getType();
            return new Gson().fromJson(jsonString, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Expects {"success":true,"post":{...}} and maps only the inner post object. success false, an
     * empty input or malformed JSON give null.
     */
    public SoapboxEntry parseGetPostResponse(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            JsonObject container = (new JsonParser()).parse(jsonString).getAsJsonObject();
            if (container.get("success").getAsBoolean()) {
                JsonObject post = container.getAsJsonObject("post");
                Type type = new TypeToken<SoapboxEntry>() {
                }.getType();
                return new Gson().fromJson(post, type);
            }
        } catch (JsonSyntaxException e) {
            // Do nothing
        }
        return null;
    }

    /**
     * Expects an object whose "result" member is an array of entries. A missing "result" makes
     * Gson return null, and any exception is printed and also gives null.
     */
    public List<SoapboxEntry> parseGetUserGeneratedContentResponseV2(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonObject container = parser.parse(jsonString).getAsJsonObject();
            JsonElement resultArray = container.get("result");
            Type type = new TypeToken<ArrayList<SoapboxEntry>>() {
            }.getType();
            Gson gson = new Gson();
            return gson.fromJson(resultArray, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects the whole body to be a bare JSON array of entries, in contrast to the V2 wrapper
     * object.
     */
    public List<SoapboxEntry> parseGetUserGeneratedContentResponse(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            Type type = new TypeToken<ArrayList<SoapboxEntry>>() {
            }.getType();
            return new Gson().fromJson(jsonString, type);
        } catch (Exception e) {
            // Do nothing
        }
        return null;
    }

    /**
     * Reads the "mailboxes" array of strings from a wrapper object, with the same null rules as
     * the V2 parser.
     */
    public List<String> parseMailboxes(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            JsonParser parser = new JsonParser();
            JsonObject container = parser.parse(jsonString).getAsJsonObject();
            JsonElement resultArray = container.get("mailboxes");
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            return gson.fromJson(resultArray, type);
        } catch (JsonSyntaxException e) {
            // Do nothing
        }
        return null;
    }

    public SoapboxMetadata getMetadata(long entryID) {
        return metadatas.get(entryID);
    }

    public boolean hasUserCastedVote(SoapboxEntry entry) {
        SoapboxMetadata metadata = metadatas.get(entry.getId());
        return metadata != null && metadata.userCastedPollVote();
    }

    /**
     * option must be non-null, since equals is called on it. The stored votedOption is written by
     * castPollVote's updateMetadata.
     */
    public boolean hasUserVotedOption(SoapboxEntry entry, String option) {
        SoapboxMetadata metadata = metadatas.get(entry.getId());
        return hasUserCastedVote(entry) && metadata != null && option.equals(metadata.votedOption);
    }

    /**
     * The add runs later on the main thread, so an event posted to the handler before this
     * runnable does not reach the new listener. Null is ignored, and adding the same listener
     * twice makes it receive each event twice.
     */
    public void addListener(final SoapboxListener listener) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    synchronized (listeners) {
                        listeners.add(listener);
                    }
                }
            }
        });
    }

    /**
     * Removes one occurrence, also deferred to the main thread, so events already queued before
     * this call still reach the listener.
     */
    public void removeListener(final SoapboxListener listener) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    synchronized (listeners) {
                        listeners.remove(listener);
                    }
                }
            }
        });
    }

    /**
     * All dispatch methods share this shape: post to the main thread, lock the list, and call each
     * non-null listener in insertion order.
     */
    private void dispatchOnPollVoted(final SoapboxEntry pollEntry, final boolean voted) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onPollVoted(pollEntry, voted);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnPollResultReceived(final SoapboxEntry pollEntry) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onPollResultReceived(pollEntry);
                        }
                    }
                }
            }
        });
    }


    private void dispatchOnEntryCreated(final SoapboxEntry entry) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onSoapboxEntryCreated(entry);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnError(final int errorCode, final Object... extras) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onError(errorCode, extras);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnEntryDeleted(final SoapboxEntry entry) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onEntryDeleted(entry);
                        }
                    }
                }
            }
        });
    }

    private void dispatchOnPostEdited(final SoapboxEntry entry) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onPostEdited(entry);
                        }
                    }
                }
            }
        });
    }

    /**
     * True only for a poll with no cached result where the user has voted locally or the poll has
     * expired. Posts and polls with a result give false.
     */
    public boolean shouldFetchPollResults(SoapboxEntry entry) {
        if (entry.isPoll()) {
            if (entry.pollResult == null) {
                return hasUserCastedVote(entry) || entry.isPollExpired();
            }
        }
        return false;
    }

    /**
     * The runnable is cleared after posting, so it runs at most once. If login is still missing,
     * the retried call stores a new retry.
     */
    public void executePendingRetries() {
        if (retryRunnable != null) {
            handler.post(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * container must hold the four action views, and one click listener routes each tap by view id
     * to the matching SoapboxActionListener method. Owners, matched on either check, see delete,
     * plus edit only for posts. Everyone else sees report and block instead.
     */
    public void updateBottomSheetVisibilities(LinearLayout container,
                                              SoapboxEntry entry,
                                              SoapboxActionListener listener) {
        View reportView = container.findViewById(R.id.action_report);
        View editView = container.findViewById(R.id.action_edit);
        View deleteView = container.findViewById(R.id.action_delete);
        View blockView = container.findViewById(R.id.action_block);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.action_report) {
                    listener.onEntryReportPressed(entry);
                } else if (id == R.id.action_delete) {
                    listener.onEntryDeletePressed(entry);
                } else if (id == R.id.action_edit) {
                    listener.onEntryEditPressed(entry);
                } else if (id == R.id.action_block) {
                    listener.onEntryBlockPressed(entry);
                }
            }
        };
        reportView.setOnClickListener(clickListener);
        deleteView.setOnClickListener(clickListener);
        editView.setOnClickListener(clickListener);
        blockView.setOnClickListener(clickListener);

        if (isEntryOwner(entry) || isEntryOwnerOfAnyNetwork(entry)) {
            deleteView.setVisibility(View.VISIBLE);
            if (entry.isPost()) {
                editView.setVisibility(View.VISIBLE);
            } else {
                editView.setVisibility(View.GONE);
            }
            reportView.setVisibility(View.GONE);
            blockView.setVisibility(View.GONE);
        } else {
            deleteView.setVisibility(View.GONE);
            editView.setVisibility(View.GONE);
            reportView.setVisibility(View.VISIBLE);
            blockView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isEntryOwner(SoapboxEntry entry) {
        // Compares the current network's user name with the author id, so getUserName must not
        // return null. An author signed in through a different network fails this check but may
        // pass isEntryOwnerOfAnyNetwork.
        return CommentsManager.getUserName().equals(entry.authorNetworkID);
    }

    public static boolean isEntryOwnerOfAnyNetwork(SoapboxEntry entry) {
        return CommentsManager.isCurrentUser(entry.authorNetworkID);
    }

    public boolean isReported(SoapboxEntry entry) {
        SoapboxMetadata metadata = getMetadata(entry.getId());
        return metadata != null && metadata.isReported();
    }

    public boolean isDeleted(SoapboxEntry entry) {
        // The id is boxed so contains matches by Long.equals against the stored values.
        return deletedIds.contains(Long.valueOf(entry.getId()));
    }

    /**
     * Sends ERROR_NO_CONNECTION to listeners and returns false when the device reports no network.
     */
    private boolean assertConnection() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            dispatchOnError(ERROR_NO_CONNECTION);
            return false;
        }
        return true;
    }

    /**
     * Composing needs a social-network login, or an anonymous login that has been linked to a
     * social account.
     */
    public static boolean isAllowedToCompose() {
        return CommentsManager.isLoggedInToSocialNetwork()
                || (CommentsManager.isLoggedInAnonymously() && CommentsManager.isAnonymousLinkedToSocial());
    }

    /**
     * The disabled flag overrides everything. Without multi-language support the answer is always
     * true. With it, the device language is checked only when foreign device locales are
     * supported, and the app's current language must be one of the six listed. For example, a
     * device language "pt" with foreign support enabled gives false.
     */
    public static boolean isSupported() {
        if (supportedLanguages == null) {
            supportedLanguages = new ArrayList<>();
            supportedLanguages.add("en");
            supportedLanguages.add("ru");
            supportedLanguages.add("fr");
            supportedLanguages.add("it");
            supportedLanguages.add("es");
            supportedLanguages.add("de");
        }
        if (ElnoVikApplication.isSoapboxDisabled()) {
            return false;
        }
        LocaleManager lm = LocaleManager.getInstance();
        if (lm.isMultiLanguage()) {
            Locale locale = Locale.getDefault();
            if (lm.isDeviceForeignLocaleSupported() && !supportedLanguages.contains(locale.getLanguage())) {
                return false;
            }
            String currentSupportedLang = LocaleManager.getInstance().getCurrentLocale().getLang();
            if (!supportedLanguages.contains(currentSupportedLang)) {
                return false;
            }
        }
        return true;
    }
}
