/*
 * Fills one transaction row. The UTC timestamp from Transaction.getDate is parsed and shown to the
 * minute in the device's time zone, and the amount is formatted by TextUtil.parsePriceWithDecimals
 * with " kr" appended.
 */
package se.melnelio.mobile.objects;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import se.melnelio.mobile.R;
import se.melnelio.mobile.tools.TextUtil;

public class TransactionViewHolder extends RecyclerView.ViewHolder {

    private TextView date;
    private TextView amount;

    /**
     * Static, so every holder shares these two formatters; they are created on the first drawItem
     * and reused by later rows.
     */
    private static SimpleDateFormat from;
    private static SimpleDateFormat to;

    public TransactionViewHolder(View itemView) {
        super(itemView);
        date = (TextView) itemView.findViewById(R.id.row_transaction__date);
        amount = (TextView) itemView.findViewById(R.id.row_transaction__amount);
    }

    public void drawItem(Transaction item) {

        if (from == null) {
            from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            // The trailing Z marks the time as UTC; "to" shows it in the device's time zone.
            from.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        if (to == null) {
            to = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        }

        try {
            // A missing date arrives as "". Like any other text that does not match the pattern,
            // it ends in the catch, which shows a fixed fallback text.
            Date _date = from.parse(item.getDate());

            this.date.setText(to.format(_date));
        } catch (Exception e) {
            this.date.setText("Ogiltigt datum");
            e.printStackTrace();
        }
        this.amount.setText(TextUtil.parsePriceWithDecimals(item.getAmount()) + " kr");
    }

}
