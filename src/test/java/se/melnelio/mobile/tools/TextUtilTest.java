/*
 * Plain JUnit checks of TextUtil's formatting: prices given in hundredths, dates and times from
 * epoch seconds in the default time zone, relative ETAs, and phone number grouping.
 */
package se.melnelio.mobile.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.TimeZone;

public class TextUtilTest {

    @Test
    public void pricesInHundredths() {
        // parsePrice drops the hundredths, truncating toward zero: 99 → "0" and −150 → "−1", not
        // "−2".
        assertEquals("129", TextUtil.parsePrice(12950));
        assertEquals("0", TextUtil.parsePrice(99));
        assertEquals("-1", TextUtil.parsePrice(-150));
        // With decimals, a comma separates the two digits and no thousands separator is added:
        // 100000 → "1000,00".
        assertEquals("129,50", TextUtil.parsePriceWithDecimals(12950));
        assertEquals("129,55", TextUtil.parsePriceWithDecimals(12955));
        assertEquals("0,05", TextUtil.parsePriceWithDecimals(5));
        assertEquals("-1,50", TextUtil.parsePriceWithDecimals(-150));
        assertEquals("1000,00", TextUtil.parsePriceWithDecimals(100000));
    }

    @Test
    public void datesAndTimesInTheDeviceTimeZone() {
        TimeZone before = TimeZone.getDefault();
        // Results depend on the default zone, so it is fixed here and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            assertEquals("2026-12-17 14:30", TextUtil.parseDate(1797514200, true));
            assertEquals("2026-12-17", TextUtil.parseDate(1797514200, false));
            assertEquals("14:30", TextUtil.parseTime(1797514200));
            // 2026-06-30 22:05 UTC is already July 1st in Stockholm (summer time)
            assertEquals("2026-07-01 00:05", TextUtil.parseDate(1782857100, true));
            assertEquals("00:05", TextUtil.parseTime(1782857100));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void etaRoundsUpToWholeMinutesAndIsNowOncePassed() {
        int now = (int) (System.currentTimeMillis() / 1000);
        assertEquals("om 20 min", TextUtil.parseDateEta(now + 20 * 60));
        // Remaining time rounds up to whole minutes: 19 min 30 s gives "om 20 min".
        assertEquals("om 20 min", TextUtil.parseDateEta(now + 19 * 60 + 30));
        assertEquals("nu", TextUtil.parseDateEta(now));
        // A time now or already passed gives "nu".
        assertEquals("nu", TextUtil.parseDateEta(now - 600));
    }

    @Test
    public void mobileNumbersAreGroupedOthersKept() {
        // A ten-digit number starting with 07 is grouped 3-3-2-2. Nine digits, a +46 prefix or
        // eleven digits come back unchanged, and null returns null.
        assertEquals("070-123 45 67", TextUtil.formatTelephone("0701234567"));
        assertEquals("081234567", TextUtil.formatTelephone("081234567"));
        assertEquals("+46701234567", TextUtil.formatTelephone("+46701234567"));
        assertEquals("07012345678", TextUtil.formatTelephone("07012345678"));
        assertNull(TextUtil.formatTelephone(null));
    }
}
