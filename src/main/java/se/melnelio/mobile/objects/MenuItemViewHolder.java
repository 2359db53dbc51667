/*
 * RecyclerView row holder that looks up the title and icon views once and fills them from a
 * MenuItem on each bind.
 */
package se.melnelio.mobile.objects;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageView;

import se.melnelio.mobile.R;

public class MenuItemViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private IconicsImageView icon;

    public MenuItemViewHolder(View rowView) {
        super(rowView);

        title = (TextView) rowView.findViewById(R.id.row_menu_item__title);
        icon = (IconicsImageView) rowView.findViewById(R.id.row_menu_item__icon);
    }

    /**
     * Expects a non-null item; both views are overwritten on each bind.
     */
    public void drawMenuItem(MenuItem item) {
        this.title.setText(item.getTitle());
        this.icon.setIcon(item.getIcon());
    }
}
