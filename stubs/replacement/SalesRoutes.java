/*
 * Stand-in (part of the replacement server, see ReplacementServer): the SDK's sales API under
 * "sales/". The catalog is the studio's online pricing options ("studio"."services") with the sales
 * extras kept under "sales" (service categories, deal flags, contract packages); per-client
 * carts add up prices, promo discounts, tax and applied payments; checkout charges gift cards and
 * account credit, records the sale and the bought services in the studio state, and keeps the
 * signed contract. Saved cards, the card on file and the accepted card types are kept here too.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SalesRoutes {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final int FEED_SECONDS = 600;
    /** Id of the client's studio card on file among the payment methods. */
    private static final long CARD_ON_FILE = 1;

    private SalesRoutes() {
    }

    static void register(ReplacementServer server) {
        String site = "/sales/sites/{siteId}/";
        server.route("GET", site + "servicecategories", call -> sales(call).get("serviceCategories"));
        server.route("POST", site + "catalogfeeds", call -> createFeed(call, call.bodyObject()));
        server.route("GET", site + "catalogfeeds/{feedId}", call -> page(call, call.path("feedId")));
        server.route("GET", site + "catalog", call -> {
            JsonObject body = new JsonObject();
            body.addProperty("filter", call.param("filter") == null ? "" : call.param("filter"));
            JsonObject feed = createFeed(call, body);
            JsonObject page = page(call, feed.get("catalogFeedId").getAsString());
            page.add("expiresIn", feed.get("expiresIn"));
            return page;
        });
        server.route("GET", site + "cart", SalesRoutes::cart);
        server.route("POST", site + "cart/abandon", call -> {
            JsonObject body = call.body().isJsonObject() ? call.bodyObject() : new JsonObject();
            cart(call).addProperty("state", "Abandoned");
            cart(call).add("abandonReason", body.get("reason"));
            carts(call).add(clientId(call), newCart(call));
            return ok();
        });
        server.route("POST", site + "cart/items", call -> {
            JsonObject cart = openCart(call);
            JsonObject line = new JsonObject();
            line.addProperty("id", nextId(call));
            line.add("item", catalogItem(call.state(), service(call.state(), call.bodyObject().get("catalogItemId").getAsLong())));
            cart.getAsJsonArray("items").add(line);
            recalc(call, cart);
            return line;
        });
        server.route("POST", site + "cart/packages", call -> {
            JsonObject cart = openCart(call);
            long packageId = call.bodyObject().getAsJsonObject("catalogPackage").get("id").getAsLong();
            JsonObject cartPackage = new JsonObject();
            cartPackage.addProperty("id", nextId(call));
            cartPackage.add("catalogPackage", catalogPackage(call.state(), find(sales(call).getAsJsonArray("packages"), "id", packageId)));
            cartPackage.addProperty("signed", false);
            cart.getAsJsonArray("packages").add(cartPackage);
            recalc(call, cart);
            return cartPackage;
        });
        server.route("PUT", site + "cart/packages/{id}", call -> {
            JsonObject cart = openCart(call);
            JsonObject cartPackage = cartPackage(cart, call.path("id"));
            JsonObject body = call.bodyObject();
            JsonObject sent = body.getAsJsonObject("catalogPackage").getAsJsonObject("contractTemplate");
            JsonObject template = cartPackage.getAsJsonObject("catalogPackage").getAsJsonObject("contractTemplate");
            if (sent != null && template != null) {
                template.add("startDate", sent.get("startDate"));
                template.add("prorateDate", sent.get("prorateDate"));
            }
            JsonElement method = body.get("contractPaymentMethod");
            if (method != null && method.isJsonObject()) {
                JsonObject known = paymentMethod(call, method.getAsJsonObject());
                if (!"CreditCard".equals(str(known, "type"))) {
                    throw new ReplacementServer.HttpError(409, "Autopay needs a credit card.");
                }
                cartPackage.add("contractPaymentMethod", known);
            }
            recalc(call, cart);
            return cartPackage;
        });
        server.route("POST", site + "cart/packages/{id}/signature", call -> {
            JsonObject cartPackage = cartPackage(openCart(call), call.path("id"));
            String length = call.header("Content-Length");
            if (length == null || Integer.parseInt(length) == 0) {
                throw new ReplacementServer.HttpError(400, "The signature image is empty.");
            }
            cartPackage.addProperty("signed", true);
            cartPackage.addProperty("signatureBytes", Integer.parseInt(length));
            return new JsonObject();
        });
        server.route("POST", site + "cart/discounts", call -> {
            JsonObject cart = openCart(call);
            String code = call.bodyObject().get("code").getAsString().trim();
            JsonObject promo = null;
            for (JsonElement p : sales(call).getAsJsonArray("promoCodes")) {
                if (str(p.getAsJsonObject(), "code").equalsIgnoreCase(code)) {
                    promo = p.getAsJsonObject();
                }
            }
            if (promo == null) {
                throw new ReplacementServer.HttpError(404, "The promo code " + code + " is not valid.");
            }
            JsonObject discount = new JsonObject();
            discount.addProperty("id", nextId(call));
            JsonObject catalogDiscount = new JsonObject();
            catalogDiscount.add("id", promo.get("id"));
            catalogDiscount.add("name", promo.get("name"));
            JsonObject properties = new JsonObject();
            properties.add("PromoCode", promo.get("code"));
            catalogDiscount.add("properties", properties);
            discount.add("catalogDiscountItem", catalogDiscount);
            JsonArray discounts = new JsonArray();
            discounts.add(discount);
            cart.add("discounts", discounts);
            recalc(call, cart);
            return discount;
        });
        server.route("DELETE", site + "cart/discounts/{id}", call -> {
            JsonObject cart = openCart(call);
            JsonArray discounts = cart.getAsJsonArray("discounts");
            if (!discounts.remove(find(discounts, "id", Long.parseLong(call.path("id"))))) {
                throw new ReplacementServer.HttpError(404, "No such discount in the cart.");
            }
            recalc(call, cart);
            return new JsonObject();
        });
        server.route("PUT", site + "cart/payments", call -> {
            JsonObject cart = openCart(call);
            JsonArray payments = new JsonArray();
            BigDecimal sum = BigDecimal.ZERO;
            for (JsonElement e : call.body().getAsJsonArray()) {
                JsonObject method = paymentMethod(call, e.getAsJsonObject().getAsJsonObject("paymentMethod"));
                BigDecimal amount = money(e.getAsJsonObject().get("amount").getAsBigDecimal());
                if (amount.signum() <= 0) {
                    throw new ReplacementServer.HttpError(400, "A payment amount must be above zero.");
                }
                if (method.has("balance") && amount.compareTo(method.get("balance").getAsBigDecimal()) > 0) {
                    throw new ReplacementServer.HttpError(409, "The amount is more than the balance of " + describe(method) + ".");
                }
                if (method.has("restricted") && method.get("restricted").getAsBoolean()) {
                    throw new ReplacementServer.HttpError(409, "This gift card can only be used at the front desk.");
                }
                JsonObject payment = new JsonObject();
                payment.add("paymentMethod", method);
                payment.addProperty("amount", amount);
                payments.add(payment);
                sum = sum.add(amount);
            }
            if (sum.compareTo(total(cart)) > 0) {
                throw new ReplacementServer.HttpError(409, "The payments are more than the cart's total.");
            }
            cart.add("payments", payments);
            return cart;
        });
        server.route("POST", site + "cart/checkout", SalesRoutes::checkout);
        server.route("GET", site + "paymentconfiguration", call -> {
            JsonObject configuration = new JsonObject();
            JsonArray methods = new JsonArray();
            methods.add(accountMethod(call));
            methods.addAll(cards(call));
            configuration.add("paymentMethods", methods);
            JsonObject rules = new JsonObject();
            rules.add("creditCardTypesAccepted", sales(call).get("acceptedCardTypes"));
            configuration.add("creditCardRules", rules);
            configuration.add("currencyCode", sales(call).get("currencyCode"));
            return configuration;
        });
        server.route("GET", site + "paymentmethods", SalesRoutes::cards);
        server.route("POST", site + "paymentmethods", SalesRoutes::addCard);
        server.route("GET", site + "paymentmethods/{id}", call -> {
            JsonObject lookup = new JsonObject();
            JsonObject gift = find(sales(call).getAsJsonArray("giftCards"), "number", call.path("id"));
            lookup.addProperty("type", gift != null ? "GiftCard" : "CreditCard");
            lookup.addProperty(gift != null ? "externalId" : "id", call.path("id"));
            if (gift == null && !call.path("id").matches("\\d{1,9}")) {
                throw new ReplacementServer.HttpError(404, "No payment method " + call.path("id") + ".");
            }
            return paymentMethod(call, lookup);
        });
        server.route("GET", "/sales/billinginfo", call -> {
            JsonArray items = new JsonArray();
            for (JsonElement card : cards(call)) {
                JsonObject item = new JsonObject();
                item.add("id", card.getAsJsonObject().get("id"));
                item.add("paymentMethodId", card.getAsJsonObject().get("id"));
                items.add(item);
            }
            return items;
        });
        server.route("DELETE", "/sales/billinginfo/{id}", call -> {
            long id = Long.parseLong(call.path("id"));
            JsonObject client = studioClient(call);
            if (id == CARD_ON_FILE && client != null && client.get("clientCreditCard") != null
                    && client.get("clientCreditCard").isJsonObject()) {
                client.add("clientCreditCard", com.google.gson.JsonNull.INSTANCE);
                return new JsonObject();
            }
            JsonObject card = find(sales(call).getAsJsonArray("cards"), "id", id);
            if (card == null || !clientId(call).equals(str(card, "clientId"))) {
                throw new ReplacementServer.HttpError(404, "No such card.");
            }
            sales(call).getAsJsonArray("cards").remove(card);
            return new JsonObject();
        });
    }

    // ---- state

    private static JsonObject sales(Call call) {
        return call.state().getAsJsonObject("sales");
    }

    private static JsonObject studio(JsonObject state) {
        return state.has("studio") ? state.getAsJsonObject("studio") : new JsonObject();
    }

    private static long nextId(Call call) {
        long id = sales(call).get("nextId").getAsLong();
        sales(call).addProperty("nextId", id + 1);
        return id;
    }

    /** The studio client id of the bearer token's user, or null for a guest. */
    private static String clientIdOrNull(Call call) {
        JsonObject state = call.state();
        String token = call.token();
        if (token == null || !state.has("tokens") || !state.getAsJsonObject("tokens").has(token)) {
            return null;
        }
        JsonObject user = find(state.getAsJsonArray("users"), "id",
                state.getAsJsonObject("tokens").getAsJsonObject(token).get("userId").getAsLong());
        return user == null || !user.has("clientId") ? null : user.get("clientId").getAsString();
    }

    private static String clientId(Call call) {
        String clientId = clientIdOrNull(call);
        if (clientId == null) {
            throw new ReplacementServer.HttpError(401, "Sign in to buy.");
        }
        return clientId;
    }

    private static JsonObject studioClient(Call call) {
        return find(studio(call.state()).getAsJsonArray("clients"), "id", clientId(call));
    }

    /** The element of the array whose key equals the value (numbers and strings compared as text), or null. */
    static JsonObject find(JsonArray array, String key, Object value) {
        if (array != null) {
            for (JsonElement e : array) {
                JsonObject o = e.getAsJsonObject();
                if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(String.valueOf(value))) {
                    return o;
                }
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static BigDecimal dec(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBigDecimal() : BigDecimal.ZERO;
    }

    private static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    private static JsonObject ok() {
        JsonObject message = new JsonObject();
        message.addProperty("statusCode", 200);
        message.addProperty("reasonPhrase", "OK");
        return message;
    }

    // ---- catalog

    private static JsonObject service(JsonObject state, long productId) {
        JsonObject service = find(studio(state).getAsJsonArray("services"), "productId", productId);
        if (service == null) {
            throw new ReplacementServer.HttpError(404, "No pricing option " + productId + ".");
        }
        return service;
    }

    /** A studio pricing option as the catalog sells it. */
    private static JsonObject catalogItem(JsonObject state, JsonObject service) {
        JsonObject program = find(studio(state).getAsJsonArray("programs"), "id", str(service, "programId"));
        String schedule = program == null ? "DropIn" : str(program, "scheduleType");
        String categoryType = "Enrollment".equals(schedule) || "Appointment".equals(schedule) ? schedule : "Class";
        JsonObject flags = state.getAsJsonObject("sales").getAsJsonObject("itemFlags").getAsJsonObject(str(service, "productId"));
        flags = flags == null ? new JsonObject() : flags;
        int count = service.has("count") ? service.get("count").getAsInt() : 0;
        BigDecimal online = dec(service, "onlinePrice");
        JsonObject item = new JsonObject();
        item.add("id", service.get("productId"));
        item.add("serviceId", service.get("id"));
        item.add("programId", service.get("programId"));
        item.add("name", service.get("name"));
        item.addProperty("type", "Service");
        item.addProperty("salePrice", online.signum() > 0 ? online : dec(service, "price"));
        item.addProperty("deal", flags.has("deal") && flags.get("deal").getAsBoolean());
        item.addProperty("seriesType", count > 0 ? "Count" : "Time");
        item.addProperty("sessionCount", count);
        item.addProperty("programType", categoryType.toUpperCase());
        item.addProperty("serviceCategoryType", categoryType);
        item.add("serviceCategoryId", service.get("categoryId"));
        item.addProperty("locationId", service.has("locationId") ? service.get("locationId").getAsInt() : 0);
        item.addProperty("taxRate", dec(service, "taxRate"));
        item.addProperty("introOffer", flags.has("introOffer"));
        item.addProperty("introOfferType", flags.has("introOffer") ? flags.get("introOffer").getAsString() : "None");
        item.addProperty("promotedInConnect", flags.has("promoted") && flags.get("promoted").getAsBoolean());
        JsonObject metadata = new JsonObject();
        metadata.addProperty("ActivationType", "OnPurchase");
        metadata.addProperty("DurationValue", str(service, "expirationDays"));
        metadata.addProperty("DurationType", "Days");
        metadata.addProperty("SessionCount", String.valueOf(count));
        JsonArray templates = new JsonArray();
        templates.add(template("Series", metadata));
        item.add("metadataTemplates", templates);
        return item;
    }

    private static JsonObject template(String type, JsonObject metadata) {
        JsonObject template = new JsonObject();
        template.addProperty("templateType", type);
        template.add("metadata", metadata);
        return template;
    }

    /** A package with its items, prices and (for a contract) its terms, dated from today. */
    private static JsonObject catalogPackage(JsonObject state, JsonObject definition) {
        if (definition == null) {
            throw new ReplacementServer.HttpError(404, "No such package.");
        }
        JsonObject pkg = new JsonObject();
        pkg.add("id", definition.get("id"));
        pkg.add("name", definition.get("name"));
        pkg.addProperty("locationId", definition.has("locationId") ? definition.get("locationId").getAsInt() : 0);
        JsonArray items = new JsonArray();
        BigDecimal base = BigDecimal.ZERO;
        BigDecimal autopay = BigDecimal.ZERO;
        for (JsonElement e : definition.getAsJsonArray("items")) {
            JsonObject item = catalogItem(state, service(state, e.getAsJsonObject().get("productId").getAsLong()));
            boolean isAutopay = e.getAsJsonObject().get("autopay").getAsBoolean();
            JsonObject metadata = new JsonObject();
            metadata.addProperty("IsAutoPayItem", String.valueOf(isAutopay));
            item.getAsJsonArray("metadataTemplates").add(template("ContractItem", metadata));
            items.add(item);
            base = base.add(dec(item, "salePrice"));
            autopay = isAutopay ? autopay.add(dec(item, "salePrice")) : autopay;
        }
        pkg.add("items", items);
        JsonObject pricing = new JsonObject();
        pricing.addProperty("basePrice", base);
        pricing.addProperty("discountPrice", base.subtract(dec(definition, "discount")));
        pricing.addProperty("autopayPrice", autopay);
        pkg.add("pricing", pricing);
        JsonObject contract = definition.getAsJsonObject("contract");
        if (contract != null) {
            JsonObject template = contract.deepCopy();
            template.addProperty("templateType", "Contract");
            Calendar start = today();
            if ("FirstOfMonth".equals(str(contract, "startType")) && start.get(Calendar.DAY_OF_MONTH) != 1) {
                template.addProperty("prorateDate", format(start.getTime()));
                start.add(Calendar.MONTH, 1);
                start.set(Calendar.DAY_OF_MONTH, 1);
            }
            template.addProperty("startDate", format(start.getTime()));
            pkg.add("contractTemplate", template);
        }
        return pkg;
    }

    /** Every catalog entry: each pricing option as {item}, each package as {package}. */
    private static List<JsonObject> catalog(JsonObject state) {
        List<JsonObject> entries = new ArrayList<>();
        JsonArray services = studio(state).getAsJsonArray("services");
        for (JsonElement service : services == null ? new JsonArray() : services) {
            if (service.getAsJsonObject().has("online") && !service.getAsJsonObject().get("online").getAsBoolean()) {
                continue; // sold only within a package
            }
            JsonObject entry = new JsonObject();
            entry.add("item", catalogItem(state, service.getAsJsonObject()));
            entries.add(entry);
        }
        for (JsonElement definition : state.getAsJsonObject("sales").getAsJsonArray("packages")) {
            JsonObject entry = new JsonObject();
            entry.add("package", catalogPackage(state, definition.getAsJsonObject()));
            entries.add(entry);
        }
        return entries;
    }

    /** The fields an OData filter can test on a catalog entry. */
    private static JsonObject filterFields(JsonObject entry) {
        JsonObject fields = new JsonObject();
        JsonObject item = entry.has("item") ? entry.getAsJsonObject("item") : entry.getAsJsonObject("package");
        fields.addProperty("ItemType", entry.has("item") ? "Service" : "Package");
        fields.addProperty("HasContract", item.has("contractTemplate"));
        fields.add("ServiceCategoryId", item.get("serviceCategoryId"));
        fields.add("UsedAtLocationId", item.get("locationId"));
        return fields;
    }

    private static JsonObject createFeed(Call call, JsonObject body) {
        JsonObject state = call.state();
        List<JsonObject> entries = new ArrayList<>();
        if (body.has("filter")) {
            ODataFilter filter = new ODataFilter(body.get("filter").getAsString());
            for (JsonObject entry : catalog(state)) {
                if (filter.test(filterFields(entry))) {
                    entries.add(entry);
                }
            }
        } else {
            // the pricing options that pay for a class, an enrollment or an appointment slot
            JsonObject studio = studio(state);
            String programId;
            Integer locationId = null;
            if (body.has("appointment")) {
                JsonObject search = body.getAsJsonObject("appointment");
                programId = str(find(studio.getAsJsonArray("sessionTypes"), "id", str(search, "sessionTypeId")), "programId");
                locationId = search.has("locationId") && !search.get("locationId").isJsonNull() ? search.get("locationId").getAsInt() : null;
            } else {
                boolean enrollment = "Enrollment".equals(str(body, "categoryType"));
                JsonObject clazz = find(studio.getAsJsonArray(enrollment ? "classSchedules" : "classes"), "id", str(body, "classId"));
                if (clazz == null) {
                    throw new ReplacementServer.HttpError(404, "No such class.");
                }
                programId = str(find(studio.getAsJsonArray("classDescriptions"), "id", str(clazz, "classDescriptionId")), "programId");
                locationId = clazz.has("locationId") ? clazz.get("locationId").getAsInt() : null;
            }
            for (JsonObject entry : catalog(state)) {
                JsonObject item = entry.getAsJsonObject("item");
                int itemLocation = item == null ? 0 : item.get("locationId").getAsInt();
                if (item != null && String.valueOf(programId).equals(str(item, "programId"))
                        && (locationId == null || itemLocation == 0 || itemLocation == locationId)) {
                    entries.add(entry);
                }
            }
        }
        JsonObject feeds = sales(call).getAsJsonObject("feeds");
        long now = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> old : new ArrayList<>(feeds.entrySet())) {
            if (old.getValue().getAsJsonObject().get("expiresAt").getAsLong() < now) {
                feeds.remove(old.getKey());
            }
        }
        String feedId = "feed" + nextId(call);
        JsonObject feed = new JsonObject();
        JsonArray list = new JsonArray();
        entries.forEach(list::add);
        feed.add("entries", list);
        feed.addProperty("expiresAt", now + FEED_SECONDS * 1000L);
        feeds.add(feedId, feed);
        JsonObject reference = new JsonObject();
        reference.addProperty("catalogFeedId", feedId);
        reference.addProperty("expiresIn", FEED_SECONDS);
        return reference;
    }

    private static JsonObject page(Call call, String feedId) {
        JsonObject feed = sales(call).getAsJsonObject("feeds").getAsJsonObject(feedId);
        if (feed == null || feed.get("expiresAt").getAsLong() < System.currentTimeMillis()) {
            throw new ReplacementServer.HttpError(404, "The catalog feed " + feedId + " has expired.");
        }
        JsonArray entries = feed.getAsJsonArray("entries");
        int skip = call.param("skip") == null ? 0 : Integer.parseInt(call.param("skip"));
        int top = call.param("top") == null ? 50 : Integer.parseInt(call.param("top"));
        JsonArray items = new JsonArray();
        for (int i = skip; i < Math.min(entries.size(), skip + top); i++) {
            items.add(entries.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("catalogFeedId", feedId);
        page.addProperty("status", "Ready");
        page.addProperty("count", entries.size());
        page.addProperty("skip", skip);
        page.addProperty("top", top);
        page.add("items", items);
        return page;
    }

    /** Evaluates an OData $filter of eq/ne comparisons joined by and/or, with parentheses. */
    private static final class ODataFilter {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        ODataFilter(String text) {
            Matcher m = Pattern.compile("'(?:[^']|'')*'|\\(|\\)|[^\\s()]+").matcher(text);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        boolean test(JsonObject fields) {
            pos = 0;
            return tokens.isEmpty() || or(fields);
        }

        private boolean or(JsonObject fields) {
            boolean result = and(fields);
            while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
                pos++;
                result |= and(fields);
            }
            return result;
        }

        private boolean and(JsonObject fields) {
            boolean result = term(fields);
            while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
                pos++;
                result &= term(fields);
            }
            return result;
        }

        private boolean term(JsonObject fields) {
            if ("(".equals(tokens.get(pos))) {
                pos++;
                boolean result = or(fields);
                pos++;
                return result;
            }
            String field = tokens.get(pos++);
            String op = tokens.get(pos++);
            String literal = tokens.get(pos++);
            if (literal.startsWith("'")) {
                literal = literal.substring(1, literal.length() - 1).replace("''", "'");
            }
            JsonElement value = fields.get(field);
            String actual = value == null || value.isJsonNull() ? null : value.getAsString();
            boolean equal = literal.equalsIgnoreCase(actual)
                    // an item sold at every location (0) is used at any location
                    || "UsedAtLocationId".equals(field) && "0".equals(actual);
            // Only eq and ne are evaluated here. The OData $filter standard also defines gt, ge,
            // lt and le, the not operator, and functions such as contains; a filter using any of
            // these ends up at this check and gets a 400.
            if (!"eq".equals(op) && !"ne".equals(op)) {
                throw new ReplacementServer.HttpError(400, "Unsupported filter operator " + op + ".");
            }
            return "eq".equals(op) == equal;
        }
    }

    // ---- carts

    private static JsonObject carts(Call call) {
        return sales(call).getAsJsonObject("carts");
    }

    private static JsonObject newCart(Call call) {
        JsonObject cart = new JsonObject();
        cart.addProperty("id", nextId(call));
        cart.addProperty("state", "Active");
        for (String list : new String[]{"items", "packages", "discounts", "payments"}) {
            cart.add(list, new JsonArray());
        }
        JsonObject location = new JsonObject();
        location.addProperty("subscriberId", call.path("siteId"));
        cart.add("location", location);
        recalc(call, cart);
        return cart;
    }

    /** The client's current cart (a new empty one when there is none). */
    private static JsonObject cart(Call call) {
        String clientId = clientId(call);
        if (!carts(call).has(clientId)) {
            carts(call).add(clientId, newCart(call));
        }
        return carts(call).getAsJsonObject(clientId);
    }

    /** The client's cart that can still change: a checked-out or dropped cart is replaced by a new one. */
    private static JsonObject openCart(Call call) {
        JsonObject cart = cart(call);
        if (!"Active".equals(str(cart, "state"))) {
            cart = newCart(call);
            carts(call).add(clientId(call), cart);
        }
        return cart;
    }

    private static JsonObject cartPackage(JsonObject cart, String id) {
        JsonObject cartPackage = find(cart.getAsJsonArray("packages"), "id", id);
        if (cartPackage == null) {
            throw new ReplacementServer.HttpError(404, "No such package in the cart.");
        }
        return cartPackage;
    }

    private static BigDecimal total(JsonObject cart) {
        return cart.getAsJsonObject("totals").get("total").getAsBigDecimal();
    }

    /**
     * Prices the cart: items at their sale price; a package at its one-time items plus the first
     * autopay (prorated from the prorate date to the start date); the promo code's percent or
     * amount off, line by line; tax at each pricing option's rate.
     */
    private static void recalc(Call call, JsonObject cart) {
        JsonObject discountItem = cart.getAsJsonArray("discounts").size() == 0 ? null
                : cart.getAsJsonArray("discounts").get(0).getAsJsonObject();
        JsonObject promo = discountItem == null ? null : find(sales(call).getAsJsonArray("promoCodes"), "id",
                str(discountItem.getAsJsonObject("catalogDiscountItem"), "id"));
        BigDecimal amountLeft = promo == null ? BigDecimal.ZERO : dec(promo, "amountOff");
        BigDecimal sub = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal promoTotal = BigDecimal.ZERO;
        for (JsonElement e : cart.getAsJsonArray("items")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject item = line.getAsJsonObject("item");
            BigDecimal price = dec(item, "salePrice");
            BigDecimal off = promo == null ? BigDecimal.ZERO
                    : money(price.multiply(dec(promo, "percentOff")).movePointLeft(2)).add(amountLeft.min(price)).min(price);
            amountLeft = amountLeft.subtract(amountLeft.min(price));
            BigDecimal lineTax = money(price.subtract(off).multiply(dec(item, "taxRate")));
            JsonObject pricing = new JsonObject();
            pricing.addProperty("price", price);
            JsonArray discounts = new JsonArray();
            if (off.signum() > 0) {
                JsonObject itemDiscount = new JsonObject();
                itemDiscount.add("cartDiscountItemId", discountItem.get("id"));
                itemDiscount.addProperty("amount", off);
                discounts.add(itemDiscount);
            }
            pricing.add("discounts", discounts);
            pricing.addProperty("tax", lineTax);
            pricing.addProperty("total", price.subtract(off).add(lineTax));
            line.add("pricing", pricing);
            sub = sub.add(price);
            discount = discount.add(off);
            tax = tax.add(lineTax);
            promoTotal = promoTotal.add(off);
        }
        for (JsonElement e : cart.getAsJsonArray("packages")) {
            JsonObject cartPackage = e.getAsJsonObject();
            JsonObject pkg = cartPackage.getAsJsonObject("catalogPackage");
            BigDecimal asking = dec(pkg.getAsJsonObject("pricing"), "basePrice");
            BigDecimal autopay = dec(pkg.getAsJsonObject("pricing"), "autopayPrice");
            BigDecimal today = dec(pkg.getAsJsonObject("pricing"), "discountPrice").subtract(autopay)
                    .add(firstAutopay(pkg.getAsJsonObject("contractTemplate"), autopay));
            BigDecimal taxable = BigDecimal.ZERO;
            for (JsonElement item : pkg.getAsJsonArray("items")) {
                taxable = taxable.add(dec(item.getAsJsonObject(), "salePrice").multiply(dec(item.getAsJsonObject(), "taxRate")));
            }
            BigDecimal off = promo == null ? BigDecimal.ZERO
                    : money(today.multiply(dec(promo, "percentOff")).movePointLeft(2)).add(amountLeft.min(today)).min(today);
            amountLeft = amountLeft.subtract(amountLeft.min(today));
            BigDecimal purchasing = today.subtract(off);
            BigDecimal packageTax = asking.signum() == 0 ? BigDecimal.ZERO
                    : money(taxable.multiply(purchasing).divide(asking, 4, RoundingMode.HALF_UP));
            JsonObject pricing = new JsonObject();
            pricing.addProperty("askingPrice", asking);
            pricing.addProperty("purchasingPrice", purchasing);
            pricing.addProperty("tax", packageTax);
            pricing.addProperty("discount", asking.subtract(purchasing));
            pricing.addProperty("autopayPrice", autopay);
            cartPackage.add("pricing", pricing);
            sub = sub.add(asking);
            discount = discount.add(asking.subtract(purchasing));
            tax = tax.add(packageTax);
            promoTotal = promoTotal.add(off);
        }
        if (discountItem != null) {
            discountItem.addProperty("amount", promoTotal);
        }
        JsonObject totals = new JsonObject();
        totals.addProperty("sub", money(sub));
        totals.addProperty("discount", money(discount));
        totals.addProperty("tax", money(tax));
        totals.addProperty("total", money(sub.subtract(discount).add(tax)));
        cart.add("totals", totals);
    }

    /** The autopay charged today: the full payment, or the part of it from the prorate date to the start date. */
    private static BigDecimal firstAutopay(JsonObject template, BigDecimal autopay) {
        Date prorate = template == null ? null : parse(str(template, "prorateDate"));
        Date start = template == null ? null : parse(str(template, "startDate"));
        if (prorate == null || start == null || !prorate.before(start)) {
            return autopay;
        }
        Calendar month = Calendar.getInstance();
        month.setTime(prorate);
        long days = Math.round((start.getTime() - prorate.getTime()) / 86400000.0);
        int monthDays = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        return money(autopay.multiply(BigDecimal.valueOf(Math.min(days, monthDays))).divide(BigDecimal.valueOf(monthDays), 4,
                RoundingMode.HALF_UP));
    }

    private static Calendar today() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static Date parse(String date) {
        try {
            return date == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            throw new ReplacementServer.HttpError(400, "Bad date " + date + ".");
        }
    }

    /**
     * Checks the cart out: its payments must pay its total, and a contract must be signed and
     * have its autopay card. Gift cards and account credit are charged, the sale and the bought
     * pricing options go to the studio client, the contract is kept, the cart is finalized.
     */
    private static Object checkout(Call call) {
        String clientId = clientId(call);
        JsonObject cart = cart(call);
        JsonObject sales = sales(call);
        if (!"Active".equals(str(cart, "state"))) {
            throw new ReplacementServer.HttpError(409, "The cart is " + str(cart, "state") + ".");
        }
        if (cart.getAsJsonArray("items").size() + cart.getAsJsonArray("packages").size() == 0) {
            throw new ReplacementServer.HttpError(409, "The cart is empty.");
        }
        BigDecimal paid = BigDecimal.ZERO;
        for (JsonElement payment : cart.getAsJsonArray("payments")) {
            paid = paid.add(payment.getAsJsonObject().get("amount").getAsBigDecimal());
        }
        if (paid.compareTo(total(cart)) != 0) {
            throw new ReplacementServer.HttpError(409, "The payments (" + paid + ") do not pay the total (" + total(cart) + ").");
        }
        for (JsonElement e : cart.getAsJsonArray("packages")) {
            JsonObject cartPackage = e.getAsJsonObject();
            if (cartPackage.getAsJsonObject("catalogPackage").has("contractTemplate")) {
                if (!cartPackage.get("signed").getAsBoolean()) {
                    throw new ReplacementServer.HttpError(409, "The contract has not been signed.");
                }
                if (dec(cartPackage.getAsJsonObject("pricing"), "autopayPrice").signum() > 0
                        && !(cartPackage.has("contractPaymentMethod") && cartPackage.get("contractPaymentMethod").isJsonObject())) {
                    throw new ReplacementServer.HttpError(409, "The contract needs a card for its autopay.");
                }
            }
        }
        // charge the stored balances (checked again: they may have changed since the payments were set)
        for (JsonElement e : cart.getAsJsonArray("payments")) {
            JsonObject method = paymentMethod(call, e.getAsJsonObject().getAsJsonObject("paymentMethod"));
            BigDecimal amount = e.getAsJsonObject().get("amount").getAsBigDecimal();
            if (method.has("balance") && amount.compareTo(method.get("balance").getAsBigDecimal()) > 0) {
                throw new ReplacementServer.HttpError(409, "The balance of " + describe(method) + " is too low.");
            }
        }
        for (JsonElement e : cart.getAsJsonArray("payments")) {
            JsonObject method = e.getAsJsonObject().getAsJsonObject("paymentMethod");
            BigDecimal amount = e.getAsJsonObject().get("amount").getAsBigDecimal();
            if ("GiftCard".equals(str(method, "type"))) {
                JsonObject gift = find(sales.getAsJsonArray("giftCards"), "number", str(method, "externalId"));
                gift.addProperty("balance", dec(gift, "balance").subtract(amount));
            } else if ("Account".equals(str(method, "type"))) {
                sales.getAsJsonObject("accountCredit").addProperty(clientId, dec(sales.getAsJsonObject("accountCredit"), clientId).subtract(amount));
            } else if (method.has("temporary") && method.get("temporary").getAsBoolean()) {
                sales.getAsJsonArray("cards").remove(find(sales.getAsJsonArray("cards"), "id", str(method, "id")));
            }
        }
        JsonObject studio = studio(call.state());
        JsonObject body = call.body().isJsonObject() ? call.bodyObject() : new JsonObject();
        int locationId = body.has("locationId") ? body.get("locationId").getAsInt()
                : studio.getAsJsonArray("locations").get(0).getAsJsonObject().get("id").getAsInt();
        JsonArray saleItems = new JsonArray();
        for (JsonElement e : cart.getAsJsonArray("items")) {
            JsonObject pricing = e.getAsJsonObject().getAsJsonObject("pricing");
            saleItems.add(saleItem(e.getAsJsonObject().getAsJsonObject("item"), dec(pricing, "price"),
                    dec(pricing, "total"), dec(pricing, "tax")));
        }
        for (JsonElement e : cart.getAsJsonArray("packages")) {
            JsonObject cartPackage = e.getAsJsonObject();
            JsonObject pricing = cartPackage.getAsJsonObject("pricing");
            BigDecimal autopay = dec(pricing, "autopayPrice");
            JsonArray items = cartPackage.getAsJsonObject("catalogPackage").getAsJsonArray("items");
            // the one-time items at their price; the rest of the charge (the first, prorated autopay) on the autopay items
            BigDecimal paidLeft = dec(pricing, "purchasingPrice").add(dec(pricing, "tax"));
            BigDecimal taxLeft = dec(pricing, "tax");
            for (JsonElement item : items) {
                BigDecimal price = dec(item.getAsJsonObject(), "salePrice");
                BigDecimal tax = money(price.multiply(dec(item.getAsJsonObject(), "taxRate")));
                if (!isAutopay(item.getAsJsonObject())) {
                    paidLeft = paidLeft.subtract(price.add(tax));
                    taxLeft = taxLeft.subtract(tax);
                }
            }
            for (JsonElement item : items) {
                BigDecimal price = dec(item.getAsJsonObject(), "salePrice");
                BigDecimal tax = money(price.multiply(dec(item.getAsJsonObject(), "taxRate")));
                if (isAutopay(item.getAsJsonObject())) {
                    BigDecimal share = autopay.signum() == 0 ? BigDecimal.ZERO : price.divide(autopay, 6, RoundingMode.HALF_UP);
                    saleItems.add(saleItem(item.getAsJsonObject(), price, money(paidLeft.multiply(share)), money(taxLeft.multiply(share))));
                } else {
                    saleItems.add(saleItem(item.getAsJsonObject(), price, price.add(tax), tax));
                }
            }
            if (cartPackage.getAsJsonObject("catalogPackage").has("contractTemplate")) {
                JsonObject contract = new JsonObject();
                contract.addProperty("id", nextId(call));
                contract.addProperty("clientId", clientId);
                contract.add("packageId", cartPackage.getAsJsonObject("catalogPackage").get("id"));
                contract.add("name", cartPackage.getAsJsonObject("catalogPackage").get("name"));
                contract.add("startDate", cartPackage.getAsJsonObject("catalogPackage").getAsJsonObject("contractTemplate").get("startDate"));
                contract.add("autopayPrice", pricing.get("autopayPrice"));
                contract.add("paymentMethod", cartPackage.get("contractPaymentMethod"));
                contract.add("signatureBytes", cartPackage.get("signatureBytes"));
                contract.addProperty("signedAt", format(new Date()));
                sales.getAsJsonArray("contracts").add(contract);
            }
        }
        StudioRoutes.recordSale(call.state(), clientId, locationId, saleItems);
        for (JsonElement item : saleItems) {
            StudioRoutes.addClientService(call.state(), clientId, item.getAsJsonObject().get("serviceId").getAsInt());
        }
        cart.addProperty("state", "Finalized");
        cart.getAsJsonObject("location").addProperty("locationId", locationId);
        return ok();
    }

    /** Is the catalog item a contract's autopay item (its ContractItem metadata says so)? */
    private static boolean isAutopay(JsonObject item) {
        for (JsonElement template : item.getAsJsonArray("metadataTemplates")) {
            if ("ContractItem".equals(str(template.getAsJsonObject(), "templateType"))
                    && "true".equals(str(template.getAsJsonObject().getAsJsonObject("metadata"), "IsAutoPayItem"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject saleItem(JsonObject item, BigDecimal price, BigDecimal amountPaid, BigDecimal tax) {
        JsonObject sale = new JsonObject();
        sale.add("description", item.get("name"));
        sale.addProperty("price", price);
        sale.addProperty("amountPaid", amountPaid);
        sale.addProperty("tax", tax);
        sale.addProperty("quantity", 1);
        sale.add("serviceId", item.get("serviceId"));
        return sale;
    }

    // ---- payment methods

    private static String describe(JsonObject method) {
        return "GiftCard".equals(str(method, "type")) ? "gift card " + str(method, "externalId") : "your account";
    }

    private static JsonObject accountMethod(Call call) {
        JsonObject method = new JsonObject();
        method.addProperty("id", 0);
        method.addProperty("type", "Account");
        method.addProperty("balance", money(dec(sales(call).getAsJsonObject("accountCredit"), clientId(call))));
        return method;
    }

    private static JsonObject cardMethod(JsonObject card) {
        JsonObject method = new JsonObject();
        for (String key : new String[]{"id", "cardType", "cardLastFour", "expirationMonth", "expirationYear", "exchangeCard", "temporary"}) {
            method.add(key, card.get(key));
        }
        method.addProperty("type", "CreditCard");
        return method;
    }

    /** The client's stored cards (not the temporary ones) and the studio card on file. */
    private static JsonArray cards(Call call) {
        String clientId = clientId(call);
        JsonArray methods = new JsonArray();
        JsonObject client = studioClient(call);
        JsonElement onFile = client == null ? null : client.get("clientCreditCard");
        if (onFile != null && onFile.isJsonObject()) {
            JsonObject card = onFile.getAsJsonObject();
            String number = str(card, "lastFour");
            JsonObject method = new JsonObject();
            method.addProperty("id", CARD_ON_FILE);
            method.addProperty("type", "CreditCard");
            method.add("cardType", card.get("cardType"));
            method.addProperty("cardLastFour", number == null ? null : number.substring(Math.max(0, number.length() - 4)));
            method.addProperty("expirationMonth", card.has("expMonth") ? Integer.parseInt(str(card, "expMonth")) : 0);
            method.add("expirationYear", card.get("expYear"));
            method.addProperty("subscriberCard", true);
            methods.add(method);
        }
        for (JsonElement e : sales(call).getAsJsonArray("cards")) {
            JsonObject card = e.getAsJsonObject();
            if (clientId.equals(str(card, "clientId")) && !card.get("temporary").getAsBoolean()) {
                methods.add(cardMethod(card));
            }
        }
        return methods;
    }

    /** The server's own record of a payment method the app sent (by type and id / gift card number). */
    private static JsonObject paymentMethod(Call call, JsonObject sent) {
        String type = str(sent, "type");
        if ("Account".equals(type)) {
            return accountMethod(call);
        }
        if ("GiftCard".equals(type)) {
            JsonObject gift = find(sales(call).getAsJsonArray("giftCards"), "number", str(sent, "externalId"));
            if (gift == null) {
                throw new ReplacementServer.HttpError(404, "No gift card " + str(sent, "externalId") + ".");
            }
            JsonObject method = new JsonObject();
            method.addProperty("id", 0);
            method.addProperty("type", "GiftCard");
            method.add("externalId", gift.get("number"));
            method.addProperty("balance", money(dec(gift, "balance")));
            method.addProperty("restricted", gift.has("restricted") && gift.get("restricted").getAsBoolean());
            return method;
        }
        long id = sent.has("id") ? sent.get("id").getAsLong() : -1;
        if (id == CARD_ON_FILE) {
            JsonObject onFile = find(cards(call), "id", CARD_ON_FILE);
            if (onFile != null) {
                return onFile;
            }
        }
        JsonObject card = find(sales(call).getAsJsonArray("cards"), "id", id);
        if (card == null || !clientId(call).equals(str(card, "clientId"))) {
            throw new ReplacementServer.HttpError(404, "No payment method " + id + ".");
        }
        return cardMethod(card);
    }

    /** Stores a new card of the client after checking its number, expiry and type. */
    private static Object addCard(Call call) {
        String clientId = clientId(call);
        JsonObject request = call.bodyObject();
        String number = str(request, "cardNumber");
        if (number == null || !luhn(number)) {
            throw new ReplacementServer.HttpError(400, "The card number is not valid.");
        }
        Calendar now = Calendar.getInstance();
        int month = request.get("expirationMonth").getAsInt();
        int year = request.get("expirationYear").getAsInt();
        if (month < 1 || month > 12 || year < now.get(Calendar.YEAR)
                || year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1) {
            throw new ReplacementServer.HttpError(400, "The card has expired.");
        }
        String type = str(request, "cardType");
        boolean exchange = request.has("exchangeCard") && request.get("exchangeCard").getAsBoolean();
        boolean accepted = exchange;
        for (JsonElement t : sales(call).getAsJsonArray("acceptedCardTypes")) {
            accepted |= t.getAsString().equalsIgnoreCase(type);
        }
        if (!accepted) {
            throw new ReplacementServer.HttpError(409, "This studio does not accept " + (type == null ? "this card" : type) + ".");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", nextId(call));
        card.addProperty("clientId", clientId);
        card.addProperty("cardType", type);
        card.addProperty("cardLastFour", number.substring(number.length() - 4));
        card.addProperty("expirationMonth", month);
        card.addProperty("expirationYear", String.valueOf(year));
        card.addProperty("exchangeCard", exchange);
        card.addProperty("temporary", request.has("temporarilyStore") && request.get("temporarilyStore").getAsBoolean());
        card.add("billingInfo", request.get("billingInfo"));
        sales(call).getAsJsonArray("cards").add(card);
        return cardMethod(card);
    }

    private static boolean luhn(String digits) {
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = digits.length() - 1, n = 0; i >= 0; i--, n++) {
            int d = (digits.charAt(i) - '0') * (n % 2 == 1 ? 2 : 1);
            sum += d > 9 ? d - 9 : d;
        }
        return sum % 10 == 0;
    }
}
