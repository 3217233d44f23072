/*
 * The stand-in's comments: on news clusters (by any of their items) and on community posts and
 * polls, with replies, one up or down vote per identity, deletes by their authors, abuse reports
 * (a comment reported by rules.json "reportsToHide" people is hidden and its author banned for
 * "banHours") and blocked users. One id space for all comments. Seeded from community.json
 * ("articleComments" and each entry's "comments").
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

class Comments implements Identities.Owner {
    static class Comment {
        long id;
        /** "article:{clusterId}", "post:{id}" or "poll:{id}". */
        String thread;
        long parentId;
        String author;
        String body;
        long time;
        long itemId;
        long clusterId;
        String sub;
        boolean deleted;
        final LinkedHashMap<String, Long> upVoters = new LinkedHashMap<>();
        final LinkedHashMap<String, Long> downVoters = new LinkedHashMap<>();
        final Set<String> reporters = new LinkedHashSet<>();
    }

    static class Block {
        String blocker;
        final String blockedUserName;
        final long time;

        Block(String blocker, String blockedUserName, long time) {
            this.blocker = blocker;
            this.blockedUserName = blockedUserName;
            this.time = time;
        }
    }

    private final StandInServer server;
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final Map<String, Long> bans = new HashMap<>();
    final List<Block> blocks = new ArrayList<>();
    private long nextId = 900001;

    Comments(StandInServer server) {
        this.server = server;
        server.get("/api/article_get_comments/(\\d+)\\.json", this::articleComments);
        server.get("/api/(post|poll)_get_comments/(\\d+)\\.json", this::entryComments);
        server.post("/api/(\\w+)/item_add_comment/(\\d+)\\.json", this::addArticleComment);
        server.post("/api/(post|poll)_add_comment/(\\d+)\\.json", this::addEntryComment);
        server.post("/api/comment_(up|down)_vote/(\\d+)\\.json", this::vote);
        server.post("/api/delete_comment/(\\d+)\\.json", this::delete);
        server.post("/api/comment_report_abuse/(\\d+)\\.json", this::report);
        server.post("/api/(\\w+)/block_user\\.json", this::block);
        server.get("/api/(\\w+)/get_latest_comments/([\\d,]*)\\.json", this::latest);
    }

    static String articleThread(long clusterId) {
        return "article:" + clusterId;
    }

    static String entryThread(boolean poll, long id) {
        return (poll ? "poll:" : "post:") + id;
    }

    /** Loads the seed's comments; after the news and community are loaded. */
    void load(JsonObject seed) {
        for (JsonElement element : StandInServer.arr(seed, "articleComments")) {
            JsonObject object = element.getAsJsonObject();
            News.Item item = server.news.item(object.get("itemID").getAsLong());
            for (JsonElement comment : StandInServer.arr(object, "comments")) {
                loadComment(comment.getAsJsonObject(), articleThread(item.cluster.id), 0, item.id,
                        item.cluster.id, item.cluster.sub);
            }
        }
        for (Community.Entry entry : server.community.entries()) {
            for (JsonElement comment : StandInServer.arr(entry.seed, "comments")) {
                loadComment(comment.getAsJsonObject(), entryThread(entry.poll, entry.id), 0, 0, 0, entry.sub);
            }
        }
    }

    private void loadComment(JsonObject seed, String thread, long parentId, long itemId, long clusterId, String sub) {
        Comment comment = create(thread, parentId, StandInServer.str(seed, "author"), StandInServer.str(seed, "body"),
                server.minutesAgo(seed.get("ageMinutes").getAsDouble()), itemId, clusterId, sub);
        for (JsonElement voter : StandInServer.arr(seed, "upVoters")) {
            comment.upVoters.put(voter.getAsString(), comment.time + 60_000L);
        }
        for (JsonElement voter : StandInServer.arr(seed, "downVoters")) {
            comment.downVoters.put(voter.getAsString(), comment.time + 60_000L);
        }
        for (JsonElement reply : StandInServer.arr(seed, "replies")) {
            loadComment(reply.getAsJsonObject(), thread, comment.id, itemId, clusterId, sub);
        }
    }

    private Comment create(String thread, long parentId, String author, String body, long time, long itemId,
                           long clusterId, String sub) {
        Comment comment = new Comment();
        comment.id = nextId++;
        comment.thread = thread;
        comment.parentId = parentId;
        comment.author = author;
        comment.body = body;
        comment.time = time;
        comment.itemId = itemId;
        comment.clusterId = clusterId;
        comment.sub = sub;
        comments.put(comment.id, comment);
        return comment;
    }

    /** Shown: not deleted, not hidden by reports, and its parent shown. */
    boolean isVisible(Comment comment) {
        for (Comment c = comment; c != null; c = c.parentId == 0 ? null : comments.get(c.parentId)) {
            if (c.deleted || c.reporters.size() >= server.rule("reportsToHide", 3)) {
                return false;
            }
        }
        return true;
    }

    /** The shown comments of a thread, replies included, oldest first. */
    List<Comment> visible(String thread) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : comments.values()) {
            if (comment.thread.equals(thread) && isVisible(comment)) {
                list.add(comment);
            }
        }
        return list;
    }

    int count(String thread) {
        return visible(thread).size();
    }

    /** All shown comments, for the engagements. */
    List<Comment> allVisible() {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : comments.values()) {
            if (isVisible(comment)) {
                list.add(comment);
            }
        }
        return list;
    }

    Comment get(long id) {
        return comments.get(id);
    }

    JsonObject toJson(Comment comment, boolean withReplies) {
        JsonObject object = new JsonObject();
        object.addProperty("id", comment.id);
        object.addProperty("body", comment.body);
        object.addProperty("time", comment.time);
        object.addProperty("displayName", server.identities.displayName(comment.author));
        object.addProperty("upVotes", comment.upVoters.size());
        object.addProperty("downVotes", comment.downVoters.size());
        Identities.Identity author = server.identities.get(comment.author);
        object.addProperty("authorNetwork", author == null ? null : author.network);
        object.addProperty("authorNetworkID", author == null ? null : author.userName);
        object.add("badges", server.profiles.badges(comment.author, comment.sub));
        JsonArray replies = new JsonArray();
        if (withReplies) {
            List<Comment> children = new ArrayList<>();
            for (Comment reply : comments.values()) {
                if (reply.parentId == comment.id && isVisible(reply)) {
                    children.add(reply);
                }
            }
            children.sort(Comparator.comparingLong(c -> c.time));
            for (Comment reply : children) {
                replies.add(toJson(reply, true));
            }
        }
        object.add("replies", replies);
        object.addProperty("clusterId", comment.clusterId);
        object.addProperty("articleId", comment.itemId);
        return object;
    }

    /** The thread's top-level comments, newest first, each with its replies. */
    private JsonArray tree(String thread) {
        List<Comment> top = new ArrayList<>();
        for (Comment comment : visible(thread)) {
            if (comment.parentId == 0) {
                top.add(comment);
            }
        }
        top.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
        JsonArray array = new JsonArray();
        for (Comment comment : top) {
            array.add(toJson(comment, true));
        }
        return array;
    }

    private MockResponse articleComments(RecordedRequest request, Matcher path) {
        News.Item item = server.news.item(Long.parseLong(path.group(1)));
        if (item == null) {
            return server.notFound();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("clusterId", item.cluster.id);
        answer.add("comments", tree(articleThread(item.cluster.id)));
        return server.json(answer);
    }

    private MockResponse entryComments(RecordedRequest request, Matcher path) {
        boolean poll = "poll".equals(path.group(1));
        Community.Entry entry = server.community.get(Long.parseLong(path.group(2)));
        if (entry == null || entry.poll != poll || entry.deleted) {
            return server.notFound();
        }
        JsonObject answer = new JsonObject();
        answer.add("comments", tree(entryThread(poll, entry.id)));
        return server.json(answer);
    }

    private MockResponse addArticleComment(RecordedRequest request, Matcher path) {
        News.Item item = server.news.item(Long.parseLong(path.group(2)));
        if (item == null) {
            return server.fail("Unknown item");
        }
        return add(request, articleThread(item.cluster.id), item.id, item.cluster.id, item.cluster.sub);
    }

    private MockResponse addEntryComment(RecordedRequest request, Matcher path) {
        boolean poll = "poll".equals(path.group(1));
        Community.Entry entry = server.community.get(Long.parseLong(path.group(2)));
        if (entry == null || entry.poll != poll || !server.community.isVisible(entry)) {
            return server.fail("Unknown entry");
        }
        return add(request, entryThread(poll, entry.id), 0, 0, entry.sub);
    }

    /** {"author": identity, "comment": {"body", "clusterId"?, "inReplyTo"?}} → {"comment": comment}. */
    private MockResponse add(RecordedRequest request, String thread, long itemId, long clusterId, String sub) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = server.identities.check(request, StandInServer.obj(body, "author"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        String author = auth.identity.key();
        Long banEnd = bans.get(author);
        if (banEnd != null && banEnd > server.now()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.addProperty("error", "Banned from commenting");
            answer.addProperty("banEnd", banEnd);
            return server.json(answer);
        }
        JsonObject commentObject = StandInServer.obj(body, "comment");
        String text = StandInServer.str(commentObject, "body");
        if (StandInServer.isEmpty(text)) {
            return server.fail("Comment is empty");
        }
        if (server.hasBadWords(text)) {
            return server.fail("Comment contains bad words");
        }
        long parentId = StandInServer.lng(commentObject, "inReplyTo", 0);
        if (parentId != 0) {
            Comment parent = comments.get(parentId);
            if (parent == null || !parent.thread.equals(thread) || !isVisible(parent)) {
                return server.fail("Unknown comment to reply to");
            }
        }
        Comment comment = create(thread, parentId, author, text.trim(), server.now(), itemId, clusterId, sub);
        JsonObject answer = new JsonObject();
        answer.add("comment", toJson(comment, true));
        return server.ok(answer);
    }

    private MockResponse vote(RecordedRequest request, Matcher path) {
        Identities.Auth auth = server.identities.check(request, StandInServer.body(request));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Comment comment = comments.get(Long.parseLong(path.group(2)));
        if (comment == null || !isVisible(comment)) {
            return server.fail("Unknown comment");
        }
        String voter = auth.identity.key();
        if (voter.equals(comment.author)) {
            return server.fail("Can't vote on your own comment");
        }
        boolean up = "up".equals(path.group(1));
        LinkedHashMap<String, Long> same = up ? comment.upVoters : comment.downVoters;
        LinkedHashMap<String, Long> other = up ? comment.downVoters : comment.upVoters;
        if (same.containsKey(voter)) {
            return server.fail("duplicate key value violates unique constraint");
        }
        other.remove(voter);
        same.put(voter, server.now());
        JsonObject answer = new JsonObject();
        answer.addProperty("upVotes", comment.upVoters.size());
        answer.addProperty("downVotes", comment.downVoters.size());
        return server.ok(answer);
    }

    private MockResponse delete(RecordedRequest request, Matcher path) {
        Identities.Auth auth = server.identities.check(request, StandInServer.body(request));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Comment comment = comments.get(Long.parseLong(path.group(1)));
        if (comment == null || comment.deleted) {
            return server.fail("Unknown comment");
        }
        if (!auth.identity.key().equals(comment.author)) {
            return server.fail("Only the author can delete a comment");
        }
        comment.deleted = true;
        return server.ok();
    }

    private MockResponse report(RecordedRequest request, Matcher path) {
        Identities.Auth auth = server.identities.check(request, StandInServer.body(request));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Comment comment = comments.get(Long.parseLong(path.group(1)));
        if (comment == null || comment.deleted) {
            return server.fail("Unknown comment");
        }
        if (comment.reporters.add(auth.identity.key())
                && comment.reporters.size() == server.rule("reportsToHide", 3)) {
            bans.put(comment.author, server.now() + server.rule("banHours", 24) * 3_600_000L);
        }
        return server.ok();
    }

    /** {"blocker": identity, "blocked": {"authorNetworkID", "type", "id"}}. */
    private MockResponse block(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = server.identities.check(request, StandInServer.obj(body, "blocker"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        String blocked = StandInServer.str(StandInServer.obj(body, "blocked"), "authorNetworkID");
        if (StandInServer.isEmpty(blocked)) {
            return server.fail("No user to block");
        }
        if (!isBlocked(auth.identity.key(), blocked)) {
            blocks.add(new Block(auth.identity.key(), blocked, server.now()));
        }
        return server.ok();
    }

    /** Whether the identity blocked the user with this network user id. */
    boolean isBlocked(String blocker, String blockedUserName) {
        for (Block block : blocks) {
            if (block.blocker.equals(blocker) && block.blockedUserName.equals(blockedUserName)) {
                return true;
            }
        }
        return false;
    }

    /** For each cluster of the items: its newest shown comment and how many it has. */
    private MockResponse latest(RecordedRequest request, Matcher path) {
        JsonArray list = new JsonArray();
        Set<Long> seen = new LinkedHashSet<>();
        for (String id : path.group(2).split(",")) {
            News.Item item = id.isEmpty() ? null : server.news.item(Long.parseLong(id));
            if (item == null || !seen.add(item.cluster.id)) {
                continue;
            }
            List<Comment> shown = visible(articleThread(item.cluster.id));
            if (shown.isEmpty()) {
                continue;
            }
            Comment newest = shown.get(0);
            for (Comment comment : shown) {
                if (comment.time > newest.time) {
                    newest = comment;
                }
            }
            JsonObject latest = new JsonObject();
            latest.addProperty("clusterId", item.cluster.id);
            latest.addProperty("itemId", item.id);
            latest.addProperty("maxCommentsInCluster", shown.size());
            latest.add("comment", toJson(newest, false));
            list.add(latest);
        }
        JsonObject answer = new JsonObject();
        answer.add("latestComments", list);
        return server.ok(answer);
    }

    @Override
    public void moveOwner(String from, String to) {
        for (Comment comment : comments.values()) {
            if (comment.author.equals(from)) {
                comment.author = to;
            }
            for (LinkedHashMap<String, Long> voters : List.of(comment.upVoters, comment.downVoters)) {
                Long time = voters.remove(from);
                if (time != null && !comment.upVoters.containsKey(to) && !comment.downVoters.containsKey(to)
                        && !to.equals(comment.author)) {
                    voters.put(to, time);
                }
            }
            if (comment.reporters.remove(from)) {
                comment.reporters.add(to);
            }
        }
        Long ban = bans.remove(from);
        if (ban != null) {
            bans.merge(to, ban, Math::max);
        }
        for (Block block : blocks) {
            if (block.blocker.equals(from)) {
                block.blocker = to;
            }
        }
    }
}
