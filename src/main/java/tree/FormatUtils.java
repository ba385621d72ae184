package tree;

import android.content.Context;

import au.com.lorsaro.droidset.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * <p/>
 * Formatting of values and strings
 */
public class FormatUtils {

    private static final String logTag = ClassNames.getSimpleClassName(FormatUtils.class);

    /**
     * Lowest byte first: 0x0100A8C0 gives 192.168.0.1. The & 0xff masks off the sign bits that >>
     * copies in.
     */
    public static String intToIpLe(int i) {
        return String.format(LocaleHelper.getDefaultLocale(), "%d.%d.%d.%d", (i & 0xff), (i >> 8 & 0xff), (i >> 16 & 0xff), (i >> 24 & 0xff));
    }

    public static String intToIpBe(int i) {
        return String.format(LocaleHelper.getDefaultLocale(), "%d.%d.%d.%d", (i >> 24 & 0xff), (i >> 16 & 0xff), (i >> 8 & 0xff), (i & 0xff));
    }

    /**
     * Lower-case hex pairs joined by colons, e.g. {0x0A, (byte) 0xFF} gives 0a:ff. An empty array
     * gives an empty string, and null gives null.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null)
            for (int i = 0; i < bytes.length; i++)
                builder.append(String.format("%02x%s", bytes[i], i < bytes.length - 1 ? ":" : ""));
        else
            return null;
        return builder.toString();
    }

    /**
     * Get formatted date
     *
     * <br/>Returns a formatted date string
     *
     * @param timestamp Unix timestamp to format
     * @param dateVal Date format -> {@link DateFormat#SHORT}, {@link DateFormat#MEDIUM}, {@link DateFormat#LONG}, {@link DateFormat#FULL}
     * @param timeVal Time format -> {@link DateFormat#SHORT}, {@link DateFormat#MEDIUM}, {@link DateFormat#LONG}, {@link DateFormat#FULL}
     * @return String object containing the formatted date
     */
    public static String formatDateTime(Long timestamp, int dateVal, int timeVal) {
        // DateFormat treats a Long as milliseconds since the epoch.
        DateFormat defaultDateFormatter = DateFormat.getDateTimeInstance(dateVal, timeVal, LocaleHelper.getDefaultLocale());
        return defaultDateFormatter.format(timestamp);
    }
    
    /**
     * Uses the default time zone. The yyyyMMdd layout sorts in date order as plain text.
     */
    public static String currentDateStamp() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        DateFormat defaultDateFormatter = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefaultLocale());
        return defaultDateFormatter.format(date);
    }

    /**
     * Get formatted date
     *
     * <br/>Returns a formatted date string
     *
     * @param date    Date to format
     * @param pattern Pattern of the date to format
     * @return String object containing the formatted date
     */
    public static String formatDate(Date date, String pattern) {
        DateFormat defaultDateFormatter = new SimpleDateFormat(pattern, LocaleHelper.getDefaultLocale());
        return defaultDateFormatter.format(date);
    }

    /**
     * Parsing is strict, so out-of-range fields such as month 13 fail instead of rolling over.
     * Only a ParseException returns false.
     */
    private static boolean isValidDate(String dateToValidate, String dateFromat) {
        // Set preferred date format,
        // For example MM-dd-yyyy, mm.dd.yyyy,dd.mm.yyyy etc.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFromat, LocaleHelper.getDefaultLocale());
        try {
            // Set lenient to false,
            // To 'strictly' adhere to chosen date format
            sdf.setLenient(false);
            // Parse it
            sdf.parse(dateToValidate);
        } catch (ParseException e) {
            LogUtil.log("ParseException: " + e.fillInStackTrace());
            return false;
        }
        return true;
    }

    /**
     * Text that fails validation returns the current time, not null. Null comes back only if the
     * second parse throws.
     */
    public static Date parseDate(String date, String pattern) {
        Date result = new Date();
        SimpleDateFormat defaultDateFormatter = new SimpleDateFormat(pattern, LocaleHelper.getDefaultLocale());
        try {
            if (isValidDate(date, pattern)) {
                result = defaultDateFormatter.parse(date);
            }
        } catch (ParseException e) {
            result = null;
            LogUtil.log("ParseException: " + e.fillInStackTrace());
        }
        return result;
    }

    /**
     * Format given number using the default locale
     * @param number    Number to format
     * @return  String with formatted number (localizable)
     */
    public static String formatNumber(Double number) {
        // At most three fraction digits, with grouping and half-even rounding, e.g. 1234.5678
        // gives 1,234.568 in an English locale.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(LocaleHelper.getDefaultLocale());
        return df.format(number);
    }

    /**
     * Format given number with one decimal place
     * @param number    Number to format
     * @return  String with formatted number (localizable)
     */
    public static String formatOneDecimal(Double number) {
        // Always exactly one decimal with half-even rounding: 2.25 gives 2.2, and 2.0 gives 2.0.
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(LocaleHelper.getDefaultLocale());
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
        return df.format(number);
    }

    public static String formatAny(Object number) {
        // A value that is not a Number makes format throw IllegalArgumentException.
        return NumberFormat.getNumberInstance(LocaleHelper.getDefaultLocale()).format(number);
    }

    public static String utcTimestampPrefix() {
        // Return the timestamp prefix in UTC
        String prefix;
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // The result is a medium date and a long time in brackets, followed by one space.
        prefix = "["
                + formatDateTime(calendar.getTimeInMillis(), DateFormat.MEDIUM, DateFormat.LONG)
                + "] ";
        return prefix;
    }

    /**
     * An invalid pattern throws from the SimpleDateFormat constructor, and the stored log date
     * pattern is then reset to the default. A valid pattern leaves preferences untouched.
     */
    public static void checkDateFormat(Context context, String pattern) {
        boolean error = false;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, LocaleHelper.getDefaultLocale());
            sdf.format(new Date());
        } catch (Exception e) {
            error = true;
            LogUtil.log("Exception: " + e.fillInStackTrace());
        } finally {
            // If a wrong date format has been specified use a valid one instead
            if (error) {
                PrefAccessor.setLogDate(context, "dd/MM/yyyy hh:mm:ss a z");
            }
        }
    }

    /**
     * A null, empty or unbuildable pattern falls back to the default. The pattern is checked by
     * formatting the current time and strictly parsing that text back. A failed check returns
     * null, and any other exception returns "[] ".
     */
    public static String timestampPrefix(String pattern) {
        // Selected timezone format string
        String defPattern = "dd/MM/yyyy hh:mm:ss a z";
        String tzPattern;
        String timestamp = null;

        // Default timezone value if not specified
        if (pattern != null && pattern.length() > 0) {
            try {
                tzPattern = new SimpleDateFormat(pattern, LocaleHelper.getDefaultLocale()).format(new Date());
            } catch (Exception e) {
                // If a wrong date format has been specified use a valid one instead
                LogUtil.log("Exception: " + e.fillInStackTrace());
                tzPattern = new SimpleDateFormat(defPattern, LocaleHelper.getDefaultLocale()).format(new Date());
                pattern = defPattern;
            }
        } else {
            tzPattern = new SimpleDateFormat(defPattern, LocaleHelper.getDefaultLocale()).format(new Date());
            pattern = defPattern;
        }

        // Return the timestamp prefix in UTC
        try {
            if (tzPattern != null && isValidDate(tzPattern, pattern)) {
                Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                timestamp = "["
                        + new SimpleDateFormat(pattern, LocaleHelper.getDefaultLocale()).format(calendar.getTimeInMillis())
                        + "] ";
            }
        } catch (Exception e) {
            LogUtil.log("Exception: " + e.fillInStackTrace());
            timestamp = "[] ";
        }

        return timestamp;
    }

    public static int celsiusToFahrenheit(float celsius) {
        // Rounds half up: 36.6 gives 97.88, which becomes 98, and -40 stays -40.
        return Math.round(celsius * 9 / 5 + 32);
    }

    /**
     * duration is in seconds. days counts total days, not days left after whole years, e.g. 90061
     * gives 1 day, 1 hour, 1 minute, 1 second. Zero or a negative value returns null.
     */
    public static String formatDuration(Context context, long duration) {
        String result = null;

        int days = 365;
        int divider = 24 * 60 * 60;

        if (duration % 400 == 0 || duration % 4 == 0 && duration % 100 != 0) {
            // This is a leap year!
            days = 366;
        }

        divider = days * divider;
        int years = (int) (duration / divider);
        days = (int) (duration / (24 * 60 * 60));
        int hours = (int) (duration / (60 * 60) % 24);
        int mins = (int) (duration / 60 % 60);
        int secs = (int) (duration % 60);

        if (years > 0) {
            result = years + " ";
            result = result + context.getString(years > 1 ? R.string.time_years : R.string.time_year);
        }

        if (days > 0) {
            result = years > 0 ? result + ", " + days + " " : days + " ";
            result = result + context.getString(days > 1 ? R.string.time_days : R.string.time_day);
        }

        if (hours > 0) {
            result = days > 0 ? result + ", " + hours + " " : hours + " ";
            result = result + context.getString(hours > 1 ? R.string.time_hours : R.string.time_hour);
        }

        if (mins > 0) {
            result = result != null ? result + ", " + mins + " " : mins + " ";
            result = result + context.getString(mins > 1 ? R.string.time_minutes : R.string.time_minute);
        }

        if (secs > 0) {
            result = result != null ? result + ", " + secs + " " : secs + " ";
            result = result + context.getString(secs > 1 ? R.string.time_seconds : R.string.time_second);
        }
        return result;
    }

    /**
     * Only the text up to and including the first colon is bolded, e.g. "IP: x" bolds "IP:". Text
     * with no colon is bolded whole. A null context gives null, and null text throws.
     */
    public static String localizeWithPrefix(Context context, String text) {
        String result = null;

        if (context != null) {
            if (text.contains(":")) {
                String prefix = text.substring(0, text.indexOf(":") + 1);
                String rest = text.substring(text.indexOf(":") + 1, text.length());
                result = LinkOpener.boldText(context, prefix) + rest;
            } else {
                result = LinkOpener.boldText(context, text);
            }
        }
        return result;
    }

    /**
     * Same split as localizeWithPrefix, but the prefix is italicised. A null context gives null,
     * and null text throws.
     */
    public static String localizeText(Context context, String text) {
        String result = null;

        if (context != null) {
            if (text.contains(":")) {
                String prefix = text.substring(0, text.indexOf(":") + 1);
                String rest = text.substring(text.indexOf(":") + 1, text.length());
                result = LinkOpener.italicText(context, prefix) + rest;
            } else {
                result = LinkOpener.italicText(context, text);
            }
        }
        return result;
    }
}
