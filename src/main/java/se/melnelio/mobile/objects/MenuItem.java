/*
 * Navigation drawer entry: either a button with a title, a FontAwesome icon and a navigation
 * button value, or a text label built by the second constructor.
 */
package se.melnelio.mobile.objects;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import se.melnelio.mobile.activities.navigation.NavigationDrawerCallbacks;

public class MenuItem {

    private String title;
    private FontAwesome.Icon icon;
    private boolean label;
    private NavigationDrawerCallbacks.BUTTON button;

    public MenuItem(String title, FontAwesome.Icon icon, NavigationDrawerCallbacks.BUTTON button) {
        this.title = title;
        this.icon = icon;
        this.label = false;
        this.button = button;
    }

    /**
     * Leaves the icon and button null, so getButton returns null for entries built here whatever
     * the label flag.
     */
    public MenuItem(String title, boolean label) {
        this.title = title;
        this.icon = null;
        this.label = label;
    }

    public NavigationDrawerCallbacks.BUTTON getButton() {
        return button;
    }

    public boolean isLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public FontAwesome.Icon getIcon() {
        return icon;
    }
}
