/*
 * The stand-in's community (soapbox): posts and polls per subsystem and mailbox, seeded from
 * community.json. Keeps their up / down votes (one per identity, not on one's own), poll votes
 * (one per identity, each with a read token that shows the results while the poll is open),
 * closing by expiry, edits and deletes by the author, and abuse reports (an entry reported by
 * rules.json "reportsToHide" people leaves the feeds). Titles, bodies and options are checked
 * against the seed's bad words. Posts and polls share one id space.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

class Community implements Identities.Owner {
    static final long MAX_POLL_SECONDS = 7 * 24 * 3600L;

    static class Vote {
        final boolean up;
        final long time;

        Vote(boolean up, long time) {
            this.up = up;
            this.time = time;
        }
    }

    static class PollVote {
        final String option;
        final String readToken;
        final long time;

        PollVote(String option, String readToken, long time) {
            this.option = option;
            this.readToken = readToken;
            this.time = time;
        }
    }

    static class Entry {
        long id;
        boolean poll;
        String sub;
        String mailbox;
        String author;
        String title;
        String body;
        List<String> options = new ArrayList<>();
        long postTime;
        long updateTime;
        /** When the poll closes, in ms; 0 for a post. */
        long expiresAt;
        boolean deleted;
        final LinkedHashMap<String, Vote> votes = new LinkedHashMap<>();
        final LinkedHashMap<String, PollVote> pollVotes = new LinkedHashMap<>();
        final Set<String> reporters = new LinkedHashSet<>();
        JsonObject seed = new JsonObject();

        int count(boolean up) {
            int count = 0;
            for (Vote vote : votes.values()) {
                if (vote.up == up) {
                    count++;
                }
            }
            return count;
        }
    }

    private final StandInServer server;
    private final Map<String, List<String>> mailboxes = new LinkedHashMap<>();
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    private long nextId = 7001;

    Community(StandInServer server, JsonObject seed) {
        this.server = server;
        for (Map.Entry<String, JsonElement> sub : seed.getAsJsonObject("mailboxes").entrySet()) {
            List<String> names = new ArrayList<>();
            for (JsonElement name : sub.getValue().getAsJsonArray()) {
                names.add(name.getAsString());
            }
            mailboxes.put(sub.getKey(), names);
        }
        for (JsonElement element : StandInServer.arr(seed, "entries")) {
            JsonObject object = element.getAsJsonObject();
            Entry entry = new Entry();
            entry.id = nextId++;
            entry.seed = object;
            entry.poll = "poll".equals(StandInServer.str(object, "type"));
            entry.sub = StandInServer.str(object, "sub");
            entry.mailbox = StandInServer.str(object, "mailbox");
            entry.author = StandInServer.str(object, "author");
            entry.title = StandInServer.str(object, "title");
            entry.body = StandInServer.str(object, "body");
            entry.postTime = server.minutesAgo(object.get("ageMinutes").getAsDouble());
            entry.updateTime = entry.postTime;
            for (JsonElement option : StandInServer.arr(object, "options")) {
                entry.options.add(option.getAsString());
            }
            if (entry.poll) {
                entry.expiresAt = server.minutesAgo(-object.get("expiresInMinutes").getAsDouble());
                JsonObject votes = StandInServer.obj(object, "votes");
                if (votes != null) {
                    for (Map.Entry<String, JsonElement> vote : votes.entrySet()) {
                        entry.pollVotes.put(vote.getKey(), new PollVote(vote.getValue().getAsString(),
                                UUID.randomUUID().toString(), entry.postTime + 600_000L));
                    }
                }
            }
            for (JsonElement voter : StandInServer.arr(object, "upVoters")) {
                entry.votes.put(voter.getAsString(), new Vote(true, entry.postTime + 300_000L));
            }
            for (JsonElement voter : StandInServer.arr(object, "downVoters")) {
                entry.votes.put(voter.getAsString(), new Vote(false, entry.postTime + 300_000L));
            }
            entries.put(entry.id, entry);
        }

        server.get("/api2/(\\w+)/get_user_generated_content\\.json", this::feed);
        server.post("/api/(\\w+)/get_user_generated_content\\.json", this::entriesOfUser);
        server.get("/api/get_post/(\\d+)\\.json", this::getPost);
        server.get("/api/get_poll_results/(\\d+)\\.json", this::pollResults);
        server.post("/api/(\\w+)/create_post\\.json", this::createPost);
        server.post("/api/(\\w+)/create_poll\\.json", this::createPoll);
        server.post("/api/(post|poll)_(up|down)_vote/(\\d+)\\.json(?:%20)*", this::vote);
        server.post("/api/cast_poll_vote\\.json", this::castPollVote);
        server.post("/api/edit_post/(\\d+)\\.json", this::editPost);
        server.post("/api/delete_(post|poll)/(\\d+)\\.json", this::delete);
        server.post("/api/(post|poll)_report_abuse/(\\d+)\\.json", this::report);
    }

    List<Entry> entries() {
        return new ArrayList<>(entries.values());
    }

    Entry get(long id) {
        return entries.get(id);
    }

    boolean isVisible(Entry entry) {
        return !entry.deleted && entry.reporters.size() < server.rule("reportsToHide", 3);
    }

    boolean isClosed(Entry entry) {
        return entry.poll && entry.expiresAt <= server.now();
    }

    /** An entry as the app reads it (SoapboxEntry); the body only when asked for. */
    JsonObject toJson(Entry entry, boolean withBody) {
        JsonObject object = new JsonObject();
        object.addProperty(entry.poll ? "pollID" : "postID", entry.id);
        object.addProperty("title", entry.title);
        if (entry.poll) {
            JsonArray options = new JsonArray();
            for (String option : entry.options) {
                options.add(option);
            }
            object.add("options", options);
            long left = entry.expiresAt - server.now();
            object.addProperty("expirationDate", left > 0 ? (left + 999) / 1000 : 0);
            object.addProperty("totalVotes", entry.pollVotes.size());
        } else {
            String body = entry.body == null ? "" : entry.body;
            object.addProperty("previewText", body.length() > 140 ? body.substring(0, 140) + "…" : body);
            if (withBody) {
                object.addProperty("body", body);
            }
            object.addProperty("expirationDate", -1);
            object.addProperty("totalVotes", 0);
        }
        object.addProperty("upVotes", entry.count(true));
        object.addProperty("downVotes", entry.count(false));
        object.addProperty("commentsCount", server.comments.count(Comments.entryThread(entry.poll, entry.id)));
        object.addProperty("postTime", entry.postTime);
        object.addProperty("updateTime", entry.updateTime);
        object.addProperty("displayName", server.identities.displayName(entry.author));
        Identities.Identity author = server.identities.get(entry.author);
        object.addProperty("authorNetwork", author == null ? null : author.network);
        object.addProperty("authorNetworkID", author == null ? null : author.userName);
        object.add("badges", server.profiles.badges(entry.author, entry.sub));
        object.addProperty("mailbox", entry.mailbox);
        return object;
    }

    private JsonArray listJson(List<Entry> list) {
        list.sort(Comparator.comparingLong((Entry e) -> e.postTime).reversed());
        JsonArray array = new JsonArray();
        for (Entry entry : list) {
            array.add(toJson(entry, false));
        }
        return array;
    }

    private MockResponse feed(RecordedRequest request, Matcher path) {
        String sub = path.group(1);
        if (!mailboxes.containsKey(sub)) {
            return server.notFound();
        }
        String mailbox = StandInServer.query(request, "mailbox");
        List<Entry> list = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.sub.equals(sub) && isVisible(entry) && (StandInServer.isEmpty(mailbox) || mailbox.equals(entry.mailbox))) {
                list.add(entry);
            }
        }
        JsonArray names = new JsonArray();
        for (String name : mailboxes.get(sub)) {
            names.add(name);
        }
        JsonObject answer = new JsonObject();
        answer.add("result", listJson(list));
        answer.add("mailboxes", names);
        return server.ok(answer);
    }

    /** The entries of the user the posted identity names (a public list: no key needed). */
    private MockResponse entriesOfUser(RecordedRequest request, Matcher path) {
        Identities.Identity user = server.identities.find(StandInServer.body(request));
        List<Entry> list = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (user != null && entry.author.equals(user.key()) && entry.sub.equals(path.group(1)) && isVisible(entry)) {
                list.add(entry);
            }
        }
        return server.json(listJson(list));
    }

    private MockResponse getPost(RecordedRequest request, Matcher path) {
        Entry entry = entries.get(Long.parseLong(path.group(1)));
        if (entry == null || entry.poll || !isVisible(entry)) {
            return server.fail("Post not found");
        }
        JsonObject answer = new JsonObject();
        answer.add("post", toJson(entry, true));
        return server.ok(answer);
    }

    private JsonObject votesJson(Entry entry) {
        JsonObject votes = new JsonObject();
        for (String option : entry.options) {
            votes.addProperty(option, 0);
        }
        for (PollVote vote : entry.pollVotes.values()) {
            votes.addProperty(vote.option, votes.get(vote.option).getAsInt() + 1);
        }
        return votes;
    }

    private MockResponse pollResults(RecordedRequest request, Matcher path) {
        Entry entry = entries.get(Long.parseLong(path.group(1)));
        if (entry == null || !entry.poll || !isVisible(entry)) {
            return server.fail("Poll not found");
        }
        String token = StandInServer.query(request, "readToken");
        boolean mayRead = isClosed(entry);
        for (PollVote vote : entry.pollVotes.values()) {
            mayRead |= token != null && token.equals(vote.readToken);
        }
        JsonObject answer = new JsonObject();
        answer.add("poll", toJson(entry, false));
        if (!mayRead) {
            answer.addProperty("success", false);
            answer.addProperty("error", "Poll is still open for votes, vote to see its results");
            return server.json(answer);
        }
        answer.add("votes", votesJson(entry));
        return server.ok(answer);
    }

    /** The mailbox a create request names, the subsystem's first when it names none; null when unknown. */
    private String mailbox(RecordedRequest request, String sub) {
        List<String> names = mailboxes.get(sub);
        String mailbox = StandInServer.query(request, "mailbox");
        if (names == null) {
            return null;
        }
        if (StandInServer.isEmpty(mailbox)) {
            return names.get(0);
        }
        return names.contains(mailbox) ? mailbox : null;
    }

    /** Only social accounts, and anonymous identities linked to one, may post. */
    private Identities.Auth checkAuthor(RecordedRequest request, JsonObject author) {
        Identities.Auth auth = server.identities.check(request, author);
        if (auth.refusal == null && auth.identity.anonymous() && auth.identity.linkedTo == null) {
            return new Identities.Auth(null, server.fail("Not logged in with a social account"), false);
        }
        return auth;
    }

    private Entry newEntry(boolean poll, String sub, String mailbox, String author, String title) {
        Entry entry = new Entry();
        entry.id = nextId++;
        entry.poll = poll;
        entry.sub = sub;
        entry.mailbox = mailbox;
        entry.author = author;
        entry.title = title;
        entry.postTime = server.now();
        entry.updateTime = entry.postTime;
        entries.put(entry.id, entry);
        return entry;
    }

    /** Why a post's title or body is refused; null when they are fine. */
    private String checkPost(String title, String body) {
        if (StandInServer.isEmpty(title)) {
            return "Title is missing";
        }
        if (StandInServer.isEmpty(body)) {
            return "Body is missing";
        }
        if (server.hasBadWords(title)) {
            return "Title contains bad words";
        }
        if (server.hasBadWords(body)) {
            return "Body contains bad words";
        }
        return null;
    }

    private MockResponse createPost(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = checkAuthor(request, StandInServer.obj(body, "author"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        String mailbox = mailbox(request, path.group(1));
        if (mailbox == null) {
            return server.fail("Unknown mailbox");
        }
        JsonObject post = StandInServer.obj(body, "post");
        String title = StandInServer.str(post, "title");
        String text = StandInServer.str(post, "body");
        String error = checkPost(title, text);
        if (error != null) {
            return server.fail(error);
        }
        Entry entry = newEntry(false, path.group(1), mailbox, auth.identity.key(), title.trim());
        entry.body = text.trim();
        JsonObject answer = new JsonObject();
        answer.addProperty("postID", entry.id);
        return server.ok(answer);
    }

    private MockResponse createPoll(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = checkAuthor(request, StandInServer.obj(body, "author"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        String mailbox = mailbox(request, path.group(1));
        if (mailbox == null) {
            return server.fail("Unknown mailbox");
        }
        JsonObject poll = StandInServer.obj(body, "poll");
        String title = StandInServer.str(poll, "title");
        long seconds = StandInServer.lng(poll, "expirationDate", 0);
        List<String> options = new ArrayList<>();
        for (JsonElement option : StandInServer.arr(poll, "options")) {
            String text = option.isJsonPrimitive() ? option.getAsString().trim() : "";
            if (text.isEmpty() || options.contains(text)) {
                return server.fail("Options must be distinct and not empty");
            }
            options.add(text);
        }
        if (StandInServer.isEmpty(title)) {
            return server.fail("Title is missing");
        }
        if (options.size() < 2) {
            return server.fail("A poll needs at least two options");
        }
        if (seconds <= 0 || seconds > MAX_POLL_SECONDS) {
            return server.fail("A poll runs for up to seven days");
        }
        if (server.hasBadWords(title)) {
            return server.fail("Title contains bad words");
        }
        for (String option : options) {
            if (server.hasBadWords(option)) {
                return server.fail("One of the options contains bad words");
            }
        }
        Entry entry = newEntry(true, path.group(1), mailbox, auth.identity.key(), title.trim());
        entry.options = options;
        entry.expiresAt = entry.postTime + seconds * 1000L;
        JsonObject answer = new JsonObject();
        answer.addProperty("pollID", entry.id);
        return server.ok(answer);
    }

    private Entry entry(Matcher path, int typeGroup, int idGroup) {
        Entry entry = entries.get(Long.parseLong(path.group(idGroup)));
        boolean poll = "poll".equals(path.group(typeGroup));
        return entry == null || entry.poll != poll || !isVisible(entry) ? null : entry;
    }

    private MockResponse vote(RecordedRequest request, Matcher path) {
        Identities.Auth auth = server.identities.check(request, StandInServer.body(request));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Entry entry = entry(path, 1, 3);
        if (entry == null) {
            return server.fail("Unknown entry");
        }
        String voter = auth.identity.key();
        if (voter.equals(entry.author)) {
            return server.fail("Can't vote on your own entry");
        }
        boolean up = "up".equals(path.group(2));
        Vote old = entry.votes.get(voter);
        if (old != null && old.up == up) {
            return server.fail("duplicate key value violates unique constraint");
        }
        entry.votes.remove(voter);
        entry.votes.put(voter, new Vote(up, server.now()));
        JsonObject answer = new JsonObject();
        answer.addProperty("upVotes", entry.count(true));
        answer.addProperty("downVotes", entry.count(false));
        return server.ok(answer);
    }

    /** {"voter": identity, "vote": {"forPoll", "option"}}: one vote per identity while the poll is open. */
    private MockResponse castPollVote(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = server.identities.check(request, StandInServer.obj(body, "voter"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        JsonObject vote = StandInServer.obj(body, "vote");
        Entry entry = entries.get(StandInServer.lng(vote, "forPoll", -1));
        String option = StandInServer.str(vote, "option");
        if (entry == null || !entry.poll || !isVisible(entry)) {
            return server.fail("Unknown poll");
        }
        JsonObject answer = new JsonObject();
        PollVote existing = entry.pollVotes.get(auth.identity.key());
        if (existing != null) {
            answer.addProperty("success", false);
            answer.addProperty("error", "Can't vote twice");
            answer.add("votes", votesJson(entry));
            answer.addProperty("readToken", existing.readToken);
            answer.addProperty("upVotes", entry.count(true));
            answer.addProperty("downVotes", entry.count(false));
            return server.json(answer);
        }
        if (isClosed(entry)) {
            return server.fail("Poll is closed");
        }
        if (!entry.options.contains(option)) {
            return server.fail("Unknown option");
        }
        PollVote cast = new PollVote(option, UUID.randomUUID().toString(), server.now());
        entry.pollVotes.put(auth.identity.key(), cast);
        answer.add("votes", votesJson(entry));
        answer.addProperty("readToken", cast.readToken);
        answer.addProperty("upVotes", entry.count(true));
        answer.addProperty("downVotes", entry.count(false));
        return server.ok(answer);
    }

    private MockResponse editPost(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = server.identities.check(request, StandInServer.obj(body, "author"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Entry entry = entries.get(Long.parseLong(path.group(1)));
        if (entry == null || entry.poll || !isVisible(entry)) {
            return server.fail("Unknown post");
        }
        if (!auth.identity.key().equals(entry.author)) {
            return server.fail("Only the author can edit a post");
        }
        JsonObject post = StandInServer.obj(body, "post");
        String title = StandInServer.str(post, "title");
        String text = StandInServer.str(post, "body");
        String error = checkPost(title, text);
        if (error != null) {
            return server.fail(error);
        }
        entry.title = title.trim();
        entry.body = text.trim();
        entry.updateTime = server.now();
        return server.ok();
    }

    private MockResponse delete(RecordedRequest request, Matcher path) {
        Identities.Auth auth = server.identities.check(request, StandInServer.body(request));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Entry entry = entry(path, 1, 2);
        if (entry == null) {
            return server.fail("Unknown entry");
        }
        if (!auth.identity.key().equals(entry.author)) {
            return server.fail("Only the author can delete an entry");
        }
        entry.deleted = true;
        return server.ok();
    }

    private MockResponse report(RecordedRequest request, Matcher path) {
        Identities.Auth auth = server.identities.check(request, StandInServer.body(request));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Entry entry = entry(path, 1, 2);
        if (entry == null) {
            return server.fail("Unknown entry");
        }
        entry.reporters.add(auth.identity.key());
        return server.ok();
    }

    @Override
    public void moveOwner(String from, String to) {
        for (Entry entry : entries.values()) {
            if (entry.author.equals(from)) {
                entry.author = to;
            }
            Vote vote = entry.votes.remove(from);
            if (vote != null && !entry.votes.containsKey(to) && !to.equals(entry.author)) {
                entry.votes.put(to, vote);
            }
            PollVote pollVote = entry.pollVotes.remove(from);
            if (pollVote != null) {
                entry.pollVotes.putIfAbsent(to, pollVote);
            }
            if (entry.reporters.remove(from)) {
                entry.reporters.add(to);
            }
        }
    }
}
