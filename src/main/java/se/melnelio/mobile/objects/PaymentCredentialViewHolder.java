/*
 * RecyclerView row holder that shows a PaymentCredential's display name, description and a
 * FontAwesome icon chosen from its processor.
 */
package se.melnelio.mobile.objects;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsTextView;

import se.melnelio.mobile.R;

public class PaymentCredentialViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView sub_title;
    private IconicsTextView logo;

    public PaymentCredentialViewHolder(View rowView) {
        super(rowView);

        title = (TextView) rowView.findViewById(R.id.row_payment_credential__title);
        sub_title = (TextView) rowView.findViewById(R.id.row_payment_credential__sub_title);
        logo = (IconicsTextView) rowView.findViewById(R.id.row_payment_credential__icon);
    }

    public void drawMenuItem(PaymentCredential item) {
        // getProcessor runs three times per bind, so a missing processor is reported to Sentry
        // once per call.
        title.setText(item.getHumanName());
        sub_title.setText(item.getHumanDescription());

        // Starts empty so SEQR and UNKNOWN get no icon and a reused row drops its previous icon;
        // the braces are Iconics markup rendered as a glyph.
        String text = "";
        switch (item.getProcessor()) {
            case KLARNA:
                text = "{faw-credit-card}";
                break;
            case IN_STORE:
                text = "{faw-money}";
                break;
        }
        logo.setText(text);
    }
}
