/*
 * Lets the user choose how to pay for the current restaurant's cart, either through an online
 * processor or in the store, and marks the option the cart already uses. Tapping an option row
 * looks up the cart, asks it to switch processor and closes the dialog. A tap does nothing when no
 * cart exists. The dialog sits in the shared frame layout and does not close on back presses or
 * outside taps.
 */
package se.melnelio.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mikepenz.iconics.view.IconicsTextView;

import se.melnelio.mobile.R;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.PaymentCredential;
import se.melnelio.mobile.objects.ShoppingCart;

public class PaymentProcessorDialog extends DialogFragment {
	private View getContentView(final Context context) {
		View view = View.inflate(context, R.layout.view_payment_processor, null);

		RelativeLayout klarna = (RelativeLayout) view.findViewById(R.id.view_payment_processor__klarna_container);
		klarna.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The cart is fetched at tap time, so the choice applies to whichever cart is
				// current then.
				ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(context);
				if (cart != null) {
					// setPaymentProcessor reports whether the switch succeeded. If it is refused,
					// the dialog stays open and a toast says the option is not activated.
					if (cart.setPaymentProcessor(view.getContext(), PaymentCredential.PAYMENT_PROCESSOR.KLARNA)) {
						dismissAllowingStateLoss();
					} else {
						Toast.makeText(view.getContext(), "Du har inte aktiverat Klarna.", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		RelativeLayout inStore = (RelativeLayout) view.findViewById(R.id.view_payment_processor__instore_container);
		inStore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(context);
				if (cart != null) {
					// The result is ignored for the in-store option; the dialog closes after the
					// call either way.
					cart.setPaymentProcessor(view.getContext(), PaymentCredential.PAYMENT_PROCESSOR.IN_STORE);
					dismissAllowingStateLoss();
				}
			}
		});

		IconicsTextView klarna_checked = (IconicsTextView) view.findViewById(R.id.view_payment_processor__klarna_icon);
		IconicsTextView instore_checked = (IconicsTextView) view.findViewById(R.id.view_payment_processor__instore_icon);

		ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(context);

		// INVISIBLE rather than GONE keeps the icon's space, so the option rows don't shift
		// between the checked and unchecked states.
		// Without a cart neither option is marked.
		if (cart != null) {
			// Compares against the cart's current processor, so at most one of the two icons
			// shows. If the processor matches neither option, both icons stay hidden.
			klarna_checked.setVisibility(cart.getPaymentProcessor() == PaymentCredential.PAYMENT_PROCESSOR.KLARNA ? View.VISIBLE : View.INVISIBLE);
			instore_checked.setVisibility(cart.getPaymentProcessor() == PaymentCredential.PAYMENT_PROCESSOR.IN_STORE ? View.VISIBLE : View.INVISIBLE);
		}
		return view;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context mContext = getActivity();

		View wrapper = View.inflate(mContext, R.layout.product_dialog, null);
		LinearLayout container = (LinearLayout) wrapper.findViewById(R.id.fragment_dialog__content);
		container.addView(getContentView(mContext));

		Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(wrapper);

		return dialog;
	}
}
