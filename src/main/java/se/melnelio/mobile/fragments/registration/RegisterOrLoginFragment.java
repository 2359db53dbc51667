/*
 * Collects contact details for a new account, or credentials for an existing one, using a register
 * panel and a login panel in one layout. Values to prefill arrive as a JSON string in the
 * arguments. A key with a value fills its field and locks it, while a key set to JSON null leaves
 * the field editable. Both the continue and login buttons call DataSource; on a 200 answer they
 * store the returned token through AccountFactory, and then loadProfileAndCredentials fetches
 * payment credentials and the profile before telling the host activity onRegisterSucceed. Other
 * status codes show dialogs and send Sentry events, and the host must implement
 * OnFragmentInteractionListener.
 */
package se.melnelio.mobile.fragments.registration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.joshdholtz.sentry.Sentry;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

import se.melnelio.mobile.DataSource;
import se.melnelio.mobile.R;
import se.melnelio.mobile.activities.RegistrationActivity;
import se.melnelio.mobile.factories.AccountFactory;
import se.melnelio.mobile.factories.PaymentCredentialFactory;
import se.melnelio.mobile.objects.DeviceProfile;
import se.melnelio.mobile.tools.MelnelioTracker;

public class RegisterOrLoginFragment extends Fragment {
    /**
     * The two containers and the login email field are looked up in onViewCreated. showLogin and
     * the register toggle switch between the containers by swapping their visibility.
     */
    LinearLayout login_container;
    ScrollView register_container;
    EditText login_email;


    /**
     * Argument key for the prefill JSON. newInstance stores the object as a string because a
     * Bundle cannot hold a JsonObject.
     */
    private static final String EXTRA_PARAMS = "parms";

    private OnFragmentInteractionListener mListener;

    public RegisterOrLoginFragment() { }

    /**
     * params must not be null, since its toString() is called. onViewCreated parses that text
     * back.
     */
    public static RegisterOrLoginFragment newInstance(JsonObject params) {
        RegisterOrLoginFragment frag = new RegisterOrLoginFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PARAMS, params.toString());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the register title on every resume, whichever panel is showing.
        getActivity().setTitle("Kontaktuppgifter");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_or_login, container, false);
    }

    /**
     * Shows the login panel. A non-null email replaces the login email text; null keeps whatever
     * the field already holds.
     */
    private void showLogin(String email) {
        login_container.setVisibility(View.VISIBLE);
        register_container.setVisibility(View.GONE);
        if (email != null) {
            login_email.setText(email);
        }

        getActivity().setTitle("Logga in");
    }

    /**
     * Hides the keyboard using the focused view's window token. With no activity or no focused
     * view it does nothing.
     */
    private void hideKeyboard(){
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        login_container = (LinearLayout)view.findViewById(R.id.fragment_register_or_login__login_container);
        register_container = (ScrollView)view.findViewById(R.id.fragment_register_or_login__register_container);
        login_email = (EditText)view.findViewById(R.id.fragment_register_or_login__login_email);

        Button to_login = (Button)view.findViewById(R.id.fragment_register_or_login__to_login);
        Button to_register = (Button)view.findViewById(R.id.fragment_register_or_login__to_register);

        // Each toggle button only swaps which container is visible and sets the title, so text
        // already typed in either panel is kept.
        to_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogin(null);
            }
        });

        to_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login_container.setVisibility(View.GONE);
                register_container.setVisibility(View.VISIBLE);

                getActivity().setTitle("Kontaktuppgifter");
            }
        });

        Bundle args = getArguments();
        // Parses the string that newInstance stored back into the prefill object.
        JsonObject params = new JsonParser().parse(args.getString(EXTRA_PARAMS)).getAsJsonObject();
        // The three blocks below follow the same rule for each key. If the key is absent, the
        // field stays as laid out. If it is JSON null, the field is enabled. If it has a value,
        // that text is filled in and the field is disabled. For example,
        // {"first_name":"X","last_name":null} fills and locks the first name, enables the last
        // name and leaves email untouched.
        if (params.has("first_name"))
        {
            JsonElement first_name = params.get("first_name");
            EditText first = (EditText)view.findViewById(R.id.fragment_register_or_login__first_name);
            if (!first_name.isJsonNull()) {
                first.setText(first_name.getAsString());
                first.setEnabled(false);
            } else {
                first.setEnabled(true);
                // Only the first-name branch asks for focus when the value is missing.
                first.requestFocus();
            }
        }

        if (params.has("last_name"))
        {
            JsonElement last_name = params.get("last_name");
            EditText last = (EditText)view.findViewById(R.id.fragment_register_or_login__last_name);
            if (!last_name.isJsonNull()) {
                last.setText(last_name.getAsString());
                last.setEnabled(false);
            } else {
                last.setEnabled(true);
            }
        }

        if (params.has("email"))
        {
            JsonElement email = params.get("email");
            EditText _email = (EditText)view.findViewById(R.id.fragment_register_or_login__email);
            if (!email.isJsonNull()) {
                _email.setText(email.getAsString());
                _email.setEnabled(false);
            } else {
                _email.setEnabled(true);
            }
        }

        final ActionProcessButton _continue = (ActionProcessButton)view.findViewById(R.id.fragment_register_or_login__continue);
        _continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are looked up again on every click, using the view passed to
                // onViewCreated.
                EditText first_name = (EditText)view.findViewById(R.id.fragment_register_or_login__first_name);
                EditText last_name = (EditText)view.findViewById(R.id.fragment_register_or_login__last_name);
                EditText email = (EditText)view.findViewById(R.id.fragment_register_or_login__email);
                EditText password = (EditText)view.findViewById(R.id.fragment_register_or_login__password);
                // Only two checks are made: the email must not be empty, and the password must
                // have at least 6 characters. The names are not checked. For example, a
                // 5-character password shows the length toast and no request is sent.
                if (email.getText().length() < 1) {
                    Toast.makeText(getActivity(), "Du måste fylla i din e-postadress", Toast.LENGTH_LONG).show();
                } else if (password.getText().length() < 6) {
                    Toast.makeText(getActivity(), "Lösenordet måste vara minst 6 tecken", Toast.LENGTH_LONG).show();
                } else {
                    // ActionProcessButton progress values used here: 1 shows the running state,
                    // 100 completion, -1 error and 0 the normal state. The branches below set one
                    // of these.
                    _continue.setProgress(1);

                    hideKeyboard();

                    // The email is captured before the request is sent, so the dialogs and Sentry
                    // extras report the address that was submitted.
                    final String _email = email.getText().toString();

                    // Sends the four form values together with the user token that
                    // RegistrationActivity provides.
                    DataSource.register(getActivity(), first_name.getText().toString(), last_name.getText().toString(),
                            email.getText().toString(), password.getText().toString(), RegistrationActivity.getUserToken(),
                            new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // The screen can be left while the request runs; without an
                                    // activity there is nothing to store the account with.
                                    if (!isAdded()) return;
                                    // Request failure: the button shows an error and the form
                                    // keeps its contents, so the user can press continue again.
                                    if(e != null) {
                                        Log.e("TAG", e.toString());
                                        _continue.setProgress(-1);
                                    } else {
                                        // The payload carries the account token, so only the code is logged
                                        Log.e("TAG", "code:" + result.get("code").getAsInt());

                                        // 200 stores the account and continues loading. 409 offers
                                        // to log in. 404 and 403 reset the button and show a
                                        // dialog whose OK button ends registration through
                                        // onRegisterCancel. Any other code shows a generic error
                                        // and reports the full response.
                                        switch (result.get("code").getAsInt()) {
                                            case 200:
                                                JsonObject token = result.get("payload").getAsJsonObject();
                                                // Credentials and profile are fetched only if
                                                // createAccount reports that the token was stored.
                                                // login=false marks this user as newly registered
                                                // for the tracker.
                                                boolean added = AccountFactory.createAccount(getActivity(), token);
                                                Log.e("TAG", "added:" + added);
                                                if (added) {
                                                    loadProfileAndCredentials(_continue, false);
                                                } else {
                                                    Log.e("TAG", "Unable to add account");
                                                    _continue.setProgress(-1);
                                                }
                                                break;
                                            case 409:
                                                _continue.setProgress(-1);
                                                // The OK button of this dialog switches to the login
                                                // panel with this email filled in.
                                                showRegisterAlreadyExist(_email);
                                                break;
                                            case 404:
                                                _continue.setProgress(0);
                                                showKlarnaError(_email);
                                                break;
                                            case 403:
                                                _continue.setProgress(0);
                                                showTelephoneBanned(_email);
                                                break;
                                            default:
                                                // Used for any code not handled above; the whole
                                                // response text goes into the Sentry extras.
                                                showError(_email, result.get("code").getAsInt(), result.toString());
                                                _continue.setProgress(-1);
                                                break;
                                        }
                                    }
                                }
                            });
                }
            }
        });

        final ActionProcessButton _login = (ActionProcessButton)view.findViewById(R.id.fragment_register_or_login__login);
        _login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText password = (EditText)view.findViewById(R.id.fragment_register_or_login__login_password);
                // Unlike registration, login sends the request without checking either field.
                _login.setProgress(1);

                hideKeyboard();

                // The email is taken from the login panel's field, which showLogin may have
                // prefilled.
                final String _email = login_email.getText().toString();

                DataSource.login(getActivity(), _email, password.getText().toString(), RegistrationActivity.getUserToken(),
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // As at registration, nothing is stored once the screen is left.
                                if (!isAdded()) return;
                                if (e != null) {
                                    Log.e("TAG", e.toString());
                                    _login.setProgress(-1);
                                } else {
                                    // The payload carries the account token, so only the code is logged
                                    Log.e("TAG", "code:" + result.get("code").getAsInt());

                                    // Same handling as registration, except that 409 only marks
                                    // the button as failed and shows no dialog.
                                    switch (result.get("code").getAsInt()) {
                                        case 200:
                                                JsonObject token = result.get("payload").getAsJsonObject();
                                                boolean added = AccountFactory.createAccount(getActivity(), token);
                                                Log.e("TAG", "added:" + added);
                                                if (added) {
                                                    // login=true is passed on to
                                                    // MelnelioTracker.identify once the profile has
                                                    // loaded.
                                                    loadProfileAndCredentials(_login, true);
                                                } else {
                                                    Log.e("TAG", "Unable to add account");
                                                    _login.setProgress(-1);
                                                }
                                            break;
                                        case 409:
                                            _login.setProgress(-1);
                                            break;
                                        case 404:
                                            _login.setProgress(0);
                                            showKlarnaError(_email);
                                            break;
                                        case 403:
                                            _login.setProgress(0);
                                            showTelephoneBanned(_email);
                                            break;
                                        default:
                                            showError(_email, result.get("code").getAsInt(), result.toString());
                                            _login.setProgress(-1);
                                            break;
                                    }
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Shows a dialog that only dismisses, then sends a FATAL Sentry event holding the email, the
     * code and the full response. If a JSON put fails, only the extras are incomplete; the event
     * is still sent.
     */
    private void showError(String _email, int code, String packet) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                "Ditt konto kunde inte aktiveras. Vänligen försök igen.")
                .setTitle("Ett fel inträffade");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        Sentry.SentryEventBuilder sentry_builder = new Sentry.SentryEventBuilder();
        JSONObject json = new JSONObject();
        try {
            json.put("email", _email);
            json.put("code", code);
            json.put("packet", packet);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        sentry_builder.setExtra(json);
        sentry_builder.setMessage("Unknown error");
        sentry_builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
        Sentry.captureEvent(sentry_builder);
    }

    /**
     * OK moves to the login panel with the email prefilled, so the user can sign in to the
     * existing account. The Sentry event is at INFO level.
     */
    private void showRegisterAlreadyExist(final String _email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                "Du har redan ett konto hos Matappen. Testa logga in med ditt lösenord.")
                .setTitle("Du har redan ett konto");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showLogin(_email);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        Sentry.SentryEventBuilder sentry_builder = new Sentry.SentryEventBuilder();
        JSONObject json = new JSONObject();
        try {
            json.put("email", _email);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        sentry_builder.setExtra(json);
        sentry_builder.setMessage("User already has a account when register");
        sentry_builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.INFO);
        Sentry.captureEvent(sentry_builder);
    }

    /**
     * OK leaves registration through the host's onRegisterCancel. A FATAL Sentry event records the
     * email.
     */
    private void showTelephoneBanned(final String _email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                "Det telefonnummer du försöker använda är blockerat i Matappen. Kontakta support för mer information.")
                .setTitle("Telefonnummer blockerat");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mListener.onRegisterCancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        Sentry.SentryEventBuilder sentry_builder = new Sentry.SentryEventBuilder();
        JSONObject json = new JSONObject();
        try {
            json.put("email", _email);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        sentry_builder.setExtra(json);
        sentry_builder.setMessage("Telephone banned invalid during registration");
        sentry_builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
        Sentry.captureEvent(sentry_builder);
    }

    /**
     * Like showTelephoneBanned, OK calls onRegisterCancel, but the Sentry event is logged at
     * WARNING level.
     */
    private void showKlarnaError(final String _email) {
        AlertDialog.Builder _builder = new AlertDialog.Builder(getActivity());
        _builder.setMessage(
                "Du måste tyvärr genomföra registreringen igen.")
                .setTitle("Ett fel inträffade");
        _builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mListener.onRegisterCancel();
            }
        });
        AlertDialog dialog = _builder.create();
        dialog.show();

        Sentry.SentryEventBuilder _sentry_builder = new Sentry.SentryEventBuilder();
        JSONObject _json = new JSONObject();
        try {
            _json.put("email", _email);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        _sentry_builder.setExtra(_json);
        _sentry_builder.setMessage("Klarna token invalid during registration");
        _sentry_builder.setLevel(Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
        Sentry.captureEvent(_sentry_builder);
    }

    /**
     * Makes two requests in a chain. The profile request starts inside the credentials callback
     * whatever that callback's outcome, so a credentials failure is only reported and never stops
     * the flow. The button reaches 100 when the profile answer arrives. onRegisterSucceed is
     * called only if the profile request itself did not fail and a listener is still attached.
     */
    private void loadProfileAndCredentials(final ActionProcessButton _continue, final boolean login) {
        DataSource.get_payment_credentials(getActivity(), new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The credentials and the profile request need the activity.
                if (!isAdded()) return;
                if (e != null) {
                    e.printStackTrace();
                    Sentry.captureMessage("Get payment credentials, but error during fetch",
                            Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
                } else {
                    // The payload carries the payment credentials, so only the code is logged
                    Log.e("TAG", "code:" + result.get("code").getAsInt());

                    switch (result.get("code").getAsInt()) {
                        case 200:
                            // Only the "added" array inside the payload is passed on. For example,
                            // a two-entry array logs added:2 and both entries go to
                            // PaymentCredentialFactory.
                            JsonArray added = result.get("payload").getAsJsonObject().get("added").getAsJsonArray();
                            Log.e("TAG", "added:" + added.size());
                            PaymentCredentialFactory.setCredentials(getActivity(), added);
                            break;
                        default:
                            Sentry.captureMessage("Get payment credentials:" + result.get("code").getAsInt(),
                                    Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                    }
                }

                // Started after the credentials answer has been handled, whether that answer was a
                // success, an error code or an exception.
                DataSource.get_profile(getActivity(), new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // _continue may be null, in which case no button state changes.
                        if (_continue != null) {
                            // Set before the result is checked, so the button shows completion
                            // even when the profile fetch fails.
                            _continue.setProgress(100);
                        }

                        if (e != null) {
                            e.printStackTrace();

                            Sentry.captureMessage("Get profile, but error during fetch",
                                    Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
                        } else {
                            // The payload carries the profile, so only the code is logged
                            Log.e("TAG", "code:" + result.get("code").getAsInt());

                            // A null listener means the fragment has been detached, so there is no
                            // host to move on. That case is reported to Sentry instead.
                            if (mListener != null) {
                                switch (result.get("code").getAsInt()) {
                                    case 200:
                                        // Only a 200 answer carries the profile as its payload.
                                        JsonObject profile = result.get("payload").getAsJsonObject();
                                        DeviceProfile prof = new DeviceProfile(profile);
                                        // The profile is saved first. The tracker identity and the
                                        // four people properties are then read from the same
                                        // DeviceProfile.
                                        AccountFactory.saveProfile(getActivity(), prof);

                                        MelnelioTracker.identify(getActivity(), prof.getUserIdentity(), login);
                                        MelnelioTracker.setPeopleProperty(getActivity(), "$first_name", prof.getFirstName());
                                        MelnelioTracker.setPeopleProperty(getActivity(), "$last_name", prof.getLastName());
                                        MelnelioTracker.setPeopleProperty(getActivity(), "$email", prof.getEmail());
                                        MelnelioTracker.setPeopleProperty(getActivity(), "Telephone", prof.getTelephone());
                                        break;
                                    default:
                                        Sentry.captureMessage("Get profile, code:" + result.get("code").getAsInt(),
                                                Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
                                }

                                // Reached after a 200 answer and after any other code, so a stored
                                // account moves on even when no profile was saved.
                                mListener.onRegisterSucceed();
                            } else {
                                Sentry.captureMessage("Get profile, but activity is not bond",
                                        Sentry.SentryEventBuilder.SentryEventLevel.WARNING);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * onRegisterCancel is called from the 404 and 403 dialogs, and onRegisterSucceed once the
     * profile answer has arrived.
     */
    public interface OnFragmentInteractionListener {
        void onRegisterCancel();
        void onRegisterSucceed();
    }
}
