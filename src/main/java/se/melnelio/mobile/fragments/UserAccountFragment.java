/*
 * Shows the signed-in account's profile and payment options, with a confirmed logout in the menu.
 * onViewCreated fills name, phone and email from the stored DeviceProfile and wires the buttons.
 * onResume fetches payment credentials from DataSource, stores them through
 * PaymentCredentialFactory, and loadCredentials then shows either the enable or the settings
 * button for Klarna. The settings button opens Klarna's PreferencesActivity with the stored Klarna
 * token. The two Klarna button fields are set in onViewCreated and read in loadCredentials, which
 * runs from the resume callback.
 */
package se.melnelio.mobile.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.joshdholtz.sentry.Sentry;
import com.klarna.ondemand.Context;
import com.klarna.ondemand.PreferencesActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsTextView;

import java.util.List;

import org.json.JSONObject;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.RegistrationActivity;
import se.melnelio.mobile.activities.SplashActivity;
import se.melnelio.mobile.activities.account.VouchersActivity;
import se.melnelio.mobile.factories.AccountFactory;
import se.melnelio.mobile.factories.PaymentCredentialFactory;
import se.melnelio.mobile.objects.DeviceProfile;
import se.melnelio.mobile.objects.PaymentCredential;
import se.melnelio.mobile.tools.DebugUtil;
import se.melnelio.mobile.tools.MelnelioTracker;
import se.melnelio.mobile.tools.TextUtil;

public class UserAccountFragment extends Fragment {
    /**
     * Request code passed to startActivityForResult when opening Klarna's PreferencesActivity.
     */
    private static final int PREFERENCES_REQUEST_CODE = 13338;
    /**
     * Set in onViewCreated. loadCredentials shows exactly one of this button and settings_klarna.
     */
    private Button enable_klarna;
    private Button settings_klarna;

    public UserAccountFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle("Ditt myMeals konto");

        AccountFactory.getProfile(getActivity());

        DataSource.get_payment_credentials(getActivity(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The response can arrive after the fragment is detached, when getActivity is
                // unusable. Then only an info message is sent to Sentry and nothing is stored.
                if (isAdded()) {
                    if (e != null) {
                        e.printStackTrace();
                    } else {
                        // Only code 200 refreshes the stored credentials. Otherwise the stored
                        // list and the button visibility stay as they were.
                        if (result.get("code").getAsInt() == 200) {
                            JsonArray added = result.get("payload").getAsJsonObject().get("added").getAsJsonArray();

                            // Credentials are stored before loadCredentials runs because it reads
                            // them back from the factory rather than from this response.
                            PaymentCredentialFactory.setCredentials(getActivity(), added);

                            loadCredentials(getActivity());
                        }
                    }
                } else {
                    Sentry.captureMessage("onComplete for get_payment_credential was finished when Fragment is detached from Activity", Sentry.SentryEventBuilder.SentryEventLevel.INFO);
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView full_name = (TextView) view.findViewById(R.id.fragment_user_account__full_name);
        TextView telephone = (TextView) view.findViewById(R.id.fragment_user_account__telephone);
        IconicsTextView email = (IconicsTextView) view.findViewById(R.id.fragment_user_account__email);

        DeviceProfile profile =  AccountFactory.getProfile(view.getContext());
        // With no stored profile the three fields keep whatever text the layout gives them.
        if (profile != null) {
            full_name.setText(profile.getFullName());
            telephone.setText(TextUtil.formatTelephone(profile.getTelephone()));
            // "{faw-envelope}" is an Iconics icon token that IconicsTextView draws as an envelope
            // icon before the address.
            email.setText("{faw-envelope} " + profile.getEmail());
        }

        // Both buttons must be found here before loadCredentials runs. onViewCreated precedes
        // onResume, whose callback calls it.
        enable_klarna = (Button) view.findViewById(R.id.fragment_user_account__payment_credentials__enable_klarna);
        settings_klarna = (Button) view.findViewById(R.id.fragment_user_account__payment_credentials__settings_klarna);

        enable_klarna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), RegistrationActivity.class);
                startActivity(intent);
            }
        });

        settings_klarna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the locally stored credentials from the last successful fetch, not a new
                // request; the first Klarna entry in list order is used.
                List<PaymentCredential> credentials = PaymentCredentialFactory.getCredentials(v.getContext());

                if (credentials != null) {
                    for (PaymentCredential credential : credentials) {
                        if (credential.getProcessor() == PaymentCredential.PAYMENT_PROCESSOR.KLARNA) {
                            // The debug build check picks the beta key, and other builds use the
                            // production key. The key is set before PreferencesActivity starts.
                            Context.setApiKey(getString(DebugUtil.isInDebugMode(v.getContext()) ? R.string.klarna_beta_api_key : R.string.klarna_api_key));

                            JSONObject props = new JSONObject();
                            try {
                                props.put("Payment Method", "Klarna");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            MelnelioTracker.track(v.getContext(), "Third-party Payment Settings Page", props);

                            Intent intent = new Intent(getActivity(), PreferencesActivity.class);
                            // The Klarna token from the credential's metadata is handed to
                            // PreferencesActivity under the "userToken" extra.
                            intent.putExtra("userToken", credential.getMetaData(PaymentCredential.META_DATA.KLARNA_TOKEN));
                            startActivityForResult(intent, PREFERENCES_REQUEST_CODE);

                            // Returning after the first Klarna match skips the not-found report
                            // below.
                            return;
                        }
                    }

                    // Reached when stored credentials exist but none is Klarna. The null-list
                    // branch below reports the same message and toast.
                    Sentry.captureMessage("User pressed klarna settings, but Klarna is not found", Sentry.SentryEventBuilder.SentryEventLevel.INFO);
                    Toast.makeText(getActivity(), "Klarna hittades ej, vänligen försök igen", Toast.LENGTH_LONG).show();

                } else {
                    Sentry.captureMessage("User pressed klarna settings, but Klarna is not found", Sentry.SentryEventBuilder.SentryEventLevel.INFO);
                    Toast.makeText(getActivity(), "Klarna hittades ej, vänligen försök igen", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button vouchers = (Button) view.findViewById(R.id.fragment_user_account__vouchers);
        vouchers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), VouchersActivity.class);
                startActivity(intent);
            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                // Logging out needs confirmation. The negative button only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The account is cleared first, then this activity is finished so back
                        // does not return to it, and SplashActivity starts afresh.
                        AccountFactory.logout(getActivity());

                        getActivity().finish();

                        Intent intent = new Intent(getActivity(), SplashActivity.class);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setTitle("Vill du logga ut?");
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_account, menu);

        menu.findItem(R.id.action_logout).setIcon(new IconicsDrawable(getActivity(), FontAwesome.Icon.faw_sign_out).actionBar().color(Color.WHITE));
    }


    /**
     * Scans the stored credentials, logging each one, and sets Klarna enabled if any has processor
     * KLARNA. For stored [CARD, KLARNA] the settings button shows and the enable button hides; for
     * a null or Klarna-free list the reverse holds.
     */
    private void loadCredentials(android.content.Context context) {

        boolean is_klarna_enabled = false;

        List<PaymentCredential> credentials = PaymentCredentialFactory.getCredentials(context);


        if (credentials != null) {
            for (PaymentCredential credential : credentials) {
                Log.e("TAG", "Credential:" + credential.getProcessor() + " " + credential.getName());
                if (credential.getProcessor() == PaymentCredential.PAYMENT_PROCESSOR.KLARNA) {
                    is_klarna_enabled = true;
                }
            }
        }

        if (is_klarna_enabled) {
            enable_klarna.setVisibility(View.GONE);
            settings_klarna.setVisibility(View.VISIBLE);
        } else {
            enable_klarna.setVisibility(View.VISIBLE);
            settings_klarna.setVisibility(View.GONE);
        }
    }
}
