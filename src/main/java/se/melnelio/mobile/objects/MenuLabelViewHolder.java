/*
 * RecyclerView row holder for label entries: finds the title view once and on each bind shows only
 * the MenuItem's title, ignoring icon and button.
 */
package se.melnelio.mobile.objects;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import se.melnelio.mobile.R;

public class MenuLabelViewHolder extends RecyclerView.ViewHolder {

    private TextView title;

    public MenuLabelViewHolder(View rowView) {
        super(rowView);

        title = (TextView) rowView.findViewById(R.id.row_menu_label__title);
    }

    public void drawMenuItem(MenuItem item) {
        this.title.setText(item.getTitle());
    }
}
