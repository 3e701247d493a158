/*
 * Stand-in: the SDK's session (outside SDK, not available): the signed-in user and the access
 * token, saved in SharedPreferences and restored by init(Context). A guest token (userId 0) is
 * not a sign-in. clear() signs out and tells the task callback (set by the screen in front).
 */
package com.mindbodyonline.data.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.android.util.environment.Environment;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.http.ApiRequest;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;

public final class UserSession {
    private static final UserSession INSTANCE = new UserSession();
    private static SharedPreferences preferences;
    private static User user;
    private static Token token;
    private static TaskCallback taskCallback;

    private UserSession() {
    }

    public static void init(Context context) {
        preferences = context.getSharedPreferences("com.mindbodyonline.UserSession", Context.MODE_PRIVATE);
        user = EventSerializer.deserialize(preferences.getString("user", null), User.class);
        token = EventSerializer.deserialize(preferences.getString("token", null), Token.class);
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    public static User getUser() {
        return user;
    }

    public static void setUser(User value) {
        user = value;
        save("user", value);
    }

    public static Token getToken() {
        return token;
    }

    public static void setToken(Token value) {
        token = value;
        save("token", value);
    }

    public static boolean isLoggedIn() {
        return token != null && token.getUserId() != 0;
    }

    /** Signs out: forgets user and token, then tells the task callback. */
    @SuppressWarnings("unchecked")
    public static void clear() {
        setUser(null);
        setToken(null);
        if (taskCallback != null) {
            taskCallback.onTaskComplete(null);
        }
    }

    public static void setTaskCallback(TaskCallback callback) {
        taskCallback = callback;
    }

    /** Signs in with a user name or e-mail and password; the token becomes the session's. */
    public static void login(String username, String password, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        signIn("sdk/auth/login", body, true, listener, errorListener);
    }

    /** Signs in to a studio site's own account; the site token is handed back, the session kept. */
    public static void loginWithSite(String username, String password, String siteId, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        body.addProperty("siteId", siteId);
        signIn("sdk/auth/site-login", body, false, listener, errorListener);
    }

    /** Signs in with a Facebook access token; the token becomes the session's. */
    public static void loginWithFacebook(String facebookToken, Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("facebookToken", facebookToken);
        signIn("sdk/auth/facebook", body, true, listener, errorListener);
    }

    private static void signIn(String path, JsonObject body, final boolean keep, final Response.Listener<Token> listener, Response.ErrorListener errorListener) {
        ApiManager.getInstance().getRequestQueue().add(new ApiRequest<Token>(Request.Method.POST, Environment.getBaseUrl() + path,
                null, body, Token.class, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                if (keep) {
                    setToken(response);
                }
                listener.onResponse(response);
            }
        }, errorListener));
    }

    private static void save(String key, Object value) {
        if (preferences != null) {
            preferences.edit().putString(key, value == null ? null : EventSerializer.serialize(value)).apply();
        }
    }
}
