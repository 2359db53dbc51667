/*
 * Keeps the device's login state and profile. createAccount stores the tokens from a login reply
 * as user data on one AccountManager account; isLoggedIn and getProfile check for that account,
 * and logout removes it. signNonce uses the stored access token as an HMAC-SHA512 key to turn a
 * server nonce into a username and password pair. createAccount wipes earlier accounts before
 * adding the new one, so getAccount, which takes the first match, normally sees just one.
 */
package se.melnelio.mobile.factories;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.joshdholtz.sentry.Sentry;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import se.melnelio.mobile.objects.AuthSignature;
import se.melnelio.mobile.objects.DeviceProfile;

/**
 * Login state is one AccountManager account of type "se.melnelio.device", with the tokens kept as
 * its user data. The device profile is kept in the "account" preferences file.
 */
public class AccountFactory {
    /**
     * JSON field names read from the login reply; the EXTRA_ keys below are the user-data names
     * they are copied to.
     */
    private static final String FIELD_ACCESS_TOKEN = "access_token";
    private static final String FIELD_REFRESH_TOKEN = "refresh_token";
    private static final String FIELD_IDENTITY = "identity";
    private static final String FIELD_EXPIRES = "expires";

    private static final String EXTRA_ACCESS_TOKEN = "access_token";
    private static final String EXTRA_REFRESH_TOKEN = "refresh_token";
    private static final String EXTRA_IDENTITY = "identity";
    private static final String EXTRA_EXPIRES = "expires";

    private static final String PREFERENCESE_FILE = "account";
    private static final String PREFERENCE_KEY__DEVICE_PROFILE = "device_profile";

    public static boolean isLoggedIn(Context ctx) {
        Account account = getAccount(ctx);

        return (account != null);
    }

    /**
     * Returns null when there is no account or no access token. For nonce "n1" and identity "42",
     * the username is "n1@42" and the HMAC is taken over "n1:42", keyed with the access token.
     */
    public static AuthSignature signNonce(String nonce, Context context) {
        Account account = getAccount(context);

        if (account == null) return null;

        AccountManager am = AccountManager.get(context);

        String access_token = am.getUserData(account, EXTRA_ACCESS_TOKEN);
        String identity = am.getUserData(account, EXTRA_IDENTITY);

        if (access_token == null) return null;

        Log.e("TAG", "Identity:" + identity);

        String username = nonce + "@" + identity;   //HMAC username
        String hash_message = nonce + ":" + identity;   //message to be signed.
        String hash_string = "";

        try {

            String algorithm = "HmacSHA512";

            Mac sha512_HMAC = Mac.getInstance(algorithm);
            SecretKeySpec secret_key = new SecretKeySpec(access_token.getBytes("UTF-8"), algorithm);
            sha512_HMAC.init(secret_key);

            byte[] hmac_data = sha512_HMAC.doFinal(hash_message.getBytes("UTF-8"));
            // BigInteger(1, …) reads the 64 MAC bytes as a positive number, and %0128x zero-pads
            // to 128 hex digits, so a MAC whose first byte is 0x00 still yields a full-length
            // string.
            hash_string = String.format("%0128x", new BigInteger(1, hmac_data));

        } catch (Exception e) {
            e.printStackTrace();
        }

        AuthSignature ret = new AuthSignature();
        ret.username = username;
        ret.password = hash_string;

        return ret;
    }

    /**
     * Returns the first account of the device type, or null; callers rely on createAccount keeping
     * at most one.
     */
    private static Account getAccount(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("se.melnelio.device");

        if (accounts.length > 0) {
            return accounts[0];
        }

        return null;
    }

    private static void removeAllAccounts(Context ctx) {
        final AccountManager am = AccountManager.get(ctx);
        final Account[] accounts = am.getAccountsByType("se.melnelio.device");

        if (accounts.length > 0) {
            for(Account account: accounts) {
                // getResult() waits for the removal to finish, so each account is gone before the
                // loop moves on; a failure is only printed.
                AccountManagerFuture<Boolean> ret = am.removeAccount(account, null, null);
                try {
                    Log.v("TAG", "Removed account:" + account.name + " ret:" + ret.getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean createAccount(Context ctx, JsonObject token) {
        AccountManager am = AccountManager.get(ctx);

        // Old accounts are removed before the token is checked, so a reply with missing fields
        // leaves the device logged out rather than on the previous tokens.
        removeAllAccounts(ctx);

        Account account = new Account("myMeals", "se.melnelio.device");

        Bundle bundle = handleAuthData(token);

        boolean ret = false;

        if (bundle == null) {
            Sentry.captureMessage("Token data is null, cannot create Account.", Sentry.SentryEventBuilder.SentryEventLevel.FATAL);
        } else {
            // The token bundle becomes the account's user data; false is returned when the account
            // could not be added.
            ret = am.addAccountExplicitly(account, "", bundle);

        }

        return ret;
    }

    /**
     * Copies the four token fields into a Bundle. A missing field (get returns null) or a
     * non-numeric expires throws, and the result is then null rather than a partial bundle.
     */
    private static Bundle handleAuthData(JsonObject obj) {
        Bundle userData = new Bundle();

        try {
            userData.putString(EXTRA_ACCESS_TOKEN, obj.get(FIELD_ACCESS_TOKEN).getAsString());
            userData.putString(EXTRA_REFRESH_TOKEN, obj.get(FIELD_REFRESH_TOKEN).getAsString());
            userData.putString(EXTRA_IDENTITY, obj.get(FIELD_IDENTITY).getAsString());
            userData.putInt(EXTRA_EXPIRES, obj.get(FIELD_EXPIRES).getAsInt());
        } catch (Exception e) {
            e.printStackTrace();
            userData = null;
        }

        return userData;
    }

    public static void logout(Context ctx) {
        removeAllAccounts(ctx);

        // Only the profile key is cleared; any other keys in the "account" file are left as they
        // are.
        SharedPreferences mPreferences = ctx.getSharedPreferences(PREFERENCESE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();

        mEditor.remove(PREFERENCE_KEY__DEVICE_PROFILE);

        // commit() writes synchronously, so the profile is gone when logout returns.
        mEditor.commit();
    }

    public static DeviceProfile getProfile(Context context) {
        DeviceProfile profile = null;

        // A stored profile is returned only while an account exists, so a profile left behind
        // after the account has been removed reads as null.
        if (isLoggedIn(context)) {
            SharedPreferences mPreferences = context.getSharedPreferences(PREFERENCESE_FILE, Context.MODE_PRIVATE);
            String _profile = mPreferences.getString(PREFERENCE_KEY__DEVICE_PROFILE, null);

            if (_profile != null) {
                profile = new DeviceProfile(_profile);
            }
        }

        return profile;
    }

    public static void saveProfile(Context context, DeviceProfile prof) {
        SharedPreferences mPreferences = context.getSharedPreferences(PREFERENCESE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();


        // prof must be non-null; its string form is read back through DeviceProfile(String) in
        // getProfile.
        mEditor.putString(PREFERENCE_KEY__DEVICE_PROFILE, prof.getStringRepresentation());

        mEditor.commit();
    }

}
