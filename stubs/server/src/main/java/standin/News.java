/*
 * The stand-in's news: per subsystem the seed's topics, sources and clusters of items (news.json),
 * with publication times counted back from the server's start. Answers the feeds as
 * LocaleManager builds them (the perspective's window in hours against the newest item, 0 for no
 * window; sortBy newest / discussed, else prominence; paging by start and size with the true
 * count in maxResults), My Topics and one-topic feeds, the notifications summary, single
 * clusters, item metadata and pages, search, recommendations, images; and keeps what readers do
 * with items: read and share reports and tag votes.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

class News implements Identities.Owner {
    static class Item {
        long id;
        Cluster cluster;
        String title;
        String previewText;
        String text;
        String source;
        String uri;
        String uniqueTopic;
        long publicationDate;
        List<String> images = new ArrayList<>();
        int durationSeconds;
        boolean proprietary;
        JsonArray fullContent = new JsonArray();
    }

    static class Cluster {
        long id;
        String sub;
        double prominence;
        JsonArray filedUnder;
        final List<Item> items = new ArrayList<>();
        final Map<String, Integer> tagBase = new HashMap<>();
        /** Per tag, the voters (identity keys) and their votes, oldest first. */
        final Map<String, LinkedHashMap<String, Activity>> tagVotes = new HashMap<>();
        long notifiedAt;

        long latest() {
            long latest = 0;
            for (Item item : items) {
                latest = Math.max(latest, item.publicationDate);
            }
            return latest;
        }

        boolean isFiledUnder(String topic) {
            for (JsonElement element : filedUnder) {
                if (topic.equalsIgnoreCase(StandInServer.str(element.getAsJsonObject(), "_1"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Something a reader did with an item: read it, shared it, or voted a tag on it. */
    static class Activity {
        String actor;
        final long itemId;
        final String sub;
        final long time;

        Activity(String actor, long itemId, String sub, long time) {
            this.actor = actor;
            this.itemId = itemId;
            this.sub = sub;
            this.time = time;
        }
    }

    private final StandInServer server;
    private final byte[] image = StandInServer.seedBytes("image.png");
    final List<String> tagNames = new ArrayList<>();
    private final Map<String, List<Cluster>> subsystems = new LinkedHashMap<>();
    private final Map<Long, Item> items = new HashMap<>();
    private final Map<Long, Cluster> clusters = new HashMap<>();
    final List<Activity> reads = new ArrayList<>();
    final List<Activity> shares = new ArrayList<>();

    News(StandInServer server, JsonObject seed) {
        this.server = server;
        for (JsonElement tag : seed.getAsJsonArray("tags")) {
            tagNames.add(tag.getAsString());
        }
        for (Map.Entry<String, JsonElement> sub : seed.getAsJsonObject("subsystems").entrySet()) {
            List<Cluster> list = new ArrayList<>();
            for (JsonElement element : sub.getValue().getAsJsonObject().getAsJsonArray("clusters")) {
                list.add(readCluster(sub.getKey(), element.getAsJsonObject()));
            }
            subsystems.put(sub.getKey(), list);
        }

        server.get("/api6/(\\w+)/get_mixed_summary_global/(\\d+)/([^/]+)/(\\d+)/(\\d+)\\.json", this::allNews);
        server.get("/api6/(\\w+)/get_my_news_global/(\\d+)/(\\d+)/(\\d+)/(.*)\\.json", this::myNews);
        server.get("/api3/(\\w+)/get_notifications_summary/(\\d+)/(\\d+)\\.json", this::notificationsSummary);
        server.get("/api6/(\\w+)/get_cluster_global/(\\d+)\\.json", this::singleCluster);
        server.get("/api3/android/get_item/(\\d+)\\.html", this::itemPage);
        server.get("/api3/(\\w+)/get_item/(\\d+)\\.json", this::itemMetadata);
        server.get("/api3/(\\w+)/search/(.*)\\.json", this::search);
        server.get("/config/(\\w+)/recommendations\\.json", this::recommendations);
        server.get("/images/(.+)", (request, path) -> new MockResponse()
                .setHeader("Content-Type", "image/png").setBody(new Buffer().write(image)));
        server.get("/articles/(\\d+)", this::itemPage);
        server.post("/api/(\\w+)/item_opened\\.json", (request, path) -> report(request, reads));
        server.post("/api/(\\w+)/item_shared\\.json", (request, path) -> report(request, shares));
        server.post("/api/(\\w+)/vote_tag\\.json", this::voteTag);
    }

    private Cluster readCluster(String sub, JsonObject seed) {
        Cluster cluster = new Cluster();
        cluster.id = seed.get("clusterID").getAsLong();
        cluster.sub = sub;
        cluster.prominence = seed.get("prominence").getAsDouble();
        cluster.filedUnder = seed.getAsJsonArray("filedUnder");
        if (seed.has("notifiedMinutesAgo")) {
            cluster.notifiedAt = server.minutesAgo(seed.get("notifiedMinutesAgo").getAsDouble());
        }
        for (Map.Entry<String, JsonElement> tag : seed.getAsJsonObject("tags").entrySet()) {
            cluster.tagBase.put(tag.getKey(), tag.getValue().getAsInt());
        }
        for (JsonElement element : seed.getAsJsonArray("items")) {
            JsonObject object = element.getAsJsonObject();
            Item item = new Item();
            item.id = object.get("itemID").getAsLong();
            item.cluster = cluster;
            item.title = StandInServer.str(object, "title");
            item.previewText = StandInServer.str(object, "previewText");
            item.text = StandInServer.str(object, "text");
            item.source = StandInServer.str(object, "source");
            item.uri = object.has("uri") ? StandInServer.str(object, "uri")
                    : "https://" + StandInServer.str(object, "sourceSlug") + ".elnovik.test/articles/" + item.id;
            item.uniqueTopic = StandInServer.str(object, "uniqueTopic");
            item.publicationDate = server.minutesAgo(object.get("ageMinutes").getAsDouble());
            for (JsonElement name : StandInServer.arr(object, "images")) {
                item.images.add(name.getAsString());
            }
            item.durationSeconds = (int) StandInServer.lng(object, "durationSeconds", 0);
            item.proprietary = object.has("proprietaryContent") && object.get("proprietaryContent").getAsBoolean();
            item.fullContent = StandInServer.arr(object, "fullContent");
            cluster.items.add(item);
            items.put(item.id, item);
        }
        clusters.put(cluster.id, cluster);
        return cluster;
    }

    Item item(long id) {
        return items.get(id);
    }

    Cluster cluster(long id) {
        return clusters.get(id);
    }

    private Item itemByUri(String uri) {
        for (Item item : items.values()) {
            if (item.uri.equals(uri)) {
                return item;
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------
    // Feeds

    private MockResponse allNews(RecordedRequest request, Matcher path) {
        String topic = StandInServer.decode(path.group(3));
        Predicate<Cluster> filter = "All Topics".equals(topic) ? c -> true : c -> c.isFiledUnder(topic);
        return feed(request, path.group(1), Integer.parseInt(path.group(2)),
                Integer.parseInt(path.group(4)), Integer.parseInt(path.group(5)), filter);
    }

    private MockResponse myNews(RecordedRequest request, Matcher path) {
        List<String> topics = new ArrayList<>();
        for (String segment : path.group(5).split("/")) {
            if (!segment.isEmpty()) {
                topics.add(StandInServer.decode(segment));
            }
        }
        return feed(request, path.group(1), Integer.parseInt(path.group(2)),
                Integer.parseInt(path.group(3)), Integer.parseInt(path.group(4)), c -> {
                    for (String topic : topics) {
                        if (c.isFiledUnder(topic)) {
                            return true;
                        }
                    }
                    return false;
                });
    }

    private MockResponse feed(RecordedRequest request, String sub, int hours, int start, int size,
                              Predicate<Cluster> filter) {
        List<Cluster> all = subsystems.get(sub);
        if (all == null) {
            return server.notFound();
        }
        boolean proprietary = "1".equals(StandInServer.query(request, "proprietaryContent"));
        long since = hours > 0 ? server.now() - hours * 3_600_000L : Long.MIN_VALUE;
        List<Cluster> list = new ArrayList<>();
        for (Cluster cluster : all) {
            if (filter.test(cluster) && cluster.latest() >= since && !visibleItems(cluster, proprietary).isEmpty()) {
                list.add(cluster);
            }
        }
        String sortBy = StandInServer.query(request, "sortBy");
        Comparator<Cluster> byProminence = Comparator.comparingDouble((Cluster c) -> c.prominence).reversed();
        if ("newest".equals(sortBy)) {
            list.sort(Comparator.comparingLong(Cluster::latest).reversed());
        } else if ("discussed".equals(sortBy)) {
            list.sort(Comparator.comparingInt((Cluster c) -> server.comments.count(Comments.articleThread(c.id)))
                    .reversed().thenComparing(byProminence));
        } else {
            list.sort(byProminence);
        }
        return page(request, list, start, size, proprietary);
    }

    private MockResponse page(RecordedRequest request, List<Cluster> list, int start, int size, boolean proprietary) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, start); i < Math.min(list.size(), start + size); i++) {
            page.add(clusterJson(request, list.get(i), proprietary, null));
        }
        JsonObject answer = new JsonObject();
        answer.add("clusters", page);
        answer.addProperty("maxResults", list.size());
        return server.json(answer);
    }

    private MockResponse notificationsSummary(RecordedRequest request, Matcher path) {
        List<Cluster> all = subsystems.get(path.group(1));
        if (all == null) {
            return server.notFound();
        }
        List<Cluster> list = new ArrayList<>();
        for (Cluster cluster : all) {
            if (cluster.notifiedAt > 0) {
                list.add(cluster);
            }
        }
        list.sort(Comparator.comparingLong((Cluster c) -> c.notifiedAt).reversed());
        String summaryId = StandInServer.query(request, "summaryID");
        if (summaryId != null && summaryId.matches("\\d+")) {
            Cluster summary = clusterOf(Long.parseLong(summaryId));
            if (summary != null && summary.sub.equals(path.group(1))) {
                list.remove(summary);
                list.add(0, summary);
            }
        }
        return page(request, list, Integer.parseInt(path.group(2)), Integer.parseInt(path.group(3)), true);
    }

    /** The cluster holding the item with this id, or else the cluster with this id. */
    private Cluster clusterOf(long id) {
        Item item = items.get(id);
        return item != null ? item.cluster : clusters.get(id);
    }

    private MockResponse singleCluster(RecordedRequest request, Matcher path) {
        Cluster cluster = clusterOf(Long.parseLong(path.group(2)));
        if (cluster == null || !cluster.sub.equals(path.group(1))) {
            return server.notFound();
        }
        return server.json(clusterJson(request, cluster,
                "1".equals(StandInServer.query(request, "proprietaryContent")), null));
    }

    private List<Item> visibleItems(Cluster cluster, boolean proprietary) {
        List<Item> visible = new ArrayList<>();
        for (Item item : cluster.items) {
            if (proprietary || !item.proprietary) {
                visible.add(item);
            }
        }
        return visible;
    }

    /** A cluster as the app reads it (Clusters); the matching items first when given. */
    private JsonObject clusterJson(RecordedRequest request, Cluster cluster, boolean proprietary, List<Item> first) {
        List<Item> list = visibleItems(cluster, proprietary);
        if (first != null) {
            list.sort(Comparator.comparing((Item item) -> !first.contains(item)));
        }
        JsonObject object = new JsonObject();
        object.addProperty("clusterID", cluster.id);
        object.addProperty("maxItemsCount", list.size());
        object.addProperty("prominence", cluster.prominence);
        object.add("filedUnder", cluster.filedUnder.deepCopy());
        JsonArray related = new JsonArray();
        for (Item item : list) {
            related.add(itemJson(request, item));
        }
        object.add("relatedItems", related);
        object.add("tags", tagsJson(cluster));
        return object;
    }

    private JsonObject itemJson(RecordedRequest request, Item item) {
        JsonObject object = new JsonObject();
        object.addProperty("itemID", item.id);
        object.addProperty("uri", item.uri);
        object.addProperty("title", item.title);
        object.addProperty("previewText", item.previewText);
        object.addProperty("publicationDate", item.publicationDate);
        object.addProperty("associatedSource", item.source);
        JsonArray names = new JsonArray();
        for (String name : item.images) {
            names.add(name);
        }
        if (!item.images.isEmpty()) {
            object.addProperty("thumbnailUrl", StandInServer.base(request) + "/images/" + item.images.get(item.images.size() - 1));
        }
        object.add("moreImageNames", names);
        object.addProperty("durationSeconds", item.durationSeconds);
        object.addProperty("proprietaryContent", item.proprietary);
        return object;
    }

    int tagCount(Cluster cluster, String tag) {
        LinkedHashMap<String, Activity> votes = cluster.tagVotes.get(tag);
        return cluster.tagBase.getOrDefault(tag, 0) + (votes == null ? 0 : votes.size());
    }

    private JsonArray tagsJson(Cluster cluster) {
        List<String> names = new ArrayList<>(tagNames);
        names.sort(Comparator.comparingInt((String name) -> tagCount(cluster, name)).reversed());
        JsonArray tags = new JsonArray();
        for (String name : names) {
            JsonObject tag = new JsonObject();
            tag.addProperty("name", name);
            tag.addProperty("count", tagCount(cluster, name));
            tag.addProperty("itemId", cluster.items.get(0).id);
            tags.add(tag);
        }
        return tags;
    }

    // -------------------------------------------------------------------------------------
    // Items

    private MockResponse itemMetadata(RecordedRequest request, Matcher path) {
        Item item = items.get(Long.parseLong(path.group(2)));
        if (item == null || !item.cluster.sub.equals(path.group(1))) {
            return server.notFound();
        }
        JsonArray content = new JsonArray();
        if (item.proprietary && "1".equals(StandInServer.query(request, "proprietaryContent"))) {
            for (JsonElement element : item.fullContent) {
                JsonObject part = element.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.add("type", part.get("type"));
                if (part.has("text")) {
                    out.add("text", part.get("text"));
                }
                if (part.has("image")) {
                    out.addProperty("url", StandInServer.base(request) + "/images/" + StandInServer.str(part, "image"));
                }
                if (part.has("video")) {
                    out.addProperty("url", StandInServer.base(request) + "/video/" + StandInServer.str(part, "video"));
                }
                content.add(out);
            }
        }
        JsonObject object = new JsonObject();
        object.addProperty("itemId", item.id);
        object.addProperty("previewText", item.text);
        object.add("fullContentItems", content);
        object.addProperty("uniqueTopic", item.uniqueTopic);
        return server.json(object);
    }

    private MockResponse itemPage(RecordedRequest request, Matcher path) {
        Item item = items.get(Long.parseLong(path.group(1)));
        if (item == null) {
            return server.notFound();
        }
        StringBuilder body = new StringBuilder("<p><em>" + StandInServer.escape(item.source) + "</em></p>");
        body.append("<p>").append(StandInServer.escape(item.text)).append("</p>");
        for (JsonElement element : item.fullContent) {
            String text = StandInServer.str(element.getAsJsonObject(), "text");
            if (text != null) {
                body.append(text);
            }
        }
        return server.html(item.title, body.toString());
    }

    private MockResponse search(RecordedRequest request, Matcher path) {
        List<Cluster> all = subsystems.get(path.group(1));
        if (all == null) {
            return server.notFound();
        }
        String query = StandInServer.decode(path.group(2)).toLowerCase(Locale.ROOT).trim();
        List<String> words = query.isEmpty() ? new ArrayList<>() : Arrays.asList(query.split("\\s+"));
        List<Cluster> found = new ArrayList<>();
        Map<Cluster, List<Item>> matches = new HashMap<>();
        for (Cluster cluster : all) {
            List<Item> matching = new ArrayList<>();
            for (Item item : cluster.items) {
                String text = (item.title + " " + item.previewText).toLowerCase(Locale.ROOT);
                if (!words.isEmpty() && words.stream().allMatch(text::contains)) {
                    matching.add(item);
                }
            }
            if (!matching.isEmpty()) {
                found.add(cluster);
                matches.put(cluster, matching);
            }
        }
        found.sort(Comparator.comparingDouble((Cluster c) -> c.prominence).reversed());
        JsonArray list = new JsonArray();
        for (Cluster cluster : found) {
            list.add(clusterJson(request, cluster, true, matches.get(cluster)));
        }
        JsonObject answer = new JsonObject();
        answer.add("clusters", list);
        answer.addProperty("maxResults", found.size());
        return server.json(answer);
    }

    /** The five clusters of the last day read most (then the most prominent). */
    private MockResponse recommendations(RecordedRequest request, Matcher path) {
        List<Cluster> all = subsystems.get(path.group(1));
        if (all == null) {
            return server.notFound();
        }
        Map<Cluster, Integer> readCount = new HashMap<>();
        for (Activity read : reads) {
            Item item = items.get(read.itemId);
            if (item != null) {
                readCount.merge(item.cluster, 1, Integer::sum);
            }
        }
        long since = server.now() - 24 * 3_600_000L;
        List<Cluster> list = new ArrayList<>();
        for (Cluster cluster : all) {
            if (cluster.latest() >= since) {
                list.add(cluster);
            }
        }
        list.sort(Comparator.comparingInt((Cluster c) -> readCount.getOrDefault(c, 0)).reversed()
                .thenComparing(Comparator.comparingDouble((Cluster c) -> c.prominence).reversed()));
        return page(request, list.subList(0, Math.min(5, list.size())), 0, 5, true);
    }

    // -------------------------------------------------------------------------------------
    // What readers do

    /** item_opened / item_shared: {"user": identity, "uri": item uri}; counted once per reader and item. */
    private MockResponse report(RecordedRequest request, List<Activity> into) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = server.identities.checkIfAny(request, StandInServer.obj(body, "user"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        Item item = itemByUri(StandInServer.str(body, "uri"));
        if (item == null) {
            return server.fail("Unknown item");
        }
        if (auth.identity != null) {
            String actor = auth.identity.key();
            boolean known = into.stream().anyMatch(a -> a.actor.equals(actor) && a.itemId == item.id);
            if (!known) {
                into.add(new Activity(actor, item.id, item.cluster.sub, server.now()));
            }
        }
        return server.ok();
    }

    /** vote_tag: {"voter": identity, "vote": {"itemID", "tag", "value"}}; one vote per reader and story. */
    private MockResponse voteTag(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Identities.Auth auth = server.identities.check(request, StandInServer.obj(body, "voter"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        JsonObject vote = StandInServer.obj(body, "vote");
        Item item = items.get(StandInServer.lng(vote, "itemID", -1));
        String tag = StandInServer.str(vote, "tag");
        if (item == null) {
            return server.fail("Unknown item");
        }
        if (!tagNames.contains(tag)) {
            return server.fail("Unknown tag");
        }
        String voter = auth.identity.key();
        LinkedHashMap<String, Activity> votes = item.cluster.tagVotes.computeIfAbsent(tag, t -> new LinkedHashMap<>());
        if ("true".equals(StandInServer.str(vote, "value"))) {
            votes.putIfAbsent(voter, new Activity(voter, item.id, item.cluster.sub, server.now()));
        } else {
            votes.remove(voter);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", tagCount(item.cluster, tag));
        return server.ok(answer);
    }

    /** Every tag vote, with its cluster and tag. */
    interface TagVoteVisitor {
        void visit(Cluster cluster, String tag, List<Activity> votes);
    }

    void forEachTagVotes(TagVoteVisitor visitor) {
        for (Cluster cluster : clusters.values()) {
            for (Map.Entry<String, LinkedHashMap<String, Activity>> tag : cluster.tagVotes.entrySet()) {
                visitor.visit(cluster, tag.getKey(), new ArrayList<>(tag.getValue().values()));
            }
        }
    }

    @Override
    public void moveOwner(String from, String to) {
        for (List<Activity> list : Arrays.asList(reads, shares)) {
            for (Iterator<Activity> it = list.iterator(); it.hasNext(); ) {
                Activity activity = it.next();
                if (activity.actor.equals(from)) {
                    boolean known = list.stream().anyMatch(a -> a.actor.equals(to) && a.itemId == activity.itemId);
                    if (known) {
                        it.remove();
                    } else {
                        activity.actor = to;
                    }
                }
            }
        }
        for (Cluster cluster : clusters.values()) {
            for (LinkedHashMap<String, Activity> votes : cluster.tagVotes.values()) {
                Activity vote = votes.remove(from);
                if (vote != null && !votes.containsKey(to)) {
                    vote.actor = to;
                    votes.put(to, vote);
                }
            }
        }
    }
}
