/*
 * Declares one no-argument callback, onClickShoppingCart, for whichever class implements it to
 * react to a shopping cart click.
 */
package se.melnelio.mobile.activities.restaurant;

public interface RestaurantMenuCallbacks {
    void onClickShoppingCart();
}
