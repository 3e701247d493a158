/*
 * Stand-in: the SDK's service hub (outside SDK, not available). Its services call the SDK's
 * server over HTTP with Volley: base URL (Environment) + "sdk/..." (and "sales/..." for the
 * billing and service-category data that the sales side keeps), each request an ApiRequest
 * carrying the session's bearer token. Every call returns its request, already queued.
 */
package com.mindbodyonline.data.services.http.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.android.api.sales.model.payments.BillingInfoItem;
import com.mindbodyonline.android.util.environment.Environment;
import com.mindbodyonline.data.services.http.ApiRequest;
import com.mindbodyonline.domain.ClassPaymentStatus;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.FavoriteClass;
import com.mindbodyonline.domain.LiabilityRelease;
import com.mindbodyonline.domain.ProfileImageResponse;
import com.mindbodyonline.domain.Rating;
import com.mindbodyonline.domain.ServiceCategory;
import com.mindbodyonline.domain.ThirdPartyProviderSignUpModel;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.UserSite;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;
import com.mindbodyonline.domain.apiModels.VisitCancelModel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;

public class ApiManager {
    private static ApiManager instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private final TokenService tokenService = new TokenService();
    private final ClientService clientService = new ClientService();
    private final UserService userService = new UserService();
    private final RegionApi regionApi = new RegionApi();
    private final LiabilityReleaseApi liabilityReleaseApi = new LiabilityReleaseApi();
    private final ClassService classService = new ClassService();
    private final RatingsApi ratingsApi = new RatingsApi();
    private final BillingApi billingApi = new BillingApi();
    private final ServiceCategoryApi serviceCategoryApi = new ServiceCategoryApi();

    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Environment.getContext());
        }
        return requestQueue;
    }

    /** Images through the request queue, the decoded bitmaps kept in a memory cache of 4 MB. */
    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public void cancelRequests(Object tag) {
        getRequestQueue().cancelAll(tag);
    }

    public TokenService getTokenService() {
        return tokenService;
    }

    public ClientService getClientService() {
        return clientService;
    }

    public UserService getUserService() {
        return userService;
    }

    public RegionApi getRegionApi() {
        return regionApi;
    }

    public LiabilityReleaseApi getLiabilityReleaseApi() {
        return liabilityReleaseApi;
    }

    public ClassService getClassService() {
        return classService;
    }

    public RatingsApi getRatingsApi() {
        return ratingsApi;
    }

    public BillingApi getBillingApi() {
        return billingApi;
    }

    public ServiceCategoryApi getServiceCategoryApi() {
        return serviceCategoryApi;
    }

    private <T> ApiRequest<T> send(int method, String path, Token token, Object body, Type type,
                                   Response.Listener<T> listener, Response.ErrorListener errorListener) {
        ApiRequest<T> request = new ApiRequest<>(method, Environment.getBaseUrl() + path, token, body, type, listener, errorListener);
        getRequestQueue().add(request);
        return request;
    }

    private static JsonObject json(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Number) object.addProperty((String) keysAndValues[i], (Number) value);
            else if (value instanceof Token) object.addProperty((String) keysAndValues[i], ((Token) value).getAccessToken());
            else object.addProperty((String) keysAndValues[i], value == null ? null : String.valueOf(value));
        }
        return object;
    }

    private static String encode(String value) {
        return Uri.encode(value);
    }

    /** Guest (client) tokens. */
    public class TokenService {
        public ApiRequest<Token> requestToken(Response.Listener<Token> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/auth/token", null, null, Token.class, listener, errorListener);
        }
    }

    /** The shared login: names, linked studio sites, conversion of a studio account, Facebook sign-up. */
    public class ClientService {
        /** 404 when no account has this user name or e-mail. */
        public ApiRequest<Void> checkUsername(String username, Token token, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/users/check?username=" + encode(username), token, null, Void.class, listener, errorListener);
        }

        public ApiRequest<UserSite[]> getUserSites(Response.Listener<UserSite[]> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/me/sites", null, null, UserSite[].class, listener, errorListener);
        }

        public ApiRequest<Void> linkSite(String siteId, Token siteToken, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/me/sites", null, json("siteId", siteId, "siteToken", siteToken), Void.class, listener, errorListener);
        }

        /** Makes a shared login from the studio account behind the site token; errors carry ErrorCode 329, 354 or 618. */
        public ApiRequest<User> convertAccount(String siteId, Token connectToken, EngageUser engageUser, Response.Listener<User> listener, Response.ErrorListener errorListener) {
            JsonObject body = JsonParser.parseString(EventSerializer.serialize(engageUser)).getAsJsonObject();
            body.addProperty("siteId", siteId);
            return send(Request.Method.POST, "sdk/users/convert", connectToken, body, User.class, listener, errorListener);
        }

        /** Makes a new login (user name, e-mail, password, name, gender, country) linked to the site; errors carry ErrorCode 329 or 618. */
        public ApiRequest<User> createAccount(String siteId, User user, Response.Listener<User> listener, Response.ErrorListener errorListener) {
            JsonObject body = JsonParser.parseString(EventSerializer.serialize(user)).getAsJsonObject();
            body.addProperty("siteId", siteId);
            return send(Request.Method.POST, "sdk/users", null, body, User.class, listener, errorListener);
        }

        /** Ends the studio-site sessions opened for the signed-in user. */
        public ApiRequest<Void> logOut(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/me/logout", null, null, Void.class, listener, errorListener);
        }

        /** 409 when the Facebook account already belongs to a login. */
        public ApiRequest<ThirdPartyProviderSignUpModel> createAccountFromFacebook(String siteId, Token token, String gender, String facebookToken,
                Response.Listener<ThirdPartyProviderSignUpModel> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/users/facebook", token, json("siteId", siteId, "gender", gender, "facebookToken", facebookToken),
                    ThirdPartyProviderSignUpModel.class, listener, errorListener);
        }

        /** Mails the signed-in user's user name (and activation link) to the account's e-mail. */
        public ApiRequest<Void> requestUsername(String siteId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/me/username-reminder", null, json("siteId", siteId), Void.class, listener, errorListener);
        }

        public ApiRequest<Void> requestPasswordReset(String siteId, String usernameOrEmail, Token token, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/users/password-reset", token, json("siteId", siteId, "username", usernameOrEmail), Void.class, listener, errorListener);
        }
    }

    /** The signed-in user's own account. */
    public class UserService {
        public ApiRequest<User> getUser(Response.Listener<User> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/me", null, null, User.class, listener, errorListener);
        }

        /** Copies the linked studio client's details into the account. */
        public ApiRequest<Void> syncUserData(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/me/sync", null, null, Void.class, listener, errorListener);
        }

        /** 404 when the user has no profile image. */
        public ApiRequest<ProfileImageResponse> getProfileImage(Response.Listener<ProfileImageResponse> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/me/profile-image", null, null, ProfileImageResponse.class, listener, errorListener);
        }

        public ApiRequest<ThirdPartyProviderSignUpModel> linkThirdPartyAccount(String siteId, Token token, String gender, String facebookToken,
                Response.Listener<ThirdPartyProviderSignUpModel> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/me/facebook", token, json("siteId", siteId, "gender", gender, "facebookToken", facebookToken),
                    ThirdPartyProviderSignUpModel.class, listener, errorListener);
        }
    }

    /** Countries and provinces; also saves the account (a guest token creates it). */
    public class RegionApi {
        public ApiRequest<WorldRegionCountry[]> getWorldRegionCountries(Response.Listener<WorldRegionCountry[]> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/regions/countries", null, null, WorldRegionCountry[].class, listener, errorListener);
        }

        public ApiRequest<WorldRegionProvince[]> getWorldRegionProvinces(WorldRegionCountry country, Response.Listener<WorldRegionProvince[]> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/regions/countries/" + encode(country.getCode()) + "/provinces", null, null,
                    WorldRegionProvince[].class, listener, errorListener);
        }

        public ApiRequest<Void> updateUser(User user, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.PUT, "sdk/me", null, user, Void.class, listener, errorListener);
        }
    }

    /** A studio site's liability release and the signed copies. */
    public class LiabilityReleaseApi {
        public ApiRequest<LiabilityRelease> getLiabilityRelease(int siteId, Response.Listener<LiabilityRelease> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/sites/" + siteId + "/liability-release", null, null, LiabilityRelease.class, listener, errorListener);
        }

        /** Sends the signed release image (Base64 in JSON); the answer is the stored copy's id. */
        public ApiRequest<String> uploadSignature(File image, int siteId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            byte[] bytes;
            try {
                bytes = Files.readAllBytes(image.toPath());
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return send(Request.Method.POST, "sdk/sites/" + siteId + "/liability-release/signatures", null,
                    json("fileName", image.getName(), "image", Base64.encodeToString(bytes, Base64.NO_WRAP)), String.class, listener, errorListener);
        }
    }

    /** Booking through the SDK: it changes the same classes and visits as the studio API. */
    public class ClassService {
        public ApiRequest<Void> bookClass(String siteId, int classId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/sites/" + siteId + "/classes/" + classId + "/book", null, null, Void.class, listener, errorListener);
        }

        public ApiRequest<Void> addToWaitlist(String siteId, long classId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/sites/" + siteId + "/classes/" + classId + "/waitlist", null, null, Void.class, listener, errorListener);
        }

        public ApiRequest<Void> removeFromWaitlist(int waitlistEntryId, String siteId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.DELETE, "sdk/sites/" + siteId + "/waitlist/" + waitlistEntryId, null, null, Void.class, listener, errorListener);
        }

        public ApiRequest<Void> cancelVisit(String siteId, long visitId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.POST, "sdk/sites/" + siteId + "/visits/" + visitId + "/cancel", null, null, Void.class, listener, errorListener);
        }

        public ApiRequest<VisitCancelModel> getCancelStatus(String siteId, long visitId, Response.Listener<VisitCancelModel> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/sites/" + siteId + "/visits/" + visitId + "/cancel-status", null, null,
                    VisitCancelModel.class, listener, errorListener);
        }

        /** The coming classes of a favoured class type (schedule). */
        public ApiRequest<FavoriteClass[]> getFavoriteClasses(String siteId, int classTypeId, Response.Listener<FavoriteClass[]> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/sites/" + siteId + "/favorites?classTypeId=" + classTypeId, null, null,
                    FavoriteClass[].class, listener, errorListener);
        }

        public ApiRequest<ClassPaymentStatus> getPaymentStatus(ClassTypeObject classObject, Response.Listener<ClassPaymentStatus> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/sites/" + classObject.getLocation().getSiteId() + "/classes/" + classObject.getId() + "/payment-status",
                    null, null, ClassPaymentStatus.class, listener, errorListener);
        }
    }

    /** Ratings and reviews of visits; the signed-in user's own ones are kept in RatingCache. */
    public class RatingsApi {
        public ApiRequest<Rating[]> getAllRatings(Response.Listener<Rating[]> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/me/ratings", null, null, Rating[].class, listener, errorListener);
        }

        /** One page of the reviews of a (master) location, newest first. */
        public ApiRequest<Rating[]> getRatings(int locationId, int pageIndex, int pageSize, Response.Listener<Rating[]> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sdk/locations/" + locationId + "/ratings?page=" + pageIndex + "&pageSize=" + pageSize, null, null,
                    Rating[].class, listener, errorListener);
        }

        /** Adds or edits the signed-in user's rating of rating.getVisitId(). */
        public ApiRequest<Rating> saveRating(Rating rating, final Response.Listener<Rating> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.PUT, "sdk/me/ratings/" + rating.getVisitId(), null,
                    json("rating", rating.getRating(), "reviewText", rating.getReviewText()), Rating.class,
                    new Response.Listener<Rating>() {
                        @Override
                        public void onResponse(Rating response) {
                            RatingCache.getInstance().put(response);
                            listener.onResponse(response);
                        }
                    }, errorListener);
        }

        public ApiRequest<Void> deleteRating(final long visitId, final Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.DELETE, "sdk/me/ratings/" + visitId, null, null, Void.class, new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    RatingCache.getInstance().remove(visitId);
                    listener.onResponse(response);
                }
            }, errorListener);
        }
    }

    /** The signed-in client's stored cards (kept by the sales side). */
    public class BillingApi {
        public ApiRequest<BillingInfoItem[]> getBillingInfoItems(Response.Listener<BillingInfoItem[]> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sales/billinginfo", null, null, BillingInfoItem[].class, listener, errorListener);
        }

        public ApiRequest<Void> deleteBillingInfoItem(long id, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.DELETE, "sales/billinginfo/" + id, null, null, Void.class, listener, errorListener);
        }
    }

    /** A site's service categories (kept by the sales side). */
    public class ServiceCategoryApi {
        public ApiRequest<ServiceCategory[]> getServiceCategories(String siteId, Response.Listener<ServiceCategory[]> listener, Response.ErrorListener errorListener) {
            return send(Request.Method.GET, "sales/sites/" + siteId + "/servicecategories", null, null, ServiceCategory[].class, listener, errorListener);
        }
    }
}
