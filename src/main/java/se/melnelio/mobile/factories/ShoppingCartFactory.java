/*
 * Keeps in-memory shopping carts, one per restaurant id, plus a current restaurant that selects
 * which cart the methods act on; nothing here is persisted.
 */
package se.melnelio.mobile.factories;

import android.content.Context;

import java.util.HashMap;

import se.melnelio.mobile.objects.Restaurant;
import se.melnelio.mobile.objects.ShoppingCart;

public class ShoppingCartFactory {
    private static HashMap<String, ShoppingCart> carts = new HashMap<>();

    private static Restaurant currentRestaurant = null;

    /**
     * Creates the cart for the current restaurant on first request and reuses it after that;
     * returns null when no restaurant is set.
     */
    public static ShoppingCart cartForRestaurant(Context context) {
        if (currentRestaurant == null) return null;

        ShoppingCart cart = carts.get(currentRestaurant.getId());
        if (cart == null) {
            cart = new ShoppingCart(context, currentRestaurant);
            carts.put(currentRestaurant.getId(), cart);
        }

        return cart;
    }

    public static void setCurrentRestaurant(Restaurant restaurant) {
        currentRestaurant = restaurant;
    }

    public static Restaurant getCurrentRestaurant() {
        return currentRestaurant;
    }

    /**
     * Needs setCurrentRestaurant to have been called with a non-null restaurant, otherwise getId()
     * throws; the same holds for resetCart.
     */
    public static boolean hasCartForRestaurant() {
        return (carts.get(currentRestaurant.getId()) != null);
    }

    public static void resetCart() {
        carts.remove(currentRestaurant.getId());
    }
}
