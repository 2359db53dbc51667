/*
 * Shows a dialog that cannot be cancelled, where the user enters a card reference and a name. It
 * sends them to DataSource.connectVoucher and turns the reply code into either success or an error
 * shown on the reference field. onCreateDialog builds a wrapper layout and puts the form from
 * getContentView inside it. Pressing save locks the inputs and starts the progress animation; the
 * async callback unlocks them and sets the button to 100 on success or -1 on failure. On success
 * it sends the ACTION_CREATED broadcast and closes itself.
 */
package se.melnelio.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class VoucherDialog extends DialogFragment {
    /**
     * Intent action broadcast through the host activity once the server reports code 200, so other
     * components can react to the new voucher.
     */
    public static final String ACTION_CREATED = "se.melnelio.action.VOUCHER_CREATED";

    /**
     * Inflates the form and wires its listeners; the listeners capture these local view
     * references, so only the returned view is driven by them.
     */
    @NonNull
    private View getContentView(final Context context) {
        View content = View.inflate(context, R.layout.view_connect_voucher, null);
        final ActionProcessButton save = (ActionProcessButton) content.findViewById(R.id.view_connect_voucher__save);
        // ENDLESS mode shows a looping animation for any progress between 1 and 99, which suits a
        // request of unknown length.
        save.setMode(ActionProcessButton.Mode.ENDLESS);
        Button close  = (Button) content.findViewById(R.id.view_connect_voucher__close);
        final TextInputLayout text_layout = (TextInputLayout) content.findViewById(R.id.view_connect_voucher__reference_container);
        final EditText reference = (EditText) content.findViewById(R.id.view_connect_voucher__reference);
        final EditText name = (EditText) content.findViewById(R.id.view_connect_voucher__name);

        reference.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the reference returns the button to its idle look (0), which clears
                // the error state (-1) left by a failed attempt.
                save.setProgress(0);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs are locked while the request runs so the sent values match what is on
                // screen; the callback unlocks them on every outcome.
                reference.setEnabled(false);
                name.setEnabled(false);
                save.setProgress(1);

                DataSource.connectVoucher("mymeals",name.getText().toString(),reference.getText().toString(), getActivity(),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // The reply can arrive after the fragment is detached, when
                                // getActivity() would be null and the views are no longer shown,
                                // so nothing is touched then.
                                if (isAdded() == false) return;

                                reference.setEnabled(true);
                                name.setEnabled(true);
                                save.setEnabled(true);
                                // A failed request arrives as e with no result and gets the
                                // generic message.
                                if (e != null) {
                                    e.printStackTrace();
                                    text_layout.setError("Ett fel inträffade, försök igen");
                                    save.setProgress(-1);
                                } else {
                                    Log.e("TAG", result.toString());
                                    result.get("payload").getAsJsonObject();
                                    // The server's own status is the code field of the JSON body;
                                    // for example a body with code 404 shows the invalid-card
                                    // message even though e is null.
                                    switch (result.get("code").getAsInt()) {
                                        case 200:
                                            save.setProgress(100);
                                            // Broadcast before dismissing, while getActivity() is
                                            // still attached.
                                            getActivity().sendBroadcast(new Intent(ACTION_CREATED));
                                            // AllowingStateLoss lets the dismissal go through even
                                            // if the reply comes after the activity has saved its
                                            // state.
                                            dismissAllowingStateLoss();
                                            break;
                                        case 403:
                                            text_layout.setError("Kortnumret är redan kopplat till en användare i myMeals");
                                            save.setProgress(-1);
                                            break;
                                        case 404:
                                            text_layout.setError("Kortnumret är ej giltigt");
                                            save.setProgress(-1);
                                            break;
                                        case 429:
                                            text_layout.setError("Du har gjort för många upprepade försök. Försök igen om ett tag.");
                                            save.setProgress(-1);
                                            break;
                                        // Any other code, including other 2xx values, is treated
                                        // as a failure.
                                        default:
                                            text_layout.setError("Ett fel inträffade, försök igen");
                                            save.setProgress(-1);
                                            break;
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

        return content;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context mContext = getActivity();
        final View view = View.inflate(mContext, R.layout.product_dialog, null);
        final LinearLayout content = (LinearLayout) view.findViewById(R.id.fragment_dialog__content);
        content.addView(getContentView(mContext));
        // The TransparentDialog style and the missing title let the inflated wrapper layout draw
        // the whole dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do nothing; the dialog closes only through the close
        // button or a 200 reply.
        dialog.setCancelable(false);
        dialog.setContentView(view);
        return dialog;
    }

}
