/*
 * Stand-in (part of the replacement server, see ReplacementServer): the app's own backend under
 * "app/": the start-up enable check, init (status and gym list), each gym's info and promos, push
 * registration and the push messages of a device, the help pages and the promo images (one
 * placeholder PNG beside this file stands for each). State: key "app" of
 * demo-gym.json.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class AppRoutes {
    /** Push messages per page. */
    static final int PAGE_SIZE = 20;
    /** The date format of the app's requests (PendingRequest.GSON). */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private AppRoutes() {
    }

    static void register(ReplacementServer server) {
        JsonObject app = server.state.getAsJsonObject("app");
        // Seeded messages are dated relative to the start: "hoursAgo" becomes "dateCreated".
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        for (JsonElement gym : app.getAsJsonArray("gyms")) {
            for (JsonElement m : gym.getAsJsonObject().getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject();
                if (message.has("hoursAgo")) {
                    long at = System.currentTimeMillis() - message.remove("hoursAgo").getAsLong() * 3600000L;
                    message.addProperty("dateCreated", format.format(new Date(at)));
                }
            }
        }
        server.route("GET", "/app/android/enabled", AppRoutes::enabled);
        server.route("GET", "/app/init", AppRoutes::init);
        server.route("GET", "/app/gyms/{gymId}/info", call -> resolve(call, gym(call).getAsJsonObject("info").deepCopy()));
        server.route("GET", "/app/gyms/{gymId}/promos/{groupId}", AppRoutes::promos);
        server.route("GET", "/app/gyms/{gymId}/messages", AppRoutes::messages);
        server.route("GET", "/app/images/{name}", AppRoutes::image);
        server.route("POST", "/app/push", AppRoutes::push);
        for (String page : new String[]{"faq", "privacy", "support"}) {
            server.route("GET", "/app/" + page, call -> page(call, page));
        }
        server.route("GET", "/app/pages/{name}", call -> page(call, call.path("name")));
    }

    private static JsonObject app(Call call) {
        return call.state().getAsJsonObject("app");
    }

    /** The gate: this build may run when Android is enabled and its version code is allowed. */
    private static Object enabled(Call call) {
        JsonObject android = app(call).getAsJsonObject("android");
        int versionCode;
        try {
            versionCode = Integer.parseInt(call.param("versionCode"));
        } catch (NumberFormatException e) {
            throw new ReplacementServer.HttpError(400, "versionCode is needed");
        }
        boolean refused = android.getAsJsonArray("refusedVersionCodes").contains(new JsonPrimitive(versionCode));
        return new JsonPrimitive(android.get("enabled").getAsBoolean()
                && versionCode >= android.get("minVersionCode").getAsInt() && !refused);
    }

    private static Object init(Call call) {
        JsonObject app = app(call);
        JsonArray gyms = new JsonArray();
        for (JsonElement g : app.getAsJsonArray("gyms")) {
            // a gym the data marks "listed": false is known (its info answers) but not offered
            if (g.getAsJsonObject().has("listed") && !g.getAsJsonObject().get("listed").getAsBoolean()) continue;
            JsonObject gym = g.getAsJsonObject().deepCopy();
            gym.remove("listed");
            gym.remove("info");
            gym.remove("promos");
            gym.remove("messages");
            gyms.add(gym);
        }
        String status = !app.getAsJsonObject("android").get("enabled").getAsBoolean() ? "API_USER_DISABLED"
                : gyms.size() == 0 ? "NO_GYMS_AVAILABLE" : gyms.size() == 1 ? "HAS_EXACTLY_A_GYM" : "HAS_MANY_GYMS";
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add("gyms", gyms);
        return answer;
    }

    private static JsonObject gym(Call call) {
        return gym(call, call.path("gymId"));
    }

    private static JsonObject gym(Call call, String id) {
        for (JsonElement gym : app(call).getAsJsonArray("gyms")) {
            if (gym.getAsJsonObject().get("id").getAsString().equals(id)) return gym.getAsJsonObject();
        }
        throw new ReplacementServer.HttpError(404, "Unknown gym " + id);
    }

    /** Addresses kept relative in the data ("app/pages/...") are answered under this server's URL. */
    private static JsonElement resolve(Call call, JsonElement element) {
        if (element.isJsonObject()) {
            for (String key : element.getAsJsonObject().keySet()) {
                JsonElement value = element.getAsJsonObject().get(key);
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                        && (key.equals("url") || key.equals("link") || key.equals("data"))
                        && value.getAsString().startsWith("app/")) {
                    element.getAsJsonObject().addProperty(key, call.server.url() + value.getAsString());
                } else {
                    resolve(call, value);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) resolve(call, item);
        }
        return element;
    }

    private static Object promos(Call call) {
        JsonElement promos = gym(call).getAsJsonObject("promos").get(call.path("groupId"));
        if (promos == null) throw new ReplacementServer.HttpError(404, "Unknown promo group " + call.path("groupId"));
        return resolve(call, promos.deepCopy());
    }

    private static Object image(Call call) throws java.io.IOException {
        try (java.io.InputStream in = AppRoutes.class.getResourceAsStream("placeholder.png")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new ReplacementServer.Raw("image/png", out.toByteArray());
        }
    }

    private static JsonObject device(Call call, String key) {
        JsonElement device = app(call).getAsJsonObject("devices").get(key);
        return device == null ? null : device.getAsJsonObject();
    }

    /** A page of the gym's messages, newest first, for a device registered with the gym; the page's become read. */
    private static Object messages(Call call) {
        JsonObject gym = gym(call);
        String key = call.param("key");
        JsonObject device = key == null ? null : device(call, key);
        if (device != null && device.get("gymId").isJsonNull()) {
            device.add("gymId", gym.get("id")); // registered before it chose a gym: it gets this one
        }
        if (device == null || !device.get("gymId").getAsString().equals(gym.get("id").getAsString())) {
            throw new ReplacementServer.HttpError(404, "No device registered with this key for the gym");
        }
        int page = call.param("page") == null ? 0 : Integer.parseInt(call.param("page"));
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement m : gym.getAsJsonArray("messages")) all.add(m.getAsJsonObject());
        all.sort((a, b) -> b.get("dateCreated").getAsString().compareTo(a.get("dateCreated").getAsString()));
        JsonArray read = device.getAsJsonArray("read");
        JsonArray messages = new JsonArray();
        for (int i = page * PAGE_SIZE; i >= 0 && i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) {
            messages.add(all.get(i));
            if (!read.contains(all.get(i).get("id"))) read.add(all.get(i).get("id"));
        }
        JsonObject answer = new JsonObject();
        answer.add("messages", messages);
        answer.addProperty("total", all.size());
        answer.addProperty("unread", all.size() - read.size());
        return answer;
    }

    /** Registers a device for a gym's push messages (keeping its key) or, when disabled, drops it. */
    private static Object push(Call call) {
        JsonObject body = call.bodyObject();
        if (!body.has("deviceId") || body.get("deviceId").isJsonNull()) {
            throw new ReplacementServer.HttpError(400, "deviceId is needed");
        }
        String deviceId = body.get("deviceId").getAsString();
        JsonObject app = app(call);
        JsonObject devices = app.getAsJsonObject("devices");
        String key = null;
        for (String k : new ArrayList<>(devices.keySet())) {
            if (devices.getAsJsonObject(k).get("deviceId").getAsString().equals(deviceId)) key = k;
        }
        JsonObject answer = new JsonObject();
        if (!body.has("enabled") || !body.get("enabled").getAsBoolean()) {
            if (key != null) devices.remove(key);
            answer.addProperty("key", "");
            return answer;
        }
        // a device not at a gym yet (the app asks before one is chosen) is kept without one
        JsonElement gymId = body.has("gymId") && !body.get("gymId").isJsonNull()
                ? gym(call, body.get("gymId").getAsString()).get("id") : com.google.gson.JsonNull.INSTANCE;
        JsonObject device = key == null ? null : devices.getAsJsonObject(key);
        if (device == null || !gymId.isJsonNull() && !device.get("gymId").isJsonNull() && !device.get("gymId").equals(gymId)) {
            if (key != null) devices.remove(key);
            int next = app.get("nextKey").getAsInt();
            app.addProperty("nextKey", next + 1);
            key = "device-key-" + next;
            device = new JsonObject();
            device.addProperty("deviceId", deviceId);
            device.add("gymId", com.google.gson.JsonNull.INSTANCE);
            device.add("read", new JsonArray());
            devices.add(key, device);
        }
        if (!gymId.isJsonNull()) device.add("gymId", gymId);
        device.add("userId", body.get("userId"));
        answer.addProperty("key", key);
        return answer;
    }

    private static Object page(Call call, String name) {
        JsonElement page = app(call).getAsJsonObject("pages").get(name);
        if (page == null) throw new ReplacementServer.HttpError(404, "No page " + name);
        return page;
    }
}
