/*
 * Stand-in for the app's servers (config, content, static content, ad config, trial check).
 * It runs on this machine only, as the HTTP proxy that the JVM settings (https.proxyHost/Port,
 * javax.net.ssl.trustStore; see README) point the app at: every https host the app calls is
 * tunnelled here and answered from this server's own state, which starts from the seed files in
 * resources/standin and changes with what the app posts. The areas keep their own state and
 * register their routes here: News (feeds, clusters, items, search, tags, read reports),
 * Identities (comment logins, nicknames), Comments, Community (posts and polls), Profiles
 * (profiles, badges, engagements, invite challenge, push registration, feedback) and Ads (ad
 * config, trial check).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class StandInServer extends Dispatcher {
    private static StandInServer sInstance;

    interface Handler {
        MockResponse handle(RecordedRequest request, Matcher path);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    /** When this server started; the seed's ages and offsets count back from it. */
    final long startTime = System.currentTimeMillis();
    /** The seed's rules: badge levels, points, limits (rules.json). */
    final JsonObject rules = seed("rules.json").getAsJsonObject();
    private final Set<String> badWords = new HashSet<>();

    final Identities identities;
    final News news;
    final Comments comments;
    final Community community;
    final Profiles profiles;
    final Ads ads;

    /** Starts the one server of this JVM on the port the settings name, once. */
    public static synchronized StandInServer start() {
        if (sInstance == null) {
            try {
                StandInServer instance = new StandInServer();
                instance.listen(Integer.getInteger("standin.port", 18443));
                sInstance = instance;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return sInstance;
    }

    StandInServer() {
        get("/config/android/app_config\\.json", (request, path) -> json(seed("config.json")));

        JsonObject community = seed("community.json").getAsJsonObject();
        for (JsonElement word : community.getAsJsonArray("badWords")) {
            badWords.add(word.getAsString().toLowerCase(Locale.ROOT));
        }
        identities = new Identities(this, community);
        news = new News(this, seed("news.json").getAsJsonObject());
        comments = new Comments(this);
        this.community = new Community(this, community);
        profiles = new Profiles(this, community);
        ads = new Ads(this, seed("ads.json").getAsJsonObject());
        comments.load(community);
    }

    private void listen(int port) throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), true);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    void get(String regex, Handler handler) {
        routes.add(new Route("GET", regex, handler));
    }

    void post(String regex, Handler handler) {
        routes.add(new Route("POST", regex, handler));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String path = request.getRequestUrl().encodedPath();
        String query = request.getRequestUrl().encodedQuery();
        requests.add(request.getMethod() + " " + base(request) + path + (query == null ? "" : "?" + query));
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(request.getMethod()) && matcher.matches()) {
                try {
                    return route.handler.handle(request, matcher);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return new MockResponse().setResponseCode(500)
                            .setBody("{\"success\":false,\"error\":\"Server error\"}");
                }
            }
        }
        return notFound();
    }

    /** Each connection is a proxy tunnel: TLS starts after its CONNECT is answered. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    /** The requests answered so far, as "METHOD url" (with the host the app asked for), oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    static JsonElement seed(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("seed file " + name, e);
        }
    }

    static byte[] seedBytes(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("seed file " + name, e);
        }
    }

    MockResponse json(Object body) {
        String text = body instanceof JsonElement ? body.toString() : gson.toJson(body);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(text);
    }

    /** A successful answer: the object with "success": true. */
    MockResponse ok(JsonObject body) {
        body.addProperty("success", true);
        return json(body);
    }

    MockResponse ok() {
        return ok(new JsonObject());
    }

    /** A refusal the app reads from the body: {"success": false, "error": error}. */
    MockResponse fail(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("error", error);
        return json(body);
    }

    MockResponse notFound() {
        return fail("Not found").setResponseCode(404);
    }

    MockResponse html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(page);
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The JSON object the request carries; an empty object when it carries none. */
    static JsonObject body(RecordedRequest request) {
        try {
            String text = request.getBody().clone().readUtf8();
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The authority the app called: the Host header, or :authority on HTTP/2. */
    private static String authority(RecordedRequest request) {
        String host = request.getHeader("Host");
        if (host == null) {
            host = request.getHeader(":authority");
        }
        return host == null ? request.getRequestUrl().host() : host;
    }

    /** The host the app called, without a port. */
    static String host(RecordedRequest request) {
        String host = authority(request);
        int colon = host.lastIndexOf(':');
        return colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
    }

    /** Scheme and host the app called, e.g. "https://static.elnovik.test". */
    static String base(RecordedRequest request) {
        return request.getRequestUrl().scheme() + "://" + authority(request);
    }

    static String query(RecordedRequest request, String name) {
        return request.getRequestUrl().queryParameter(name);
    }

    /** A percent-encoded path segment as text. */
    static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String str(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element == null || element.isJsonNull() || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    static long lng(JsonObject object, String key, long fallback) {
        try {
            String value = str(object, key);
            return value == null ? fallback : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JsonObject obj(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    long now() {
        return System.currentTimeMillis();
    }

    /** A seed age in minutes as a time before the server's start. */
    long minutesAgo(double minutes) {
        return startTime - (long) (minutes * 60_000L);
    }

    /** True when one of the seed's bad words is a word of the text. */
    boolean hasBadWords(String text) {
        if (text == null) {
            return false;
        }
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (badWords.contains(word)) {
                return true;
            }
        }
        return false;
    }

    int rule(String key, int fallback) {
        return rules.has(key) ? rules.get(key).getAsInt() : fallback;
    }
}
