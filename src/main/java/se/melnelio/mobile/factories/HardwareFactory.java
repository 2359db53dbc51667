/*
 * Returns the telephony device ID, or, when that is null, the secure ANDROID_ID with an "aid-"
 * prefix, so values from the two sources cannot collide.
 */
package se.melnelio.mobile.factories;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class HardwareFactory {
    public static String hardwareId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String device_id = telephonyManager.getDeviceId();
        if (device_id == null){
            device_id = "aid-" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return device_id;
    }
}
