/*
 * Shows one product's details and lets the user add it to the cart, buy it now, or change or
 * remove a cart item already holding it. getInstance stores the product and an optional cart item;
 * onCreateView shows the add controls when there is no item and save and delete otherwise. One
 * quantity counter is shared by the less and more buttons and the cart handlers. Every
 * cart-changing action ends in broadcastUpdate, which sends UPDATE and leaves the screen; add
 * sends ADD first and buy now sends BUY_NOW first.
 */
package se.melnelio.mobile.fragments.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.melnelio.mobile.R;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.CartItem;
import se.melnelio.mobile.objects.Product;
import se.melnelio.mobile.objects.ShoppingCart;

public class RestaurantProductFragment extends Fragment {

    private static String EXTRA_CART_ITEM = "cart_item";
    private static String EXTRA_PRODUCT = "product";
    /**
     * Shared by the less, more, save, add and buy now handlers; set to 1 for a new item or to the
     * item's quantity when editing.
     */
    private int quantity = 1;

    /**
     * Pass a null item to add a product, or an existing cart item to edit or delete it.
     */
    public static RestaurantProductFragment getInstance(Product product, CartItem item) {
        RestaurantProductFragment mProductFragment = new RestaurantProductFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PRODUCT, product);
        args.putSerializable(EXTRA_CART_ITEM, item);
        mProductFragment.setArguments(args);
        return mProductFragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_product_details, null);

        LinearLayout cart_actions = (LinearLayout) view.findViewById(R.id.view_product_details__cart_actions);

        TextView name = (TextView) view.findViewById(R.id.view_product_details__name);
        TextView description = (TextView) view.findViewById(R.id.view_product_details__description);
        TextView price = (TextView) view.findViewById(R.id.view_product_details__price);

        Button save = (Button) view.findViewById(R.id.view_product_details__save_cart_item);
        Button add = (Button) view.findViewById(R.id.view_product_details__add_cart_item);
        Button delete = (Button) view.findViewById(R.id.view_product_details__delete_cart_item);
        Button buy_now = (Button) view.findViewById(R.id.view_product_details__buy_now);

        LinearLayout add_container = (LinearLayout) view.findViewById(R.id.view_product_details__add_container);

        Button less = (Button) view.findViewById(R.id.view_product_details__quantity_less);
        Button more = (Button) view.findViewById(R.id.view_product_details__quantity_more);

        final Bundle args = getArguments();
        final Product product = (Product) args.getSerializable(EXTRA_PRODUCT);
        final CartItem item = (CartItem) args.getSerializable(EXTRA_CART_ITEM);

        // Without a product the texts keep their layout values and the cart actions keep their
        // layout visibility.
        if(product != null) {
            price.setText(product.getPrice() + " kr");
            name.setText(product.getName());
            description.setText(product.getDescription());

            // Cart actions show only when the current restaurant takes orders and the product is
            // buyable, as week-menu products outside their day are not.
            cart_actions.setVisibility(ShoppingCartFactory.getCurrentRestaurant().hasOrdering() && product.isBuyable() ? View.VISIBLE : View.GONE);
        }

        final TextView quantiy_value = (TextView) view.findViewById(R.id.view_product_details__quantity_value);

        // In add mode delete is INVISIBLE, keeping its space, while save is GONE and takes none.
        if(item == null) {
            add_container.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
            delete.setVisibility(View.INVISIBLE);
            quantity = 1;

        } else {
            add_container.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            // Only edit mode writes the quantity text here; in add mode the layout's own text
            // shows until less or more is pressed.
            quantiy_value.setText(item.getQuantity() + " st");
            quantity = item.getQuantity();

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ShoppingCart mShoppingCart = ShoppingCartFactory.cartForRestaurant(view.getContext());

                    if (mShoppingCart != null) {
                        // Deleting sets the quantity of the item's cart entry to 0.
                        mShoppingCart.updateCartItem(item.getIndex(), 0);
                    }

                    broadcastUpdate();
                }
            });

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShoppingCart mShoppingCart = ShoppingCartFactory.cartForRestaurant(view.getContext());

                    if (mShoppingCart != null) {
                        // Saving writes the counter as it stands after any less or more presses.
                        mShoppingCart.updateCartItem(item.getIndex(), quantity);
                    }

                    broadcastUpdate();
                }
            });
        }


        less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The counter never goes below 1; more has no upper limit.
                if(quantity > 1) {
                    quantity--;
                    quantiy_value.setText(quantity + " st");
                }
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quantity++;
                quantiy_value.setText(quantity + " st");
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShoppingCart mShoppingCart = ShoppingCartFactory.cartForRestaurant(view.getContext());

                if (mShoppingCart != null) {
                    mShoppingCart.addProduct(product, quantity);
                }

                final Intent cart_item_intent = new Intent(ShoppingCart.ACTION_CART_ADD);
                getActivity().sendBroadcast(cart_item_intent);

                broadcastUpdate();
            }
        });

        buy_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ShoppingCart mShoppingCart = ShoppingCartFactory.cartForRestaurant(view.getContext());

                if (mShoppingCart != null) {
                    mShoppingCart.addProduct(product, quantity);
                }

                // Buy now adds like add but sends BUY_NOW instead of ADD, so the menu's receiver
                // refreshes the total without the fly-to-cart animation.
                final Intent cart_item_intent = new Intent(ShoppingCart.ACTION_BUY_NOW);
                getActivity().sendBroadcast(cart_item_intent);

                broadcastUpdate();
            }
        });

        return view;
    }

    /**
     * Sends UPDATE and then goes back, so each cart action also closes this screen; it needs the
     * fragment to still be attached to an activity.
     */
    private void broadcastUpdate() {
        final Intent send_intent = new Intent(ShoppingCart.ACTION_CART_UPDATE);
        getActivity().sendBroadcast(send_intent);

        getActivity().onBackPressed();
    }
}
