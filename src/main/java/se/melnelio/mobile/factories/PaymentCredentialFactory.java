/*
 * Caches the payment credentials stored as a JSON array in the "account" preferences file, beside
 * the device profile but under its own key. getCredentials parses them once and keeps the list.
 * setCredentials writes a new array and drops the cache, so the next read parses the new value.
 */
package se.melnelio.mobile.factories;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import se.melnelio.mobile.objects.PaymentCredential;

public class PaymentCredentialFactory {
    private static final String PREFERENCESE_FILE = "account";
    private static final String PREFERENCE_KEY__CREDENTIALS = "credentials";

    private static ArrayList<PaymentCredential> credentials = null;

    public static ArrayList<PaymentCredential> getCredentials(Context context) {
        // Returns the cached list itself, so all callers share one mutable instance.
        if (credentials != null) return credentials;

        SharedPreferences mPreferences = context.getSharedPreferences(PREFERENCESE_FILE, Context.MODE_PRIVATE);
        String _credentials = mPreferences.getString(PREFERENCE_KEY__CREDENTIALS, null);
        Log.e("TAG", "credentials stored:" + (_credentials != null));
        if (_credentials != null) {
            JsonArray array = new JsonParser().parse(_credentials).getAsJsonArray();
            // With no stored string or an empty array, the result is null rather than an empty
            // list, and the next call reads preferences again.
            if (array.size() > 0) {
                credentials = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    credentials.add(new PaymentCredential(array.get(i).getAsJsonObject()));
                }
            }
        }

        return credentials;

    }

    public static boolean setCredentials(Context context, JsonArray credentials_array) {
        SharedPreferences mPreferences = context.getSharedPreferences(PREFERENCESE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();

        mEditor.putString(PREFERENCE_KEY__CREDENTIALS, credentials_array.toString());

        mEditor.commit();

        // Cleared after the commit so the next getCredentials reloads the new value; true is
        // returned whatever commit reports.
        credentials = null;

        return true;
    }


    /**
     * Returns the first credential whose processor matches, or null when none match or none are
     * stored.
     */
    public static PaymentCredential getCredentialByProcessor(Context context, PaymentCredential.PAYMENT_PROCESSOR processor) {
        ArrayList<PaymentCredential> credentials = PaymentCredentialFactory.getCredentials(context);
        if (credentials != null) {
            for (PaymentCredential credential : credentials) {
                if (credential.getProcessor() == processor) return credential;
            }
        }

        return null;
    }

}
