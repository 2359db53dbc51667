/*
 * Lets an adapter report the selected drawer row by its position.
 */
package se.melnelio.mobile.activities.navigation;

public interface NavigationAdapterCallbacks {
	public void onNavigationDrawerItemSelected(int position);
}
