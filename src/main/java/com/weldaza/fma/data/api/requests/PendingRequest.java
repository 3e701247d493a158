/*
 * Base of every request shown. A subclass constructor fixes the method, URL, optional body and
 * answer type. execute() then wraps these in a fresh Volley request, which reads the bearer token
 * when sending, serializes the body with the shared Gson, and parses the UTF-8 answer through
 * parse(). One Volley queue, created on first use, serves all instances. Each instance holds at
 * most one live request, and cancel() or a repeated execute() stops it.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.Token;
import com.weldaza.fma.Application;
import com.weldaza.fma.config.AppFlags;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request of the app's own to a server: run with execute(), stopped with cancel(). It sends its
 * body as JSON, with the signed-in user's token, and hands the JSON answer, read as T, to its
 * listener.
 */
public abstract class PendingRequest<T> {

    /** Dates travel as local date-times, as the studio API writes them. */
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    /**
     * Shared by every request and created lazily by queue(). It is bound to the application
     * context, so no activity is held.
     */
    private static RequestQueue queue;

    private final int method;
    private final String url;
    private final Object body;
    private final Type type;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    /**
     * The request in flight. It is null before execute and after cancel.
     */
    private Request<T> request;

    /**
     * Only stores the arguments. Nothing is sent until execute is called.
     */
    protected PendingRequest(int method, String url, Object body, Type type,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.type = type;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /** The URL of a studio API call, e.g. studioUrl("classes"). */
    protected static String studioUrl(String path) {
        return AppFlags.baseUrl + "studio/" + path;
    }

    /**
     * Cancels any earlier send first, so calling execute twice leaves only the newest request able
     * to deliver.
     */
    public void execute() {
        cancel();
        request = new Request<T>(method, url, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                Token token = UserSession.getToken();
                if (token != null) {
                    headers.put("Authorization", "Bearer " + token.getAccessToken());
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // A null body yields no bytes, which is the case for every GET here. Otherwise the
                // body is encoded as UTF-8 JSON to match the declared content type.
                return body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    T result = parse(new String(response.data, StandardCharsets.UTF_8));
                    return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                } catch (JsonParseException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                // Volley calls this on the main thread and skips it for a cancelled request, so
                // listeners can update views.
                listener.onResponse(response);
            }
        };
        queue().add(request);
    }

    /** Reads the answer; a request whose answer is not plain JSON of T overrides it. */
    protected T parse(String json) {
        return GSON.fromJson(json, type);
    }

    /**
     * Does nothing when no request is live. Volley then delivers to neither listener.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * Not synchronized, so it relies on being called from a single thread. The first call creates
     * the queue.
     */
    private static RequestQueue queue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(Application.getInstance());
        }
        return queue;
    }
}
