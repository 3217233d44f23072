/*
 * The stand-in's profiles: points, badges and engagements computed from what the other areas
 * store (reads, tags, comments and their votes and replies, posts, polls and their votes and
 * comments) plus the seed's older activity (community.json "history"), by the rules in
 * rules.json: points per action, badge levels (READER from reads, COMMENTER from comments and
 * their up votes, EDITOR from tags, SUPERFAN of a subsystem from all points earned there), a
 * badge gets dusty after "dustyAfterDays" without its kind of activity and clean again with the
 * next one. Also answers the tagline, the invite challenge (installs come from new devices that
 * follow an invite link), push registrations and feedback.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

class Profiles implements Identities.Owner {
    static final String[] BADGES = {"READER", "COMMENTER", "EDITOR", "SUPERFAN"};
    private static final long DAY = 24 * 3_600_000L;

    /** One point-earning action of a user. */
    static class Action {
        final String kind;
        final String sub;
        final long time;

        Action(String kind, String sub, long time) {
            this.kind = kind;
            this.sub = sub;
            this.time = time;
        }
    }

    /** A user's badge as computed now, with the times it changed. */
    static class BadgeState {
        String type;
        String sub;
        int points;
        int level;
        int nextLevelPoints;
        boolean dusty;
        long lastActivity;
        final List<long[]> obtained = new ArrayList<>();
        final List<Long> gotDusty = new ArrayList<>();
        final List<Long> cleanAgain = new ArrayList<>();
    }

    static class Invite {
        final String code = UUID.randomUUID().toString().substring(0, 8);
        final long start;
        final List<Long> installs = new ArrayList<>();
        long wonAt;

        Invite(long start) {
            this.start = start;
        }
    }

    static class Registration {
        final long deviceHash;
        String user;
        String token;
        JsonObject body;

        Registration(long deviceHash) {
            this.deviceHash = deviceHash;
        }
    }

    private final StandInServer server;
    private final JsonObject points;
    private final List<String[]> history = new ArrayList<>();
    private final Map<String, Invite> invites = new HashMap<>();
    /** Invite link visits not yet followed by an install: {code, time}. */
    private final List<String[]> visits = new ArrayList<>();
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private long nextDeviceHash = 10001;
    final List<String[]> feedback = new ArrayList<>();

    Profiles(StandInServer server, JsonObject seed) {
        this.server = server;
        this.points = server.rules.getAsJsonObject("points");
        for (JsonElement element : StandInServer.arr(seed, "history")) {
            JsonObject object = element.getAsJsonObject();
            for (JsonElement age : object.getAsJsonArray("agesDays")) {
                history.add(new String[]{StandInServer.str(object, "identity"), StandInServer.str(object, "kind"),
                        StandInServer.str(object, "sub"), String.valueOf(server.minutesAgo(age.getAsDouble() * 24 * 60))});
            }
        }

        server.post("/api/(\\w+)/get_personal_profile\\.json", this::profile);
        server.post("/api/(\\w+)/get_personal_engagements\\.json", this::engagements);
        server.post("/api/(\\w+)/update_tagline\\.json", this::updateTagline);
        server.post("/api/(\\w+)/massive_invite_status\\.json", (request, path) -> invite(request, path, false));
        server.post("/api/(\\w+)/start_massive_invite\\.json", (request, path) -> invite(request, path, true));
        server.get("/invite/([\\w-]+)", this::followInvite);
        server.post("/api/(\\w+)/register_notification_id\\.json", this::register);
        server.post("/api/(\\w+)/delete_notification_id\\.json", this::unregister);
        server.post("/api/(\\w+)/send_feedback\\.json", this::sendFeedback);
    }

    // -------------------------------------------------------------------------------------
    // Points and badges

    private int pointsFor(String kind) {
        return points.has(kind) ? points.get(kind).getAsInt() : 0;
    }

    /** Everything the user did that earns points, oldest first. */
    private List<Action> actions(String user) {
        List<Action> actions = new ArrayList<>();
        for (String[] old : history) {
            if (old[0].equals(user)) {
                actions.add(new Action(old[1], old[2], Long.parseLong(old[3])));
            }
        }
        for (News.Activity read : server.news.reads) {
            if (read.actor.equals(user)) {
                actions.add(new Action("read", read.sub, read.time));
            }
        }
        server.news.forEachTagVotes((cluster, tag, votes) -> {
            for (News.Activity vote : votes) {
                if (vote.actor.equals(user)) {
                    actions.add(new Action("tag", vote.sub, vote.time));
                }
            }
        });
        for (Comments.Comment comment : server.comments.allVisible()) {
            if (comment.author.equals(user)) {
                actions.add(new Action("comment", comment.sub, comment.time));
                for (long time : comment.upVoters.values()) {
                    actions.add(new Action("commentUpVote", comment.sub, time));
                }
            }
        }
        for (Community.Entry entry : server.community.entries()) {
            if (entry.author.equals(user) && server.community.isVisible(entry)) {
                actions.add(new Action("entry", entry.sub, entry.postTime));
                for (Community.Vote vote : entry.votes.values()) {
                    if (vote.up) {
                        actions.add(new Action("entryUpVote", entry.sub, vote.time));
                    }
                }
            }
        }
        actions.sort(Comparator.comparingLong(a -> a.time));
        return actions;
    }

    private static boolean counts(String badge, Action action, String sub) {
        switch (badge) {
            case "READER":
                return action.kind.equals("read");
            case "COMMENTER":
                return action.kind.equals("comment") || action.kind.equals("commentUpVote");
            case "EDITOR":
                return action.kind.equals("tag");
            default:
                return sub.equals(action.sub);
        }
    }

    private BadgeState badge(String type, String sub, List<Action> actions) {
        JsonArray levels = server.rules.getAsJsonObject("badges").getAsJsonObject(type).getAsJsonArray("levels");
        long dustyAfter = server.rule("dustyAfterDays", 14) * DAY;
        BadgeState state = new BadgeState();
        state.type = type;
        state.sub = sub;
        long last = 0;
        for (Action action : actions) {
            if (!counts(type, action, sub)) {
                continue;
            }
            if (state.level > 0 && last > 0 && action.time - last > dustyAfter) {
                state.gotDusty.add(last + dustyAfter);
                state.cleanAgain.add(action.time);
            }
            state.points += pointsFor(action.kind);
            while (state.level < levels.size() && state.points >= levels.get(state.level).getAsInt()) {
                state.level++;
                state.obtained.add(new long[]{action.time, state.level});
            }
            last = action.time;
        }
        state.lastActivity = last;
        state.nextLevelPoints = state.level < levels.size() ? levels.get(state.level).getAsInt() : 0;
        if (state.level > 0 && last > 0 && server.now() - last > dustyAfter) {
            state.dusty = true;
            state.gotDusty.add(last + dustyAfter);
        }
        return state;
    }

    private List<BadgeState> badgeStates(String user, String sub) {
        List<Action> actions = actions(user);
        List<BadgeState> states = new ArrayList<>();
        for (String type : BADGES) {
            states.add(badge(type, sub, actions));
        }
        return states;
    }

    private static JsonObject badgeJson(BadgeState state) {
        JsonObject badge = new JsonObject();
        badge.addProperty("badgeType", state.type);
        badge.addProperty("subsystem", state.sub);
        badge.addProperty("ownedLevel", state.level);
        badge.addProperty("dusty", state.dusty);
        badge.addProperty("points", state.points);
        badge.addProperty("nextLevelPoints", state.nextLevelPoints);
        return badge;
    }

    /** The user's four badges in the subsystem, as comments, entries and profiles carry them. */
    JsonArray badges(String user, String sub) {
        JsonArray badges = new JsonArray();
        for (BadgeState state : badgeStates(user, sub)) {
            badges.add(badgeJson(state));
        }
        return badges;
    }

    private int totalPoints(String user) {
        int total = 0;
        for (Action action : actions(user)) {
            total += pointsFor(action.kind);
        }
        return total;
    }

    // -------------------------------------------------------------------------------------
    // Profile and engagements

    /** Own profile (with the key this host issued) or another user's (identity without a key). */
    private MockResponse profile(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Identities.Identity user;
        if (StandInServer.isEmpty(StandInServer.str(body, "serverKey"))) {
            user = server.identities.find(body);
            if (user == null) {
                return server.fail("Unknown user");
            }
        } else {
            Identities.Auth auth = server.identities.check(request, body);
            if (auth.refusal != null) {
                return auth.refusal;
            }
            user = auth.identity;
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("displayName", server.identities.displayName(user.key()));
        profile.addProperty("tagline", user.tagline);
        profile.addProperty("points", totalPoints(user.key()));
        profile.add("badges", badges(user.key(), path.group(1)));
        return server.ok(profile);
    }

    private MockResponse updateTagline(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = server.identities.check(request, StandInServer.obj(body, "user"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        String tagline = StandInServer.str(body, "tagline");
        tagline = tagline == null ? "" : tagline.trim();
        if (tagline.isEmpty() || tagline.length() > 100) {
            return server.fail("A tagline has 1 to 100 characters");
        }
        if (server.hasBadWords(tagline)) {
            return server.fail("Tagline contains bad words");
        }
        auth.identity.tagline = tagline;
        JsonObject answer = new JsonObject();
        answer.addProperty("tagline", tagline);
        return server.ok(answer);
    }

    /** Whether the user blocked the author of an action (their actions then make no engagement). */
    private boolean blockedBy(String user, String actor) {
        Identities.Identity identity = server.identities.get(actor);
        return identity != null && server.comments.isBlocked(user, identity.userName);
    }

    private JsonObject engagement(String type, long time, JsonObject details) {
        JsonObject engagement = new JsonObject();
        engagement.addProperty("engagementType", type);
        engagement.addProperty("time", time);
        engagement.add("details", details);
        return engagement;
    }

    /** Keys of others in the map, without those the user blocked, oldest first. */
    private List<Map.Entry<String, Long>> others(String user, Map<String, Long> byTime) {
        List<Map.Entry<String, Long>> list = new ArrayList<>();
        for (Map.Entry<String, Long> entry : byTime.entrySet()) {
            if (!entry.getKey().equals(user) && !blockedBy(user, entry.getKey())) {
                list.add(entry);
            }
        }
        list.sort(Map.Entry.comparingByValue());
        return list;
    }

    private String headline(Comments.Comment comment) {
        if (comment.thread.startsWith("article:")) {
            return server.news.item(comment.itemId).title;
        }
        Community.Entry entry = server.community.get(Long.parseLong(comment.thread.substring(5)));
        return entry == null ? "" : entry.title;
    }

    private List<JsonObject> engagementsOf(String user, String sub) {
        List<JsonObject> list = new ArrayList<>();
        // Votes and replies on the user's comments
        for (Comments.Comment comment : server.comments.allVisible()) {
            if (!comment.author.equals(user)) {
                continue;
            }
            String commentType = comment.thread.substring(0, comment.thread.indexOf(':'));
            long itemId = comment.thread.startsWith("article:") ? comment.itemId
                    : Long.parseLong(comment.thread.substring(5));
            Map<String, Long> voters = new HashMap<>(comment.upVoters);
            voters.putAll(comment.downVoters);
            List<Map.Entry<String, Long>> votes = others(user, voters);
            if (!votes.isEmpty()) {
                int up = 0;
                int down = 0;
                for (Map.Entry<String, Long> vote : votes) {
                    if (comment.upVoters.containsKey(vote.getKey())) {
                        up++;
                    } else {
                        down++;
                    }
                }
                JsonObject details = commentDetails(comment, commentType, itemId);
                details.addProperty("upvotes", up);
                details.addProperty("downvotes", down);
                details.addProperty("upvotesTotal", up);
                details.addProperty("points", up * pointsFor("commentUpVote"));
                details.add("firstUser", server.identities.firstUser(votes.get(0).getKey()));
                list.add(engagement("GOT-VOTES-ON-COMMENT", votes.get(votes.size() - 1).getValue(), details));
            }
            Map<String, Long> repliers = new LinkedHashMap<>();
            int replies = 0;
            long lastReply = 0;
            for (Comments.Comment reply : server.comments.allVisible()) {
                if (reply.parentId == comment.id && !reply.author.equals(user) && !blockedBy(user, reply.author)) {
                    repliers.putIfAbsent(reply.author, reply.time);
                    replies++;
                    lastReply = Math.max(lastReply, reply.time);
                }
            }
            if (replies > 0) {
                JsonObject details = commentDetails(comment, commentType, itemId);
                details.addProperty("numReplies", replies);
                details.add("firstUser", server.identities.firstUser(others(user, repliers).get(0).getKey()));
                list.add(engagement("GOT-REPLIES-ON-COMMENT", lastReply, details));
            }
        }
        // Votes, poll votes and discussion on the user's posts and polls
        for (Community.Entry entry : server.community.entries()) {
            if (!entry.author.equals(user) || !server.community.isVisible(entry)) {
                continue;
            }
            Map<String, Long> voteTimes = new HashMap<>();
            for (Map.Entry<String, Community.Vote> vote : entry.votes.entrySet()) {
                voteTimes.put(vote.getKey(), vote.getValue().time);
            }
            List<Map.Entry<String, Long>> votes = others(user, voteTimes);
            if (!votes.isEmpty()) {
                int up = 0;
                for (Map.Entry<String, Long> vote : votes) {
                    up += entry.votes.get(vote.getKey()).up ? 1 : 0;
                }
                JsonObject details = entryDetails(entry);
                details.addProperty("upvotes", up);
                details.addProperty("downvotes", votes.size() - up);
                details.addProperty("upvotesTotal", up);
                details.add("firstUser", server.identities.firstUser(votes.get(0).getKey()));
                list.add(engagement("UGC-ENTRY-VOTES", votes.get(votes.size() - 1).getValue(), details));
            }
            if (entry.poll) {
                Map<String, Long> pollVoteTimes = new HashMap<>();
                for (Map.Entry<String, Community.PollVote> vote : entry.pollVotes.entrySet()) {
                    pollVoteTimes.put(vote.getKey(), vote.getValue().time);
                }
                List<Map.Entry<String, Long>> pollVotes = others(user, pollVoteTimes);
                if (!pollVotes.isEmpty()) {
                    JsonObject details = entryDetails(entry);
                    details.addProperty("pollID", entry.id);
                    details.addProperty("totalVotes", entry.pollVotes.size());
                    JsonArray options = new JsonArray();
                    entry.options.forEach(options::add);
                    details.add("options", options);
                    list.add(engagement("POLL-VOTES", pollVotes.get(pollVotes.size() - 1).getValue(), details));
                }
            }
            Map<String, Long> commenters = new LinkedHashMap<>();
            int count = 0;
            Comments.Comment newest = null;
            for (Comments.Comment comment : server.comments.visible(Comments.entryThread(entry.poll, entry.id))) {
                if (!comment.author.equals(user) && !blockedBy(user, comment.author)) {
                    commenters.putIfAbsent(comment.author, comment.time);
                    count++;
                    newest = newest == null || comment.time > newest.time ? comment : newest;
                }
            }
            if (newest != null) {
                JsonObject details = entryDetails(entry);
                details.addProperty("numReplies", count);
                details.addProperty("commentId", newest.id);
                details.add("firstUser", server.identities.firstUser(others(user, commenters).get(0).getKey()));
                list.add(engagement("UGC-ENTRY-DISCUSSION", newest.time, details));
            }
        }
        // Tags the user put on items, and who voted the same tag after them
        server.news.forEachTagVotes((cluster, tag, votes) -> {
            for (int i = 0; i < votes.size(); i++) {
                News.Activity vote = votes.get(i);
                if (!vote.actor.equals(user)) {
                    continue;
                }
                int after = 0;
                long time = vote.time;
                for (News.Activity later : votes.subList(i + 1, votes.size())) {
                    if (!blockedBy(user, later.actor)) {
                        after++;
                        time = Math.max(time, later.time);
                    }
                }
                News.Item item = server.news.item(vote.itemId);
                JsonObject details = new JsonObject();
                details.addProperty("itemId", item.id);
                details.addProperty("objectID", item.id);
                details.addProperty("objectType", "item");
                details.addProperty("headline", item.title);
                details.addProperty("points", pointsFor("tag"));
                details.addProperty("upvotesAfterMe", after);
                details.addProperty("commentId", -1);
                JsonArray images = new JsonArray();
                item.images.forEach(images::add);
                details.add("moreImageNames", images);
                list.add(engagement("TAGGED-AN-ITEM", time, details));
            }
        });
        // Badges obtained, gone dusty and clean again
        for (BadgeState state : badgeStates(user, sub)) {
            for (long[] obtained : state.obtained) {
                list.add(engagement("BADGE-OBTAINED", obtained[0], badgeDetails(state, (int) obtained[1], 0)));
            }
            for (long time : state.gotDusty) {
                if (time <= server.now()) {
                    list.add(engagement("BADGE-GOT-DUSTY", time, badgeDetails(state, state.level,
                            (int) ((server.now() - state.lastActivity) / DAY))));
                }
            }
            for (long time : state.cleanAgain) {
                list.add(engagement("BADGE-CLEAN-AGAIN", time, badgeDetails(state, state.level, 0)));
            }
        }
        list.sort(Comparator.comparingLong((JsonObject e) -> e.get("time").getAsLong()).reversed());
        return list.size() > 50 ? list.subList(0, 50) : list;
    }

    private JsonObject commentDetails(Comments.Comment comment, String commentType, long itemId) {
        JsonObject details = new JsonObject();
        details.addProperty("itemId", itemId);
        details.addProperty("objectID", itemId);
        details.addProperty("commentId", comment.id);
        details.addProperty("commentType", commentType);
        details.addProperty("headline", headline(comment));
        if (comment.thread.startsWith("article:")) {
            JsonArray images = new JsonArray();
            server.news.item(comment.itemId).images.forEach(images::add);
            details.add("moreImageNames", images);
        }
        return details;
    }

    private JsonObject entryDetails(Community.Entry entry) {
        JsonObject details = new JsonObject();
        details.addProperty("objectID", entry.id);
        details.addProperty("objectType", entry.poll ? "poll" : "post");
        details.addProperty("headline", entry.title);
        details.addProperty("commentId", -1);
        return details;
    }

    private JsonObject badgeDetails(BadgeState state, int level, int daysAway) {
        JsonObject details = new JsonObject();
        details.addProperty("badgeType", state.type);
        details.addProperty("subsystem", state.sub);
        details.addProperty("ownedLevel", level);
        details.addProperty("daysAway", daysAway);
        details.addProperty("commentId", -1);
        return details;
    }

    /** The user's engagements, in-feed cards and ads-free flag (won invite challenge). */
    private MockResponse engagements(RecordedRequest request, Matcher path) {
        Identities.Auth auth = server.identities.check(request, StandInServer.body(request));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        String user = auth.identity.key();
        String sub = path.group(1);
        JsonArray engagements = new JsonArray();
        engagementsOf(user, sub).forEach(engagements::add);

        JsonArray inFeeds = new JsonArray();
        double nextBadgeProgress = server.rules.get("nextBadgeProgress").getAsDouble();
        for (BadgeState state : badgeStates(user, sub)) {
            if (!state.dusty && state.nextLevelPoints > 0
                    && (double) state.points / state.nextLevelPoints >= nextBadgeProgress) {
                JsonObject card = new JsonObject();
                card.addProperty("type", "NEXT-BADGE");
                inFeeds.add(card);
                break;
            }
        }
        if (totalPoints(user) >= server.rule("totalPointsCard", 10)) {
            JsonObject card = new JsonObject();
            card.addProperty("type", "TOTAL-POINTS");
            inFeeds.add(card);
        }

        Invite invite = invites.get(user);
        JsonObject rules = server.rules.getAsJsonObject("massiveInvite");
        boolean adsFree = invite != null && invite.wonAt > 0
                && server.now() < invite.wonAt + rules.get("givenDays").getAsLong() * DAY;
        JsonObject answer = new JsonObject();
        answer.addProperty("adsFree", adsFree);
        answer.add("engagements", engagements);
        answer.add("inFeeds", inFeeds);
        return server.ok(answer);
    }

    // -------------------------------------------------------------------------------------
    // Invite challenge

    private MockResponse invite(RecordedRequest request, Matcher path, boolean start) {
        Identities.Auth auth = server.identities.check(request, StandInServer.body(request));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        JsonObject rules = server.rules.getAsJsonObject("massiveInvite");
        String sub = path.group(1);
        boolean supported = rules.has(sub) && rules.get(sub).getAsBoolean();
        Invite invite = invites.get(auth.identity.key());
        if (start) {
            if (!supported) {
                return server.fail("No invite challenge here");
            }
            if (invite == null) {
                invite = new Invite(server.now());
                invites.put(auth.identity.key(), invite);
            }
        }
        int needed = rules.get("installsNeeded").getAsInt();
        long length = rules.get("days").getAsLong() * DAY;
        long endDate = invite == null ? server.now() + length : invite.start + length;
        boolean won = invite != null && invite.wonAt > 0;
        int installs = invite == null ? 0 : invite.installs.size();

        JsonObject status = new JsonObject();
        status.addProperty("supported", supported);
        status.addProperty("active", supported && !won && server.now() < endDate);
        status.addProperty("started", invite != null);
        status.addProperty("won", won);
        status.addProperty("installsObtained", installs);
        status.addProperty("installsLeft", Math.max(0, needed - installs));
        status.addProperty("givenDays", rules.get("givenDays").getAsInt());
        status.addProperty("endDate", endDate);
        status.addProperty("inviteLink", invite == null ? null
                : String.format(rules.get("link").getAsString(), invite.code));
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return server.ok(answer);
    }

    /** A friend opens an invite link: the next new device counts as their install. */
    private MockResponse followInvite(RecordedRequest request, Matcher path) {
        for (Invite invite : invites.values()) {
            if (invite.code.equals(path.group(1))) {
                visits.add(new String[]{invite.code, String.valueOf(server.now())});
                return server.html("You are invited", "<p>Get the app and read the news with your friends.</p>");
            }
        }
        return server.notFound();
    }

    /** A device account was made: it is the install of the oldest invite visit of the last day. */
    void onNewDevice(Identities.Identity device) {
        JsonObject rules = server.rules.getAsJsonObject("massiveInvite");
        for (Iterator<String[]> it = visits.iterator(); it.hasNext(); ) {
            String[] visit = it.next();
            it.remove();
            if (Long.parseLong(visit[1]) < server.now() - DAY) {
                continue;
            }
            for (Invite invite : invites.values()) {
                if (invite.code.equals(visit[0]) && invite.wonAt == 0
                        && server.now() < invite.start + rules.get("days").getAsLong() * DAY) {
                    invite.installs.add(server.now());
                    if (invite.installs.size() >= rules.get("installsNeeded").getAsInt()) {
                        invite.wonAt = server.now();
                    }
                }
            }
            return;
        }
    }

    // -------------------------------------------------------------------------------------
    // Push registration and feedback

    private MockResponse register(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        String token = StandInServer.str(body, "registrationId");
        String deviceId = StandInServer.str(body, "deviceId");
        if (StandInServer.isEmpty(token) || StandInServer.isEmpty(deviceId)) {
            return server.fail("Missing registration id or device id");
        }
        Identities.Identity user = server.identities.find(StandInServer.obj(body, "user"));
        Registration registration = registrations.computeIfAbsent(path.group(1) + ":" + deviceId,
                key -> new Registration(nextDeviceHash++));
        registration.user = user == null ? null : user.key();
        registration.token = token;
        registration.body = body;
        JsonObject answer = new JsonObject();
        answer.addProperty("deviceHash", registration.deviceHash);
        return server.ok(answer);
    }

    private MockResponse unregister(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Registration registration = registrations.get(path.group(1) + ":" + StandInServer.str(body, "deviceId"));
        if (registration == null || !registration.token.equals(StandInServer.str(body, "registrationId"))) {
            return server.fail("Not registered");
        }
        registrations.remove(path.group(1) + ":" + StandInServer.str(body, "deviceId"));
        return server.ok();
    }

    private MockResponse sendFeedback(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        String text = StandInServer.str(body, "feedback");
        if (StandInServer.isEmpty(text)) {
            return server.fail("Feedback is empty");
        }
        Identities.Identity user = server.identities.find(StandInServer.obj(body, "user"));
        feedback.add(new String[]{user == null ? "" : user.key(), text});
        return server.ok();
    }

    @Override
    public void moveOwner(String from, String to) {
        for (String[] old : history) {
            if (old[0].equals(from)) {
                old[0] = to;
            }
        }
        Invite invite = invites.remove(from);
        if (invite != null) {
            invites.putIfAbsent(to, invite);
        }
        for (Registration registration : registrations.values()) {
            if (from.equals(registration.user)) {
                registration.user = to;
            }
        }
    }
}
