/*
 * Stand-in (part of the replacement server, see ReplacementServer): the studio API behind the
 * app's own studio requests (base + "studio/..."), kept in the state's key "studio": locations,
 * programs, staff, class descriptions and schedules (dated classes are made from them at start),
 * session types, resources, pricing options ("services"), clients with their services, visits,
 * waitlist entries, appointments and sales. Booking fills a class and makes a visit, a full class
 * takes waitlist entries, cancelling frees the place for the first waitlisted client, appointments
 * take a staff member's free time and a free resource. Dates travel as epoch milliseconds in the
 * query; answers write them "yyyy-MM-dd'T'HH:mm:ss" (local time), in the app's model shapes.
 * The package-private static helpers near the top are also used by SdkRoutes and SalesRoutes
 * (see contracts/studio.md).
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every route reads and changes one shared JSON object, the state's "studio" entry, and new
 * records of every kind draw their ids from the same "nextId" counter there. Refusals are thrown
 * as ReplacementServer.HttpError with a status code, or answered as a "FailedAction" status with
 * messages. register runs seed before adding any route, because seed rebuilds "classes",
 * "clientServices", "visits" and "sales" from their seed forms, and the routes read the rebuilt
 * records. Lists that are missing are created empty on first access, so a state without them
 * answers empty lists rather than failing.
 */
final class StudioRoutes {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final ReplacementServer.HttpError GUEST = new ReplacementServer.HttpError(401, "Sign in to continue.");

    private StudioRoutes() {
    }

    // ---- helpers for SdkRoutes / SalesRoutes (contracts/studio.md)

    /** The studio client of the bearer token's user, or null for a guest or a user without one. */
    static JsonObject signedInClient(Call call) {
        JsonObject user = call.token() == null ? null : SdkRoutes.user(call.state(), call.token());
        return user == null || !has(user, "clientId") ? null : client(call.state(), str(user, "clientId"));
    }

    static JsonObject client(JsonObject state, String clientId) {
        return find(list(state, "clients"), "id", clientId);
    }

    static JsonObject clazz(JsonObject state, int classId) {
        return find(list(state, "classes"), "id", classId);
    }

    static JsonObject visit(JsonObject state, long visitId) {
        return find(list(state, "visits"), "id", visitId);
    }

    /** Books the client into the class: checks it can be, takes a seat and a session of a service. */
    static JsonObject bookClass(JsonObject state, JsonObject client, int classId) {
        JsonObject cls = bookableClass(state, client, classId);
        if (num(cls, "totalBooked") >= num(cls, "maxCapacity")) {
            throw new ReplacementServer.HttpError(409, name(state, cls) + " capacity has been reached.");
        }
        JsonObject service = paymentFor(state, client, cls);
        JsonObject visit = classVisit(state, client, cls, service);
        cls.addProperty("totalBooked", num(cls, "totalBooked") + 1);
        return visit;
    }

    /** Puts the client on the waitlist of a full class; the entry waits with an unconfirmed visit. */
    static JsonObject addToWaitlist(JsonObject state, JsonObject client, int classId) {
        for (JsonElement e : list(state, "waitlistEntries")) {
            JsonObject entry = e.getAsJsonObject();
            if (num(entry, "classId") == classId && str(client, "id").equals(str(entry, "clientId"))) {
                throw new ReplacementServer.HttpError(409, name(state, clazz(state, classId)) + " in waitlist - Client is already in waitlist.");
            }
        }
        JsonObject cls = bookableClass(state, client, classId);
        if (num(cls, "totalBooked") < num(cls, "maxCapacity")) {
            throw new ReplacementServer.HttpError(409, name(state, cls) + " has places left - book it instead.");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", nextId(state));
        entry.add("clientId", client.get("id"));
        entry.addProperty("classId", classId);
        entry.addProperty("requestDateTime", format(LocalDateTime.now()));
        entry.addProperty("promoted", false);
        JsonObject visit = classVisit(state, client, cls, null);
        visit.add("waitlistId", entry.get("id"));
        visit.addProperty("confirmed", false);
        entry.add("visitId", visit.get("id"));
        list(state, "waitlistEntries").add(entry);
        cls.addProperty("totalBookedWaitlist", num(cls, "totalBookedWaitlist") + 1);
        return entry;
    }

    static void removeFromWaitlist(JsonObject state, JsonObject client, int entryId) {
        JsonObject entry = find(list(state, "waitlistEntries"), "id", entryId);
        if (entry == null || !str(client, "id").equals(str(entry, "clientId")) || bool(entry, "promoted")) {
            throw new ReplacementServer.HttpError(404, "No such waitlist entry.");
        }
        list(state, "waitlistEntries").remove(entry);
        list(state, "visits").remove(visit(state, num(entry, "visitId")));
        JsonObject cls = clazz(state, num(entry, "classId"));
        cls.addProperty("totalBookedWaitlist", num(cls, "totalBookedWaitlist") - 1);
    }

    /**
     * Cancels the client's visit (a waitlisted one leaves the waitlist). Inside the program's
     * cancel window it is a late cancel: refused unless allowLate, then the visit stays marked
     * late-cancelled and its service session stays used. Otherwise the visit goes and its session
     * comes back. A freed class seat goes to the first waitlisted client.
     */
    static JsonObject cancelVisit(JsonObject state, JsonObject client, long visitId, boolean allowLate) {
        JsonObject visit = visit(state, visitId);
        if (visit == null || !str(client, "id").equals(str(visit, "clientId"))) {
            throw new ReplacementServer.HttpError(404, "No such visit.");
        }
        if (num(visit, "waitlistId") != 0) {
            removeFromWaitlist(state, client, num(visit, "waitlistId"));
            return visit;
        }
        int status = cancelStatus(state, visit);
        if (status == 2) {
            throw new ReplacementServer.HttpError(409, "User does not have permisions to cancel visits.");
        }
        if (status == 1 && !allowLate) {
            throw new ReplacementServer.HttpError(409, str(visit, "name") + ": Cancellation is outside allowed window.");
        }
        list(state, "waitlistEntries").remove(find(list(state, "waitlistEntries"), "visitId", visitId));
        if (status == 1) {
            visit.addProperty("lateCancelled", true);
        } else {
            list(state, "visits").remove(visit);
            refund(state, visit);
        }
        if (num(visit, "classId") != 0) {
            JsonObject cls = clazz(state, num(visit, "classId"));
            cls.addProperty("totalBooked", num(cls, "totalBooked") - 1);
            promoteFromWaitlist(state, cls);
        }
        return visit;
    }

    /** 0 cancellable, 1 cancellable late (inside the program's window), 2 not cancellable. */
    static int cancelStatus(JsonObject state, JsonObject visit) {
        LocalDateTime start = time(visit, "startDateTime");
        LocalDateTime now = LocalDateTime.now();
        if (bool(visit, "lateCancelled") || bool(visit, "signedIn") || !start.isAfter(now)) {
            return 2;
        }
        JsonObject program = find(list(state, "programs"), "id", num(visit, "programId"));
        int hours = program != null ? num(program, "cancelOffset") : 0;
        return now.isAfter(start.minusHours(hours)) ? 1 : 0;
    }

    /** Whether the client holds a usable service of the program now. */
    static boolean hasPaymentFor(JsonObject state, JsonObject client, int programId) {
        return usableService(state, str(client, "id"), programId, LocalDateTime.now()) != null;
    }

    /** Records a sale now; items: [{description, price, amountPaid, tax, quantity, serviceId}]. */
    static JsonObject recordSale(JsonObject state, String clientId, int locationId, JsonArray items) {
        JsonObject sale = new JsonObject();
        sale.addProperty("id", nextId(state));
        sale.addProperty("clientId", clientId);
        sale.addProperty("saleDateTime", format(LocalDateTime.now()));
        sale.addProperty("locationId", locationId);
        sale.add("items", items);
        list(state, "sales").add(sale);
        return sale;
    }

    /**
     * Gives the client the pricing option bought now: its count of sessions (0 = unlimited) for
     * its program, valid for its expirationDays. Null for an option with no program (a fee).
     */
    static JsonObject addClientService(JsonObject state, String clientId, int serviceId) {
        JsonObject service = find(list(state, "services"), "id", serviceId);
        if (service == null || num(service, "programId") == 0) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now();
        JsonObject held = new JsonObject();
        held.addProperty("id", nextId(state));
        held.addProperty("clientId", clientId);
        held.addProperty("serviceId", serviceId);
        held.add("programId", service.get("programId"));
        held.add("name", service.get("name"));
        held.addProperty("paymentDate", format(now));
        held.addProperty("activeDate", format(now));
        held.addProperty("expirationDate", format(now.toLocalDate().plusDays(num(service, "expirationDays")).atTime(23, 59, 59)));
        held.add("count", service.get("count"));
        held.add("remaining", service.get("count"));
        list(state, "clientServices").add(held);
        return held;
    }

    /** The place of a waitlist entry: 0 once moved into the class, else 1 + earlier waiting entries. */
    static int position(JsonObject state, JsonObject entry) {
        if (bool(entry, "promoted")) {
            return 0;
        }
        int position = 1;
        for (JsonElement e : list(state, "waitlistEntries")) {
            JsonObject other = e.getAsJsonObject();
            if (num(other, "classId") == num(entry, "classId") && !bool(other, "promoted") && num(other, "id") < num(entry, "id")) {
                position++;
            }
        }
        return position;
    }

    // ---- routes

    static void register(ReplacementServer server) {
        seed(server.state);
        server.route("GET", "/studio/locations", call -> {
            JsonArray locations = new JsonArray();
            for (JsonElement e : list(call.state(), "locations")) {
                locations.add(locationJson(call.state(), num(e.getAsJsonObject(), "id")));
            }
            return answer(locations, "locations");
        });
        server.route("GET", "/studio/programs", call -> {
            JsonArray programs = new JsonArray();
            for (JsonElement e : list(call.state(), "programs")) {
                if (!"true".equals(call.param("onlineOnly")) || !has(e.getAsJsonObject(), "online") || bool(e.getAsJsonObject(), "online")) {
                    programs.add(e.getAsJsonObject().deepCopy());
                }
            }
            return answer(programs, "programs");
        });
        server.route("GET", "/studio/staff", call -> staff(call));
        server.route("GET", "/studio/staff/{id}/profile", call -> {
            JsonElement profile = staffJson(call, Integer.parseInt(call.path("id")));
            if (profile.isJsonNull()) {
                throw new ReplacementServer.HttpError(404, "No staff member " + call.path("id") + ".");
            }
            return profile;
        });
        server.route("GET", "/studio/session-types", call -> {
            List<String> programs = ids(call.param("programIds"));
            JsonArray sessionTypes = new JsonArray();
            for (JsonElement e : list(call.state(), "sessionTypes")) {
                if (programs.isEmpty() || programs.contains(str(e.getAsJsonObject(), "programId"))) {
                    sessionTypes.add(sessionTypeJson(call.state(), e.getAsJsonObject()));
                }
            }
            return answer(sessionTypes, "sessionTypes");
        });
        server.route("GET", "/studio/clients/me", call -> me(call));
        server.route("POST", "/studio/clients/update", call -> updateClient(call));
        server.route("POST", "/studio/clients/forgot-password", call -> forgotPassword(call));
        server.route("GET", "/studio/clients/required-fields", call -> answer(list(call.state(), "requiredFields").deepCopy(), "requiredClientFields"));
        server.route("GET", "/studio/clients/referral-types", call -> answer(list(call.state(), "referralTypes").deepCopy(), "clientReferralTypes"));
        server.route("GET", "/studio/classes", call -> classes(call));
        server.route("POST", "/studio/classes/add-client", call -> addClientToClasses(call));
        server.route("GET", "/studio/class-schedules/{id}", call -> {
            JsonArray schedules = schedules(call);
            JsonObject result = status("Success", null);
            result.add("classSchedule", schedules.size() > 0 ? schedules.get(0) : JsonNull.INSTANCE);
            result.addProperty("resultCount", schedules.size());
            return result;
        });
        server.route("GET", "/studio/class-schedules", call -> answer(schedules(call), "classSchedules"));
        server.route("POST", "/studio/enrollments/{id}/add-client", call -> enroll(call));
        server.route("GET", "/studio/visits", call -> visits(call));
        server.route("POST", "/studio/visits/{id}/sign-in", call -> signIn(call));
        server.route("GET", "/studio/waitlist", call -> waitlist(call));
        server.route("GET", "/studio/client-services", call -> clientServices(call));
        server.route("GET", "/studio/purchases", call -> purchases(call));
        server.route("GET", "/studio/services", call -> services(call, false));
        server.route("GET", "/studio/services/for-client", call -> services(call, true));
        server.route("GET", "/studio/bookable-items", call -> bookableItems(call));
        server.route("GET", "/studio/session-times", call -> sessionTimes(call));
        server.route("GET", "/studio/resources", call -> {
            JsonObject sessionType = sessionType(call.state(), call.param("sessionTypeId"));
            JsonArray resources = new JsonArray();
            for (JsonObject resource : freeResources(call.state(), sessionType, null, millis(call, "start"), millis(call, "end"))) {
                JsonObject json = new JsonObject();
                json.add("id", resource.get("id"));
                resources.add(json);
            }
            return answer(resources, "resources");
        });
        server.route("POST", "/studio/appointments", call -> bookAppointment(call));
        server.route("POST", "/studio/appointments/{id}/cancel", call -> cancelAppointment(call));
    }

    // ---- clients

    private static JsonObject requireClient(Call call) {
        JsonObject client = signedInClient(call);
        if (client == null) {
            throw GUEST;
        }
        return client;
    }

    /** The user's client; with acceptToS a user without one gets one made from the account. */
    private static Object me(Call call) {
        JsonObject user = call.token() == null ? null : SdkRoutes.user(call.state(), call.token());
        if (user == null) {
            throw GUEST;
        }
        JsonObject client = has(user, "clientId") ? client(call.state(), str(user, "clientId")) : null;
        if (client == null && "true".equals(call.param("acceptToS"))) {
            client = newClient(call.state(), user);
            copy(user, "firstName", client, "firstName");
            copy(user, "lastName", client, "lastName");
            copy(user, "email", client, "email");
            copy(user, "address", client, "addressLine1");
            copy(user, "city", client, "city");
            copy(user, "state", client, "state");
            copy(user, "country", client, "country");
            copy(user, "zip", client, "postalCode");
            copy(user, "mobilePhone", client, "mobilePhone");
        }
        JsonObject result = status("Success", null);
        result.add("client", client != null ? client.deepCopy() : JsonNull.INSTANCE);
        result.add("clientAlerts", client != null && has(client, "alerts") ? client.get("alerts").deepCopy() : new JsonArray());
        result.addProperty("resultCount", client != null ? 1 : 0);
        return result;
    }

    private static JsonObject newClient(JsonObject state, JsonObject user) {
        JsonObject client = new JsonObject();
        client.addProperty("id", String.valueOf(100000 + nextId(state)));
        client.addProperty("emailOptIn", "true");
        client.addProperty("liabilityRelease", false);
        client.add("messages", new JsonArray());
        list(state, "clients").add(client);
        user.add("clientId", client.get("id"));
        return client;
    }

    /**
     * Adds (null id) or updates the signed-in user's client from the named fields. A required field
     * left empty, a bad card or birth date fail the update with the client's messages.
     */
    private static Object updateClient(Call call) {
        JsonObject state = call.state();
        JsonObject user = call.token() == null ? null : SdkRoutes.user(state, call.token());
        if (user == null) {
            throw GUEST;
        }
        JsonObject body = call.bodyObject();
        JsonObject sent = body.has("client") && body.get("client").isJsonObject() ? body.getAsJsonObject("client") : new JsonObject();
        JsonObject fields = body.has("fields") && body.get("fields").isJsonObject() ? body.getAsJsonObject("fields") : new JsonObject();
        JsonObject existing = has(user, "clientId") ? client(state, str(user, "clientId")) : null;
        if (has(sent, "id") && (existing == null || !str(sent, "id").equals(str(existing, "id")))) {
            throw new ReplacementServer.HttpError(403, "That client is not yours.");
        }
        JsonObject client = existing != null ? existing.deepCopy() : new JsonObject();
        Set<String> required = new HashSet<>(Arrays.asList("FirstName", "LastName"));
        for (JsonElement e : list(state, "requiredFields")) {
            String field = e.getAsString();
            if ("EmergContact".equals(field)) {
                required.addAll(Arrays.asList("EmergencyContactInfoName", "EmergencyContactInfoPhone", "EmergencyContactInfoRelationship"));
            } else {
                required.add("IsMale".equals(field) ? "Gender" : field);
            }
        }
        JsonArray messages = new JsonArray();
        for (String field : fields.keySet()) {
            String value = str(fields, field);
            if ("ClientCreditCard".equals(field)) {
                String problem = setCard(client, sent.has("clientCreditCard") && sent.get("clientCreditCard").isJsonObject()
                        ? sent.getAsJsonObject("clientCreditCard") : null);
                if (problem != null) {
                    messages.add(problem);
                }
            } else if (value == null || value.trim().isEmpty()) {
                if (required.contains(field)) {
                    messages.add(field + " is required.");
                }
            } else if ("HomeLocation".equals(field)) {
                client.add("homeLocation", locationJson(state, Integer.parseInt(value)));
            } else if ("BirthDate".equals(field)) {
                try {
                    client.addProperty("birthDate", format(LocalDate.parse(value).atStartOfDay()));
                } catch (RuntimeException ex) {
                    messages.add("BirthDate is not a valid date.");
                }
            } else if ("LiabilityRelease".equals(field)) {
                client.addProperty("liabilityRelease", Boolean.parseBoolean(value));
            } else {
                client.addProperty(Character.toLowerCase(field.charAt(0)) + field.substring(1), value);
            }
        }
        if (existing == null) {
            for (String field : Arrays.asList("FirstName", "LastName")) {
                if (!fields.has(field) && !has(client, Character.toLowerCase(field.charAt(0)) + field.substring(1))) {
                    messages.add(field + " is required.");
                }
            }
        }
        client.add("messages", messages);
        JsonObject result = status(messages.size() == 0 ? "Success" : "FailedAction",
                messages.size() == 0 ? null : messages.get(0).getAsString());
        if (messages.size() == 0) {
            JsonObject saved = existing != null ? existing : newClient(state, user);
            for (String key : client.keySet()) {
                if (!"id".equals(key)) {
                    saved.add(key, client.get(key));
                }
            }
            client = saved;
        }
        result.add("client", client.deepCopy());
        return result;
    }

    /** Stores the sent card's last four digits, expiry, holder, address and brand; a problem text or null. */
    private static String setCard(JsonObject client, JsonObject card) {
        String number = card == null || str(card, "lastFour") == null ? "" : str(card, "lastFour").replaceAll("\\D", "");
        if (number.length() < 4) {
            return "ClientCreditCard.CardNumber is required.";
        }
        int month = has(card, "expMonth") ? Integer.parseInt(str(card, "expMonth")) : 0;
        int year = has(card, "expYear") ? Integer.parseInt(str(card, "expYear")) : 0;
        if (month < 1 || month > 12 || LocalDate.of(year, month, 1).plusMonths(1).isBefore(LocalDate.now().plusDays(1))) {
            return "ClientCreditCard has expired.";
        }
        JsonObject stored = card.deepCopy();
        stored.addProperty("lastFour", number.substring(number.length() - 4));
        stored.addProperty("expMonth", String.format("%02d", month));
        stored.addProperty("cardType", number.length() < 12 && has(card, "cardType") ? str(card, "cardType")
                : number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard"
                : number.startsWith("34") || number.startsWith("37") ? "AmericanExpress" : number.startsWith("6") ? "Discover" : "Other");
        client.add("clientCreditCard", stored);
        client.remove("alerts"); // the billing info the studio missed is given
        return null;
    }

    /** A reset e-mail goes to a known user name or address; an unknown one fails. */
    private static Object forgotPassword(Call call) {
        JsonObject state = call.state();
        String name = call.param("username") == null ? "" : call.param("username").trim();
        String email = null;
        for (JsonElement e : state.has("users") ? state.getAsJsonArray("users") : new JsonArray()) {
            JsonObject user = e.getAsJsonObject();
            if (name.equalsIgnoreCase(str(user, "username")) || name.equalsIgnoreCase(str(user, "email"))) {
                email = str(user, "email");
            }
        }
        for (JsonElement e : list(state, "clients")) {
            if (name.equalsIgnoreCase(str(e.getAsJsonObject(), "email"))) {
                email = str(e.getAsJsonObject(), "email");
            }
        }
        if (email == null || name.isEmpty()) {
            return status("InvalidParameters", "No client has the user name or e-mail " + name + ".");
        }
        mail(state, email, "Reset your password");
        return status("Success", "A password reset e-mail was sent to " + email + ".");
    }

    // ---- staff

    private static Object staff(Call call) {
        JsonObject state = call.state();
        List<String> roles = Arrays.asList(call.param("roles") == null ? new String[0] : call.param("roles").split(","));
        LocalDateTime from = call.param("date") != null ? millis(call, "date") : LocalDateTime.now();
        JsonArray staff = new JsonArray();
        for (JsonElement e : list(state, "staff")) {
            JsonObject member = e.getAsJsonObject();
            boolean wanted = false;
            for (JsonElement role : member.getAsJsonArray("roles")) {
                if (!roles.contains(role.getAsString())) {
                    continue;
                }
                if ("ClassInstructor".equals(role.getAsString())) {
                    for (JsonElement c : list(state, "classes")) {
                        wanted |= num(c.getAsJsonObject(), "staffId") == num(member, "id") && !time(c.getAsJsonObject(), "startDateTime").isBefore(from);
                    }
                } else {
                    wanted |= member.has("availability") && member.getAsJsonArray("availability").size() > 0;
                }
            }
            if (wanted) {
                staff.add(staffJson(call, num(member, "id")));
            }
        }
        return answer(staff, "staffMembers");
    }

    // ---- classes and workshops

    private static Object classes(Call call) {
        JsonObject state = call.state();
        LocalDateTime start = millis(call, "start");
        LocalDateTime end = millis(call, "end");
        JsonArray classes = new JsonArray();
        for (JsonElement e : list(state, "classes")) {
            JsonObject cls = e.getAsJsonObject();
            JsonObject schedule = find(list(state, "classSchedules"), "id", num(cls, "classScheduleId"));
            LocalDateTime at = time(cls, "startDateTime");
            if (!at.isBefore(start) && !at.isAfter(end)
                    && (call.param("locationId") == null || call.param("locationId").equals(str(cls, "locationId")))
                    && (!bool(schedule, "isEnrollment") || "true".equals(call.param("includeEnrollments")))
                    && (!bool(cls, "isCanceled") || !"true".equals(call.param("hideCanceled")))) {
                classes.add(classJson(call, cls));
            }
        }
        return answer(classes, "classes");
    }

    /** Books (or waitlists) the client into each class; each class answers its own outcome. */
    private static Object addClientToClasses(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        boolean waitlist = "true".equals(call.param("waitlist"));
        JsonArray classes = new JsonArray();
        boolean failed = false;
        for (String id : call.param("classIds").split(",")) {
            JsonObject cls = clazz(state, Integer.parseInt(id.trim()));
            if (cls == null) {
                throw new ReplacementServer.HttpError(404, "No class " + id + ".");
            }
            JsonArray messages = new JsonArray();
            try {
                if (waitlist) {
                    addToWaitlist(state, client, num(cls, "id"));
                } else {
                    bookClass(state, client, num(cls, "id"));
                }
            } catch (ReplacementServer.HttpError refused) {
                messages.add(refused.getMessage());
                failed = true;
            }
            JsonObject json = classJson(call, cls);
            json.addProperty("action", messages.size() == 0 ? "Added" : "Failed");
            json.add("clients", outcome(client, messages));
            classes.add(json);
        }
        if (!failed && "true".equals(call.param("sendEmail"))) {
            mail(state, str(client, "email"), (waitlist ? "Waitlist: " : "Booked: ") + classes.size() + " class(es)");
        }
        JsonObject result = answer(classes, "classes");
        result.addProperty("status", failed ? "FailedAction" : "Success");
        return result;
    }

    /**
     * Enrolls the client in every session of the workshop from the date on (all of it without
     * one): each must have a place and be paid for (one service session each), or nothing is
     * booked.
     */
    private static Object enroll(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        JsonObject schedule = find(list(state, "classSchedules"), "id", call.path("id"));
        if (schedule == null || !bool(schedule, "isEnrollment")) {
            throw new ReplacementServer.HttpError(404, "No workshop " + call.path("id") + ".");
        }
        LocalDateTime from = call.param("from") != null ? millis(call, "from").toLocalDate().atStartOfDay() : LocalDateTime.MIN;
        List<JsonObject> sessions = new ArrayList<>();
        StringBuilder problems = new StringBuilder();
        for (JsonElement e : list(state, "classes")) {
            JsonObject cls = e.getAsJsonObject();
            if (num(cls, "classScheduleId") == num(schedule, "id") && !time(cls, "startDateTime").isBefore(from)
                    && time(cls, "startDateTime").isAfter(LocalDateTime.now()) && !bool(cls, "isCanceled")) {
                sessions.add(cls);
                try {
                    bookableClass(state, client, num(cls, "id"));
                    if (num(cls, "totalBooked") >= num(cls, "maxCapacity")) {
                        problems.append(name(state, cls)).append(' ').append(str(cls, "startDateTime").substring(0, 10))
                                .append(" capacity has been reached.\n");
                    }
                } catch (ReplacementServer.HttpError refused) {
                    problems.append(refused.getMessage()).append('\n');
                }
            }
        }
        if (sessions.isEmpty()) {
            problems.append("ClassID: ").append(num(schedule, "id")).append(" - Client is outside scheduling window.");
        } else if (problems.length() == 0 && bool(schedule, "needsPayment")) {
            JsonObject service = usableService(state, str(client, "id"), program(state, schedule), time(sessions.get(0), "startDateTime"));
            if (service == null || num(service, "count") > 0 && num(service, "remaining") < sessions.size()) {
                problems.append("ClientID ").append(str(client, "id")).append(" has no available payments for ClassID ")
                        .append(num(sessions.get(0), "id"));
            }
        }
        if (problems.length() == 0) {
            for (JsonObject cls : sessions) {
                bookClass(state, client, num(cls, "id"));
            }
            if ("true".equals(call.param("sendEmail"))) {
                mail(state, str(client, "email"), "Enrolled: " + name(state, sessions.get(0)));
            }
        }
        JsonArray messages = new JsonArray();
        if (problems.length() > 0) {
            messages.add(problems.toString());
        }
        JsonObject json = scheduleJson(call, schedule);
        json.addProperty("action", messages.size() == 0 ? "Added" : "Failed");
        json.add("clients", outcome(client, messages));
        JsonArray enrollments = new JsonArray();
        enrollments.add(json);
        JsonObject result = answer(enrollments, "enrollments");
        result.addProperty("status", messages.size() == 0 ? "Success" : "FailedAction");
        return result;
    }

    /** The schedule asked by id, or every schedule, when it runs within the dates. */
    private static JsonArray schedules(Call call) {
        LocalDate start = millis(call, "start").toLocalDate();
        LocalDate end = millis(call, "end").toLocalDate();
        JsonArray schedules = new JsonArray();
        for (JsonElement e : list(call.state(), "classSchedules")) {
            JsonObject schedule = e.getAsJsonObject();
            if ((call.path("id") == null || call.path("id").equals(str(schedule, "id")))
                    && !date(schedule, "startDate").isAfter(end) && !date(schedule, "endDate").isBefore(start)) {
                schedules.add(scheduleJson(call, schedule));
            }
        }
        return schedules;
    }

    /** The class, when the client may book it now (not cancelled or started, free at that time, prerequisites met). */
    static JsonObject bookableClass(JsonObject state, JsonObject client, int classId) {
        JsonObject cls = clazz(state, classId);
        if (cls == null) {
            throw new ReplacementServer.HttpError(404, "No class " + classId + ".");
        }
        if (bool(cls, "isCanceled") || !time(cls, "startDateTime").isAfter(LocalDateTime.now())) {
            throw new ReplacementServer.HttpError(409, "ClassID: " + classId + " - Client is outside scheduling window.");
        }
        LocalDateTime start = time(cls, "startDateTime");
        LocalDateTime end = time(cls, "endDateTime");
        for (JsonElement e : list(state, "visits")) {
            JsonObject visit = e.getAsJsonObject();
            if (str(client, "id").equals(str(visit, "clientId")) && !bool(visit, "lateCancelled")
                    && time(visit, "startDateTime").isBefore(end) && time(visit, "endDateTime").isAfter(start)) {
                throw new ReplacementServer.HttpError(409, "Client is already booked at this time\n" + str(visit, "name"));
            }
        }
        JsonObject description = find(list(state, "classDescriptions"), "id", num(cls, "classDescriptionId"));
        if (num(description, "prereqDescriptionId") != 0 && !attended(state, client, num(description, "prereqDescriptionId"))) {
            throw new ReplacementServer.HttpError(409, str(description, "name") + " Class prereq ClassID: " + classId
                    + " - Client does not meet the prereqs for this class.");
        }
        return cls;
    }

    private static boolean attended(JsonObject state, JsonObject client, int descriptionId) {
        for (JsonElement e : list(state, "visits")) {
            JsonObject visit = e.getAsJsonObject();
            JsonObject cls = num(visit, "classId") == 0 ? null : clazz(state, num(visit, "classId"));
            if (cls != null && bool(visit, "signedIn") && str(client, "id").equals(str(visit, "clientId"))
                    && num(cls, "classDescriptionId") == descriptionId) {
                return true;
            }
        }
        return false;
    }

    /** The service that pays for the class (null when it needs none); refused when the client has none. */
    private static JsonObject paymentFor(JsonObject state, JsonObject client, JsonObject cls) {
        if (!bool(cls, "needsPayment")) {
            return null;
        }
        JsonObject service = usableService(state, str(client, "id"), program(state, cls), time(cls, "startDateTime"));
        if (service == null) {
            throw new ReplacementServer.HttpError(402, "ClientID " + str(client, "id") + " has no available payments for ClassID " + num(cls, "id"));
        }
        return service;
    }

    private static JsonObject classVisit(JsonObject state, JsonObject client, JsonObject cls, JsonObject service) {
        JsonObject visit = new JsonObject();
        visit.addProperty("id", nextId(state));
        visit.add("clientId", client.get("id"));
        visit.add("classId", cls.get("id"));
        visit.addProperty("appointmentId", 0);
        visit.addProperty("name", name(state, cls));
        visit.add("startDateTime", cls.get("startDateTime"));
        visit.add("endDateTime", cls.get("endDateTime"));
        visit.add("locationId", cls.get("locationId"));
        visit.add("staffId", cls.get("staffId"));
        visit.addProperty("programId", program(state, cls));
        pay(visit, service, bool(cls, "needsPayment"));
        visit.addProperty("signedIn", false);
        visit.addProperty("lateCancelled", false);
        visit.addProperty("confirmed", true);
        list(state, "visits").add(visit);
        return visit;
    }

    /** Takes one session of the service for the visit (none from an unlimited one); unpaid when it needed one and has none. */
    private static void pay(JsonObject visit, JsonObject service, boolean needsPayment) {
        visit.addProperty("clientServiceId", service != null ? num(service, "id") : 0);
        visit.addProperty("unpaid", needsPayment && service == null);
        if (service != null && num(service, "count") > 0) {
            service.addProperty("remaining", num(service, "remaining") - 1);
        }
    }

    private static void refund(JsonObject state, JsonObject visit) {
        JsonObject service = find(list(state, "clientServices"), "id", num(visit, "clientServiceId"));
        if (service != null && num(service, "count") > 0) {
            service.addProperty("remaining", num(service, "remaining") + 1);
        }
    }

    /** The first waiting client takes the freed seat; the visit is paid when they hold a service. */
    private static void promoteFromWaitlist(JsonObject state, JsonObject cls) {
        JsonObject first = null;
        for (JsonElement e : list(state, "waitlistEntries")) {
            JsonObject entry = e.getAsJsonObject();
            if (num(entry, "classId") == num(cls, "id") && !bool(entry, "promoted") && (first == null || num(entry, "id") < num(first, "id"))) {
                first = entry;
            }
        }
        if (first == null || num(cls, "totalBooked") >= num(cls, "maxCapacity")) {
            return;
        }
        JsonObject visit = visit(state, num(first, "visitId"));
        first.addProperty("promoted", true);
        visit.addProperty("waitlistId", 0);
        visit.addProperty("confirmed", true);
        pay(visit, bool(cls, "needsPayment") ? usableService(state, str(first, "clientId"), program(state, cls),
                time(cls, "startDateTime")) : null, bool(cls, "needsPayment"));
        cls.addProperty("totalBooked", num(cls, "totalBooked") + 1);
        cls.addProperty("totalBookedWaitlist", num(cls, "totalBookedWaitlist") - 1);
    }

    // ---- visits

    private static Object visits(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        LocalDateTime start = millis(call, "start");
        LocalDateTime end = millis(call, "end");
        boolean unpaidOnly = "true".equals(call.param("unpaidsOnly"));
        JsonArray visits = new JsonArray();
        for (JsonElement e : list(state, "visits")) {
            JsonObject visit = e.getAsJsonObject();
            LocalDateTime at = time(visit, "startDateTime");
            if (str(client, "id").equals(str(visit, "clientId")) && !at.isBefore(start) && !at.isAfter(end)
                    && (!unpaidOnly || bool(visit, "unpaid") && num(visit, "waitlistId") == 0)) {
                visits.add(visitJson(call, visit));
            }
        }
        return answer(visits, "visits");
    }

    /** Signs the client in, from an hour before the class until it ends. */
    private static Object signIn(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        JsonObject visit = visit(state, Long.parseLong(call.path("id")));
        if (visit == null || !str(client, "id").equals(str(visit, "clientId"))) {
            throw new ReplacementServer.HttpError(404, "No such visit.");
        }
        LocalDateTime now = LocalDateTime.now();
        String problem = num(visit, "waitlistId") != 0 || bool(visit, "lateCancelled") ? "The visit is not booked."
                : now.isBefore(time(visit, "startDateTime").minusHours(1)) || now.isAfter(time(visit, "endDateTime"))
                ? "Visit is outside the sign-in window." : null;
        if (problem == null) {
            visit.addProperty("signedIn", true);
        }
        JsonArray visits = new JsonArray();
        visits.add(visitJson(call, visit));
        JsonObject result = answer(visits, "visits");
        result.addProperty("status", problem == null ? "Success" : "FailedAction");
        result.addProperty("message", problem);
        return result;
    }

    private static Object waitlist(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        if (!str(client, "id").equals(call.param("clientId"))) {
            throw new ReplacementServer.HttpError(403, "That waitlist is not yours.");
        }
        JsonArray entries = new JsonArray();
        for (JsonElement e : list(state, "waitlistEntries")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject cls = clazz(state, num(entry, "classId"));
            if (str(client, "id").equals(str(entry, "clientId")) && time(cls, "startDateTime").isAfter(LocalDateTime.now())) {
                JsonObject json = new JsonObject();
                json.add("classID", cls.get("id"));
                json.addProperty("className", name(state, cls));
                json.add("startDateTime", cls.get("startDateTime"));
                json.add("endDateTime", cls.get("endDateTime"));
                json.add("locationName", locationJson(state, num(cls, "locationId")).get("name"));
                json.addProperty("position", position(state, entry));
                json.addProperty("confirmed", bool(entry, "promoted"));
                entries.add(json);
            }
        }
        return answer(entries, "waitlistEntries");
    }

    // ---- services and purchases

    /** The client's services valid within the dates for the programs (or those of the session types). */
    private static Object clientServices(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        LocalDateTime start = millis(call, "start");
        LocalDateTime end = millis(call, "end");
        Set<String> programs = new HashSet<>(ids(call.param("programIds")));
        for (String sessionTypeId : ids(call.param("sessionTypeIds"))) {
            programs.add(str(sessionType(state, sessionTypeId), "programId"));
        }
        JsonArray services = new JsonArray();
        for (JsonElement e : list(state, "clientServices")) {
            JsonObject held = e.getAsJsonObject();
            boolean current = (num(held, "count") == 0 || num(held, "remaining") > 0)
                    && !time(held, "expirationDate").isBefore(LocalDateTime.now());
            if (str(client, "id").equals(str(held, "clientId")) && (programs.isEmpty() || programs.contains(str(held, "programId")))
                    && !time(held, "activeDate").isAfter(end) && !time(held, "expirationDate").isBefore(start)
                    && (current || !"true".equals(call.param("showActiveOnly")))) {
                JsonObject json = held.deepCopy();
                json.addProperty("current", current);
                services.add(json);
            }
        }
        return answer(services, "clientServices");
    }

    private static Object purchases(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        LocalDateTime start = millis(call, "start");
        LocalDateTime end = millis(call, "end");
        JsonArray items = new JsonArray();
        for (JsonElement e : list(state, "sales")) {
            JsonObject sale = e.getAsJsonObject();
            LocalDateTime at = time(sale, "saleDateTime");
            if (str(client, "id").equals(str(sale, "clientId")) && !at.isBefore(start) && !at.isAfter(end)) {
                JsonObject saleJson = new JsonObject();
                saleJson.add("saleDateTime", sale.get("saleDateTime"));
                saleJson.add("location", locationJson(state, num(sale, "locationId")));
                for (JsonElement item : sale.getAsJsonArray("items")) {
                    JsonObject json = item.getAsJsonObject().deepCopy();
                    json.add("sale", saleJson);
                    items.add(json);
                }
            }
        }
        return answer(items, "saleItems");
    }

    /**
     * Pricing options on sale: for a class / workshop / session type, those of its program; else
     * those in the categories (all when none). forClient: every option on sale with its details.
     */
    private static Object services(Call call, boolean forClient) {
        JsonObject state = call.state();
        if (forClient) {
            requireClient(call);
        }
        String programId = null;
        if (call.param("classId") != null) {
            programId = String.valueOf(program(state, clazz(state, Integer.parseInt(call.param("classId")))));
        } else if (call.param("classScheduleId") != null) {
            programId = String.valueOf(program(state, find(list(state, "classSchedules"), "id", call.param("classScheduleId"))));
        } else if (call.param("sessionTypeId") != null) {
            programId = str(sessionType(state, call.param("sessionTypeId")), "programId");
        }
        List<String> categories = ids(call.param("categoryIds"));
        JsonArray services = new JsonArray();
        for (JsonElement e : list(state, "services")) {
            JsonObject service = e.getAsJsonObject();
            if ((!has(service, "online") || bool(service, "online"))
                    && (forClient || (programId != null ? programId.equals(str(service, "programId"))
                    : categories.isEmpty() || categories.contains(str(service, "categoryId"))))) {
                JsonObject program = find(list(state, "programs"), "id", num(service, "programId"));
                JsonObject json = new JsonObject();
                json.add("productID", service.get("productId"));
                json.add("name", service.get("name"));
                json.add("description", service.get("description"));
                json.add("categoryID", service.get("categoryId"));
                json.add("typeGroup", program != null ? program.get("name") : JsonNull.INSTANCE);
                json.add("typeGroupID", service.get("programId"));
                json.addProperty("locationID", has(service, "locationId") ? str(service, "locationId") : "");
                json.add("onlinePrice", has(service, "onlinePrice") ? service.get("onlinePrice") : service.get("price"));
                json.add("taxRate", service.get("taxRate"));
                services.add(json);
            }
        }
        return answer(services, "services");
    }

    // ---- appointments

    /** Each staff member's free windows for the session type, day by day: availability minus appointments. */
    private static Object bookableItems(Call call) {
        JsonObject state = call.state();
        JsonObject sessionType = sessionType(state, call.param("sessionTypeId"));
        List<String> staffIds = ids(call.param("staffIds"));
        JsonArray items = new JsonArray();
        LocalDate last = millis(call, "end").toLocalDate();
        for (LocalDate day = millis(call, "start").toLocalDate(); !day.isAfter(last); day = day.plusDays(1)) {
            for (JsonElement e : list(state, "staff")) {
                JsonObject member = e.getAsJsonObject();
                if (!staffIds.isEmpty() && !staffIds.contains(str(member, "id"))) {
                    continue;
                }
                for (Window window : freeWindows(state, member, sessionType, day)) {
                    JsonObject item = new JsonObject();
                    item.add("sessionType", sessionTypeJson(state, sessionType));
                    item.add("staff", staffJson(call, num(member, "id")));
                    item.add("location", locationJson(state, window.locationId));
                    item.addProperty("startDateTime", format(window.start));
                    item.addProperty("endDateTime", format(window.end));
                    item.addProperty("bookableEndDateTime", format(window.end));
                    items.add(item);
                }
            }
        }
        return answer(items, "scheduleItems");
    }

    /** Start times every 15 minutes at which a staff member is free for the whole session. */
    private static Object sessionTimes(Call call) {
        JsonObject state = call.state();
        JsonObject sessionType = sessionType(state, call.param("sessionTypeId"));
        LocalDateTime start = millis(call, "start");
        LocalDateTime end = millis(call, "end");
        int length = num(sessionType, "defaultTimeLength");
        Set<LocalDateTime> times = new TreeSet<>();
        for (LocalDate day = start.toLocalDate(); !day.isAfter(end.toLocalDate()); day = day.plusDays(1)) {
            for (JsonElement e : list(state, "staff")) {
                for (Window window : freeWindows(state, e.getAsJsonObject(), sessionType, day)) {
                    LocalDateTime t = window.start.withMinute(window.start.getMinute() / 15 * 15);
                    for (t = t.isBefore(window.start) ? t.plusMinutes(15) : t; !t.plusMinutes(length).isAfter(window.end); t = t.plusMinutes(15)) {
                        if (!t.isBefore(start) && !t.isAfter(end)) {
                            times.add(t);
                        }
                    }
                }
            }
        }
        JsonArray json = new JsonArray();
        for (LocalDateTime t : times) {
            JsonObject time = new JsonObject();
            time.addProperty("dateTime", format(t));
            json.add(time);
        }
        return answer(json, "times");
    }

    /** A staff member's free time at a location. */
    private static final class Window {
        final LocalDateTime start;
        final LocalDateTime end;
        final int locationId;

        Window(LocalDateTime start, LocalDateTime end, int locationId) {
            this.start = start;
            this.end = end;
            this.locationId = locationId;
        }
    }

    /** The staff member's free windows on the day for the session type, from now on, at least a session long. */
    private static List<Window> freeWindows(JsonObject state, JsonObject member, JsonObject sessionType, LocalDate day) {
        List<Window> windows = new ArrayList<>();
        String dayName = day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
        int length = num(sessionType, "defaultTimeLength");
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        for (JsonElement a : member.has("availability") ? member.getAsJsonArray("availability") : new JsonArray()) {
            JsonObject availability = a.getAsJsonObject();
            if (!contains(availability.getAsJsonArray("sessionTypeIds"), num(sessionType, "id"))
                    || !contains(availability.getAsJsonArray("days"), dayName)) {
                continue;
            }
            int locationId = num(availability, "locationId");
            List<Window> free = new ArrayList<>();
            LocalDateTime from = day.atTime(LocalTime.parse(str(availability, "startTime")));
            free.add(new Window(from.isBefore(now) ? now : from, day.atTime(LocalTime.parse(str(availability, "endTime"))), locationId));
            for (JsonElement b : list(state, "appointments")) {
                JsonObject booked = b.getAsJsonObject();
                if (num(booked, "staffId") != num(member, "id") || !"Booked".equals(str(booked, "status"))) {
                    continue;
                }
                LocalDateTime bookedStart = time(booked, "startDateTime");
                LocalDateTime bookedEnd = time(booked, "endDateTime");
                List<Window> rest = new ArrayList<>();
                for (Window w : free) {
                    if (!bookedStart.isBefore(w.end) || !bookedEnd.isAfter(w.start)) {
                        rest.add(w);
                        continue;
                    }
                    rest.add(new Window(w.start, bookedStart, locationId));
                    rest.add(new Window(bookedEnd, w.end, locationId));
                }
                free = rest;
            }
            for (Window w : free) {
                if (!w.start.plusMinutes(length).isAfter(w.end)) {
                    windows.add(w);
                }
            }
        }
        return windows;
    }

    /** The resources of the session type (at the location when given) with no appointment in the time. */
    private static List<JsonObject> freeResources(JsonObject state, JsonObject sessionType, Integer locationId,
                                                  LocalDateTime start, LocalDateTime end) {
        List<JsonObject> free = new ArrayList<>();
        for (JsonElement e : list(state, "resources")) {
            JsonObject resource = e.getAsJsonObject();
            boolean busy = !contains(resource.getAsJsonArray("sessionTypeIds"), num(sessionType, "id"))
                    || locationId != null && num(resource, "locationId") != locationId;
            for (JsonElement b : list(state, "appointments")) {
                JsonObject booked = b.getAsJsonObject();
                busy |= num(booked, "resourceId") == num(resource, "id") && "Booked".equals(str(booked, "status"))
                        && time(booked, "startDateTime").isBefore(end) && time(booked, "endDateTime").isAfter(start);
            }
            if (!busy) {
                free.add(resource);
            }
        }
        return free;
    }

    /**
     * Books an appointment: the staff member must be free for the whole session, the client free
     * at that time and paid up when the session type needs it; a busy or missing resource is
     * replaced by a free one of the session type.
     */
    private static Object bookAppointment(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        JsonObject sessionType = sessionType(state, call.param("sessionTypeId"));
        JsonObject member = find(list(state, "staff"), "id", call.param("staffId"));
        int locationId = Integer.parseInt(call.param("locationId"));
        LocalDateTime start = millis(call, "start");
        LocalDateTime end = start.plusMinutes(num(sessionType, "defaultTimeLength"));
        JsonObject appointment = new JsonObject();
        appointment.add("sessionType", sessionTypeJson(state, sessionType));
        appointment.add("staff", member != null ? staffJson(call, num(member, "id")) : JsonNull.INSTANCE);
        appointment.add("location", locationJson(state, locationId));
        appointment.addProperty("startDateTime", format(start));
        appointment.addProperty("endDateTime", format(end));
        appointment.addProperty("notes", call.param("notes"));
        String problem = null;
        boolean staffFree = false;
        for (Window window : member == null ? new ArrayList<Window>() : freeWindows(state, member, sessionType, start.toLocalDate())) {
            staffFree |= window.locationId == locationId && !start.isBefore(window.start) && !end.isAfter(window.end);
        }
        JsonObject service = null;
        List<JsonObject> resources = freeResources(state, sessionType, locationId, start, end);
        if (!staffFree) {
            problem = "AppointmentScheduleID - The AppointmentScheduleID is required.";
        } else {
            for (JsonElement e : list(state, "visits")) {
                JsonObject visit = e.getAsJsonObject();
                if (str(client, "id").equals(str(visit, "clientId")) && !bool(visit, "lateCancelled") && num(visit, "waitlistId") == 0
                        && time(visit, "startDateTime").isBefore(end) && time(visit, "endDateTime").isAfter(start)) {
                    problem = "Client Already booked at this time: " + str(visit, "name");
                }
            }
        }
        if (problem == null && bool(sessionType, "needsPayment")) {
            service = usableService(state, str(client, "id"), num(sessionType, "programId"), start);
            if (service == null) {
                problem = "ClientID " + str(client, "id") + " Needs payment for " + str(sessionType, "name");
            }
        }
        if (problem == null && resources.isEmpty()) {
            problem = "No resource is free for " + str(sessionType, "name") + " at that time.";
        }
        JsonArray messages = new JsonArray();
        if (problem != null) {
            messages.add(problem);
            appointment.addProperty("action", "Failed");
        } else {
            JsonObject resource = resources.get(0);
            for (JsonObject free : resources) {
                resource = str(free, "id").equals(call.param("resourceId")) ? free : resource;
            }
            JsonObject visit = new JsonObject();
            visit.addProperty("id", nextId(state));
            JsonObject record = new JsonObject();
            record.addProperty("id", nextId(state));
            record.add("clientId", client.get("id"));
            record.add("staffId", member.get("id"));
            record.addProperty("locationId", locationId);
            record.add("sessionTypeId", sessionType.get("id"));
            record.add("resourceId", resource.get("id"));
            record.addProperty("startDateTime", format(start));
            record.addProperty("endDateTime", format(end));
            record.addProperty("notes", call.param("notes"));
            record.addProperty("status", "Booked");
            record.add("visitId", visit.get("id"));
            list(state, "appointments").add(record);
            visit.add("clientId", client.get("id"));
            visit.addProperty("classId", 0);
            visit.add("appointmentId", record.get("id"));
            visit.add("name", sessionType.get("name"));
            visit.add("startDateTime", record.get("startDateTime"));
            visit.add("endDateTime", record.get("endDateTime"));
            visit.addProperty("locationId", locationId);
            visit.add("staffId", member.get("id"));
            visit.add("programId", sessionType.get("programId"));
            pay(visit, service, bool(sessionType, "needsPayment"));
            visit.addProperty("signedIn", false);
            visit.addProperty("lateCancelled", false);
            visit.addProperty("confirmed", true);
            list(state, "visits").add(visit);
            appointment.add("appointmentID", record.get("id"));
            appointment.addProperty("action", "Added");
            if ("true".equals(call.param("sendEmail"))) {
                mail(state, str(client, "email"), "Appointment booked: " + str(sessionType, "name"));
            }
        }
        appointment.add("messages", messages);
        JsonObject result = status(problem == null ? "Success" : "FailedAction", problem);
        result.add("appointment", appointment);
        return result;
    }

    /** Cancels the client's appointment; inside the window only as a late cancel (the session stays used). */
    private static Object cancelAppointment(Call call) {
        JsonObject state = call.state();
        JsonObject client = requireClient(call);
        JsonObject record = find(list(state, "appointments"), "id", call.path("id"));
        if (record == null || !str(client, "id").equals(str(record, "clientId"))) {
            throw new ReplacementServer.HttpError(404, "No such appointment.");
        }
        JsonObject visit = visit(state, num(record, "visitId"));
        JsonObject sessionType = sessionType(state, str(record, "sessionTypeId"));
        String problem = null;
        int cancelStatus = visit == null ? 2 : cancelStatus(state, visit);
        if (visit == null || !"Booked".equals(str(record, "status"))) {
            problem = "AppointmentID " + num(record, "id") + " - Appointment has no associated visit.";
        } else if (cancelStatus == 2) {
            problem = "Consumer users may not cancel these type of appointments.";
        } else if (cancelStatus == 1 && !"true".equals(call.param("lateCancel"))) {
            problem = "AppointmentID " + num(record, "id") + " Appointment is outside of cancelation window.";
        } else if (cancelStatus == 1) {
            record.addProperty("status", "LateCancelled");
            visit.addProperty("lateCancelled", true);
        } else {
            record.addProperty("status", "Cancelled");
            list(state, "visits").remove(visit);
            refund(state, visit);
        }
        if (problem == null && "true".equals(call.param("sendEmail"))) {
            mail(state, str(client, "email"), "Appointment cancelled: " + str(sessionType, "name"));
        }
        JsonObject appointment = new JsonObject();
        appointment.add("appointmentID", record.get("id"));
        appointment.add("sessionType", sessionTypeJson(state, sessionType));
        appointment.add("staff", staffJson(call, num(record, "staffId")));
        appointment.add("location", locationJson(state, num(record, "locationId")));
        appointment.add("startDateTime", record.get("startDateTime"));
        appointment.add("endDateTime", record.get("endDateTime"));
        appointment.add("notes", record.get("notes"));
        appointment.addProperty("action", problem == null ? "Updated" : "Failed");
        JsonArray messages = new JsonArray();
        if (problem != null) {
            messages.add(problem);
        }
        appointment.add("messages", messages);
        JsonObject result = status(problem == null ? "Success" : "FailedAction", problem);
        result.add("appointment", appointment);
        return result;
    }

    // ---- answers in the app's model shapes

    private static JsonObject status(String status, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("message", message);
        result.add("xmlDetail", JsonNull.INSTANCE);
        result.addProperty("resultCount", 0);
        result.addProperty("currentPageIndex", 0);
        result.addProperty("totalPageCount", 1);
        return result;
    }

    private static JsonObject answer(JsonArray items, String key) {
        JsonObject result = status("Success", null);
        result.add(key, items);
        result.addProperty("resultCount", items.size());
        return result;
    }

    private static JsonArray outcome(JsonObject client, JsonArray messages) {
        JsonObject json = new JsonObject();
        json.add("id", client.get("id"));
        json.add("messages", messages);
        JsonArray clients = new JsonArray();
        clients.add(json);
        return clients;
    }

    private static JsonObject locationJson(JsonObject state, int locationId) {
        JsonObject location = find(list(state, "locations"), "id", locationId);
        JsonObject json = new JsonObject();
        json.addProperty("id", locationId);
        if (location != null) {
            json.add("name", location.get("name"));
            json.add("siteId", studio(state).get("siteId"));
            json.add("address", location.get("address"));
            json.add("address2", location.get("address2"));
        }
        return json;
    }

    private static JsonElement staffJson(Call call, int staffId) {
        JsonObject member = find(list(call.state(), "staff"), "id", staffId);
        if (member == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        for (String key : Arrays.asList("id", "name", "firstName", "lastName", "bio", "isMale", "sortOrder")) {
            json.add(key, member.get(key));
        }
        json.addProperty("imageUrl", has(member, "imageUrl") ? call.server.url() + str(member, "imageUrl") : null);
        return json;
    }

    private static JsonObject sessionTypeJson(JsonObject state, JsonObject sessionType) {
        JsonObject json = new JsonObject();
        for (String key : Arrays.asList("id", "name", "defaultTimeLength", "description")) {
            json.add(key, sessionType.get(key));
        }
        JsonObject program = find(list(state, "programs"), "id", num(sessionType, "programId"));
        json.add("programName", program != null ? program.get("name") : JsonNull.INSTANCE);
        return json;
    }

    private static JsonObject descriptionJson(JsonObject state, int descriptionId) {
        JsonObject description = find(list(state, "classDescriptions"), "id", descriptionId);
        JsonObject json = new JsonObject();
        for (String key : Arrays.asList("id", "name", "description", "prereq", "programId")) {
            json.add(key, description.get(key));
        }
        return json;
    }

    private static JsonObject classJson(Call call, JsonObject cls) {
        JsonObject state = call.state();
        JsonObject json = new JsonObject();
        for (String key : Arrays.asList("id", "classScheduleId", "startDateTime", "endDateTime", "maxCapacity", "totalBooked",
                "totalBookedWaitlist", "isCanceled")) {
            json.add(key, cls.get(key));
        }
        json.add("classDescription", descriptionJson(state, num(cls, "classDescriptionId")));
        json.add("staff", staffJson(call, num(cls, "staffId")));
        json.add("location", locationJson(state, num(cls, "locationId")));
        // the caller's own booking of it, in the SDK's status ids (ClassData.bookingStatus)
        JsonObject booking = SdkRoutes.booking(state, cls, signedInClient(call));
        json.add("bookingStatus", booking.getAsJsonObject("status").get("id"));
        json.add("waitlistID", booking.get("waitlistID"));
        json.add("waitlistPosition", booking.get("waitlistPosition"));
        JsonArray visits = new JsonArray();
        for (JsonElement e : booking.getAsJsonArray("visits")) {
            JsonObject visit = new JsonObject();
            visit.add("id", e.getAsJsonObject().get("siteVisitId"));
            visit.add("signedIn", e.getAsJsonObject().get("signedIn"));
            visits.add(visit);
        }
        json.add("visits", visits);
        return json;
    }

    private static JsonObject scheduleJson(Call call, JsonObject schedule) {
        JsonObject state = call.state();
        JsonObject json = new JsonObject();
        json.add("id", schedule.get("id"));
        json.add("classDescription", descriptionJson(state, num(schedule, "classDescriptionId")));
        json.add("staff", staffJson(call, num(schedule, "staffId")));
        json.add("location", locationJson(state, num(schedule, "locationId")));
        json.add("startDate", schedule.get("startDate"));
        json.add("endDate", schedule.get("endDate"));
        LocalDate first = date(schedule, "startDate");
        json.addProperty("startTime", format(first.atTime(LocalTime.parse(str(schedule, "startTime")))));
        json.addProperty("endTime", format(first.atTime(LocalTime.parse(str(schedule, "endTime")))));
        boolean available = false;
        for (JsonElement e : list(state, "classes")) {
            JsonObject cls = e.getAsJsonObject();
            available |= num(cls, "classScheduleId") == num(schedule, "id") && time(cls, "startDateTime").isAfter(LocalDateTime.now())
                    && num(cls, "totalBooked") < num(cls, "maxCapacity") && !bool(cls, "isCanceled");
        }
        json.addProperty("isAvailable", available);
        for (DayOfWeek day : DayOfWeek.values()) {
            String name = day.getDisplayName(TextStyle.FULL, Locale.US);
            json.addProperty("day" + name, contains(schedule.getAsJsonArray("daysOfWeek"), name));
        }
        return json;
    }

    private static JsonObject visitJson(Call call, JsonObject visit) {
        JsonObject json = new JsonObject();
        json.add("id", visit.get("id"));
        json.add("classID", visit.get("classId"));
        json.add("appointmentID", visit.get("appointmentId"));
        json.addProperty("waitlistID", num(visit, "waitlistId"));
        for (String key : Arrays.asList("name", "startDateTime", "endDateTime", "signedIn", "lateCancelled", "confirmed")) {
            json.add(key, visit.get(key));
        }
        json.add("staff", staffJson(call, num(visit, "staffId")));
        json.add("location", locationJson(call.state(), num(visit, "locationId")));
        return json;
    }

    // ---- seeding: dated classes from the schedules, seeded visits / services / sales resolved

    /**
     * Dates the schedules (startDay/endDay: days from today), makes one class per scheduled day
     * (seats taken by others: booked), and turns the seeded visits ({clientId, classScheduleId,
     * day, signedIn}), client services ({clientId, serviceId, day, remaining}) and sales
     * ({clientId, day, locationId, items: [{serviceId, quantity}]}) into full records.
     */
    private static void seed(JsonObject state) {
        if (!state.has("studio")) {
            return;
        }
        LocalDate today = LocalDate.now();
        JsonArray classes = new JsonArray();
        studio(state).add("classes", classes);
        for (JsonElement e : list(state, "classSchedules")) {
            JsonObject schedule = e.getAsJsonObject();
            LocalDate first = today.plusDays(num(schedule, "startDay"));
            LocalDate last = today.plusDays(num(schedule, "endDay"));
            schedule.addProperty("startDate", format(first.atStartOfDay()));
            schedule.addProperty("endDate", format(last.atStartOfDay()));
            JsonObject description = find(list(state, "classDescriptions"), "id", num(schedule, "classDescriptionId"));
            for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
                if (!contains(schedule.getAsJsonArray("daysOfWeek"), day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))) {
                    continue;
                }
                JsonObject cls = new JsonObject();
                cls.addProperty("id", nextId(state));
                cls.add("classScheduleId", schedule.get("id"));
                cls.add("classDescriptionId", schedule.get("classDescriptionId"));
                cls.add("programId", description.get("programId"));
                cls.add("locationId", schedule.get("locationId"));
                cls.add("staffId", schedule.get("staffId"));
                cls.addProperty("startDateTime", format(day.atTime(LocalTime.parse(str(schedule, "startTime")))));
                cls.addProperty("endDateTime", format(day.atTime(LocalTime.parse(str(schedule, "endTime")))));
                cls.add("maxCapacity", schedule.get("capacity"));
                cls.add("totalBooked", schedule.get("booked"));
                cls.addProperty("totalBookedWaitlist", 0);
                cls.addProperty("isCanceled", false);
                cls.addProperty("needsPayment", bool(schedule, "needsPayment"));
                classes.add(cls);
            }
        }
        JsonArray seeds = list(state, "clientServices");
        studio(state).add("clientServices", new JsonArray());
        for (JsonElement e : seeds) {
            JsonObject seed = e.getAsJsonObject();
            JsonObject held = addClientService(state, str(seed, "clientId"), num(seed, "serviceId"));
            LocalDateTime paid = today.plusDays(num(seed, "day")).atTime(10, 0);
            JsonObject service = find(list(state, "services"), "id", num(seed, "serviceId"));
            held.addProperty("paymentDate", format(paid));
            held.addProperty("activeDate", format(paid));
            held.addProperty("expirationDate", format(paid.toLocalDate().plusDays(num(service, "expirationDays")).atTime(23, 59, 59)));
            held.add("remaining", seed.get("remaining"));
        }
        seeds = list(state, "visits");
        studio(state).add("visits", new JsonArray());
        for (JsonElement e : seeds) {
            JsonObject seed = e.getAsJsonObject();
            JsonObject cls = null;
            for (JsonElement c : classes) {
                LocalDate day = time(c.getAsJsonObject(), "startDateTime").toLocalDate();
                if (num(c.getAsJsonObject(), "classScheduleId") == num(seed, "classScheduleId")
                        && !day.isAfter(today.plusDays(num(seed, "day")))) {
                    cls = c.getAsJsonObject();
                }
            }
            JsonObject client = client(state, str(seed, "clientId"));
            JsonObject service = bool(cls, "needsPayment") && !bool(seed, "unpaid")
                    ? usableService(state, str(client, "id"), program(state, cls), time(cls, "startDateTime")) : null;
            JsonObject visit = classVisit(state, client, cls, null);
            visit.addProperty("clientServiceId", service != null ? num(service, "id") : 0);
            visit.addProperty("unpaid", bool(cls, "needsPayment") && service == null);
            visit.addProperty("signedIn", bool(seed, "signedIn"));
            cls.addProperty("totalBooked", num(cls, "totalBooked") + 1);
        }
        seeds = list(state, "sales");
        studio(state).add("sales", new JsonArray());
        for (JsonElement e : seeds) {
            JsonObject seed = e.getAsJsonObject();
            JsonArray items = new JsonArray();
            for (JsonElement i : seed.getAsJsonArray("items")) {
                JsonObject service = find(list(state, "services"), "id", num(i.getAsJsonObject(), "serviceId"));
                BigDecimal price = service.get(has(service, "onlinePrice") ? "onlinePrice" : "price").getAsBigDecimal();
                BigDecimal quantity = BigDecimal.valueOf(num(i.getAsJsonObject(), "quantity"));
                BigDecimal tax = price.multiply(quantity).multiply(has(service, "taxRate") ? service.get("taxRate").getAsBigDecimal()
                        : BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
                JsonObject item = new JsonObject();
                item.add("description", service.get("name"));
                item.addProperty("price", price);
                item.addProperty("amountPaid", price.multiply(quantity).add(tax));
                item.addProperty("tax", tax);
                item.add("quantity", i.getAsJsonObject().get("quantity"));
                item.add("serviceId", service.get("id"));
                items.add(item);
            }
            JsonObject sale = recordSale(state, str(seed, "clientId"), num(seed, "locationId"), items);
            sale.addProperty("saleDateTime", format(today.plusDays(num(seed, "day")).atTime(10, 0)));
        }
    }

    // ---- state access

    private static JsonObject studio(JsonObject state) {
        return state.getAsJsonObject("studio");
    }

    private static JsonArray list(JsonObject state, String key) {
        JsonObject studio = studio(state);
        if (!studio.has(key)) {
            studio.add(key, new JsonArray());
        }
        return studio.getAsJsonArray(key);
    }

    private static int nextId(JsonObject state) {
        int id = num(studio(state), "nextId");
        studio(state).addProperty("nextId", id + 1);
        return id;
    }

    /** The element whose key equals the value (compared as text), or null. */
    private static JsonObject find(JsonArray array, String key, Object value) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (has(o, key) && o.get(key).getAsString().equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    private static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsInt() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        return has(o, key) && o.get(key).getAsBoolean();
    }

    private static boolean contains(JsonArray array, Object value) {
        for (JsonElement e : array == null ? new JsonArray() : array) {
            if (e.getAsString().equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static void copy(JsonObject from, String fromKey, JsonObject to, String toKey) {
        if (has(from, fromKey)) {
            to.add(toKey, from.get(fromKey));
        }
    }

    private static List<String> ids(String joined) {
        List<String> ids = new ArrayList<>();
        for (String id : joined == null ? new String[0] : joined.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static JsonObject sessionType(JsonObject state, String id) {
        JsonObject sessionType = find(list(state, "sessionTypes"), "id", id);
        if (sessionType == null) {
            throw new ReplacementServer.HttpError(404, "No session type " + id + ".");
        }
        return sessionType;
    }

    /** The program of a class or schedule (through its description). */
    private static int program(JsonObject state, JsonObject classOrSchedule) {
        return num(find(list(state, "classDescriptions"), "id", num(classOrSchedule, "classDescriptionId")), "programId");
    }

    private static String name(JsonObject state, JsonObject cls) {
        return str(find(list(state, "classDescriptions"), "id", num(cls, "classDescriptionId")), "name");
    }

    /** The client's service of the program valid at the time with sessions left (unlimited first). */
    private static JsonObject usableService(JsonObject state, String clientId, int programId, LocalDateTime at) {
        JsonObject best = null;
        for (JsonElement e : list(state, "clientServices")) {
            JsonObject held = e.getAsJsonObject();
            if (clientId.equals(str(held, "clientId")) && num(held, "programId") == programId
                    && !at.isBefore(time(held, "activeDate")) && !at.isAfter(time(held, "expirationDate"))
                    && (num(held, "count") == 0 || num(held, "remaining") > 0)
                    && (best == null || num(held, "count") == 0)) {
                best = held;
            }
        }
        return best;
    }

    /**
     * No e-mail is sent: the message is only appended, with its recipient, subject and send time,
     * to the state's "outbox" list. Anything that checks for mail has to read that list.
     */
    private static void mail(JsonObject state, String to, String subject) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("sent", format(LocalDateTime.now()));
        list(state, "outbox").add(mail);
    }

    private static String format(LocalDateTime time) {
        return FORMAT.format(time);
    }

    private static LocalDateTime time(JsonObject o, String key) {
        return LocalDateTime.parse(str(o, key), FORMAT);
    }

    private static LocalDate date(JsonObject o, String key) {
        return time(o, key).toLocalDate();
    }

    /** A query parameter holding epoch milliseconds, as local date-time. */
    private static LocalDateTime millis(Call call, String name) {
        if (call.param(name) == null) {
            throw new ReplacementServer.HttpError(400, "The parameter " + name + " is needed.");
        }
        // The query value is read as epoch milliseconds and turned into a date-time in the system
        // default time zone. The same machine's local time is used for every "now" in this class.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(call.param(name))), ZoneId.systemDefault());
    }
}
