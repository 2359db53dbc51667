/*
 * Shows the current restaurant's cart as a list, which ShoppingCartFactory supplies, and closes at
 * once when there is no cart. onCreate wires up the list, the buttons and the update receiver,
 * then sends a tracking event with the cart's size and value. onResume registers the receiver and
 * onPause unregisters it. renderCart refreshes both the rows and the total. The adapter keeps the
 * cart it was given at creation, while the click handlers and renderCart ask the factory for the
 * cart again on each call. The menu either empties the cart or moves on to checkout.
 */
package se.melnelio.mobile.activities.restaurant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import org.json.JSONObject;

import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.GenericActivity;
import se.melnelio.mobile.adapters.CartItemAdapter;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.CartItem;
import se.melnelio.mobile.objects.ShoppingCart;
import se.melnelio.mobile.tools.MelnelioTracker;
import se.melnelio.mobile.tools.TextUtil;

/**
 * Shows the current restaurant's cart. The total is redrawn on every resume, and while the screen
 * is in the foreground it is also redrawn on each ShoppingCart.ACTION_CART_UPDATE broadcast.
 */
public class ShoppingCartActivity extends GenericActivity {


    /**
     * The list adapter. renderCart tells it to redraw whenever the cart changes.
     */
    private CartItemAdapter mAdapter;
    /**
     * The label that shows the cart total. Only renderCart writes to it.
     */
    private TextView total_sum;
    /**
     * The receiver is created in onCreate and is registered only from onResume to onPause, so it
     * never fires while the screen is paused.
     */
    private BroadcastReceiver shoppingCartReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Varukorg");
        Button shop_more = (Button) findViewById(R.id.activity_shopping_cart__shop_more);
        RelativeLayout checkout = (RelativeLayout) findViewById(R.id.activity_shopping_cart__checkout);
        ListView list = (ListView) findViewById(R.id.activity_shopping_cart__list);
        // A null cart means there is nothing to show.
        ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(this);

        // Returning here matters: everything below uses cart, and the fields set below would
        // otherwise stay unset.
        if (cart == null) {
            finish();
            return;
        }

        total_sum = (TextView) findViewById(R.id.activity_shopping_cart__total_value);
        // The resource id is 0 because CartItemAdapter inflates its own row layout in getView.
        mAdapter = new CartItemAdapter(this, 0, cart);


        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cart is fetched again at click time. position indexes the same items list
                // that the adapter counts, so row N opens item N.
                ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(view.getContext());
                if (cart != null) {
                    CartItem item = cart.getItems().get(position);
                    Log.e("TAG", "Is buyable___" +item.getProduct().isBuyable());
                    item.getProduct().setBuyable(true);
                    // The details screen gets both the product and its existing cart item.
                    startActivity(ProductDetailsActivity.getIntent(ShoppingCartActivity.this, item.getProduct(), item));
                }

            }
        });
        shop_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen opened the cart, so the user can keep
                // adding products.
                finish();
            }
        });
        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShoppingCartActivity.this, CheckoutActivity.class);
                startActivity(intent);
                // This screen is finished after checkout opens, so going back from checkout does
                // not land here.
                finish();
            }
        });

        shoppingCartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each cart update broadcast redraws the rows and the total.
                renderCart();
            }
        };

        JSONObject props = new JSONObject();
        // Each put can throw. The catch still lets the event go out with whatever properties were
        // added before the failure.
        try {
            props.put("Restaurant Name", cart.getRestaurant().getName());
            props.put("Number of products", cart.getNumberOfItems());
            props.put("Cart value", cart.getTotalSum());
        } catch (Exception e) {
            e.printStackTrace();
        }
        MelnelioTracker.track(getApplicationContext(), "Shopping Cart", props);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cart is drawn before the receiver is registered, so changes made while the screen
        // was paused, for example on the details screen, show on return.
        renderCart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ShoppingCart.ACTION_CART_UPDATE);
        registerReceiver(shoppingCartReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This unregister matches the register in onResume. The receiver is registered again on
        // each resume.
        unregisterReceiver(shoppingCartReceiver);
    }


    /**
     * Redraws the rows and the total. notifyDataSetChanged makes the list re-read getCount and
     * getView. The total comes from a fresh factory lookup and is left unchanged if there is no
     * cart.
     */
    private void renderCart() {
        mAdapter.notifyDataSetChanged();
        ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(this);

        if (cart != null) {
            // The total is multiplied by 100 before formatting, so a total of 12 reaches
            // parsePriceWithDecimals as 1200. " kr" is appended afterwards.
            total_sum.setText(TextUtil.parsePriceWithDecimals(cart.getTotalSum() * 100) + " kr");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shopping_cart, menu);

        MenuItem delete_item = menu.findItem(R.id.action_shopping_cart_delete);
        // The delete action's icon is a white trash glyph sized for the action bar.
        delete_item.setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_trash).color(Color.WHITE).actionBar());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;
        switch (item.getItemId()) {
            case R.id.action_shopping_cart_delete:
                // Emptying the cart needs confirmation. Cancel has no listener, so it only closes
                // the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(new IconicsDrawable(this, FontAwesome.Icon.faw_shopping_cart).color(Color.BLACK).sizeDp(20));
                builder.setTitle("Varukorgen");
                builder.setMessage("Vill du t\u00f6mma varukorgen?");
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The cart is reset before finish, so the screen underneath sees an empty
                        // cart.
                        ShoppingCartFactory.resetCart();
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                ret = true;
                break;
            case android.R.id.home:
                // The up arrow enabled in onCreate leads to CheckoutActivity and finishes this
                // screen, just as the checkout button does.
                Intent intent = new Intent(this, CheckoutActivity.class);
                startActivity(intent);
                finish();
                ret = true;
                break;
            default:
                // Any other menu item is handled by the parent activity, which also supplies the
                // return value.
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
