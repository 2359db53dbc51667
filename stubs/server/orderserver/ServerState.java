/*
 * In-memory state and actions of the stand-in order server: a replacement of the app's order
 * server for tries and tests, not the real service. Seeded from seed.json; see OrderServer for
 * the protocol and the seed's users, codes and cards.
 */
package orderserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Not thread safe: OrderServer calls it from one thread at a time. */
final class ServerState {

    /** What an action answers: the code and payload of the response body. */
    static final class Reply {
        final int code;
        final JsonElement payload;

        Reply(int code, JsonElement payload) {
            this.code = code;
            this.payload = payload;
        }
    }

    static final class Product {
        String id, name;
        int price;
    }

    static final class Store {
        String id, name, city, information;
        boolean open;
        double latitude, longitude;
        final JsonArray categories = new JsonArray(), sections = new JsonArray();
        final JsonArray links = new JsonArray(), products = new JsonArray();
        final Map<String, Product> menu = new LinkedHashMap<>();
    }

    static final class Coupon {
        String code, storeId;
        Product product;
        final Set<String> validFor = new HashSet<>();
    }

    static final class User {
        String id, firstName, lastName, email, password, telephone;
        String identity, accessToken, hardwareId, userToken;
        int failedVoucherTries;
        final Set<String> usedCoupons = new HashSet<>();
    }

    static final class Credential {
        final String id, processor, userToken;
        final User user;

        Credential(String id, String processor, String userToken, User user) {
            this.id = id;
            this.processor = processor;
            this.userToken = userToken;
            this.user = user;
        }
    }

    static final class Order {
        String id, state, timeType, deliveryType, processor, code = "";
        User user;
        Store store;
        long eta, delivered;
        int total;
        final JsonArray history = new JsonArray(), products = new JsonArray();
    }

    static final class Card {
        String number, restaurant;
        int balance;
        JsonArray transactions;
    }

    static final class Voucher {
        String id, name;
        User user;
        Card card;
        boolean deleted;
    }

    private final JsonArray cities;
    private final Map<String, Store> stores = new LinkedHashMap<>();
    private final List<Coupon> coupons = new ArrayList<>();
    private final Set<String> blocked = new HashSet<>();
    private final List<User> users = new ArrayList<>();
    private final List<Credential> credentials = new ArrayList<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final List<Voucher> vouchers = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, User> tokenUsers = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;

    ServerState(JsonObject seed) {
        cities = seed.getAsJsonArray("cities");
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            Store s = seedStore(e.getAsJsonObject());
            stores.put(s.id, s);
        }
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            JsonObject o = e.getAsJsonObject();
            Coupon c = new Coupon();
            c.code = str(o, "code");
            c.storeId = str(o, "store_id");
            c.product = product(o.getAsJsonObject("product"));
            if (o.has("valid_product_ids")) {
                for (JsonElement id : o.getAsJsonArray("valid_product_ids")) c.validFor.add(id.getAsString());
            }
            coupons.add(c);
        }
        for (JsonElement e : seed.getAsJsonArray("blocked_emails")) blocked.add(e.getAsString().toLowerCase());
        for (JsonElement e : seed.getAsJsonArray("value_cards")) {
            JsonObject o = e.getAsJsonObject();
            Card c = new Card();
            c.number = str(o, "number");
            c.restaurant = str(o, "restaurant");
            c.balance = o.get("balance").getAsInt();
            c.transactions = o.getAsJsonArray("transactions");
            cards.put(c.number, c);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "first_name"), str(o, "last_name"), str(o, "email"), str(o, "password"), str(o, "telephone"));
            u.id = str(o, "user_id");
            if (o.has("vouchers")) {
                for (JsonElement v : o.getAsJsonArray("vouchers")) {
                    JsonObject vo = v.getAsJsonObject();
                    Voucher voucher = new Voucher();
                    voucher.id = str(vo, "voucher_id");
                    voucher.name = str(vo, "name");
                    voucher.user = u;
                    voucher.card = cards.get(str(vo, "card"));
                    vouchers.add(voucher);
                }
            }
        }
    }

    /** Turns a seed store into its store.load parts; week menus get one section per day of this week. */
    private Store seedStore(JsonObject o) {
        Store s = new Store();
        s.id = str(o, "store_id");
        s.name = str(o, "name");
        s.city = str(o, "city");
        s.information = str(o, "information");
        s.open = o.get("is_open").getAsBoolean();
        s.latitude = o.get("latitude").getAsDouble();
        s.longitude = o.get("longitude").getAsDouble();
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        DateTimeFormatter dateName = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        for (JsonElement ce : o.getAsJsonArray("categories")) {
            JsonObject c = ce.getAsJsonObject();
            String categoryId = str(c, "category_id");
            boolean weekMenu = "Menu".equals(str(c, "type"));
            JsonObject category = new JsonObject();
            category.addProperty("category_id", categoryId);
            category.addProperty("store_id", s.id);
            category.addProperty("name", str(c, "name"));
            category.addProperty("type", weekMenu ? "Menu" : "Standard");
            s.categories.add(category);
            if (weekMenu) {
                JsonArray dishes = c.getAsJsonArray("dishes");
                for (int day = 0; day < 7; day++) {
                    String sectionId = categoryId + "-d" + (day + 1);
                    addSection(s, sectionId, categoryId, monday.plusDays(day).format(dateName));
                    addProduct(s, sectionId, dishes.get(day % dishes.size()).getAsJsonObject());
                }
            } else {
                for (JsonElement se : c.getAsJsonArray("sections")) {
                    JsonObject section = se.getAsJsonObject();
                    String sectionId = str(section, "section_id");
                    addSection(s, sectionId, categoryId, str(section, "name"));
                    for (JsonElement pe : section.getAsJsonArray("products")) addProduct(s, sectionId, pe.getAsJsonObject());
                }
            }
        }
        return s;
    }

    private static void addSection(Store s, String sectionId, String categoryId, String name) {
        JsonObject section = new JsonObject();
        section.addProperty("section_id", sectionId);
        section.addProperty("category_id", categoryId);
        section.addProperty("name", name);
        s.sections.add(section);
    }

    private static void addProduct(Store s, String sectionId, JsonObject p) {
        JsonObject link = new JsonObject();
        link.addProperty("section_id", sectionId);
        link.addProperty("product_id", str(p, "product_id"));
        s.links.add(link);
        if (s.menu.containsKey(str(p, "product_id"))) return;
        s.menu.put(str(p, "product_id"), product(p));
        JsonObject product = new JsonObject();
        product.addProperty("product_id", str(p, "product_id"));
        product.addProperty("name", str(p, "name"));
        product.addProperty("description", p.has("description") ? str(p, "description") : "");
        product.addProperty("price", p.get("price").getAsInt());
        product.addProperty("image", "");
        s.products.add(product);
    }

    private static Product product(JsonObject o) {
        Product p = new Product();
        p.id = str(o, "product_id");
        p.name = str(o, "name");
        p.price = o.get("price").getAsInt();
        return p;
    }

    JsonObject cities() {
        JsonObject o = new JsonObject();
        o.add("cities", cities);
        return o;
    }

    /** The user whose current device login has this identity, or null. */
    User userByIdentity(String identity) {
        for (User u : users) {
            if (u.identity != null && u.identity.equals(identity)) return u;
        }
        return null;
    }

    Reply call(String action, JsonObject p) {
        switch (action) {
            case "store.get_by_region": return storesByRegion(p);
            case "store.load": return loadStore(p);
            case "user.register_device_with_klarna": return register(p);
            case "user.login_device_with_klarna": return login(p);
            case "klarna.has_name": return hasName(p);
            case "restaurant.update_order": return updateOrder(p);
            default: return error(400);
        }
    }

    Reply callSigned(User u, String action, JsonObject p) {
        switch (action) {
            case "user.get_profile": return profile(u);
            case "payment_credential.create_klarna": return createKlarna(u, p);
            case "payment_credential.sync": return syncCredentials(u);
            case "payment_credential.process": return process(u, p);
            case "discount.use_coupon_code": return useCoupon(u, p);
            case "order.create": return createOrder(u, p);
            case "order.get_by_id": return orderById(u, p);
            case "receipt.get_all": return receipts(u, p);
            case "voucher.get_all": return vouchers(u);
            case "voucher.create": return createVoucher(u, p);
            case "voucher.get_status": return voucherStatus(u, p);
            case "voucher.remove": return removeVoucher(u, p);
            default: return error(400);
        }
    }

    // ---- stores

    private Reply storesByRegion(JsonObject p) {
        String region = str(p, "region_tag");
        JsonArray list = new JsonArray();
        for (Store s : stores.values()) {
            if (s.city.equals(region)) list.add(storeJson(s));
        }
        JsonObject payload = new JsonObject();
        payload.add("stores", list);
        return ok(payload);
    }

    /** A store as store.get_by_region lists it: open all day every day, or closed all week. */
    private static JsonObject storeJson(Store s) {
        JsonObject o = new JsonObject();
        o.addProperty("store_id", s.id);
        o.addProperty("name", s.name);
        o.addProperty("city", s.city);
        o.addProperty("is_open", s.open);
        JsonObject day = new JsonObject();
        day.addProperty("open", s.open);
        if (s.open) {
            day.addProperty("start", "00:00");
            day.addProperty("end", "23:59");
        }
        JsonArray hours = new JsonArray();
        for (int i = 0; i < 7; i++) hours.add(day);
        o.add("open_hours", hours);
        JsonParser parser = new JsonParser();
        o.add("delivery_types", parser.parse("[{\"delivery_type\": \"PickUp\"}]"));
        o.add("capabilities", parser.parse("[\"Order\"]"));
        o.add("payment_capabilities", parser.parse("[\"klarna\", \"in_store\"]"));
        o.addProperty("latitude", s.latitude);
        o.addProperty("longitude", s.longitude);
        o.addProperty("image", "");
        o.addProperty("information", s.information);
        return o;
    }

    private Reply loadStore(JsonObject p) {
        Store s = stores.get(str(p, "store_id"));
        if (s == null) return error(404);
        JsonObject payload = new JsonObject();
        payload.add("categories", s.categories);
        payload.add("sections", s.sections);
        payload.add("product_links", s.links);
        payload.add("products", s.products);
        return ok(payload);
    }

    // ---- users

    private Reply register(JsonObject p) {
        String token = str(p, "user_token");
        String email = str(p, "email");
        if (token == null || token.isEmpty()) return error(404);
        if (email == null || email.isEmpty() || str(p, "password") == null) return error(400);
        if (blocked.contains(email.toLowerCase())) return error(403);
        if (userByEmail(email) != null) return error(409);
        String telephone = token.contains("|") ? token.substring(token.lastIndexOf('|') + 1) : "";
        User u = newUser(str(p, "first_name"), str(p, "last_name"), email, str(p, "password"), telephone);
        return ok(deviceLogin(u, token, str(p, "hardware_id")));
    }

    private Reply login(JsonObject p) {
        String token = str(p, "user_token");
        String email = str(p, "email");
        if (token == null || token.isEmpty()) return error(404);
        if (email != null && blocked.contains(email.toLowerCase())) return error(403);
        User u = email == null ? null : userByEmail(email);
        if (u == null || !u.password.equals(str(p, "password"))) return error(409);
        return ok(deviceLogin(u, token, str(p, "hardware_id")));
    }

    /** Every user has an in-store payment credential from the start. */
    private User newUser(String firstName, String lastName, String email, String password, String telephone) {
        User u = new User();
        u.id = newId("u-");
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        u.password = password;
        u.telephone = telephone;
        users.add(u);
        credentials.add(new Credential(newId("pc-"), "in_store", null, u));
        return u;
    }

    /** A new identity and access token for the user; the earlier ones stop working. */
    private JsonObject deviceLogin(User u, String userToken, String hardwareId) {
        u.identity = "d-" + randomHex(8);
        u.accessToken = randomHex(32);
        u.userToken = userToken;
        u.hardwareId = hardwareId;
        tokenUsers.put(userToken, u);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", u.accessToken);
        o.addProperty("refresh_token", randomHex(32));
        o.addProperty("identity", u.identity);
        o.addProperty("expires", (int) (now() + 365L * 24 * 3600));
        return o;
    }

    private User userByEmail(String email) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private Reply hasName(JsonObject p) {
        String token = str(p, "user_token");
        User u = token == null ? null : tokenUsers.get(token);
        JsonObject o = new JsonObject();
        o.addProperty("first_name", u == null ? null : u.firstName);   // a null String is written as JSON null
        o.addProperty("last_name", u == null ? null : u.lastName);
        o.addProperty("email", u == null ? null : u.email);
        return ok(o);
    }

    private Reply profile(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("email", u.email);
        o.addProperty("user_id", u.id);
        o.addProperty("telephone", u.telephone);
        return ok(o);
    }

    // ---- payment credentials

    private Reply createKlarna(User u, JsonObject p) {
        String token = str(p, "user_token");
        if (token == null || token.isEmpty()) return error(404);
        tokenUsers.put(token, u);
        for (Credential c : credentials) {
            if (c.user == u && token.equals(c.userToken)) return ok(credentialJson(c));
        }
        Credential c = new Credential(newId("pc-"), "klarna", token, u);
        credentials.add(c);
        return ok(credentialJson(c));
    }

    private Reply syncCredentials(User u) {
        JsonArray added = new JsonArray();
        for (Credential c : credentials) {
            if (c.user == u) added.add(credentialJson(c));
        }
        JsonObject o = new JsonObject();
        o.add("added", added);
        o.add("removed", new JsonArray());
        return ok(o);
    }

    private static JsonObject credentialJson(Credential c) {
        JsonObject meta = new JsonObject();
        if (c.userToken != null) meta.addProperty("user_token", c.userToken);
        JsonObject o = new JsonObject();
        o.addProperty("payment_credential_id", c.id);
        o.addProperty("processor", c.processor);
        o.addProperty("meta_data", meta.toString());
        return o;
    }

    private Reply process(User u, JsonObject p) {
        Order order = findOrder(u, str(p, "order_id"));
        Credential credential = null;
        for (Credential c : credentials) {
            if (c.user == u && c.id.equals(str(p, "payment_credential_id"))) credential = c;
        }
        if (order == null || credential == null) return error(404);
        if (!"Created".equals(order.state)) return error(409);
        if ("klarna".equals(credential.processor) && !proofMatches(str(p, "origin_proof"), order, credential)) {
            return error(412);
        }
        order.processor = credential.processor;
        setState(order, "Reserved", null);
        return ok(wrapOrder(order));
    }

    /** The payment SDK stand-in's proof: {"amount": hundredths, "currency": "SEK", "user_token": ...}. */
    private static boolean proofMatches(String proofText, Order order, Credential c) {
        try {
            JsonObject proof = new JsonParser().parse(proofText).getAsJsonObject();
            return proof.get("amount").getAsInt() == order.total
                    && "SEK".equals(str(proof, "currency"))
                    && c.userToken.equals(str(proof, "user_token"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- coupons and orders

    private Coupon coupon(String storeId, String code) {
        if (code == null) return null;
        for (Coupon c : coupons) {
            if (c.storeId.equals(storeId) && c.code.equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    /** A code with no product list is valid for any cart; otherwise one of its products must be in it. */
    private static boolean validFor(Coupon c, JsonArray lines) {
        if (c.validFor.isEmpty()) return true;
        for (JsonElement e : lines) {
            if (c.validFor.contains(str(e.getAsJsonObject(), "product_id"))) return true;
        }
        return false;
    }

    private Reply useCoupon(User u, JsonObject p) {
        String storeId = str(p, "store_id");
        Coupon c = coupon(storeId, str(p, "coupon_code"));
        if (c == null) return error(404);
        if (u.usedCoupons.contains(storeId + "|" + c.code)) {
            JsonObject o = new JsonObject();
            o.addProperty("code", c.code);
            return new Reply(403, o);
        }
        if (!validFor(c, lines(p))) return error(405);
        JsonObject product = new JsonObject();
        product.addProperty("product_id", c.product.id);
        product.addProperty("name", c.product.name);
        product.addProperty("price", c.product.price);
        JsonObject o = new JsonObject();
        o.addProperty("code", c.code);
        o.add("product", product);
        return ok(o);
    }

    private Reply createOrder(User u, JsonObject p) {
        if (u.hardwareId == null || !u.hardwareId.equals(str(p, "hardware_id"))) return error(409);
        Store store = stores.get(str(p, "store_id"));
        if (store == null) return error(404);
        if (!store.open) return error(406);
        String code = str(p, "coupon_code");
        boolean withCode = code != null && !code.isEmpty();
        Coupon coupon = withCode ? coupon(store.id, code) : null;
        JsonArray lines = lines(p);
        JsonArray cartLines = new JsonArray();
        JsonArray products = new JsonArray();
        int sum = 0;
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            String productId = str(line, "product_id");
            int quantity = line.has("quantity") ? line.get("quantity").getAsInt() : 0;
            Product product = store.menu.get(productId);
            if (product != null) {
                cartLines.add(line);
            } else if (coupon != null && coupon.product.id.equals(productId)) {
                product = coupon.product;
            }
            if (product == null || quantity < 1) return error(404);
            sum += quantity * product.price;
            JsonObject item = new JsonObject();
            item.addProperty("product_id", product.id);
            item.addProperty("name", product.name);
            item.addProperty("quantity", quantity);
            item.addProperty("price", product.price);
            products.add(item);
        }
        if (withCode && (coupon == null || u.usedCoupons.contains(store.id + "|" + coupon.code)
                || !validFor(coupon, cartLines))) {
            return error(405);
        }
        for (Order o : orders) {
            if (o.user == u && o.store == store && ("Reserved".equals(o.state) || "Accepted".equals(o.state))) {
                return error(403);
            }
        }
        if (!p.has("order_total") || p.get("order_total").getAsInt() != sum) return error(412);

        Order order = new Order();
        order.id = newId("o-");
        order.user = u;
        order.store = store;
        order.timeType = str(p, "delivery_time_type");
        order.deliveryType = str(p, "delivery_type");
        order.total = sum;
        order.products.addAll(products);
        setState(order, "Created", null);
        orders.add(order);
        if (coupon != null) u.usedCoupons.add(store.id + "|" + coupon.code);
        return ok(orderJson(order));
    }

    private Reply orderById(User u, JsonObject p) {
        Order order = findOrder(u, str(p, "order_id"));
        return order == null ? error(404) : ok(wrapOrder(order));
    }

    private Reply receipts(User u, JsonObject p) {
        List<Order> delivered = new ArrayList<>();
        for (Order o : orders) {
            if (o.user == u && "Delivered".equals(o.state)) delivered.add(o);
        }
        delivered.sort(Comparator.comparingLong((Order o) -> o.delivered).reversed());
        int quantity = p.has("quantity") && !p.get("quantity").isJsonNull() ? p.get("quantity").getAsInt() : 40;
        String after = str(p, "after");
        boolean started = after == null;
        JsonArray list = new JsonArray();
        for (Order o : delivered) {
            if (started && list.size() < quantity) {
                JsonObject receipt = orderJson(o);
                receipt.addProperty("delivered", o.delivered);
                list.add(receipt);
            }
            if (o.id.equals(after)) started = true;
        }
        JsonObject payload = new JsonObject();
        payload.add("receipts", list);
        return ok(payload);
    }

    /** The restaurant's side: accept, deliver or cancel an order (the latest one when no id is given). */
    private Reply updateOrder(JsonObject p) {
        String id = str(p, "order_id");
        Order order = null;
        for (Order o : orders) {
            if (id == null || o.id.equals(id)) order = o;
        }
        if (order == null) return error(404);
        String state = str(p, "state");
        String reason = str(p, "reason");
        if ("Accepted".equals(state)) {
            int minutes = p.has("eta_minutes") && !p.get("eta_minutes").isJsonNull() ? p.get("eta_minutes").getAsInt() : 20;
            order.eta = now() + minutes * 60L;
            order.code = String.valueOf(1000 + random.nextInt(9000));
        } else if ("Delivered".equals(state)) {
            order.delivered = now();
        } else if ("Cancelled".equals(state)) {
            if (reason == null) reason = "";   // the app reads a reason from every Cancelled entry
        } else {
            return error(400);
        }
        setState(order, state, reason);
        return ok(wrapOrder(order));
    }

    private Order findOrder(User u, String id) {
        for (Order o : orders) {
            if (o.user == u && o.id.equals(id)) return o;
        }
        return null;
    }

    private void setState(Order order, String state, String reason) {
        order.state = state;
        JsonObject entry = new JsonObject();
        entry.addProperty("state", state);
        entry.addProperty("timestamp", now());
        if (reason != null) entry.addProperty("reason", reason);
        order.history.add(entry);
    }

    private static JsonObject orderJson(Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("order_id", o.id);
        j.addProperty("store_id", o.store.id);
        j.addProperty("store_name", o.store.name);
        j.addProperty("state", o.state);
        j.addProperty("delivery_time_type", o.timeType);
        j.addProperty("delivery_type", o.deliveryType);
        j.addProperty("payment_processor", o.processor);   // JSON null until paid
        j.addProperty("eta", o.eta);
        j.addProperty("order_code", o.code);
        j.addProperty("history", o.history.toString());
        j.add("products", o.products);
        j.addProperty("order_total", o.total);
        return j;
    }

    private static JsonObject wrapOrder(Order o) {
        JsonObject payload = new JsonObject();
        payload.add("order", orderJson(o));
        return payload;
    }

    // ---- vouchers (value cards)

    private Reply vouchers(User u) {
        JsonArray list = new JsonArray();
        for (Voucher v : vouchers) {
            if (v.user == u) list.add(voucherJson(v));
        }
        return ok(list);
    }

    private Reply createVoucher(User u, JsonObject p) {
        if (u.failedVoucherTries >= 3) return error(429);
        Card card = cards.get(str(p, "reference"));
        if (card == null) {
            u.failedVoucherTries++;
            return error(404);
        }
        Voucher own = null;
        for (Voucher v : vouchers) {
            if (v.card != card) continue;
            if (v.user == u) {
                own = v;
            } else if (!v.deleted) {
                u.failedVoucherTries++;
                return error(403);
            }
        }
        if (own == null) {
            own = new Voucher();
            own.id = newId("v-");
            own.user = u;
            own.card = card;
            vouchers.add(own);
        }
        own.deleted = false;
        if (str(p, "name") != null) own.name = str(p, "name");
        return ok(voucherJson(own));
    }

    private Reply voucherStatus(User u, JsonObject p) {
        Voucher v = findVoucher(u, str(p, "voucher_id"));
        if (v == null) return error(404);
        JsonObject o = new JsonObject();
        o.addProperty("balance", v.card.balance);
        o.addProperty("name", v.card.restaurant);
        o.add("transactions", v.card.transactions);
        return ok(o);
    }

    private Reply removeVoucher(User u, JsonObject p) {
        Voucher v = findVoucher(u, str(p, "voucher_id"));
        if (v == null) return error(404);
        v.deleted = true;
        return ok(new JsonObject());
    }

    /** The user's voucher with this id, unless deleted. */
    private Voucher findVoucher(User u, String id) {
        for (Voucher v : vouchers) {
            if (v.user == u && !v.deleted && v.id.equals(id)) return v;
        }
        return null;
    }

    private static JsonObject voucherJson(Voucher v) {
        JsonObject o = new JsonObject();
        o.addProperty("voucher_id", v.id);
        o.addProperty("name", v.name == null ? "" : v.name);
        o.addProperty("tag", v.card.number);
        o.addProperty("type", "mymeals");
        o.addProperty("state", v.deleted ? "Deleted" : "Active");
        return o;
    }

    // ---- helpers

    /** The payload's "products" lines, or none. */
    private static JsonArray lines(JsonObject p) {
        return p.has("products") && p.get("products").isJsonArray() ? p.getAsJsonArray("products") : new JsonArray();
    }

    /** The member as text, or null when missing or JSON null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private String newId(String prefix) {
        return prefix + nextId++;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Reply ok(JsonElement payload) {
        return new Reply(200, payload);
    }

    private static Reply error(int code) {
        return new Reply(code, new JsonObject());
    }
}
