/*
 * Holds the items a user picks from one restaurant, with an optional discount and the chosen
 * payment processor. It notifies java.util.Observable observers when the discount or the processor
 * changes. Each added item gets an increasing index, which updateCartItem uses to find it. Totals
 * are computed on demand from item quantities and Product.getPrice.
 */
package se.melnelio.mobile.objects;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Observable;

public class ShoppingCart extends Observable {

    public static final String ACTION_CART_UPDATE = "se.melnelio.mobile.SHOPPING_CART_UPDATE";
    public static final String ACTION_CART_ADD = "se.melnelio.mobile.SHOPPING_CART_ADD";
    public static final String ACTION_BUY_NOW = "se.melnelio.mobile.SHOPPING_BUY_NOW";

    private Restaurant restaurant;
    private ArrayList<CartItem> items;
    private Discount mDiscount;

    private PaymentCredential.PAYMENT_PROCESSOR mPaymentProcessor = PaymentCredential.PAYMENT_PROCESSOR.UNKNOWN;

    public ShoppingCart(Context context, Restaurant restaurant) {
        this.restaurant = restaurant;
        this.items = new ArrayList<CartItem>();

        // Check if the restaurant supports Klarna, otherwise use in-store
        if (restaurant.getPaymentProcessorsList().contains(PaymentCredential.PAYMENT_PROCESSOR.KLARNA)) {
            // setPaymentProcessor notifies observers here too, even though none can be registered
            // yet.
            setPaymentProcessor(context, PaymentCredential.PAYMENT_PROCESSOR.KLARNA);
        } else {
            setPaymentProcessor(context, PaymentCredential.PAYMENT_PROCESSOR.IN_STORE);
        }
    }
    /**
     * Next item index. It only grows, so indexes stay unique after items are removed.
     */
    private int index = 0;

    public String getRestaurantId() {
        return this.restaurant.getId();
    }

    public void removeDiscount() {
        mDiscount = null;
        _notifyObservers();
    }

    public int getTotalSum() {
        int sum = 0;
        for (CartItem item : this.items) {
            // Example: 2 units of a product whose JSON price is 1250 add 2 × 12 = 24, because
            // getPrice has already divided by 100.
            sum += (item.getQuantity() * item.getProduct().getPrice());
        }
        if (hasDiscount()) {
            // Adds getDiscountSum as it is returned, so the sign of that value decides whether it
            // lowers the total.
            sum += getDiscount().getDiscountSum();
        }
        return sum;
    }

    public int getNumberOfItems() {
        int items = 0;
        for (CartItem item : this.items) {
            items += item.getQuantity();
        }
        return items;
    }

    public void addProduct(Product product, int quantity) {
        // Adding the same product twice makes two separate items. Adding does not notify
        // observers.
        items.add(new CartItem(product, quantity, index++));
    }

    public boolean updateCartItem(int index, int quantity) {
        for (CartItem item : items) {
            if (item.getIndex() == index) {
                if (quantity == 0) {
                    // Removing inside the for-each works here because the method returns straight
                    // after, so the iterator never advances past the change.
                    items.remove(item); // REMOVE
                } else {
                    item.setQuantity(quantity); // UPDATE
                }
                return true;
            }
        }
        // Returns false when no item has that index, for example one already removed.
        return false;
    }

    @NonNull
    public ArrayList<CartItem> getItems() {
        return items;
    }

    public boolean setPaymentProcessor(Context context, PaymentCredential.PAYMENT_PROCESSOR processor) {
        mPaymentProcessor = processor;
        _notifyObservers();
        return true;
    }

    private void _notifyObservers() {
        setChanged();
        notifyObservers();
    }

    public PaymentCredential.PAYMENT_PROCESSOR getPaymentProcessor() {
        return mPaymentProcessor;
    }


    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setDiscount(Discount discount) {
        mDiscount = discount;
        _notifyObservers();
    }

    public boolean hasDiscount() {
        return mDiscount != null;
    }

    public Discount getDiscount() {
        return mDiscount;
    }

}
