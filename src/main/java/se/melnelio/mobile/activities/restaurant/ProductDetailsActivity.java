/*
 * Hosts a product detail fragment for a product and a cart item that travel in the intent. Callers
 * build that intent with getIntent, and onCreate reads both extras and places the fragment built
 * from them into the container.
 */
package se.melnelio.mobile.activities.restaurant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.GenericActivity;
import se.melnelio.mobile.fragments.restaurant.RestaurantProductFragment;
import se.melnelio.mobile.objects.CartItem;
import se.melnelio.mobile.objects.Product;

public class ProductDetailsActivity extends GenericActivity {

    private static String EXTRA_PRODUCT = "product";
    private static String EXTRA_CART_ITEM = "cart_item";

    /**
     * Builds the only intent onCreate knows how to read: both objects are stored as Serializable
     * extras under the keys above.
     */
    public static Intent getIntent(Context context, Product product, CartItem cart_item) {
        Intent intent = new Intent(context, ProductDetailsActivity.class);

        intent.putExtra(EXTRA_PRODUCT, product);
        intent.putExtra(EXTRA_CART_ITEM, cart_item);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_details);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Product product = (Product) getIntent().getSerializableExtra(EXTRA_PRODUCT);
        CartItem cart_item = (CartItem) getIntent().getSerializableExtra(EXTRA_CART_ITEM);

        // The fragment is replaced on every onCreate, so after recreation the fragment restored by
        // the system is swapped for a fresh one built from the same extras.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = RestaurantProductFragment.getInstance(product, cart_item);
        ft.replace(R.id.activity_product_details__container, fragment);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation acts like the back key and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
