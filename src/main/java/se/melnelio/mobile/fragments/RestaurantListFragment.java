/*
 * Shows the current city's restaurants in a pull-to-refresh list, fetched through
 * DataSource.loadRestaurants and sorted open-first, then by name. onAttach creates the adapter and
 * takes the host activity as the view-change listener; onViewCreated binds the adapter, wires the
 * gestures and starts the first load. onStart asks for one location fix when fine location
 * permission is granted and hands it to the adapter; onStop stops location updates. The refresh
 * item and the swipe gesture both re-run loadData. A failed load shows a RetryFragment in a
 * container that the next load hides again, and the map button asks the host to switch to the map
 * view.
 */
package se.melnelio.mobile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;

import java.util.Comparator;

import org.json.JSONObject;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.OnRestaurantListingViewChangedListener;
import se.melnelio.mobile.activities.SplashActivity;
import se.melnelio.mobile.activities.restaurant.RestaurantActivity;
import se.melnelio.mobile.adapters.RestaurantsAdapter;
import se.melnelio.mobile.factories.CityFactory;
import se.melnelio.mobile.fragments.splash.RetryFragment;
import se.melnelio.mobile.objects.Restaurant;
import se.melnelio.mobile.tools.MelnelioTracker;

public class RestaurantListFragment extends ListFragment {
    /**
     * Created in onAttach, so it exists before onViewCreated binds it to the list and before any
     * load callback fills it.
     */
    private RestaurantsAdapter mAdapter;
    private OnRestaurantListingViewChangedListener mListener;
    /**
     * Null until onViewCreated assigns it, which is why loadData and its callback check it before
     * use.
     */
    private SwipeRefreshLayout mSwipe;

    public RestaurantListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A failure in put or in the city lookup is only printed, and the event is still tracked
        // with whatever properties were set before it.
        JSONObject props = new JSONObject();
        try {
            props.put("List Type", "List");
            props.put("Restaurant City", CityFactory.getCity(getActivity()).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        MelnelioTracker.track(getActivity(), "Restaurant List Page", props);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mAdapter = new RestaurantsAdapter(activity, 0);
        try {
            // The host activity must implement the listener interface. Otherwise attaching fails
            // with a ClassCastException that names the activity.
            mListener = (OnRestaurantListingViewChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // A manual refresh re-runs the same load as the swipe gesture, including the
                // spinner and hiding the retry container.
                loadData(getActivity());
                break;
            case R.id.action_change_city:
                // The current activity is finished before SplashActivity starts with
                // EXTRA_CHANGE_CITY, so going back from the city picker does not return to this
                // list.
                getActivity().finish();

                Intent intent = new Intent(getActivity(), SplashActivity.class);
                intent.putExtra(SplashActivity.EXTRA_CHANGE_CITY, true);
                startActivity(intent);
                break;
            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();


        // The permission is checked at runtime on every start. Without it no fix is requested, and
        // the adapter keeps whatever location it already had.
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        if( permissionCheck == PackageManager.PERMISSION_GRANTED){
            // oneFix delivers a single location and then stops. onStop still calls stop in case
            // the fix has not arrived yet.
            SmartLocation.with(getActivity()).location()
                    .oneFix()
                    .start(new OnLocationUpdatedListener() {
                        @Override
                        public void onLocationUpdated(Location location) {
                            mAdapter.setLocation(location);
                        }
                    });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart asks again.
        SmartLocation.with(getActivity()).location().stop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_restaurants, menu);

        menu.findItem(R.id.action_change_city).setIcon(new IconicsDrawable(getActivity(), FontAwesome.Icon.faw_home).actionBar().color(Color.WHITE));
        menu.findItem(R.id.action_refresh).setIcon(new IconicsDrawable(getActivity(), FontAwesome.Icon.faw_refresh).actionBar().color(Color.WHITE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurants, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds the adapter that onAttach created, so rows added later by loadData appear in this
        // list.
        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Restaurant restaurant = mAdapter.getItem(position);


                // The tapped row's tag must be a RestaurantsAdapter.ViewHolder and the host an
                // AppCompatActivity, or these casts throw; both are passed to
                // RestaurantActivity.launch with the restaurant.
                RestaurantActivity.launch(restaurant, (AppCompatActivity) getActivity(),  (RestaurantsAdapter.ViewHolder) view.getTag());
            }
        });

        // mSwipe is assigned before the first loadData call below, so the initial load also shows
        // the spinner.
        mSwipe = (SwipeRefreshLayout) view.findViewById(R.id.activity_restaurants__swipe_refresh_layout);
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(getActivity());
            }
        });

        Button map = (Button) view.findViewById(R.id.activity_restaurants__map_button);
        map.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mListener.onRestaurantListingViewChanged(true);
            }
        });

        // The first load runs as soon as the view exists; the city slug is read through the view's
        // context.
        loadData(view.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again on each resume, so it follows the city chosen at that moment.
        getActivity().setTitle(CityFactory.getCity(getActivity()).getName());
    }

    /**
     * Fetches the city's restaurants and, on a 200 response, replaces the adapter's contents with
     * them sorted. The slug comes from the given context, while the request itself is made with
     * the fragment's activity.
     */
    public void loadData(Context context) {
        if (mSwipe != null) {
            // setRefreshing is posted to the layout's message queue rather than called directly,
            // so it runs after the current call returns on the UI thread.
            mSwipe.post(new Runnable() {
                @Override
                public void run() {
                    mSwipe.setRefreshing(true);
                }
            });
        }

        // Hides the retry area left by an earlier failure while the new request is in flight.
        if (getView() != null) {
            getView().findViewById(R.id.activity_restaurants__retry_container).setVisibility(View.GONE);
        }

        DataSource.loadRestaurants(getActivity(), CityFactory.getCity(context).getSlug(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The spinner stops on every completion, whether the request failed, returned a
                // non-200 code or succeeded.
                if (mSwipe != null) {
                    mSwipe.setRefreshing(false);
                }

                if (e != null) {
                    Log.e("TAG", e.toString());

                    // The callback can arrive after the fragment is detached; then there is no
                    // view or child fragment manager, so the retry UI is shown only while added.
                    if (isAdded()) {
                        getView().findViewById(R.id.activity_restaurants__retry_container).setVisibility(View.VISIBLE);

                        FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        Fragment retryFragment = new RetryFragment();
                        // Replacing under a fixed tag keeps a single RetryFragment in the
                        // container across repeated failures instead of stacking them.
                        ft.replace(R.id.activity_restaurants__retry_container, retryFragment, "retry_fragment");

                        // The callback can arrive after the state is saved, where a plain commit
                        // throws.
                        ft.commitAllowingStateLoss();
                    }
                } else {
                    Log.e("TAG", result.toString());

                    // Only code 200 changes the list. Any other code leaves the previous rows in
                    // place, with the spinner already stopped.
                    if (result.get("code").getAsInt() == 200) {
                        JsonArray restaurants = result.get("payload").getAsJsonObject().get("stores").getAsJsonArray();
                        // Clearing first makes a reload replace the rows instead of appending a
                        // second copy.
                        mAdapter.clear();
                        for (int i = 0; i < restaurants.size(); i++) {
                            JsonObject obj = restaurants.get(i).getAsJsonObject();

                            mAdapter.add(new Restaurant(obj));
                        }

                        mAdapter.sort(new Comparator<Restaurant>() {
                            public int compare(Restaurant lhs, Restaurant rhs) {
                                // Open restaurants sort before closed ones, and names order
                                // restaurants with the same open state. For open "Cafe", closed
                                // "Alpha" and open "Bar", the result is Bar, Cafe, Alpha.
                                return (lhs.isOpen() == rhs.isOpen()) ? lhs.getName().compareTo(rhs.getName()) : (lhs.isOpen() ? -1 : 1);
                            }
                        });

                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

}
