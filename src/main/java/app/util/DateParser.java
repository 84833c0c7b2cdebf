package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.ErrorReporter;

/**
 * Reads the server's times, written as 14 digits from year to second: "20240131235900".
 */
public class DateParser {

    /**
     * Parses in the device time zone. Text that is not a server time is reported and gives null.
     */
    public static Date parse(String serverTime) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(serverTime);
        } catch (ParseException | NullPointerException e) {
            ErrorReporter.getInstance().logException(e);
            return null;
        }
    }
}
