/*
 * Lists the items of a shopping cart, one row each with name, description, quantity and price. The
 * adapter's own string list stays empty: the row count comes from the cart given to the
 * constructor, while getView reads the cart from ShoppingCartFactory on every call. Each row keeps
 * its views in a ViewHolder tag, so recycled rows only have their text refilled.
 */
package se.melnelio.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.melnelio.mobile.R;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.CartItem;
import se.melnelio.mobile.objects.ShoppingCart;

public class CartItemAdapter extends ArrayAdapter<String> {

    /**
     * The cart given at creation. getCount reads only this cart.
     */
    private ShoppingCart mShoppingCart;

    public CartItemAdapter(Context context, int resource, ShoppingCart shoppingCart) {
        super(context, resource);
        this.mShoppingCart = shoppingCart;
    }

    @Override
    public int getCount() {
        // This override is what makes rows appear at all, since the inherited string list is
        // always empty.
        return mShoppingCart.getItems().size();
    }

    private static class ViewHolder {
        public TextView name;
        public TextView price;
        public TextView quantity;
        public TextView description;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cart is fetched again for each row. If the factory has none, the row view is
        // returned as it was passed in.
        ShoppingCart shoppingCart = ShoppingCartFactory.cartForRestaurant(parent.getContext());
        ViewHolder holder;
        if (shoppingCart != null) {
            CartItem mCartItem = shoppingCart.getItems().get(
                    position);
            // A new row is inflated only when there is no view to reuse. Its holder is stored as
            // the tag so later reuse skips the findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_cart_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.row_cart_item__name);
                holder.description = (TextView) convertView
                        .findViewById(R.id.row_cart_item__description);
                holder.quantity = (TextView) convertView
                        .findViewById(R.id.row_cart_item__quantity);
                holder.price = (TextView) convertView
                        .findViewById(R.id.row_cart_item__price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(mCartItem.getProduct().getName());
            holder.description.setText(mCartItem.getProduct().getDescription());
            // The quantity gets an "st " suffix, so 3 becomes "3st ".
            holder.quantity.setText(mCartItem.getQuantity() + "st ");
            // This is the product's price as stored, not multiplied by the quantity.
            holder.price.setText(mCartItem.getProduct().getPrice() + "kr");
        }

        return convertView;
    }
}
