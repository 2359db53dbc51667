/*
 * Holds the text views of one receipt row and fills them from a Receipt: the restaurant name, the
 * delivered time formatted by TextUtil.parseDate, and the total sum formatted by
 * TextUtil.parsePrice with " kr" appended.
 */
package se.melnelio.mobile.objects;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import se.melnelio.mobile.R;
import se.melnelio.mobile.tools.TextUtil;

public class ReceiptViewHolder extends RecyclerView.ViewHolder {

    public TextView restaurant;
    private TextView time;
    private TextView price;
    public ImageView logo;

    public ReceiptViewHolder(View itemView) {
        super(itemView);
        restaurant = (TextView) itemView.findViewById(R.id.row_receipt__restaurant);
        time = (TextView) itemView.findViewById(R.id.row_receipt__time);
        price = (TextView) itemView.findViewById(R.id.row_receipt__price);
    }

    public void drawItem(Receipt item) {
        this.restaurant.setText(item.getRestaurantName());
        // A missing delivery time arrives here as -1 and is passed to parseDate unchanged.
        this.time.setText(TextUtil.parseDate(item.getDeliveredTimestamp(), true));
        this.price.setText(TextUtil.parsePrice(item.getTotalSum()) + " kr");
    }
}
