package se.melnelio.mobile.activities.navigation;

public interface NavigationDrawerCallbacks {

	/**
	 * Drawer entries, passed instead of raw positions.
	 */
	public enum BUTTON {
		LOGIN, RESTAURANTS, RECEIPTS, ACCOUNT, SETTINGS, HELP, ABOUT, ORDER, VOUCHERS
	}

	/**
	 * Called when an item in the navigation drawer is selected.
	 */
	void onNavigationDrawerItemSelected(BUTTON button);
}
