/*
 * Holds one voucher row's views and fills them from a Voucher's name and card tag; a missing field
 * shows as empty text.
 */
package se.melnelio.mobile.objects;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import se.melnelio.mobile.R;

public class VoucherViewHolder extends RecyclerView.ViewHolder {

    private TextView name;
    private TextView card;
    public ImageView logo;

    public VoucherViewHolder(View itemView) {
        super(itemView);
        name = (TextView) itemView.findViewById(R.id.row_voucher__name);
        card = (TextView) itemView.findViewById(R.id.row_voucher__card);
    }

    public void drawItem(Voucher item) {
        this.name.setText(item.getName());
        this.card.setText(item.getCardNumber());
    }

}
