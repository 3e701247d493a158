/*
 * Stand-in (part of the replacement server, see ReplacementServer): the SDK's identity and
 * services under "sdk/". Keys: "users" (accounts with passwords, failed tries, lock-outs,
 * linked sites, Facebook link), "tokens" (token -> {userId, kind "client"|"user"|"site", ...}),
 * "sdk" (studio site accounts not yet converted, Facebook accounts, countries and provinces,
 * liability releases and signed copies, ratings, sent mail, lock-out rule). Booking calls change
 * the studio's classes and visits through StudioRoutes' helpers.
 *
 * Sign-in failures answer 401 {"error": "invalid_grant" | "unauthorized_client" |
 * "user_locked_out", "errorCode": the same in capitals, "date": lock-out end (ISO 8601 UTC)};
 * an unknown bearer token 401 {"error": "invalid_token"}; conversion refusals {"ErrorCode": 329 |
 * 354 | 618, "Message"}.
 *
 *  POST auth/token | auth/login {username, password} | auth/site-login {username, password,
 *       siteId} | auth/facebook {facebookToken}                                  -> Token
 *  GET  users/check?username        POST users/convert {siteId, siteToken, password} -> User
 *  POST users {siteId, username, email, password, firstName, lastName, gender, country} -> User
 *  POST users/facebook {siteId, gender, facebookToken}   POST users/password-reset {username}
 *  GET|PUT me (PUT with a guest token creates the account)   POST me/sync   POST me/logout
 *  GET|POST me/sites {siteId, siteToken}   POST me/username-reminder   GET me/profile-image
 *  POST me/facebook {facebookToken}   GET me/ratings   PUT|DELETE me/ratings/{visitId}
 *  GET  regions/countries, regions/countries/{code}/provinces   GET locations/{id}/ratings?page&pageSize
 *  GET  sites/{siteId}/liability-release   POST sites/{siteId}/liability-release/signatures
 *  POST sites/{siteId}/classes/{classId}/book | waitlist   DELETE sites/{siteId}/waitlist/{entryId}
 *  POST sites/{siteId}/visits/{visitId}/cancel   GET sites/{siteId}/visits/{visitId}/cancel-status
 *  GET  sites/{siteId}/favorites?classTypeId   GET sites/{siteId}/classes/{classId}/payment-status
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class SdkRoutes {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private SdkRoutes() {
    }

    static void register(ReplacementServer server) {
        JsonObject state = server.state;
        if (!state.has("users")) state.add("users", new JsonArray());
        if (!state.has("tokens")) state.add("tokens", new JsonObject());
        seed(state);

        server.route("POST", "/sdk/auth/token", call -> issue(call.state(), 0, "client", null));
        server.route("POST", "/sdk/auth/login", SdkRoutes::login);
        server.route("POST", "/sdk/auth/site-login", SdkRoutes::siteLogin);
        server.route("POST", "/sdk/auth/facebook", call -> {
            JsonObject account = facebookAccount(call.state(), text(call.bodyObject(), "facebookToken"));
            JsonObject user = account == null ? null : find(users(call.state()), "facebookToken", text(account, "token"));
            if (user == null) throw signInError("unauthorized_client", "No account is linked to this Facebook login.", null);
            return issue(call.state(), user.get("id").getAsInt(), "user", null);
        });

        server.route("GET", "/sdk/users/check", call -> {
            knownToken(call);
            if (userByName(call.state(), call.param("username")) == null) throw new ReplacementServer.HttpError(404, "Unknown user name.");
            return new JsonObject();
        });
        server.route("POST", "/sdk/users/convert", SdkRoutes::convert);
        server.route("POST", "/sdk/users", SdkRoutes::createAccount);
        server.route("POST", "/sdk/users/facebook", call -> {
            knownToken(call);
            JsonObject body = call.bodyObject();
            JsonObject account = facebookAccount(call.state(), text(body, "facebookToken"));
            if (account == null) throw new ReplacementServer.HttpError(400, "Unknown Facebook login.");
            if (find(users(call.state()), "facebookToken", text(account, "token")) != null
                    || userByName(call.state(), text(account, "email")) != null) {
                throw new ReplacementServer.HttpError(409, "This Facebook account is already linked.");
            }
            JsonObject user = newUser(call.state(), text(account, "email"), text(account, "email"), null,
                    text(account, "firstName"), text(account, "lastName"), null, true);
            user.addProperty("facebookToken", text(account, "token"));
            user.addProperty("gender", text(body, "gender"));
            user.getAsJsonArray("sites").add(intOf(text(body, "siteId")));
            return signUpModel(user);
        });
        server.route("POST", "/sdk/users/password-reset", call -> {
            knownToken(call);
            JsonObject user = userByName(call.state(), text(call.bodyObject(), "username"));
            if (user == null) throw new ReplacementServer.HttpError(404, "Unknown user name or e-mail.");
            mail(call.state(), user, "Reset your password", "Use the code " + UUID.randomUUID().toString().substring(0, 8)
                    + " to choose a new password for " + text(user, "username") + ".");
            return new JsonObject();
        });

        server.route("GET", "/sdk/me", call -> view(me(call)));
        server.route("PUT", "/sdk/me", SdkRoutes::saveUser);
        server.route("POST", "/sdk/me/sync", call -> {
            JsonObject user = me(call);
            JsonObject client = client(call.state(), user);
            if (client != null) {
                String[][] pairs = {{"firstName", "firstName"}, {"lastName", "lastName"}, {"address", "addressLine1"},
                        {"city", "city"}, {"state", "state"}, {"country", "country"}, {"zip", "postalCode"}, {"mobilePhone", "mobilePhone"}};
                for (String[] pair : pairs) {
                    if (text(client, pair[1]) != null && !text(client, pair[1]).isEmpty()) user.add(pair[0], client.get(pair[1]));
                }
            }
            return new JsonObject();
        });
        server.route("POST", "/sdk/me/logout", call -> {
            JsonObject user = me(call);
            List<String> ended = new ArrayList<>();
            for (String token : tokens(call.state()).keySet()) {
                JsonObject t = tokens(call.state()).getAsJsonObject(token);
                if ("site".equals(text(t, "kind")) && text(t, "clientId") != null && text(t, "clientId").equals(text(user, "clientId"))) ended.add(token);
            }
            for (String token : ended) tokens(call.state()).remove(token);
            return new JsonObject();
        });
        server.route("GET", "/sdk/me/sites", call -> {
            JsonArray sites = new JsonArray();
            JsonObject user = me(call);
            for (JsonElement siteId : user.getAsJsonArray("sites")) {
                JsonObject site = new JsonObject();
                site.add("siteId", siteId);
                site.add("clientId", user.get("clientId"));
                sites.add(site);
            }
            return sites;
        });
        server.route("POST", "/sdk/me/sites", call -> {
            JsonObject user = me(call);
            JsonObject body = call.bodyObject();
            JsonObject site = tokens(call.state()).getAsJsonObject(text(body, "siteToken"));
            if (site == null || !"site".equals(text(site, "kind"))) throw new ReplacementServer.HttpError(400, "A site sign-in is needed.");
            if (!contains(user.getAsJsonArray("sites"), site.get("siteId"))) user.getAsJsonArray("sites").add(site.get("siteId"));
            if (text(user, "clientId") == null) user.add("clientId", site.get("clientId"));
            return new JsonObject();
        });
        server.route("POST", "/sdk/me/username-reminder", call -> {
            JsonObject user = me(call);
            mail(call.state(), user, "Your user name", "Your user name is " + text(user, "username")
                    + (user.get("verified").getAsBoolean() ? "." : ". Open the activation link in this mail to activate your account."));
            return new JsonObject();
        });
        server.route("GET", "/sdk/me/profile-image", call -> {
            JsonObject user = me(call);
            JsonObject client = client(call.state(), user);
            String url = text(user, "profileImageUrl") != null ? text(user, "profileImageUrl") : client != null ? text(client, "photoURL") : null;
            if (url == null || url.isEmpty()) throw new ReplacementServer.HttpError(404, "No profile image.");
            JsonObject answer = new JsonObject();
            answer.addProperty("url", url);
            return answer;
        });
        server.route("POST", "/sdk/me/facebook", call -> {
            JsonObject user = me(call);
            JsonObject account = facebookAccount(call.state(), text(call.bodyObject(), "facebookToken"));
            if (account == null) throw new ReplacementServer.HttpError(400, "Unknown Facebook login.");
            JsonObject owner = find(users(call.state()), "facebookToken", text(account, "token"));
            if (owner != null && owner != user) throw new ReplacementServer.HttpError(409, "This Facebook account is already linked.");
            user.addProperty("facebookToken", text(account, "token"));
            return signUpModel(user);
        });

        server.route("GET", "/sdk/regions/countries", call -> sdk(call.state()).get("countries"));
        server.route("GET", "/sdk/regions/countries/{code}/provinces", call -> {
            JsonObject provinces = sdk(call.state()).getAsJsonObject("provinces");
            String code = call.path("code").toUpperCase(Locale.ROOT);
            return provinces.has(code) ? provinces.get(code) : new JsonArray();
        });

        server.route("GET", "/sdk/sites/{siteId}/liability-release", call -> {
            JsonObject releases = sdk(call.state()).getAsJsonObject("liabilityReleases");
            JsonElement release = releases.has(call.path("siteId")) ? releases.get(call.path("siteId")) : releases.get("default");
            if (release == null) throw new ReplacementServer.HttpError(404, "The site has no liability release.");
            return release;
        });
        server.route("POST", "/sdk/sites/{siteId}/liability-release/signatures", call -> {
            JsonObject user = me(call);
            JsonObject body = call.bodyObject();
            byte[] image = Base64.getDecoder().decode(text(body, "image"));
            if (image.length < 8 || (image[1] != 'P' || image[2] != 'N' || image[3] != 'G')) {
                throw new ReplacementServer.HttpError(400, "The signature must be a PNG image.");
            }
            JsonArray signatures = sdk(call.state()).getAsJsonArray("signatures");
            JsonObject signature = new JsonObject();
            signature.addProperty("id", "sig-" + (signatures.size() + 1));
            signature.add("userId", user.get("id"));
            signature.addProperty("siteId", intOf(call.path("siteId")));
            signature.add("fileName", body.get("fileName"));
            signature.addProperty("bytes", image.length);
            signature.addProperty("signedAt", now());
            signatures.add(signature);
            JsonObject client = client(call.state(), user);
            if (client != null) client.addProperty("liabilityRelease", true);
            return signature.get("id");
        });

        String site = "/sdk/sites/{siteId}/";
        server.route("POST", site + "classes/{classId}/book", call -> {
            StudioRoutes.bookClass(call.state(), studioClient(call), intOf(call.path("classId")));
            return new JsonObject();
        });
        server.route("POST", site + "classes/{classId}/waitlist", call -> {
            StudioRoutes.addToWaitlist(call.state(), studioClient(call), intOf(call.path("classId")));
            return new JsonObject();
        });
        server.route("DELETE", site + "waitlist/{entryId}", call -> {
            StudioRoutes.removeFromWaitlist(call.state(), studioClient(call), intOf(call.path("entryId")));
            return new JsonObject();
        });
        server.route("POST", site + "visits/{visitId}/cancel", call -> {
            StudioRoutes.cancelVisit(call.state(), studioClient(call), Long.parseLong(call.path("visitId")), true);
            return new JsonObject();
        });
        server.route("GET", site + "visits/{visitId}/cancel-status", call -> {
            JsonObject client = studioClient(call);
            JsonObject visit = StudioRoutes.visit(call.state(), Long.parseLong(call.path("visitId")));
            if (visit == null || !text(client, "id").equals(text(visit, "clientId"))) throw new ReplacementServer.HttpError(404, "No such visit.");
            JsonObject answer = new JsonObject();
            answer.addProperty("isCancellable", StudioRoutes.cancelStatus(call.state(), visit));
            return answer;
        });
        server.route("GET", site + "favorites", SdkRoutes::favorites);
        server.route("GET", site + "classes/{classId}/payment-status", call -> {
            JsonObject clazz = StudioRoutes.clazz(call.state(), intOf(call.path("classId")));
            if (clazz == null) throw new ReplacementServer.HttpError(404, "No such class.");
            JsonObject client = StudioRoutes.signedInClient(call);
            JsonObject answer = new JsonObject();
            answer.add("classId", clazz.get("id"));
            answer.addProperty("paymentRequired", bool(clazz, "needsPayment"));
            answer.addProperty("hasPaymentOption", client != null && StudioRoutes.hasPaymentFor(call.state(), client, programOf(call.state(), clazz)));
            return answer;
        });

        server.route("GET", "/sdk/me/ratings", call -> {
            JsonObject user = me(call);
            JsonArray mine = new JsonArray();
            for (JsonElement r : ratings(call.state())) {
                if (r.getAsJsonObject().get("userId").getAsInt() == user.get("id").getAsInt()) mine.add(ratingView(call.state(), r.getAsJsonObject()));
            }
            return mine;
        });
        server.route("GET", "/sdk/locations/{locationId}/ratings", call -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement r : ratings(call.state())) {
                if (text(r.getAsJsonObject(), "locationId").equals(call.path("locationId"))) found.add(r.getAsJsonObject());
            }
            found.sort(Comparator.comparing((JsonObject r) -> text(r, "createdDate")).reversed());
            int size = call.param("pageSize") == null ? 15 : intOf(call.param("pageSize"));
            int from = (call.param("page") == null ? 0 : intOf(call.param("page"))) * size;
            JsonArray page = new JsonArray();
            for (int i = from; i < Math.min(found.size(), from + size); i++) page.add(ratingView(call.state(), found.get(i)));
            return page;
        });
        server.route("PUT", "/sdk/me/ratings/{visitId}", SdkRoutes::rate);
        server.route("DELETE", "/sdk/me/ratings/{visitId}", call -> {
            JsonObject rating = ownRating(call.state(), me(call), Long.parseLong(call.path("visitId")));
            if (rating == null) throw new ReplacementServer.HttpError(404, "No rating for this visit.");
            ratings(call.state()).remove(rating);
            return new JsonObject();
        });
    }

    // ---- sign-in ----

    private static Object login(Call call) {
        JsonObject state = call.state();
        JsonObject body = call.bodyObject();
        JsonObject user = userByName(state, text(body, "username"));
        if (user == null) throw signInError("unauthorized_client", "Unknown user name or e-mail.", null);
        checkLockout(user);
        if (text(user, "password") == null || !text(user, "password").equals(text(body, "password"))) {
            JsonObject rule = sdk(state).getAsJsonObject("lockout");
            int tries = (user.has("failedTries") ? user.get("failedTries").getAsInt() : 0) + 1;
            if (tries >= rule.get("maxTries").getAsInt()) {
                user.addProperty("failedTries", 0);
                user.addProperty("lockedUntil", utc(new Date(System.currentTimeMillis() + rule.get("minutes").getAsLong() * 60000L)));
                throw signInError("user_locked_out", "Too many failed sign-ins.", text(user, "lockedUntil"));
            }
            user.addProperty("failedTries", tries);
            throw signInError("invalid_grant", "Wrong password.", null);
        }
        user.addProperty("failedTries", 0);
        user.add("lockedUntil", null);
        return issue(state, user.get("id").getAsInt(), "user", null);
    }

    /** A locked name stays locked on every sign-in route. */
    private static void checkLockout(JsonObject user) {
        Date lockedUntil = user.has("lockedUntil") && !user.get("lockedUntil").isJsonNull() ? parseUtc(text(user, "lockedUntil")) : null;
        if (lockedUntil != null && lockedUntil.after(new Date())) throw signInError("user_locked_out", "The account is locked.", text(user, "lockedUntil"));
    }

    /** A studio site's own account: not yet converted ones in sdk.siteAccounts, else a login linked to that site. */
    private static Object siteLogin(Call call) {
        JsonObject state = call.state();
        JsonObject body = call.bodyObject();
        String name = text(body, "username");
        int siteId = intOf(text(body, "siteId"));
        if (userByName(state, name) != null) checkLockout(userByName(state, name));
        JsonObject account = null;
        for (JsonElement e : sdk(state).getAsJsonArray("siteAccounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("siteId").getAsInt() == siteId && (name.equalsIgnoreCase(text(a, "username")) || name.equalsIgnoreCase(text(a, "email")))) account = a;
        }
        if (account == null) {
            JsonObject user = userByName(state, name);
            if (user != null && text(user, "clientId") != null) account = user;
        }
        if (account == null || text(account, "password") == null || !text(account, "password").equals(text(body, "password"))) {
            throw signInError("invalid_grant", "Wrong studio user name or password.", null);
        }
        JsonObject extra = new JsonObject();
        extra.addProperty("siteId", siteId);
        extra.add("clientId", account.get("clientId"));
        extra.add("account", account.get("username"));
        return issue(state, 0, "site", extra);
    }

    private static Object convert(Call call) {
        JsonObject state = call.state();
        knownToken(call);
        JsonObject body = call.bodyObject();
        JsonObject site = tokens(state).getAsJsonObject(text(body, "siteToken"));
        JsonObject account = null;
        if (site != null && "site".equals(text(site, "kind"))) {
            for (JsonElement e : sdk(state).getAsJsonArray("siteAccounts")) {
                if (text(e.getAsJsonObject(), "username").equals(text(site, "account"))) account = e.getAsJsonObject();
            }
        }
        if (account == null) throw conversionError(400, 354, "The studio account could not be signed in to.");
        if (userByName(state, text(account, "username")) != null || userByName(state, text(account, "email")) != null) {
            throw conversionError(409, 329, "The user name is already taken.");
        }
        String password = text(body, "password");
        if (!strongPassword(password)) throw conversionError(400, 618, "Choose a password of 8 or more characters with letters and digits.");
        JsonObject client = StudioRoutes.client(state, text(account, "clientId"));
        JsonObject user = newUser(state, text(account, "username"), text(account, "email"), password,
                client != null ? text(client, "firstName") : null, client != null ? text(client, "lastName") : null, text(account, "clientId"), true);
        user.getAsJsonArray("sites").add(account.get("siteId"));
        sdk(state).getAsJsonArray("siteAccounts").remove(account);
        return view(user);
    }

    /** A new login from the sign-up form (user name = e-mail), linked to the studio site. */
    private static Object createAccount(Call call) {
        JsonObject state = call.state();
        knownToken(call);
        JsonObject body = call.bodyObject();
        String email = text(body, "email");
        if (email == null) throw new ReplacementServer.HttpError(400, "An e-mail is needed.");
        if (userByName(state, email) != null) throw conversionError(409, 329, "The user name is already taken.");
        String password = text(body, "password");
        if (!strongPassword(password)) throw conversionError(400, 618, "Choose a password of 8 or more characters with letters and digits.");
        JsonObject user = newUser(state, email, email, password, text(body, "firstName"), text(body, "lastName"), null, true);
        user.addProperty("gender", text(body, "gender"));
        user.addProperty("country", text(body, "country"));
        user.getAsJsonArray("sites").add(intOf(text(body, "siteId")));
        return view(user);
    }

    /** Updates the signed-in account, or with a guest token creates one (to be activated by mail). */
    private static Object saveUser(Call call) {
        JsonObject state = call.state();
        JsonObject token = knownToken(call);
        JsonObject body = call.bodyObject();
        JsonObject user = userOf(state, token);
        if (user == null) {
            String name = text(body, "username") != null ? text(body, "username") : text(body, "email");
            if (name == null || text(body, "email") == null) throw new ReplacementServer.HttpError(400, "An e-mail is needed.");
            if (userByName(state, name) != null || userByName(state, text(body, "email")) != null) {
                throw conversionError(409, 329, "The user name is already taken.");
            }
            if (!strongPassword(text(body, "password"))) throw conversionError(400, 618, "Choose a password of 8 or more characters with letters and digits.");
            user = newUser(state, name, text(body, "email"), text(body, "password"), null, null, null, false);
            mail(state, user, "Activate your account", "Open the activation link in this mail to activate " + name + ".");
        }
        for (String key : new String[]{"firstName", "lastName", "email", "gender", "address", "city", "state", "country", "zip", "mobilePhone"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) user.add(key, body.get(key));
        }
        return new JsonObject();
    }

    // ---- classes and ratings ----

    /** The coming classes of a class schedule (or the one class of that id), each with the signed-in client's booking status. */
    private static Object favorites(Call call) {
        JsonObject state = call.state();
        JsonObject client = StudioRoutes.signedInClient(call);
        int siteId = intOf(call.path("siteId"));
        String now = now();
        JsonArray answer = new JsonArray();
        for (JsonElement e : state.getAsJsonObject("studio").getAsJsonArray("classes")) {
            JsonObject clazz = e.getAsJsonObject();
            boolean instance = text(clazz, "id").equals(call.param("classTypeId"));
            if (!instance && (!text(clazz, "classScheduleId").equals(call.param("classTypeId")) || text(clazz, "endDateTime").compareTo(now) < 0)) continue;
            answer.add(favorite(state, clazz, client, siteId));
        }
        return answer;
    }

    private static JsonObject favorite(JsonObject state, JsonObject clazz, JsonObject client, int siteId) {
        JsonObject studio = state.getAsJsonObject("studio");
        JsonObject description = find(studio.getAsJsonArray("classDescriptions"), "id", text(clazz, "classDescriptionId"));
        JsonObject staff = find(studio.getAsJsonArray("staff"), "id", text(clazz, "staffId"));
        JsonObject location = find(studio.getAsJsonArray("locations"), "id", text(clazz, "locationId"));
        JsonObject o = new JsonObject();
        o.add("id", clazz.get("id"));
        o.add("classTypeId", clazz.get("classScheduleId"));
        o.add("classDescriptionId", clazz.get("classDescriptionId"));
        o.add("name", description.get("name"));
        o.add("description", description.get("description"));
        o.add("prerequisiteNotes", description.get("prereq"));
        o.add("startDate", clazz.get("startDateTime"));
        o.add("endDate", clazz.get("endDateTime"));
        int capacity = clazz.get("maxCapacity").getAsInt(), booked = clazz.get("totalBooked").getAsInt();
        o.addProperty("capacity", capacity);
        o.addProperty("numberRegistered", booked);
        o.addProperty("waitlistable", capacity > 0 && booked >= capacity);
        o.addProperty("cancelled", bool(clazz, "isCanceled"));
        if (staff != null) {
            JsonObject s = new JsonObject();
            s.add("id", staff.get("id"));
            s.add("firstName", staff.get("firstName"));
            s.add("lastName", staff.get("lastName"));
            s.add("imageUrl", staff.get("imageUrl"));
            o.add("staff", s);
        }
        int locationSite = location != null && location.has("siteId") ? location.get("siteId").getAsInt() : siteId;
        if (location != null) {
            JsonObject l = new JsonObject();
            l.add("id", location.get("id"));
            l.add("name", location.get("name"));
            l.addProperty("siteId", locationSite);
            o.add("location", l);
        }
        o.addProperty("crossRegional", locationSite != siteId);
        for (Map.Entry<String, JsonElement> field : booking(state, clazz, client).entrySet()) o.add(field.getKey(), field.getValue());
        return o;
    }

    /** The client's booking state of a class as the SDK gives it: visits, waitlist entry and status. */
    static JsonObject booking(JsonObject state, JsonObject clazz, JsonObject client) {
        JsonObject studio = state.getAsJsonObject("studio");
        JsonObject o = new JsonObject();
        int capacity = clazz.get("maxCapacity").getAsInt(), booked = clazz.get("totalBooked").getAsInt(), refusal = 0;
        JsonObject visit = null, entry = null;
        if (client != null) {
            for (JsonElement v : studio.getAsJsonArray("visits")) {
                JsonObject candidate = v.getAsJsonObject();
                if (text(candidate, "clientId").equals(text(client, "id")) && text(candidate, "classId").equals(text(clazz, "id"))
                        && !bool(candidate, "cancelled") && !bool(candidate, "lateCancelled")
                        && (!candidate.has("confirmed") || bool(candidate, "confirmed"))) visit = candidate;
            }
            for (JsonElement w : studio.getAsJsonArray("waitlistEntries")) {
                JsonObject candidate = w.getAsJsonObject();
                if (text(candidate, "clientId").equals(text(client, "id")) && text(candidate, "classId").equals(text(clazz, "id"))
                        && !bool(candidate, "promoted")) entry = candidate;
            }
        }
        JsonArray visits = new JsonArray();
        if (visit != null) {
            JsonObject v = new JsonObject();
            v.add("siteVisitId", visit.get("id"));
            v.addProperty("signedIn", bool(visit, "signedIn"));
            visits.add(v);
        }
        o.add("visits", visits);
        if (entry != null) {
            o.add("waitlistID", entry.get("id"));
            o.addProperty("waitlistPosition", StudioRoutes.position(state, entry));
        }
        int status;
        String name;
        if (bool(clazz, "isCanceled") || text(clazz, "endDateTime").compareTo(now()) < 0) {
            status = 9;
            name = "Unavailable";
        } else if (visit != null) {
            int cancel = StudioRoutes.cancelStatus(state, visit);
            status = cancel == 0 ? 2 : cancel == 1 ? 14 : 12;
            name = "Booked";
        } else if (entry != null) {
            status = 13;
            name = "OnWaitlist";
        } else if (client != null && (refusal = refusal(state, client, clazz)) != 0) {
            status = refusal;
            name = refusal == 4 ? "OutsideSchedulingWindow" : refusal == 3 ? "AlreadyBooked" : "PrerequisitesNotMet";
        } else if (capacity > 0 && booked >= capacity) {
            status = 6;
            name = "WaitlistAvailable";
        } else if (client != null && bool(clazz, "needsPayment") && !StudioRoutes.hasPaymentFor(state, client, programOf(state, clazz))) {
            status = 8;
            name = "PaymentRequired";
        } else {
            status = 1;
            name = "Bookable";
        }
        JsonObject s = new JsonObject();
        s.addProperty("id", status);
        s.addProperty("name", name);
        o.add("status", s);
        return o;
    }

    /** The studio's refusal to book the client as a status: 4 outside the window, 3 booked at that time, 10 prerequisites not met, 0 none. */
    private static int refusal(JsonObject state, JsonObject client, JsonObject clazz) {
        try {
            StudioRoutes.bookableClass(state, client, clazz.get("id").getAsInt());
            return 0;
        } catch (ReplacementServer.HttpError refused) {
            return refused.getMessage().contains("prereqs") ? 10 : refused.getMessage().contains("already booked") ? 3 : 4;
        }
    }

    /** Adds or edits the signed-in user's rating of one of their past visits. */
    private static Object rate(Call call) {
        JsonObject state = call.state();
        JsonObject user = me(call);
        long visitId = Long.parseLong(call.path("visitId"));
        JsonObject body = call.bodyObject();
        int stars = body.has("rating") ? body.get("rating").getAsInt() : 0;
        if (stars < 1 || stars > 5) throw new ReplacementServer.HttpError(400, "A rating is 1 to 5 stars.");
        JsonObject visit = StudioRoutes.visit(state, visitId);
        if (visit == null || !text(visit, "clientId").equals(text(user, "clientId"))) throw new ReplacementServer.HttpError(404, "No such visit.");
        if (text(visit, "endDateTime").compareTo(now()) > 0) throw new ReplacementServer.HttpError(400, "Only a past visit can be rated.");
        JsonObject rating = ownRating(state, user, visitId);
        if (rating == null) {
            JsonObject staff = find(state.getAsJsonObject("studio").getAsJsonArray("staff"), "id", text(visit, "staffId"));
            rating = new JsonObject();
            rating.add("userId", user.get("id"));
            rating.addProperty("visitId", visitId);
            rating.add("locationId", visit.get("locationId"));
            rating.add("visitName", visit.get("name"));
            rating.addProperty("staffName", staff == null ? null : text(staff, "firstName"));
            rating.addProperty("createdDate", now());
            ratings(state).add(rating);
        }
        rating.addProperty("rating", stars);
        rating.add("reviewText", body.get("reviewText"));
        return ratingView(state, rating);
    }

    private static JsonObject ratingView(JsonObject state, JsonObject rating) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"visitId", "rating", "reviewText", "visitName", "staffName", "createdDate"}) view.add(key, rating.get(key));
        JsonObject user = find(users(state), "id", text(rating, "userId"));
        String first = user != null ? text(user, "firstName") : text(rating, "userFirstName");
        String last = user != null ? text(user, "lastName") : text(rating, "userLastName");
        view.addProperty("userFirstNameLastInitial", (first == null ? "" : first) + (last == null || last.isEmpty() ? "" : " " + last.charAt(0) + "."));
        view.add("userImageUrl", user != null ? user.get("profileImageUrl") : null);
        return view;
    }

    private static JsonObject ownRating(JsonObject state, JsonObject user, long visitId) {
        for (JsonElement r : ratings(state)) {
            JsonObject rating = r.getAsJsonObject();
            if (rating.get("userId").getAsInt() == user.get("id").getAsInt() && rating.get("visitId").getAsLong() == visitId) return rating;
        }
        return null;
    }

    // ---- helpers ----

    /** The user of a bearer token, or null for a guest, site or unknown token. */
    static JsonObject user(JsonObject state, String token) {
        JsonObject t = token == null ? null : tokens(state).getAsJsonObject(token);
        return t == null ? null : userOf(state, t);
    }

    private static JsonObject userOf(JsonObject state, JsonObject token) {
        return token.get("userId").getAsInt() == 0 ? null : find(users(state), "id", text(token, "userId"));
    }

    private static JsonObject knownToken(Call call) {
        JsonObject token = call.token() == null ? null : tokens(call.state()).getAsJsonObject(call.token());
        if (token == null) throw new ReplacementServer.HttpError(401, "invalid_token");
        return token;
    }

    private static JsonObject me(Call call) {
        JsonObject user = userOf(call.state(), knownToken(call));
        if (user == null) throw new ReplacementServer.HttpError(403, "Sign in first.");
        return user;
    }

    private static JsonObject studioClient(Call call) {
        JsonObject client = client(call.state(), me(call));
        if (client == null) throw new ReplacementServer.HttpError(403, "The account has no studio client yet.");
        return client;
    }

    private static JsonObject client(JsonObject state, JsonObject user) {
        return text(user, "clientId") == null ? null : StudioRoutes.client(state, text(user, "clientId"));
    }

    private static JsonObject issue(JsonObject state, int userId, String kind, JsonObject extra) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JsonObject record = extra != null ? extra : new JsonObject();
        record.addProperty("userId", userId);
        record.addProperty("kind", kind);
        tokens(state).add(token, record);
        JsonObject answer = new JsonObject();
        answer.addProperty("accessToken", token);
        answer.addProperty("tokenType", "Bearer");
        answer.addProperty("expiresIn", 86400);
        answer.addProperty("userId", userId);
        return answer;
    }

    private static JsonObject newUser(JsonObject state, String username, String email, String password, String firstName,
                                      String lastName, String clientId, boolean verified) {
        JsonObject sdk = sdk(state);
        JsonObject user = new JsonObject();
        user.addProperty("id", sdk.get("nextUserId").getAsInt());
        sdk.addProperty("nextUserId", sdk.get("nextUserId").getAsInt() + 1);
        user.addProperty("username", username);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("firstName", firstName);
        user.addProperty("lastName", lastName);
        user.addProperty("clientId", clientId);
        user.addProperty("verified", verified);
        user.add("sites", new JsonArray());
        user.addProperty("failedTries", 0);
        users(state).add(user);
        return user;
    }

    /** The account as the SDK answers it: no password, tries, tokens or links. */
    private static JsonObject view(JsonObject user) {
        JsonObject view = user.deepCopy();
        for (String key : new String[]{"password", "failedTries", "lockedUntil", "facebookToken", "sites"}) view.remove(key);
        return view;
    }

    private static JsonObject signUpModel(JsonObject user) {
        JsonObject model = new JsonObject();
        model.add("userId", user.get("id"));
        model.addProperty("provider", "Facebook");
        model.add("email", user.get("email"));
        return model;
    }

    private static JsonObject userByName(JsonObject state, String name) {
        if (name == null) return null;
        for (JsonElement e : users(state)) {
            JsonObject user = e.getAsJsonObject();
            if (name.equalsIgnoreCase(text(user, "username")) || name.equalsIgnoreCase(text(user, "email"))) return user;
        }
        return null;
    }

    private static JsonObject facebookAccount(JsonObject state, String token) {
        return token == null ? null : find(sdk(state).getAsJsonArray("facebookAccounts"), "token", token);
    }

    private static void mail(JsonObject state, JsonObject user, String subject, String text) {
        JsonObject mail = new JsonObject();
        mail.add("to", user.get("email"));
        mail.addProperty("subject", subject);
        mail.addProperty("body", text);
        mail.addProperty("sentAt", now());
        sdk(state).getAsJsonArray("outbox").add(mail);
    }

    private static int programOf(JsonObject state, JsonObject clazz) {
        JsonObject description = find(state.getAsJsonObject("studio").getAsJsonArray("classDescriptions"), "id", text(clazz, "classDescriptionId"));
        return description == null ? 0 : description.get("programId").getAsInt();
    }

    private static boolean strongPassword(String password) {
        return password != null && password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    private static ReplacementServer.HttpError signInError(String code, String description, String date) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        body.addProperty("errorCode", code.toUpperCase(Locale.ROOT));
        body.addProperty("error_description", description);
        if (date != null) body.addProperty("date", date);
        return new ReplacementServer.HttpError(401, code, body);
    }

    private static ReplacementServer.HttpError conversionError(int status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("ErrorCode", code);
        body.addProperty("Message", message);
        return new ReplacementServer.HttpError(status, message, body);
    }

    /** Seeds: a lock-out "lockedForMinutes" from now, ratings "createdDaysAgo". */
    private static void seed(JsonObject state) {
        for (JsonElement e : users(state)) {
            JsonObject user = e.getAsJsonObject();
            if (user.has("lockedForMinutes")) {
                user.addProperty("lockedUntil", utc(new Date(System.currentTimeMillis() + user.remove("lockedForMinutes").getAsLong() * 60000L)));
            }
        }
        for (JsonElement e : ratings(state)) {
            JsonObject rating = e.getAsJsonObject();
            if (rating.has("createdDaysAgo")) {
                rating.addProperty("createdDate", new SimpleDateFormat(DATE_FORMAT).format(
                        new Date(System.currentTimeMillis() - rating.remove("createdDaysAgo").getAsLong() * 86400000L)));
            }
        }
    }

    private static JsonArray users(JsonObject state) {
        return state.getAsJsonArray("users");
    }

    private static JsonObject tokens(JsonObject state) {
        return state.getAsJsonObject("tokens");
    }

    private static JsonObject sdk(JsonObject state) {
        return state.getAsJsonObject("sdk");
    }

    private static JsonArray ratings(JsonObject state) {
        return sdk(state).getAsJsonArray("ratings");
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        if (array == null || value == null) return null;
        for (JsonElement e : array) {
            if (value.equals(text(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean contains(JsonArray array, JsonElement value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value.getAsString())) return true;
        }
        return false;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static int intOf(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new ReplacementServer.HttpError(400, "Not a number: " + value);
        }
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Date parseUtc(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
