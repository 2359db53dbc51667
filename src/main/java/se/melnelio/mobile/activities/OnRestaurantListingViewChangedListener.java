package se.melnelio.mobile.activities;

/**
 * Implemented by the activity that hosts the restaurant list and map. true shows the map, false
 * the list.
 */
public interface OnRestaurantListingViewChangedListener {
    void onRestaurantListingViewChanged(boolean map);
}
