/*
 * Lets the user enter a discount code for the current restaurant's cart and check it with the
 * server. getContentView looks up the cart first and returns null when there is none. Pressing
 * save disables the input, starts the button's progress animation and calls
 * DataSource.use_discount. The callback maps the response code to a result: on success it stores
 * the returned Discount on the cart and closes the dialog, otherwise it shows an error under the
 * field. Editing the code resets the button's progress.
 */
package se.melnelio.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.Discount;
import se.melnelio.mobile.objects.ShoppingCart;

public class DiscountDialog extends DialogFragment {
	@NonNull
	private View getContentView(Context context) {
		View view = View.inflate(context, R.layout.view_discount, null);
		final ActionProcessButton save = (ActionProcessButton) view.findViewById(R.id.view_discount__save);
		// ENDLESS mode animates without a percentage while the request runs.
		save.setMode(ActionProcessButton.Mode.ENDLESS);
		Button close = (Button) view.findViewById(R.id.view_discount__close);
		final TextInputLayout text_layout = (TextInputLayout) view.findViewById(R.id.view_discount__code_container);
		final EditText coupon_code = (EditText) view.findViewById(R.id.view_discount__code);

		ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(context);

		if (cart == null) {
			view = null;
		}
		else {
			// A discount already on the cart fills in its code, so the user can see it or replace
			// it.
			if (cart.hasDiscount()) {
				coupon_code.setText(cart.getDiscount().getCode());
			}

			coupon_code.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Clears any success or error mark from an earlier attempt as soon as the code
					// changes.
					save.setProgress(0);
				}
			});

			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					coupon_code.setEnabled(false);
					save.setProgress(1);

					// The cart is looked up again at click time, rather than reusing the one found
					// when the view was built.
					ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(v.getContext());

					DataSource.use_discount(getActivity(), ShoppingCartFactory.getCurrentRestaurant().getId(), coupon_code.getText().toString(), cart, new FutureCallback<JsonObject>() {
						@Override
						public void onCompleted(Exception e, JsonObject result) {
							// The response can arrive after the dialog has been removed. Views and
							// getActivity are touched only while the fragment is still added.
							if (isAdded()) {
								coupon_code.setEnabled(true);
								save.setEnabled(true);

								if (e != null) {
									e.printStackTrace();
									text_layout.setError("Ett fel inträffade, försök igen");
									save.setProgress(-1);
								} else {
									Log.e("TAG", result.toString());

									// The payload feeds the Discount on a 200 response and the
									// used code shown on a 403.
									JsonObject payload = result.get("payload").getAsJsonObject();

									// The code field in the response body, not the transport
									// status, picks the outcome. 200 applies the discount, 403
									// means the code was already used, 404 means no such code, and
									// anything else shows a generic error.
									switch (result.get("code").getAsInt()) {
										case 200:
											save.setProgress(100);
											Discount discount = new Discount(payload);

											// The cart is read fresh after the request. If none
											// exists, the dialog still closes without storing the
											// discount.
											ShoppingCart cart = ShoppingCartFactory.cartForRestaurant(getActivity());
											if (cart != null) {
												cart.setDiscount(discount);
											}
											dismissAllowingStateLoss();

											break;

										case 403:
											text_layout.setError("Du har redan använt rabattkoden: " + payload.get("code").getAsString());
											save.setProgress(-1);
											break;

										case 404:
											// The message uses the field's current text, which is
											// the submitted code, because the field stayed
											// disabled during the request.
											text_layout.setError("Hittade ingen rabattkod: " + coupon_code.getText());
											save.setProgress(-1);
											break;

										default:
											text_layout.setError("Ett fel inträffade, försök igen");
											save.setProgress(-1);
											break;
									}
								}
							}
						}
					});
				}
			});

			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAllowingStateLoss();
				}
			});
		}

		return view;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context mContext = getActivity();

		View wrapper = View.inflate(mContext, R.layout.product_dialog, null);
		LinearLayout container = (LinearLayout) wrapper.findViewById(R.id.fragment_dialog__content);
		// Without a cart there is no content view, and the dialog stays empty.
		View content = getContentView(mContext);
		if (content != null) {
			container.addView(content);
		}

		Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(wrapper);

		return dialog;
	}
}
