/*
 * Stand-in: one HTTP request of the SDK (outside SDK, not available): a Volley request with a
 * JSON body and answer, sent with "Authorization: Bearer <token>" (the session's token unless
 * one is given) and tagged with RequestTags.forUser(current user). An answer of 401
 * {"error": "invalid_token"} to a signed-in session ends that session (UserSession.clear()).
 */
package com.mindbodyonline.data.services.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.android.util.log.Logging;
import com.mindbodyonline.connect.utils.RequestTags;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest<T> extends Request<T> {
    private final Token token;
    private final String body;
    private final Type type;
    private final Response.Listener<T> listener;

    public ApiRequest(int method, String url, Token token, Object body, Type type,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.token = token != null ? token : UserSession.getToken();
        this.body = body == null ? null : EventSerializer.serialize(body);
        this.type = type;
        this.listener = listener;
        User user = UserSession.getUser();
        setTag(RequestTags.forUser(user != null ? user.getId() : 0));
        setShouldCache(false);
        // sent once: Volley would send a request again on a 401, counting a wrong password twice
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        if (token != null && token.getAccessToken() != null) {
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
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T value = type == Void.class ? null : type == String.class ? (T) text : EventSerializer.<T>deserialize(text, type);
            return Response.success(value, null);
        } catch (UnsupportedEncodingException | RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        Logging.log(android.util.Log.WARN, "SDK request failed: " + getUrl(), error);
        NetworkResponse response = error.networkResponse;
        if (response != null && response.statusCode == 401 && response.data != null
                && new String(response.data, StandardCharsets.UTF_8).contains("\"invalid_token\"")
                && UserSession.isLoggedIn() && token == UserSession.getToken()) {
            UserSession.clear();
        }
        super.deliverError(error);
    }
}
