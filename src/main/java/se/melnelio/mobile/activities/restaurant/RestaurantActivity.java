/*
 * Shows a restaurant's menu, loaded from the server for the restaurant passed in the intent.
 * onCreate sets up the transparent toolbar and sends a page-view event. Each onResume calls
 * showMenu(true), which starts loadMenu while no menu data is held, or otherwise commits the menu
 * fragment once per instance. loadMenu shows a blocking progress dialog, and its callback stores
 * the payload and shows the menu, or shows an error dialog, or reports a missing restaurant and
 * offers to close. onDestroy dismisses the dialog and drops the data, and loadMenu's callback
 * treats a null dialog as a sign to do nothing.
 */
package se.melnelio.mobile.activities.restaurant;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.joshdholtz.sentry.Sentry;
import com.koushikdutta.async.future.FutureCallback;

import java.util.HashMap;

import org.json.JSONObject;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.GenericActivity;
import se.melnelio.mobile.adapters.RestaurantsAdapter;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.fragments.restaurant.RestaurantMenuFragment;
import se.melnelio.mobile.objects.Restaurant;
import se.melnelio.mobile.tools.MelnelioTracker;

public class RestaurantActivity extends GenericActivity {

    private static final String TAG = "RestaurantActivity";

    /**
     * Key of the Serializable Restaurant that launch puts and onCreate reads.
     */
    public static String EXTRA_RESTAURANT = "restaurant";
    public static String EXTRA_RESTAURANT_DATA = "restaurant_data";


    private Toolbar mToolbar;
    private Button menuBack;

    /**
     * restaurant comes from the intent. restaurant_data is the payload of a successful load, and
     * null means not loaded yet, which makes showMenu start a load.
     */
    private Restaurant restaurant;
    private JsonObject restaurant_data;

    /**
     * A dialog that is showing means a load is in progress. onDestroy nulls it, and the load
     * callback checks for that.
     */
    private ProgressDialog progress;
    /**
     * Set once the menu fragment is committed, so later resumes do not replace it again.
     */
    private boolean menuVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_restaurant);

        mToolbar = findViewById(R.id.activity_restaurant__toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(null);
        // Passing true keeps the toolbar visible and makes its background fully transparent.
        makeToolbarTransparent(true);

        Intent intent = getIntent();
        restaurant = (Restaurant) intent.getSerializableExtra(EXTRA_RESTAURANT);

        // If building the properties throws, the error is printed and the event is still sent with
        // whatever was added.
        final JSONObject props = new JSONObject();
        try {
            props.put("Resturant Name", restaurant.getName());
            props.put("Restaurant City", restaurant.getCity());
        } catch( Exception e) {
            e.printStackTrace();
        }
        MelnelioTracker.track(getApplicationContext(), "Restaurant Page", props);

    }

    /**
     * The dialog is dismissed first in the callback, so it closes on every outcome. While it
     * shows, a load is running and no second one starts.
     */
    private void loadMenu() {
        // A second call while the dialog is up returns at once, so showMenu from overlapping
        // resumes starts at most one request.
        if (progress != null && progress.isShowing()) return;
        progress = ProgressDialog.show(this, "Hämtar menyn", "Vänligen vänta...", true);

        DataSource.loadRestaurant(this, restaurant.getId(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // onDestroy has dismissed the dialog and cleared it, e.g. on a rotation: this
                // instance is gone and the new one loads for itself.
                if (progress == null) return;
                progress.dismiss();

                if (e != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RestaurantActivity.this);
                    builder.setMessage("Kunde inte restaurangens meny, kontrollera Internet och försök igen.")
                            .setTitle("Fel vid laddning");

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Log.e("TAG", result.toString());
                    // A successful body has the form {"code":200,"payload":{...}}. Any other code
                    // is treated as a restaurant that no longer exists: a fatal event with the id
                    // and name is sent, then a dialog whose OK button finishes the activity.
                    if(result.get("code").getAsInt() != 200) {
                        Sentry.SentryEventBuilder builder = new Sentry.SentryEventBuilder();
                        builder.setMessage("Restaurant missing");
                        builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                        builder.setExtra(new HashMap<String, String>() {{
                            put("Restaurant ID", restaurant.getId());
                            put("Restaurant Name", restaurant.getName());
                        }});
                        Sentry.captureEvent(builder);

                        AlertDialog.Builder missingBuilder = new AlertDialog.Builder(RestaurantActivity.this);
                        missingBuilder.setMessage("Restaurangen finns inte tillgänglig längre")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });

                        missingBuilder.create().show();

                    } else {
                        // The payload is stored before showMenu, because showMenu only commits the
                        // fragment once restaurant_data is non-null.
                        restaurant_data = result.get("payload").getAsJsonObject();
                        ShoppingCartFactory.setCurrentRestaurant(restaurant);
                        showMenu(true);
                    }
                }
            }
        });
    }

    /**
     * Dismissing prevents the dialog from outliving its window. Nulling it tells the pending load
     * callback to stop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progress != null) progress.dismiss();
        progress = null;
        restaurant_data = null;
    }

    /**
     * Every resume re-checks the menu. If the first load failed, returning to the screen tries
     * again. Once the fragment is committed, further resumes only log.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showMenu(true);
    }

    /**
     * With show true: no data leads to a load, data with no fragment leads to a commit, and an
     * existing fragment leads to nothing. show false only clears the flag and removes no fragment,
     * so the next show commits a replacement.
     */
    private void showMenu(boolean show) {

        Log.v(TAG, "ShowMenu:" + show);
        // Skips the commit when the user left while the load was running.
        if(isFinishing()) {
            Log.v(TAG, "isFinishing, do not commit menu");
            return;
        }

        if (show) {
            if (restaurant_data == null) {
                loadMenu();
            } else {
                if(menuVisible) {
                    Log.v(TAG, "ShowMenu: already visible");
                } else {
                    Log.v(TAG, "Showing menu");
                    menuVisible = true;
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Fragment fragment = RestaurantMenuFragment.getInstance(restaurant, restaurant_data);
                    ft.replace(R.id.activity_restaurant__container, fragment);
                    // This can be reached from an asynchronous callback after state has been
                    // saved. commitAllowingStateLoss commits there without throwing, at the cost
                    // of the change not being part of the saved state.
                    ft.commitAllowingStateLoss();
                }
            }
        } else {
            if(menuVisible) {
                menuVisible = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu display.
        getMenuInflater().inflate(R.menu.menu_restaurant, menu);
        return true;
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

    /**
     * Pairs the holder's image and name views with transition names from string resources. The
     * scene transition matches views in the started layout that use the same names.
     */
    public static void launch(Restaurant restaurant, AppCompatActivity activity, RestaurantsAdapter.ViewHolder holder) {
        String transitionImage = activity.getString(R.string.transition__restaurant_image);
        String transitionName = activity.getString(R.string.transition__restaurant_name);

        Pair<View, String> image_transition = new Pair<>(holder.image, transitionImage);
        Pair<View, String> name_transition = new Pair<>(holder.name, transitionName);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, image_transition, name_transition);
        Intent intent = new Intent(activity, RestaurantActivity.class);
        intent.putExtra(RestaurantActivity.EXTRA_RESTAURANT, restaurant);
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

    /**
     * The parameter only sets visibility: true gives visible, false gives gone. In both cases the
     * background's alpha is set to 0, and the background must not be null.
     */
    public void makeToolbarTransparent(boolean transparent) {
        mToolbar.setVisibility(transparent ? View.VISIBLE : View.GONE);
        Drawable drawable = mToolbar.getBackground();
        drawable.setAlpha(0);
    }

}
