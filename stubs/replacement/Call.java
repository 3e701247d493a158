/*
 * Stand-in (part of the replacement server, see ReplacementServer): one HTTP call as a route
 * sees it: path segments, query and form parameters, the JSON body, the signed-in user.
 */
package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Call {
    public final ReplacementServer server;
    public final String method;
    final Map<String, String> pathParams = new HashMap<>();
    private final Map<String, String> params = new HashMap<>();
    private final HttpExchange exchange;
    private final String rawBody;

    Call(ReplacementServer server, HttpExchange exchange) throws IOException {
        this.server = server;
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            rawBody = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(rawBody);
    }

    private void parse(String query) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
    }

    /** The state of the whole server (see demo-gym.json). */
    public JsonObject state() {
        return server.state;
    }

    /** A {name} segment of the route's path. */
    public String path(String name) {
        return pathParams.get(name);
    }

    /** A query or form parameter, or null. */
    public String param(String name) {
        return params.get(name);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The body parsed as JSON (JsonNull when empty). */
    public JsonElement body() {
        return rawBody.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(rawBody);
    }

    public JsonObject bodyObject() {
        JsonElement body = body();
        if (!body.isJsonObject()) throw new ReplacementServer.HttpError(400, "A JSON object body is needed");
        return body.getAsJsonObject();
    }

    /** The bearer token of the Authorization header, or null. */
    public String token() {
        String auth = header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }
}
