/*
 * Feeds the navigation drawer's RecyclerView with label rows and item rows, chosen by
 * MenuItem.isLabel. Only item rows get a click listener and the selector background. Selection is
 * kept as both a position and the view currently highlighted. A click updates both and reports the
 * position to the callbacks. selectPosition sets the position from code and rebinds that row so
 * onBindViewHolder moves the highlight. setList must be called before the list is shown, since
 * getItemCount reads items directly.
 */
package se.melnelio.mobile.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.navigation.NavigationAdapterCallbacks;
import se.melnelio.mobile.objects.MenuItem;
import se.melnelio.mobile.objects.MenuItemViewHolder;
import se.melnelio.mobile.objects.MenuLabelViewHolder;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_LABEL = 1;
    private static final int TYPE_ITEM = 2;
    private List<MenuItem> items;
    /**
     * Starts at 0, so the row at position 0 is highlighted when first bound unless selectPosition
     * is called earlier.
     */
    private int mSelectedPosition;
    /**
     * The view currently drawn as selected. It is cleared whenever another row takes the
     * selection.
     */
    private View mSelectedView;
    private NavigationAdapterCallbacks mNavigationDrawerCallbacks;

    @Override
    public int getItemCount() {
        return items.size();
    }
    public void setList(List<MenuItem> items) {
        // Stores the list reference without calling notify, so the caller must refresh the adapter
        // after a change.
        this.items = items;
    }

    public List<MenuItem> getItems() {
        return items;
    }
    public void setNavigationDrawerCallbacks(NavigationAdapterCallbacks navigationDrawerCallbacks) {
        mNavigationDrawerCallbacks = navigationDrawerCallbacks;
    }


    @Override
    public int getItemViewType(int position) {
        MenuItem item = items.get(position);
        return item.isLabel() ? TYPE_LABEL : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_LABEL:
                View vv = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_menu_label, parent, false);
                viewHolder = new MenuLabelViewHolder(vv);
                break;
            case TYPE_ITEM:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_menu_item, parent, false);
                final MenuItemViewHolder itemViewHolder = new MenuItemViewHolder(v);
                viewHolder = itemViewHolder;
                viewHolder.itemView.setClickable(true);
                // Only item rows react to clicks; label rows are plain.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The old highlight is cleared first so at most one row looks selected.
                        if (mSelectedView != null) {
                            mSelectedView.setSelected(false);
                        }
                        // The position is read at click time, so it follows rows that have moved
                        // since the holder was created.
                        mSelectedPosition = itemViewHolder.getAdapterPosition();
                        v.setSelected(true);
                        mSelectedView = v;

                        if (mNavigationDrawerCallbacks != null) {
                            mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(itemViewHolder.getAdapterPosition());
                        }
                    }
                });
                // The selector background is what makes setSelected visible.
                viewHolder.itemView.setBackgroundResource(R.drawable.row_selector);
                break;
        }
        return viewHolder;
    }

    public void selectPosition(int position) {
        mSelectedPosition = position;
        // With selection at 2, selectPosition(5) rebinds row 5. onBindViewHolder sees the match,
        // clears the old view and highlights row 5.
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Both holder types draw from the same MenuItem, chosen by position.
        MenuItem item = items.get(position);
        if (viewHolder instanceof MenuItemViewHolder) {
            MenuItemViewHolder holder = (MenuItemViewHolder) viewHolder;
            holder.drawMenuItem(item);
        } else if (viewHolder instanceof MenuLabelViewHolder) {
            MenuLabelViewHolder holder = (MenuLabelViewHolder) viewHolder;
            holder.drawMenuItem(item);
        }

        // Views are recycled, so every row is bound unselected, the row being bound at the
        // selected position becomes the selected view, and the old selected view is cleared.
        viewHolder.itemView.setSelected(false);
        if (mSelectedPosition == position) {
            if (mSelectedView != null) {
                mSelectedView.setSelected(false);
            }
            mSelectedPosition = position;
            mSelectedView = viewHolder.itemView;
            mSelectedView.setSelected(true);

        }
    }
}
