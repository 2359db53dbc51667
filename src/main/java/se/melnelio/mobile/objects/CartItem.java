package se.melnelio.mobile.objects;

import java.io.Serializable;

/**
 * One cart line. The index is given by the cart and identifies the line in updateCartItem.
 */
public class CartItem implements Serializable {
    private Product product;
    private int quantity;
    private int index;

    public CartItem(Product product, int quantity, int index) {
        this.product = product;
        this.quantity = quantity;
        this.index = index;
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getIndex() {
        return index;
    }
}
