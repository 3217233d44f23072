/*
 * Stand-in for the app's servers (config, content, static content, ad config, trial check).
 * It runs on this machine only, as the HTTP proxy that the JVM settings (https.proxyHost/Port,
 * javax.net.ssl.trustStore; see README) point the app at: every https host the app calls is
 * tunnelled here and answered from this server's own state, which starts from the seed files in
 * resources/standin and changes with what the app posts.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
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
        requests.add(request.getMethod() + " " + request.getRequestUrl());
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(request.getMethod()) && matcher.matches()) {
                return route.handler.handle(request, matcher);
            }
        }
        return new MockResponse().setResponseCode(404).setBody("{\"success\":false,\"error\":\"Not found\"}");
    }

    /** Each connection is a proxy tunnel: TLS starts after its CONNECT is answered. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    /** The requests answered so far, as "METHOD url", oldest first. */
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

    MockResponse json(Object body) {
        String text = body instanceof JsonElement ? body.toString() : gson.toJson(body);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(text);
    }
}
