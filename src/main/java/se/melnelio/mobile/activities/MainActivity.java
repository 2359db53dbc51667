package se.melnelio.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.account.ReceiptsActivity;
import se.melnelio.mobile.activities.account.VouchersActivity;
import se.melnelio.mobile.activities.navigation.NavigationAdapterCallbacks;
import se.melnelio.mobile.activities.navigation.NavigationDrawerCallbacks;
import se.melnelio.mobile.activities.restaurant.OrderActivity;
import se.melnelio.mobile.adapters.NavigationDrawerAdapter;
import se.melnelio.mobile.factories.AccountFactory;
import se.melnelio.mobile.factories.OrderFactory;
import se.melnelio.mobile.fragments.RestaurantListFragment;
import se.melnelio.mobile.fragments.RestaurantMapFragment;
import se.melnelio.mobile.fragments.UserAccountFragment;
import se.melnelio.mobile.fragments.splash.RetryFragment;
import se.melnelio.mobile.objects.MenuItem;
import se.melnelio.mobile.objects.Order;

/**
 * Main screen: the restaurants of the stored city as a list or a map, and a navigation drawer to
 * the pending orders, receipts, value cards and the account.
 */
public class MainActivity extends GenericActivity implements OnRestaurantListingViewChangedListener,
        RetryFragment.OnFragmentInteractionListener, NavigationAdapterCallbacks, NavigationDrawerCallbacks {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationDrawerAdapter mDrawerAdapter;
    private Map<MenuItem, Order> mDrawerOrders = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_main__drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDrawerAdapter = new NavigationDrawerAdapter();
        mDrawerAdapter.setNavigationDrawerCallbacks(this);
        RecyclerView drawer = (RecyclerView) findViewById(R.id.activity_main__drawer);
        drawer.setLayoutManager(new LinearLayoutManager(this));
        drawer.setAdapter(mDrawerAdapter);

        if (savedInstanceState == null) {
            onRestaurantListingViewChanged(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pending orders and the login state change on other screens, so the drawer is rebuilt.
        OrderFactory.loadFromPersistent(this);
        mDrawerAdapter.setList(buildDrawer());
        mDrawerAdapter.notifyDataSetChanged();
    }

    private List<MenuItem> buildDrawer() {
        List<MenuItem> items = new ArrayList<>();
        mDrawerOrders.clear();
        items.add(new MenuItem("Restauranger", FontAwesome.Icon.faw_cutlery, BUTTON.RESTAURANTS));

        List<Order> orders = OrderFactory.getPendingOrders();
        if (!orders.isEmpty()) {
            items.add(new MenuItem("Pågående beställningar", true));
            for (Order order : orders) {
                MenuItem item = new MenuItem(order.getRestaurantName(), FontAwesome.Icon.faw_clock_o, BUTTON.ORDER);
                mDrawerOrders.put(item, order);
                items.add(item);
            }
        }

        items.add(new MenuItem("Konto", true));
        items.add(new MenuItem("Kvitton", FontAwesome.Icon.faw_file_text_o, BUTTON.RECEIPTS));
        items.add(new MenuItem("Värdekort", FontAwesome.Icon.faw_credit_card, BUTTON.VOUCHERS));
        if (AccountFactory.isLoggedIn(this)) {
            items.add(new MenuItem("Mitt konto", FontAwesome.Icon.faw_user, BUTTON.ACCOUNT));
        } else {
            items.add(new MenuItem("Logga in", FontAwesome.Icon.faw_sign_in, BUTTON.LOGIN));
        }
        return items;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        MenuItem item = mDrawerAdapter.getItems().get(position);
        mDrawerLayout.closeDrawers();
        if (item.getButton() == BUTTON.ORDER) {
            OrderActivity.launch(mDrawerOrders.get(item), this, false);
        } else {
            onNavigationDrawerItemSelected(item.getButton());
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(BUTTON button) {
        switch (button) {
            case RESTAURANTS:
                onRestaurantListingViewChanged(false);
                break;
            case RECEIPTS:
                startActivity(new Intent(this, ReceiptsActivity.class));
                break;
            case VOUCHERS:
                startActivity(new Intent(this, VouchersActivity.class));
                break;
            case ACCOUNT:
                showFragment(new UserAccountFragment(), false);
                break;
            case LOGIN:
                startActivity(new Intent(this, RegistrationActivity.class));
                break;
        }
    }

    @Override
    public void onRestaurantListingViewChanged(boolean map) {
        showFragment(map ? new RestaurantMapFragment() : new RestaurantListFragment(), map);
    }

    /**
     * The map goes on the back stack, so back returns to the list; other screens replace the
     * whole stack.
     */
    private void showFragment(Fragment fragment, boolean back) {
        FragmentManager fm = getSupportFragmentManager();
        if (!back) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.activity_main__container, fragment);
        if (back) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    public void onRetryInteraction() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_main__container);
        if (fragment instanceof RestaurantListFragment) {
            ((RestaurantListFragment) fragment).loadData(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
