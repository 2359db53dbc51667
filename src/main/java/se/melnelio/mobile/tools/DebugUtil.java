package se.melnelio.mobile.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugUtil {
    /**
     * True for a debuggable build.
     */
    public static boolean isInDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
