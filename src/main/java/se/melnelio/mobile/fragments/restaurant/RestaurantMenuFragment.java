/*
 * Shows a restaurant's menu as an expandable list under a header with its name, opening state and
 * images, and keeps a cart total in step with cart broadcasts. getInstance packs the restaurant
 * and its raw menu JSON into the arguments; onCreateView builds the list, header, empty adapter
 * and checkout button, and onViewCreated parses the arguments, fills the header and joins
 * categories, sections, product links and products into the adapter. A child click adds one of
 * that product to the restaurant's cart and broadcasts ADD and then UPDATE. The receiver,
 * registered only between onResume and onPause, animates the cart icon on ADD and refreshes the
 * total text on any other action, using views that onCreateView assigns.
 */
package se.melnelio.mobile.fragments.restaurant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.Date;

import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.restaurant.CheckoutActivity;
import se.melnelio.mobile.activities.restaurant.RestaurantActivity;
import se.melnelio.mobile.adapters.MenuAdapter;
import se.melnelio.mobile.dialog.DeliveryTypeDialog;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.Category;
import se.melnelio.mobile.objects.Product;
import se.melnelio.mobile.objects.Restaurant;
import se.melnelio.mobile.objects.Section;
import se.melnelio.mobile.objects.ShoppingCart;

public class RestaurantMenuFragment extends Fragment {

    private static final String TAG = "RestaurantMenuFragment";
    /**
     * Replaced on each new view in onCreateView and filled in onViewCreated; the child-click
     * handler reads products back from it by group and child position.
     */
    private MenuAdapter mMenuAdapter;
    private ExpandableListView list;
    private IconicsImageView icon;
    /**
     * Image that flies towards the cart on each add; it is visible only while that animation runs.
     */
    private IconicsImageView to_cart;
    /**
     * Built once in onCreate but registered on each resume and unregistered on each pause, so it
     * reacts only while the fragment is resumed.
     */
    private BroadcastReceiver shoppingCartReceiver;
    /**
     * Holds the cart total as the sum followed by " kr".
     */
    TextView cart_value;


    /**
     * The menu JSON is kept as its string form and parsed again in onViewCreated; data must not be
     * null, since toString is called on it.
     */
    public static RestaurantMenuFragment getInstance(Restaurant restaurant, JsonObject data) {
        RestaurantMenuFragment mMenuFragment = new RestaurantMenuFragment();
        Bundle args = new Bundle();
        args.putString(RestaurantActivity.EXTRA_RESTAURANT_DATA, data.toString());
        args.putSerializable(RestaurantActivity.EXTRA_RESTAURANT, restaurant);
        mMenuFragment.setArguments(args);
        return mMenuFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shoppingCartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the three actions added in onResume reach this receiver, so UPDATE and
                // BUY_NOW both take the else branch.
                if(intent.getAction().equals(ShoppingCart.ACTION_CART_ADD)) {


                    if(to_cart != null) {
                        Animation anim;
                        // Shrinks from full size to 20% around the view's centre.
                        anim = new ScaleAnimation(
                                1.0f, 0.2f, 1.0f, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                        );
                        // Shrink and move both wait 200 ms; the shrink runs from 200 to 500 ms and
                        // the move from 200 to 800 ms, so the image is already small for the rest
                        // of its travel.
                        anim.setDuration(300);
                        anim.setFillBefore(false);
                        anim.setStartOffset(200);

                        Animation translate;
                        // Moves left by 0.9 of the parent's width and down by 0.9 of the parent's
                        // height, measured from the view's own start position.
                        translate = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -0.9f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.9f
                        );
                        translate.setDuration(600);
                        translate.setFillBefore(false);
                        translate.setStartOffset(200);

                        // False keeps each child's own interpolator instead of one shared by the
                        // set.
                        AnimationSet animSet = new AnimationSet(false);
                        animSet.addAnimation(anim);
                        animSet.addAnimation(translate);

                        // Made visible just before the animation starts and hidden again when it
                        // ends, so the image shows only during the flight.
                        to_cart.setVisibility(View.VISIBLE);

                        animSet.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) { }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                to_cart.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) { }
                        });

                        to_cart.startAnimation(animSet);
                    }



                    // Pulses the cart icon to 150% around its centre for 300 ms after a 700 ms
                    // delay, so it runs from 700 to 1000 ms, starting near the end of the flight;
                    // the colour switches to success at the start and back to warning at the end.
                    Animation anim = new ScaleAnimation(1.0f, 1.5f,1.0f,1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            icon.setColorRes(R.color.bbutton_success);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(getActivity());
                            if (cart != null) {
                                cart_value.setText(cart.getTotalSum() + " kr");
                            }
                            icon.setColorRes(R.color.bbutton_warning);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    anim.setDuration(300);
                    anim.setFillBefore(false);
                    anim.setStartOffset(700);

                    // Drops any pulse still running from an earlier add before starting this one.
                    icon.clearAnimation();
                    icon.startAnimation(anim);
                } else {
                    // A child click sends ADD and then UPDATE, so the total is set here first and
                    // then again when the pulse ends. Without a cart the text stays.
                    ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(getActivity());
                    if (cart != null) {
                        cart_value.setText(cart.getTotalSum() + " kr");
                    }
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so cart broadcasts sent while the fragment is
        // paused are not seen.
        getActivity().unregisterReceiver(shoppingCartReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same three actions the product screen sends: ADD, UPDATE and BUY_NOW.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ShoppingCart.ACTION_CART_UPDATE);
        filter.addAction(ShoppingCart.ACTION_CART_ADD);
        filter.addAction(ShoppingCart.ACTION_BUY_NOW);
        getActivity().registerReceiver(shoppingCartReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Converts a dp value to pixels, rounding to nearest by adding 0.5 before the int cast; at
     * density 1.5, 50 gives 75.5 and becomes 75, and 10 gives 15.5 and becomes 15.
     */
    private int GetPixelFromDips(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    /**
     * Starts at -1 so the first onScroll call always differs from it and sets the toolbar state
     * once.
     */
    private int listItem = -1;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_menu, null);
        list = (ExpandableListView) view.findViewById(R.id.fragment_sections__list);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Acts only when the first visible row changes, not on every scroll callback.
                if(listItem != firstVisibleItem) {
                    listItem = firstVisibleItem;

                    RestaurantActivity act = ((RestaurantActivity)getActivity());
                    // The toolbar is transparent only while row 0, the header added below, is the
                    // first visible row; the cast needs the host to be a RestaurantActivity.
                    act.makeToolbarTransparent(listItem == 0);
                }

            }
        });

        list.setGroupIndicator(null);
        list.setChildIndicator(null);

        View header = View.inflate(layoutInflater.getContext(), R.layout.activity_restaurant__header, null);
        // The header becomes list position 0, which the scroll listener treats as the top of the
        // page.
        list.addHeaderView(header);
        // A new view gets a new, empty adapter, filled in onViewCreated, so a view made again
        // does not list the menu twice.
        mMenuAdapter = new MenuAdapter(getActivity(), null, 0, null, null, null, 0, null, null, LayoutInflater.from(getActivity()));
        list.setAdapter(mMenuAdapter);

        icon = (IconicsImageView) view.findViewById(R.id.activity_restaurant__cart_icon);
        to_cart = (IconicsImageView) view.findViewById(R.id.fragment_sections__to_cart_image);
        cart_value = (TextView) view.findViewById(R.id.activity_restaurant__cart_value);

        RelativeLayout checkout_button = (RelativeLayout) view.findViewById(R.id.activity_restaurant__menu_checkout);
        checkout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens checkout with no extras.
                startActivity(new Intent(getActivity(), CheckoutActivity.class));
            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Sets the indicator area between 50 dp and 10 dp from the screen's right edge; on a 1080
        // px wide screen at density 3 that is 930 to 1050 px.
        list.setIndicatorBounds(width - GetPixelFromDips(50), width - GetPixelFromDips(10));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        JsonParser parser = new JsonParser();
        // The root of the stored string must be a JSON object, or the cast fails.
        JsonObject data = (JsonObject) parser.parse(args.getString(RestaurantActivity.EXTRA_RESTAURANT_DATA));
        Restaurant mRestaurant = (Restaurant) args.getSerializable(RestaurantActivity.EXTRA_RESTAURANT);

        ImageView header_image = (ImageView) view.findViewById(R.id.activity_restaurant__header_image);
        Ion.with(header_image)
                .load("https://cdn.foodapp.example/images/restaurants/waitress.png");


        TextView name = (TextView) view.findViewById(R.id.activity_restaurant__name);
        name.setText(mRestaurant.getName());

        TextView _open_state = (TextView) view.findViewById(R.id.activity_restaurant__open_state);
        TextView _open_value = (TextView) view.findViewById(R.id.activity_restaurant__open_value);

        Restaurant.OpenState open_state = mRestaurant.getOpenHours();
        // OPEN is shown in success colour, the two soon states in warning and both closed states
        // in danger; only CLOSED leaves the time empty.
        switch(open_state.state) {
            case OPEN:
                _open_state.setText("Öppet");
                _open_state.setTextColor(getResources().getColor(R.color.bbutton_success));
                _open_value.setText("(" + open_state.getTime() + ")");
                break;
            case CLOSED_FOR_TODAY:
                _open_state.setText("Stängt");
                _open_state.setTextColor(getResources().getColor(R.color.bbutton_danger));
                _open_value.setText("(" + open_state.getTime() + ")");
                break;
            case CLOSED:
                _open_state.setText("Stängt");
                _open_state.setTextColor(getResources().getColor(R.color.bbutton_danger));
                _open_value.setText("");
                break;
            case OPEN_SOON:
                _open_state.setText("Öppnar snart");
                _open_state.setTextColor(getResources().getColor(R.color.bbutton_warning));
                _open_value.setText("(" + open_state.getTime() + ")");
                break;
            case CLOSING_SOON:
                _open_state.setText("Stänger snart");
                _open_state.setTextColor(getResources().getColor(R.color.bbutton_warning));
                _open_value.setText("(" + open_state.getTime() + ")");
                break;
        }


        ImageView logo = (ImageView) view.findViewById(R.id.activity_restaurant__image);
        Ion.with(logo)
                .load("https://static.foodapp.example/public/common/www-public/store/" + mRestaurant.getImage());


        // All four arrays must be present, because Gson's get returns null for a missing key and
        // the call on that null throws.
        JsonArray categories = data.get("categories").getAsJsonArray();
        JsonArray sections = data.get("sections").getAsJsonArray();
        JsonArray links = data.get("product_links").getAsJsonArray();
        JsonArray products = data.get("products").getAsJsonArray();

        // Items follow JSON array order: each category adds its header, then each section
        // belonging to it, directly followed by the products its links name, in link order. A
        // product named by several links is added once per link, as a new Product each time.
        for(int i = 0; i < categories.size(); i++) {
            Category category = new Category(categories.get(i).getAsJsonObject());
            mMenuAdapter.addSection(category);

            for(int j = 0; j < sections.size(); j++) {
                Section section = new Section(sections.get(j).getAsJsonObject(), category.isWeekmenu());
                if(section.belongToCategory(category.getId())) {
                    category.addMenuItem(section);

                    for(int k = 0; k < links.size(); k++) {
                        JsonObject obj = links.get(k).getAsJsonObject();
                        // Section ids from the links are compared without regard to case.
                        if(obj.get("section_id").getAsString().equalsIgnoreCase(section.getId())) {

                            for(int l = 0; l < products.size(); l++) {
                                Product product = new Product(products.get(l).getAsJsonObject());

                                // In a week-menu category, products of a section whose day is not
                                // today are shown but marked not buyable; the check uses the
                                // current time for each product.
                                if(category.isWeekmenu() && !section.isDay(new Date())) {
                                    product.setBuyable(false);
                                }

                                // Product ids are also compared without regard to case;
                                // non-matching products are built and dropped.
                                if(product.getId().equalsIgnoreCase(obj.get("product_id").getAsString()))
                                    category.addMenuItem(product);

                            }
                        }
                    }
                }
            }
        }

        // One refresh after the whole join, instead of one per added item.
        mMenuAdapter.notifyDataSetChanged();


        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

                Product product = (Product) mMenuAdapter.getChild(groupPosition, childPosition);

                // If there is no cart, nothing is added, but both broadcasts still go out, so the
                // animation and refresh still run.
                ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(view.getContext());
                if(cart != null)
                    cart.addProduct(product, 1);


                final Intent cart_item_intent = new Intent(ShoppingCart.ACTION_CART_ADD);
                getActivity().sendBroadcast(cart_item_intent);

                final Intent send_intent = new Intent(ShoppingCart.ACTION_CART_UPDATE);
                getActivity().sendBroadcast(send_intent);

                // True marks the click as handled.
                return true;
            }
        });

        IconicsImageView delivery_settings = (IconicsImageView) view.findViewById(R.id.activity_restaurant__delivery_setting);
        delivery_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeliveryTypeDialog dialog = new DeliveryTypeDialog();
                // Hosted by the child fragment manager under the tag "delivery".
                dialog.show(getChildFragmentManager(), "delivery");
            }
        });

        Log.e("TAG", "onViewCreated");
    }
}
