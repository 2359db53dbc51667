/*
 * Stand-in order server: a small replacement of the app's order server for tries and tests, not
 * the real service. It keeps everything in memory, seeded from seed.json (class path resource
 * /orderserver/seed.json); every start() begins again from the seed.
 *
 * Protocol: POST {"action": ..., "payload": {...}} to /0.17 (unsigned) or /http/0.17/device
 * (signed with HTTP basic auth "nonce@identity" : hex HMAC-SHA512 of "nonce:identity" keyed with
 * the access token). The answer is always HTTP 200 with {"code": n, "payload": ...}; a bad
 * signature gives code 401, an unknown action 400. GET /cities/cities.json gives the cities.
 * The unsigned action restaurant.update_order {order_id?, state: Accepted|Delivered|Cancelled,
 * eta_minutes?, reason?} plays the restaurant; without order_id it takes the latest order.
 *
 * Seed (see seed.json):
 *   Cities:  Stockholm (stockholm), Göteborg (goteborg).
 *   Stores:  101 Ankans Kök (stockholm, closed), 102 Bistro Söder (stockholm, open, has the
 *            "Veckomeny" week menu with today's dish buyable), 103 Kafé Norr (stockholm, open),
 *            201 Hamnkrogen (goteborg, open). Open stores are open 00:00-23:59 every day.
 *   Coupons: VALKOMMEN  (store 102, -20 kr, any product)
 *            BURGARE10  (store 102, -10 kr, only with 102-01 Klassisk burgare)
 *            HAMN15     (store 201, -15 kr, any product)
 *   Users:   anna@example.se / hemligt1, telephone 0701234567, owns value card 6001000003
 *            (voucher v-1, "Jobbkortet"). Blocked e-mail: blocked@example.se.
 *   Cards:   6001000001 (Bistro Söder, 500 kr) and 6001000002 (Kafé Norr, 200 kr) are free;
 *            6001000003 (Hamnkrogen, 310 kr) is connected by Anna.
 * User tokens from the payment SDK stand-in look like "<random>|<telephone>"; registering takes
 * the telephone from the part after the last '|'.
 * Beyond what the app needs: paying an order that is no longer "Created" answers 409; a deleted
 * voucher answers 404 to voucher.get_status and voucher.remove; a Cancelled history entry always
 * has a "reason" ("" when none was given), because the app reads one.
 */
package orderserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OrderServer {

    private final HttpServer http;
    private final ServerState state;

    private OrderServer(HttpServer http, ServerState state) {
        this.http = http;
        this.state = state;
    }

    /** Binds 127.0.0.1:port (0 = any free port), loads the seed and starts serving. */
    public static OrderServer start(int port) throws IOException {
        ServerState state = new ServerState(loadSeed());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        OrderServer server = new OrderServer(http, state);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base address the app's DataSource appends "0.17" or "http/0.17/device" to. */
    public String apiBase() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public String citiesUrl() {
        return apiBase() + "cities/cities.json";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        OrderServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8517);
        System.out.println("apiBase:   " + server.apiBase());
        System.out.println("citiesUrl: " + server.citiesUrl());
        Thread.currentThread().join();
    }

    private static JsonObject loadSeed() throws IOException {
        try (InputStream in = OrderServer.class.getResourceAsStream("/orderserver/seed.json")) {
            if (in == null) throw new IOException("seed /orderserver/seed.json not on the class path");
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && "/cities/cities.json".equals(path)) {
                synchronized (state) {
                    send(ex, 200, state.cities());
                }
                return;
            }
            boolean signed = "/http/0.17/device".equals(path);
            if (!"POST".equals(method) || !(signed || "/0.17".equals(path))) {
                send(ex, 404, new JsonObject());
                return;
            }
            JsonObject body = parseBody(ex);
            String action = body == null || !body.has("action") ? null : ServerState.str(body, "action");
            JsonObject payload = body != null && body.has("payload") && body.get("payload").isJsonObject()
                    ? body.getAsJsonObject("payload") : new JsonObject();
            ServerState.Reply reply;
            synchronized (state) {
                if (action == null) {
                    reply = new ServerState.Reply(400, new JsonObject());
                } else if (!signed) {
                    reply = state.call(action, payload);
                } else {
                    ServerState.User user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                    reply = user == null ? new ServerState.Reply(401, new JsonObject())
                            : state.callSigned(user, action, payload);
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("code", reply.code);
            out.add("payload", reply.payload);
            send(ex, 200, out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject out = new JsonObject();
            out.addProperty("code", 500);
            out.add("payload", new JsonObject());
            send(ex, 200, out);
        } finally {
            ex.close();
        }
    }

    private static JsonObject parseBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            JsonElement e = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user whose identity and access token signed this request, or null. */
    private ServerState.User authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        int at = credentials.indexOf('@');
        if (colon < 0 || at < 0 || at > colon) return null;
        String nonce = credentials.substring(0, at);
        String identity = credentials.substring(at + 1, colon);
        String password = credentials.substring(colon + 1);
        ServerState.User user = state.userByIdentity(identity);
        if (user == null) return null;
        String expected = sign(nonce + ":" + identity, user.accessToken);
        boolean match = MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        return match ? user : null;
    }

    /** Lowercase hex HMAC-SHA512, zero padded to 128 digits, as the app signs. */
    static String sign(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            byte[] hmac = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            return String.format("%0128x", new BigInteger(1, hmac));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
