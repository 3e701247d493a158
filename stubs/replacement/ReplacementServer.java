/*
 * Stand-in: the replacement server. None of the servers the app talks to can be had here (the
 * app's own backend, the studio API behind its requests, the SDK's services, the loyalty
 * service), so this one program serves all of them on a loopback port, with the JDK's HTTP server
 * and Gson. Its state lives in memory, seeded at start from demo-gym.json beside it, and every
 * answer is computed from that state and the request.
 *
 * Start: java -cp <classes> replacement.ReplacementServer [port]   (0 or none: any free port)
 * The app finds it through the system property "fma.server" (its base URL), which the start
 * command and the tests set; nothing calls a fixed address.
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReplacementServer {

    /** The system property that holds the server's base URL, e.g. http://127.0.0.1:40123/ */
    public static final String URL_PROPERTY = "fma.server";

    /** A route's work: it reads the call and the state and returns what is sent back as JSON. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** Thrown by a handler to answer with an HTTP error status and a JSON {"error": message}, or the body given. */
    public static final class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        public HttpError(int status, String message) {
            this(status, message, null);
        }

        public HttpError(int status, String message, JsonObject body) {
            super(message);
            this.status = status;
            this.body = body;
        }
    }

    /** A handler's answer that is not JSON: a page or an image, sent as it is. */
    public static final class Raw {
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** The whole state: the demo data file as read, changed in place by the routes. */
    public volatile JsonObject state;
    private volatile List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ReplacementServer(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // one thread: the routes change the state without locks
        http.setExecutor(executor);
        http.createContext("/", this::serve);
    }

    /** Reads the data file and registers the routes, which seed what they derive from it. */
    private void load() throws IOException {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("demo-gym.json")) {
            state = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        routes = new ArrayList<>();
        AppRoutes.register(this);
        StudioRoutes.register(this);
        SdkRoutes.register(this);
        SalesRoutes.register(this);
        LoyaltyRoutes.register(this);
    }

    /** Back to the state of the data file, between calls. */
    public void reset() throws Exception {
        executor.submit(() -> {
            load();
            return null;
        }).get();
    }

    /** Adds a route; path segments written {name} match any segment and are read with call.path(name). */
    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    public ReplacementServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on any free port and points the app at it (the "fma.server" property). */
    public static ReplacementServer startForApp() throws IOException {
        ReplacementServer server = new ReplacementServer(0).start();
        System.setProperty(URL_PROPERTY, server.url());
        return server;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            String path = exchange.getRequestURI().getPath();
            Route found = null;
            Matcher matcher = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (m.matches()) {
                    pathKnown = true;
                    if (route.method.equals(exchange.getRequestMethod())) {
                        found = route;
                        matcher = m;
                        break;
                    }
                }
            }
            if (found == null) {
                throw new HttpError(pathKnown ? 405 : 404, "No route for " + exchange.getRequestMethod() + " " + path);
            }
            Call call = new Call(this, exchange);
            for (int i = 0; i < found.names.size(); i++) {
                call.pathParams.put(found.names.get(i), java.net.URLDecoder.decode(matcher.group(i + 1), "UTF-8"));
            }
            result = found.handler.handle(call);
        } catch (HttpError e) {
            status = e.status;
            JsonObject error = e.body != null ? e.body : new JsonObject();
            if (!error.has("error")) error.addProperty("error", e.getMessage());
            result = error;
        } catch (Exception e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e));
            result = error;
        }
        byte[] body;
        if (result instanceof Raw) {
            body = ((Raw) result).bytes;
            exchange.getResponseHeaders().set("Content-Type", ((Raw) result).contentType);
        } else {
            body = (result instanceof JsonElement ? GSON.toJson((JsonElement) result) : GSON.toJson(result))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("Replacement server at " + server.url());
    }
}
