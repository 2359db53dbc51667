/*
 * Shows the current city's restaurants as markers on a Google map, with the same menu and page
 * tracking as the list view. onStart requests the map asynchronously. The ready callback centres
 * the camera on the city, enables the my-location and indoor layers, installs an info-window click
 * handler, stores the map and then loads. loadData replaces every marker with fresh data from
 * DataSource.loadRestaurants and records each marker's Restaurant in allMarkersMap. The click
 * handler reads that map to open RestaurantActivity, and the refresh item reloads only once the
 * map is stored.
 */
package se.melnelio.mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.OnRestaurantListingViewChangedListener;
import se.melnelio.mobile.activities.SplashActivity;
import se.melnelio.mobile.activities.restaurant.RestaurantActivity;
import se.melnelio.mobile.adapters.RestaurantsAdapter;
import se.melnelio.mobile.factories.CityFactory;
import se.melnelio.mobile.objects.City;
import se.melnelio.mobile.objects.Restaurant;
import se.melnelio.mobile.tools.MelnelioTracker;

public class RestaurantMapFragment extends SupportMapFragment {
    private RestaurantsAdapter mAdapter;
    private OnRestaurantListingViewChangedListener mListener;
    /**
     * Null until onMapReady assigns it. The load callback dereferences it, so loadData is only
     * called after that assignment.
     */
    private GoogleMap mGoogleMap;
    /**
     * Links each marker on the map to its restaurant. It is cleared together with the map on every
     * successful load, so it only holds the markers currently shown.
     */
    private Map<Marker, Restaurant> allMarkersMap = new HashMap<>();

    public RestaurantMapFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        JSONObject props = new JSONObject();
        try {
            props.put("List Type", "Map");
            props.put("Restaurant City", CityFactory.getCity(getActivity()).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tracked under the same event name as the list page; only the "List Type" value of "Map"
        // tells the two apart.
        MelnelioTracker.track(getActivity(), "Restaurant List Page", props);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mAdapter = new RestaurantsAdapter(activity, 0);
        try {
            mListener = (OnRestaurantListingViewChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_restaurants, menu);

        menu.findItem(R.id.action_change_city).setIcon(new IconicsDrawable(getActivity(), FontAwesome.Icon.faw_home).actionBar().color(Color.WHITE));
        menu.findItem(R.id.action_refresh).setIcon(new IconicsDrawable(getActivity(), FontAwesome.Icon.faw_refresh).actionBar().color(Color.WHITE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Before onMapReady there is no map to add markers to; onMapReady loads then.
                if (mGoogleMap != null) {
                    loadData();
                }
                break;
            case R.id.action_change_city:
                // As in the list view, finishing first keeps back navigation from the city picker
                // from returning to this map.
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
    public void onResume() {
        super.onResume();

        getActivity().setTitle(CityFactory.getCity(getActivity()).getName());
    }

    /**
     * Puts one marker per restaurant on mGoogleMap, in place of the ones there, which onMapReady
     * assigns before its first call here.
     */
    private void loadData() {
        City city = CityFactory.getCity(getActivity());

        DataSource.loadRestaurants(getActivity(), city.getSlug(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A failed request is only logged. Markers from the previous load stay on the map.
                if (e != null) {
                    Log.e("TAG", e.toString());
                } else {
                    Log.e("TAG", result.toString());

                    // Any code other than 200 leaves the existing markers and allMarkersMap
                    // unchanged.
                    if (result.get("code").getAsInt() == 200) {
                        JsonArray restaurants = result.get("payload").getAsJsonObject().get("stores").getAsJsonArray();
                        // A reload replaces the markers instead of adding a second set.
                        mGoogleMap.clear();
                        allMarkersMap.clear();

                        for (int i = 0; i < restaurants.size(); i++) {
                            JsonObject obj = restaurants.get(i).getAsJsonObject();
                            Restaurant restaurant = new Restaurant(obj);

                            // Each marker sits at the restaurant's LatLng and carries its name as
                            // title, which shows in the info window whose click is handled in
                            // onStart.
                            Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                                    .position(restaurant.getLatLng())
                                    .title(restaurant.getName())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker__restaurant)));

                            // The key is the Marker returned by addMarker, the same object the
                            // info-window listener receives when that marker's window is tapped.
                            allMarkersMap.put(marker, restaurant);
                        }

                    }
                }
            }
        });
    }



    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so each return to this fragment repeats the camera move and
        // listener setup and reloads the markers.
        getMapAsync(new OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap googleMap) {
                City city = CityFactory.getCity(getActivity());
                // Centres on the city's coordinates at zoom level 10 before any markers exist.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(city.getLatLng(), 10));

                Log.e("TAG", "Map ready");

                // The map's my-location layer requires a granted location permission at this
                // point.
                googleMap.setMyLocationEnabled(true);

                //Enable indoor maps
                googleMap.setIndoorEnabled(true);

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Yields null for a marker that is not in the map; that case only logs and
                        // opens nothing.
                        Restaurant restaurant = allMarkersMap.get(marker);

                        if (restaurant != null) {
                            Log.e("TAG", "Restaurant:" + restaurant.getName());
                            Intent intent = new Intent(getActivity(), RestaurantActivity.class);
                            // The whole Restaurant is passed as an intent extra for
                            // RestaurantActivity to read under EXTRA_RESTAURANT.
                            intent.putExtra(RestaurantActivity.EXTRA_RESTAURANT, restaurant);
                            startActivity(intent);
                        } else {
                            Log.e("TAG", "Restaurant not found");
                        }
                    }
                });

                // Stored after the listener is installed and just before loadData, whose callback
                // draws on this map.
                mGoogleMap = googleMap;

                loadData();
            }
        });
    }
}
