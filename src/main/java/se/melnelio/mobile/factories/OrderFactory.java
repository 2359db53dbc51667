/*
 * Holds at most one pending order per restaurant in a static map keyed by restaurant id, and
 * mirrors the map to the "order" preferences file as a JSON array. Each add, and each remove that
 * matches, rewrites the whole array. loadFromPersistent reads the array back into the map; until
 * it has run in a process, the map starts empty.
 */
package se.melnelio.mobile.factories;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.melnelio.mobile.objects.Order;
import se.melnelio.mobile.objects.Restaurant;

public class OrderFactory {
    /**
     * Shared by the whole process; savePersistent writes out exactly what this map holds.
     */
    private static HashMap<String, Order> pending_orders = new HashMap<>();

    private static final String PREFERENCESE_FILE = "order";
    private static final String PREFERENCE_KEY__ORDERS = "orders";

    public static Order OrderForRestaurant(Context context, Restaurant restaurant) {
        return pending_orders.get(restaurant.getId());
    }

    public static void addPendingOrder(Context context, Restaurant restaurant, Order order) {
        // Replaces any earlier order for the same restaurant id.
        pending_orders.put(restaurant.getId(), order);

        savePersistent(context);
    }

    /**
     * Merges the stored orders into the map without clearing it first; each entry is keyed by the
     * order's own restaurant id.
     */
    public static void loadFromPersistent(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences(PREFERENCESE_FILE, Context.MODE_PRIVATE);
        String _orders = mPreferences.getString(PREFERENCE_KEY__ORDERS, null);
        Log.e("TAG", "orders:" + _orders);
        if (_orders != null) {
            JsonArray array = new JsonParser().parse(_orders).getAsJsonArray();
            if (array.size() > 0) {
                for (int i = 0; i < array.size(); i++) {
                    Order order = new Order(array.get(i).getAsJsonObject());
                    pending_orders.put(order.getRestaurantId(), order);
                }
            }

        }
    }

    private static void savePersistent(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences(PREFERENCESE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();

        JsonArray arr = new JsonArray();

        for (Order order : pending_orders.values()) {
            arr.add(order.getJson());
        }

        mEditor.putString(PREFERENCE_KEY__ORDERS, arr.toString());

        mEditor.commit();
    }

    /**
     * Removes only when the stored order for that restaurant has the same id, compared ignoring
     * case. With "A1" stored, removing "a1" clears it and removing "B2" leaves it, so an older
     * order cannot drop a newer one.
     */
    public static void removePendingOrder(Context context, Order order) {
        Order _order = pending_orders.get(order.getRestaurantId());

        if (_order != null) {
            if (_order.getId().equalsIgnoreCase(order.getId())) {
                pending_orders.remove(order.getRestaurantId());
                savePersistent(context);
            }
        }
    }

    public static boolean hasCartForRestaurant(Restaurant restaurant) {
        return (pending_orders.get(restaurant.getId()) != null);
    }

    /**
     * Returns a new list, so callers can change it without touching the map; its order follows
     * HashMap iteration, not insertion.
     */
    public static List<Order> getPendingOrders() {
        List<Order> _pending_orders = new ArrayList<>();
        for (Order order : pending_orders.values()) {
            _pending_orders.add(order);
        }

        return _pending_orders;
    }
}
