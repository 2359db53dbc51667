/*
 * Builds JSON request packets for the ordering backend and sends them asynchronously with Ion,
 * handing each parsed JSON reply or error to the caller's FutureCallback. Every packet has the
 * shape {"action": name, "payload": object}. The store lookups, the Klarna name check,
 * registration and login post straight to the versioned base URL without credentials.
 * Account-bound calls go through authed_call, which signs a fresh random nonce and sends the
 * packet with Basic authentication to a separate device endpoint. The base host is chosen again on
 * each call from debug mode, and the class keeps only constants, so calls share no state.
 */
package se.melnelio.mobile;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.math.BigInteger;
import java.security.SecureRandom;

import se.melnelio.mobile.factories.AccountFactory;
import se.melnelio.mobile.factories.HardwareFactory;
import se.melnelio.mobile.objects.AuthSignature;
import se.melnelio.mobile.objects.CartItem;
import se.melnelio.mobile.objects.Order;
import se.melnelio.mobile.objects.PaymentCredential;
import se.melnelio.mobile.objects.ShoppingCart;
import se.melnelio.mobile.tools.DebugUtil;

public class DataSource {
    /**
     * Appended to the base URL on every request; signed calls place it between "http/" and
     * "/device" instead.
     */
    private static final String API_VERSION = "0.17";

    private static final String PRODUCTION_API = "api.orderservice.example";
    private static final String BETA_API = "betaapi.orderservice.example";

    /**
     * Debug mode selects the beta host. Both bases end in a slash, so appending API_VERSION gives
     * a path of "/0.17". The system property "melnelio.api" points the production base elsewhere.
     */
    private static String getAPIUrl(Context context) {

        if (DebugUtil.isInDebugMode(context)) {
            return "https://" + BETA_API + "/";
        }
        return System.getProperty("melnelio.api", "https://" + PRODUCTION_API + "/");
    }

    public static void loadRestaurants(Context context, String city, FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "store.get_by_region");
        JsonObject payload = new JsonObject();
        payload.addProperty("region_tag", city);
        obj.add("payload", payload);

        Ion.with(context).load(getAPIUrl(context) + API_VERSION).setTimeout(8000).setJsonObjectBody(obj).asJsonObject().setCallback(cb);
    }

    /**
     * Unsigned call that sends only the Klarna user token, with a 10-second timeout rather than
     * the 5 or 8 seconds used by the store lookups.
     */
    public static void klarnaHasName(Context context, String user_token, FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "klarna.has_name");
        JsonObject payload = new JsonObject();
        payload.addProperty("user_token", user_token);
        obj.add("payload", payload);

        Ion.with(context).load(getAPIUrl(context) + API_VERSION).setTimeout(10000).setJsonObjectBody(obj).asJsonObject().setCallback(cb);
    }

    /**
     * Same payload as klarnaHasName but sent signed, so if the nonce can't be signed cb gets an
     * error and no request is made.
     */
    public static void enableKlarna(Context context, String user_token, FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "payment_credential.create_klarna");
        JsonObject payload = new JsonObject();
        payload.addProperty("user_token", user_token);
        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    /**
     * Unsigned single-store lookup keyed by store_id, with a 5-second timeout.
     */
    public static void loadRestaurant(Context context, String restaurant_id, FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "store.load");
        JsonObject payload = new JsonObject();
        payload.addProperty("store_id", restaurant_id);
        obj.add("payload", payload);

        Ion.with(context).load(getAPIUrl(context) + API_VERSION).setTimeout(5000).setJsonObjectBody(obj).asJsonObject().setCallback(cb);
    }

    /**
     * Unsigned, like login; along with the user's details it sends the OS name and version, a
     * model string and the hardware id from HardwareFactory.
     */
    public static void register(Context context, String first_name, String last_name, String email, String password, String user_token, FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "user.register_device_with_klarna");
        JsonObject payload = new JsonObject();
        payload.addProperty("first_name", first_name);
        payload.addProperty("last_name", last_name);
        payload.addProperty("email", email);
        payload.addProperty("password", password);
        payload.addProperty("user_token", user_token);
        payload.addProperty("os", "Android");
        payload.addProperty("os_version", Build.VERSION.RELEASE);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive: manufacturer "samsung" with model "SM-G900F" becomes
        // "SAMSUNG SM-G900F", while "Google" with "Google Pixel" is kept as is.
        if (model.startsWith(manufacturer)) {
            Log.d("TAG", "Manufacturer");
        } else {
            model = manufacturer.toUpperCase() + " " + model;
        }
        payload.addProperty("model", model);

        payload.addProperty("hardware_id", HardwareFactory.hardwareId(context));
        obj.add("payload", payload);

        // The packet holds the password, so only the action is logged
        Log.d("TAG", "Sending:" + obj.get("action").toString());

        Ion.with(context).load(getAPIUrl(context) + API_VERSION).setTimeout(10000).setJsonObjectBody(obj).asJsonObject().setCallback(cb);
    }

    /**
     * Differs from register only in its action name and in leaving out the name fields; the URL,
     * timeout and device fields are the same.
     */
    public static void login(Context context, String email, String password, String user_token, FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "user.login_device_with_klarna");
        JsonObject payload = new JsonObject();
        payload.addProperty("email", email);
        payload.addProperty("password", password);
        payload.addProperty("user_token", user_token);
        payload.addProperty("os", "Android");
        payload.addProperty("os_version", Build.VERSION.RELEASE);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Same model rule as register, so both calls describe the device with an identical string.
        if (model.startsWith(manufacturer)) {
            Log.d("TAG", "Manufacturer");
        } else {
            model = manufacturer.toUpperCase() + " " + model;
        }
        payload.addProperty("model", model);

        payload.addProperty("hardware_id", HardwareFactory.hardwareId(context));
        obj.add("payload", payload);

        // The packet holds the password, so only the action is logged
        Log.d("TAG", "Sending:" + obj.get("action").toString());

        Ion.with(context).load(getAPIUrl(context) + API_VERSION).setTimeout(10000).setJsonObjectBody(obj).asJsonObject().setCallback(cb);
    }

    public static void loadCities(Context context, FutureCallback<JsonObject> cb) {
        // Address that depends on neither debug mode nor API_VERSION; the system property
        // "melnelio.cities" points it elsewhere. noCache makes every call fetch a fresh copy.
        Ion.with(context).load(System.getProperty("melnelio.cities", "https://cdn.orderservice.example/cities/cities.json")).noCache().setTimeout(5000).asJsonObject().setCallback(cb);
    }

    /**
     * Draws a uniform 130-bit number from SecureRandom and writes it in base 32, giving at most 26
     * characters (130 / 5); leading zeros are dropped, so it can be shorter. A new value is made
     * for every signed call.
     */
    private static String getNonce() {
        SecureRandom random = new SecureRandom();
        return new BigInteger(130, random).toString(32);
    }

    // APIs
    public static void use_discount(Context context, String restaurant_id, String code, ShoppingCart cart, FutureCallback<JsonObject> cb) {
        // Each cart line goes out as {quantity, product_id}; unlike create_order, no line is added
        // for a discount already on the cart.
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "discount.use_coupon_code");

        JsonObject payload = new JsonObject();
        payload.addProperty("store_id", restaurant_id);
        payload.addProperty("coupon_code", code);

        JsonArray jsarr = new JsonArray();
        for (CartItem item : cart.getItems()) {
            JsonObject tmp = new JsonObject();
            tmp.addProperty("quantity", item.getQuantity());
            tmp.addProperty("product_id", item.getProduct().getId());
            jsarr.add(tmp);
        }

        payload.add("products", jsarr);

        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    /**
     * Sends an empty payload object rather than leaving the key out, so the packet keeps the same
     * shape as the other calls.
     */
    public static void get_profile(Context context, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "user.get_profile");

        JsonObject payload = new JsonObject();
        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    public static void create_order(Context context, ShoppingCart cart, Order.DELIVERY_TIME_TYPE time_type, Order.DELIVERY_TYPE delivery_type, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "order.create");

        JsonObject payload = new JsonObject();
        obj.add("payload", payload);

        payload.addProperty("delivery_time_type", Order.getDeliveryTimeTypeString(time_type));
        payload.addProperty("delivery_type", Order.getDeliveryTypeString(delivery_type));
        // Scales the cart total by 100, so a total of 25 is sent as 2500.
        payload.addProperty("order_total", cart.getTotalSum() * 100);
        payload.addProperty("store_id", cart.getRestaurantId());
        payload.addProperty("hardware_id", HardwareFactory.hardwareId(context));
        payload.addProperty("source", "Android");
        // Gson stores a Java null here as JSON null, so the key is present with a null value
        // instead of being omitted.
        payload.add("previous_order_id", null);

        JsonObject tmp = new JsonObject();
        payload.add("delivery_data", tmp);

        tmp = new JsonObject();
        tmp.addProperty("latitude", 0);
        tmp.addProperty("longitude", 0);
        tmp.addProperty("accuracy", 0);
        payload.add("device_location", tmp);

        JsonArray jsarr = new JsonArray();

        for (CartItem item : cart.getItems()) {
            tmp = new JsonObject();
            tmp.addProperty("quantity", item.getQuantity());
            tmp.addProperty("product_id", item.getProduct().getId());
            jsarr.add(tmp);
        }

        // A discount is sent twice: its code as coupon_code, and its product as one extra line
        // with quantity 1 after the cart lines.
        if (cart.hasDiscount()) {
            payload.addProperty("coupon_code", cart.getDiscount().getCode());
            tmp = new JsonObject();
            tmp.addProperty("quantity", 1);
            tmp.addProperty("product_id", cart.getDiscount().getProduct().getId());
            jsarr.add(tmp);
        }

        payload.add("products", jsarr);

        authed_call(obj, context, cb);
    }

    public static void get_payment_credentials(Context context, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "payment_credential.sync");

        JsonObject payload = new JsonObject();
        payload.addProperty("timestamp", 0);
        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    /**
     * Takes the Context after the voucher fields, unlike the store and login calls; the three
     * strings go into the payload unchanged.
     */
    public static void connectVoucher(String type, String name, String reference, Context context, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "voucher.create");

        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("name", name);
        payload.addProperty("reference", reference);
        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    public static void loadVoucherStatus(String voucher_id, Context context, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "voucher.get_status");

        JsonObject payload = new JsonObject();
        payload.addProperty("voucher_id", voucher_id);
        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    public static void deleteVoucher(String voucher_id, Context context, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "voucher.remove");

        JsonObject payload = new JsonObject();
        payload.addProperty("voucher_id", voucher_id);
        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    public static void loadVouchers(Context context, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "voucher.get_all");

        JsonObject payload = new JsonObject();
        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    /**
     * Asks for quantity 40 with "after" as JSON null; this method makes no follow-up requests for
     * further pages.
     */
    public static void loadReceipts(Context context, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", "receipt.get_all");

        JsonObject payload = new JsonObject();
        payload.addProperty("quantity", 40);
        payload.add("after", null);
        obj.add("payload", payload);

        authed_call(obj, context, cb);
    }

    public static void sync_order(final Context context, String order_id, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "order.get_by_id");

        JsonObject payload = new JsonObject();
        // The payload is attached before order_id is set; this still works because add keeps a
        // reference to the same object.
        obj.add("payload", payload);
        payload.addProperty("order_id", order_id);

        authed_call(obj, context, cb);
    }

    /**
     * Builds the payment packet from the order id, the chosen credential's id, the hardware id and
     * the caller's origin_proof, then sends it signed.
     */
    public static void pay_order(final Context context, Order _order, PaymentCredential credential, String origin_proof, final FutureCallback<JsonObject> cb) {
        JsonObject obj = new JsonObject();
        obj.addProperty("action", "payment_credential.process");

        JsonObject payload = new JsonObject();
        obj.add("payload", payload);

        payload.addProperty("order_id", _order.getId());
        payload.addProperty("payment_credential_id", credential.getId());
        payload.addProperty("payment_credential_pin_code", "0000");
        payload.addProperty("hardware_id", HardwareFactory.hardwareId(context));
        payload.addProperty("origin_proof", origin_proof);
        authed_call(obj, context, cb);
    }

    /**
     * Signs the nonce through AccountFactory; every authenticated method above funnels through
     * here.
     */
    private static void authed_call(JsonObject packet, Context context, FutureCallback<JsonObject> cb) {
        String nonce = getNonce();
        AuthSignature signature = AccountFactory.signNonce(nonce, context);
        if (signature == null) {
            // With no signature, cb is called at once on the calling thread with an exception and
            // a null result, and nothing is sent.
            cb.onCompleted(new Exception("Signature is null"), null);
        } else {
            // In debug mode the full packet and the signature username are logged; the signature
            // password is not.
            if (DebugUtil.isInDebugMode(context)) {
                Log.e("TAG", "Sending:" + packet.toString());
                Log.e("TAG", "Signature, u:" + signature.username);
            }
            Ion.with(context).load(getAPIUrl(context) + "http/" + API_VERSION + "/device").basicAuthentication(signature.username, signature.password).setLogging("MyLogs", Log.DEBUG).setTimeout(5000).setJsonObjectBody(packet).asJsonObject().setCallback(cb);
        }
    }
}
