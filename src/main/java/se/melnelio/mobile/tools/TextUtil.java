package se.melnelio.mobile.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text formats of the UI. Prices come in hundredths (12950 is 129,50 kr) and times in epoch
 * seconds.
 */
public class TextUtil {
    private static final Locale SWEDISH = new Locale("sv", "SE");

    /**
     * Whole kronor, the hundredths dropped: 12950 gives "129".
     */
    public static String parsePrice(int hundredths) {
        return String.valueOf(hundredths / 100);
    }

    /**
     * Kronor with two decimals and a decimal comma: 12950 gives "129,50".
     */
    public static String parsePriceWithDecimals(int hundredths) {
        return String.format(SWEDISH, "%.2f", hundredths / 100.0);
    }

    /**
     * "2026-12-17 14:30", or only the date without time.
     */
    public static String parseDate(int seconds, boolean with_time) {
        return new SimpleDateFormat(with_time ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd", SWEDISH).format(new Date(seconds * 1000L));
    }

    /**
     * Clock time, "14:30".
     */
    public static String parseTime(int seconds) {
        return new SimpleDateFormat("HH:mm", SWEDISH).format(new Date(seconds * 1000L));
    }

    /**
     * Time left until the given moment, rounded up to whole minutes: "om 20 min", or "nu" once it
     * has passed.
     */
    public static String parseDateEta(int seconds) {
        long left = seconds * 1000L - System.currentTimeMillis();
        if (left <= 0) {
            return "nu";
        }
        return "om " + (left + 59999) / 60000 + " min";
    }

    /**
     * Swedish mobile numbers as "070-123 45 67"; other numbers are returned as given.
     */
    public static String formatTelephone(String telephone) {
        if (telephone == null || !telephone.matches("07\\d{8}")) {
            return telephone;
        }
        return telephone.substring(0, 3) + "-" + telephone.substring(3, 6) + " " + telephone.substring(6, 8) + " " + telephone.substring(8);
    }
}
