/*
 * The stand-in's commenting identities: device accounts ("AndroidDevice", one per device id),
 * social accounts (Facebook, Google) and the anonymous identities a social account may comment
 * under. Server keys are issued per content host: a key one host gave is not taken by another
 * (HTTP 401), and logging in again on that host gives its key (ServerKeyRecoveryInterceptor).
 * Answers comments_login, comments_migrate, comments_link_identity and
 * comments_change_display_name; the other areas check the identity a request carries here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

class Identities {
    static final String DEVICE = "AndroidDevice";

    static class Identity {
        final String network;
        final String userName;
        String displayName;
        String tagline;
        boolean root;
        /** The social identity an anonymous identity was linked to, by key. */
        String linkedTo;
        /** The social identity a fresh anonymous identity was offered to, until it is linked. */
        String offeredTo;
        final Map<String, String> keys = new HashMap<>();
        final List<Long> logins = new ArrayList<>();
        final Set<String> devices = new LinkedHashSet<>();
        final long created;

        Identity(String network, String userName, long created) {
            this.network = network;
            this.userName = userName;
            this.created = created;
        }

        String key() {
            return Identities.key(network, userName);
        }

        boolean anonymous() {
            return DEVICE.equals(network);
        }
    }

    /** Holds what an identity owns; a migration hands it to another identity. */
    interface Owner {
        void moveOwner(String from, String to);
    }

    /** The outcome of checking the identity a request carries: the identity, or the answer refusing it. */
    static class Auth {
        final Identity identity;
        final MockResponse refusal;
        final boolean unauthorized;

        Auth(Identity identity, MockResponse refusal, boolean unauthorized) {
            this.identity = identity;
            this.refusal = refusal;
            this.unauthorized = unauthorized;
        }
    }

    private final StandInServer server;
    private final Map<String, Identity> identities = new LinkedHashMap<>();

    Identities(StandInServer server, JsonObject seed) {
        this.server = server;
        for (JsonElement element : StandInServer.arr(seed, "identities")) {
            JsonObject object = element.getAsJsonObject();
            Identity identity = new Identity(StandInServer.str(object, "networkName"),
                    StandInServer.str(object, "userName"),
                    server.minutesAgo(StandInServer.lng(object, "ageDays", 0) * 24 * 60));
            identity.displayName = StandInServer.str(object, "displayName");
            identity.tagline = StandInServer.str(object, "tagline");
            identity.root = object.has("rootIdentity") && object.get("rootIdentity").getAsBoolean();
            identity.linkedTo = StandInServer.str(object, "linkedTo");
            identities.put(identity.key(), identity);
        }

        server.post("/api/(\\w+)/comments_login\\.json", this::login);
        server.post("/api/(\\w+)/comments_migrate\\.json", this::migrate);
        server.post("/api/(\\w+)/comments_link_identity\\.json", this::link);
        server.post("/api/(\\w+)/comments_change_display_name\\.json", this::changeDisplayName);
    }

    static String key(String network, String userName) {
        return network + ":" + userName;
    }

    Identity get(String key) {
        return key == null ? null : identities.get(key);
    }

    /** The identity an identity object ({"networkName","userName",...}) names, keys unchecked. */
    Identity find(JsonObject object) {
        String network = StandInServer.str(object, "networkName");
        String userName = StandInServer.str(object, "userName");
        if (StandInServer.isEmpty(network) || StandInServer.isEmpty(userName)) {
            return null;
        }
        return identities.get(key(network, userName));
    }

    /** Identities known under a network user id (comments name their authors by it). */
    List<Identity> withUserName(String userName) {
        List<Identity> found = new ArrayList<>();
        for (Identity identity : identities.values()) {
            if (identity.userName.equals(userName)) {
                found.add(identity);
            }
        }
        return found;
    }

    /**
     * The identity the object names, when its server key is the one this host issued: an unknown
     * identity or a missing key is "Not logged in", a key of another host or an old key HTTP 401.
     */
    Auth check(RecordedRequest request, JsonObject object) {
        Identity identity = find(object);
        String serverKey = StandInServer.str(object, "serverKey");
        if (identity == null || StandInServer.isEmpty(serverKey)) {
            return new Auth(null, server.fail("Not logged in"), false);
        }
        if (!serverKey.equals(identity.keys.get(StandInServer.host(request)))) {
            return new Auth(null, server.fail("Server key not valid on this host").setResponseCode(401), true);
        }
        return new Auth(identity, null, false);
    }

    /**
     * Like check, for reports that also come from users without an identity yet: no identity
     * gives no refusal and no identity; only a key this host does not take is refused (401).
     */
    Auth checkIfAny(RecordedRequest request, JsonObject object) {
        Auth auth = check(request, object);
        return auth.unauthorized ? auth : new Auth(auth.identity, null, false);
    }

    String displayName(String key) {
        Identity identity = identities.get(key);
        return identity == null || StandInServer.isEmpty(identity.displayName) ? "Anonymous" : identity.displayName;
    }

    JsonObject firstUser(String key) {
        Identity identity = identities.get(key);
        JsonObject user = new JsonObject();
        user.addProperty("displayName", displayName(key));
        user.addProperty("networkName", identity == null ? null : identity.network);
        user.addProperty("networkUserId", identity == null ? null : identity.userName);
        return user;
    }

    private String issueKey(Identity identity, String host) {
        return identity.keys.computeIfAbsent(host, h -> UUID.randomUUID().toString());
    }

    private JsonObject toJson(Identity identity, String host) {
        JsonObject object = new JsonObject();
        object.addProperty("networkName", identity.network);
        object.addProperty("userName", identity.userName);
        object.addProperty("serverKey", issueKey(identity, host));
        object.addProperty("displayName", identity.displayName);
        object.addProperty("rootIdentity", identity.root);
        return object;
    }

    private Identity create(String network, String userName) {
        Identity identity = new Identity(network, userName, server.now());
        identities.put(identity.key(), identity);
        return identity;
    }

    private boolean tooManyLogins(Identity identity) {
        long now = server.now();
        identity.logins.removeIf(time -> time < now - 60_000L);
        return identity.logins.size() >= server.rule("maxLoginsPerMinute", 30);
    }

    private MockResponse login(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        String network = StandInServer.str(body, "networkName");
        String userName = StandInServer.str(body, "userName");
        if (StandInServer.isEmpty(network) || StandInServer.isEmpty(userName)) {
            return server.fail("Not logged in: no user");
        }
        String host = StandInServer.host(request);
        Identity identity = identities.get(key(network, userName));
        boolean newUser = identity == null;
        if (!DEVICE.equals(network) && StandInServer.isEmpty(StandInServer.str(body, "accessToken"))) {
            return server.fail("Not logged in: no access token");
        }
        if (identity != null && tooManyLogins(identity)) {
            return server.fail("Too many logins, try again in a minute");
        }
        if (newUser) {
            identity = create(network, userName);
            if (DEVICE.equals(network)) {
                server.profiles.onNewDevice(identity);
            } else {
                identity.displayName = StandInServer.str(body, "displayName");
            }
        }
        identity.logins.add(server.now());

        JsonArray list = new JsonArray();
        if (!DEVICE.equals(network)) {
            identity.root = true;
            Identity device = find(StandInServer.obj(body, "device"));
            if (device != null) {
                identity.devices.add(device.key());
            }
            list.add(toJson(identity, host));
            boolean linked = false;
            for (Identity other : identities.values()) {
                if (identity.key().equals(other.linkedTo)) {
                    list.add(toJson(other, host));
                    linked = true;
                }
            }
            if (!linked) {
                list.add(toJson(offeredAnonymous(identity), host));
            }
        } else {
            list.add(toJson(identity, host));
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("newUser", newUser);
        answer.add("identity", toJson(identity, host));
        answer.add("identities", list);
        return server.ok(answer);
    }

    /** The anonymous identity offered to a social identity that has none linked: kept until taken. */
    private Identity offeredAnonymous(Identity root) {
        for (Identity other : identities.values()) {
            if (root.key().equals(other.offeredTo) && other.linkedTo == null) {
                return other;
            }
        }
        Identity fresh = create(DEVICE, "anon-" + UUID.randomUUID().toString().substring(0, 8));
        fresh.offeredTo = root.key();
        return fresh;
    }

    private MockResponse migrate(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Auth from = check(request, StandInServer.obj(body, "from"));
        if (from.refusal != null) {
            return from.refusal;
        }
        JsonObject to = StandInServer.obj(body, "to");
        String network = StandInServer.str(to, "networkName");
        String userName = StandInServer.str(to, "userName");
        if (StandInServer.isEmpty(network) || DEVICE.equals(network) || StandInServer.isEmpty(userName)
                || StandInServer.isEmpty(StandInServer.str(to, "accessToken"))) {
            return server.fail("Not logged in: no social account to move to");
        }
        Identity target = identities.get(key(network, userName));
        if (target == null) {
            target = create(network, userName);
            target.displayName = StandInServer.str(to, "displayName");
        }
        target.root = true;
        if (target.tagline == null) {
            target.tagline = from.identity.tagline;
        }
        if (target != from.identity) {
            String fromKey = from.identity.key();
            String toKey = target.key();
            for (Owner owner : new Owner[]{server.news, server.comments, server.community, server.profiles}) {
                owner.moveOwner(fromKey, toKey);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("identity", toJson(target, StandInServer.host(request)));
        return server.ok(answer);
    }

    private MockResponse link(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Auth root = check(request, StandInServer.obj(body, "root"));
        if (root.refusal != null) {
            return root.refusal;
        }
        JsonObject identityObject = StandInServer.obj(body, "identity");
        Auth anonymous = check(request, identityObject);
        if (anonymous.refusal != null) {
            return anonymous.refusal;
        }
        if (!anonymous.identity.anonymous() || root.identity.anonymous()) {
            return server.fail("Only an anonymous identity can be linked to a social account");
        }
        String nickname = StandInServer.str(identityObject, "displayName");
        if (!StandInServer.isEmpty(nickname)) {
            MockResponse refusal = checkNickname(nickname.trim(), anonymous.identity);
            if (refusal != null) {
                return refusal;
            }
            anonymous.identity.displayName = nickname.trim();
        }
        anonymous.identity.linkedTo = root.identity.key();
        anonymous.identity.offeredTo = null;
        return server.ok();
    }

    private MockResponse changeDisplayName(RecordedRequest request, Matcher path) {
        JsonObject body = StandInServer.body(request);
        Auth auth = check(request, StandInServer.obj(body, "identity"));
        if (auth.refusal != null) {
            return auth.refusal;
        }
        String nickname = StandInServer.str(body, "displayName");
        nickname = nickname == null ? "" : nickname.trim();
        MockResponse refusal = checkNickname(nickname, auth.identity);
        if (refusal != null) {
            return refusal;
        }
        auth.identity.displayName = nickname;
        JsonObject answer = new JsonObject();
        answer.addProperty("displayName", nickname);
        return server.ok(answer);
    }

    private MockResponse checkNickname(String nickname, Identity owner) {
        if (nickname.length() < 3) {
            return server.fail("Display name too short");
        }
        if (server.hasBadWords(nickname)) {
            return server.fail("Display name contains bad words");
        }
        for (Identity other : identities.values()) {
            if (other != owner && nickname.equalsIgnoreCase(other.displayName)) {
                return server.fail("Display name already in use");
            }
        }
        return null;
    }
}
