package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import app.order2.Order;
import logging.ErrorReporter;

import ni.PriceInfo;
import app.order2.PreliminaryOrder;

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

    /**
     * The same as parse, as a calendar in the device time zone; null when the text is not a server
     * time.
     */
    public static Calendar parseCalendar(String serverTime) {
        Date date = parse(serverTime);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Writes a time the way the server reads it, in the device time zone.
     */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    /**
     * Whether the time lies from start to end, both included; a missing start or end leaves that
     * side open.
     */
    public static boolean isBetween(Date time, Date start, Date end) {
        return (start == null || !time.before(start)) && (end == null || !time.after(end));
    }

    /**
     * Writes a time the way the server reads it, at the zone's offset from UTC.
     */
    public static String formatDate(Date date, PriceInfo zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(new SimpleTimeZone(zone.getOffsetMinutes() * 60_000, zone.getName()));
        return format.format(date);
    }

    /**
     * A time for the user, rounded down to the precision in minutes: "31.01 23:55" with the date,
     * "23:55" without.
     */
    public static String formatDate(Date date, int precision, boolean withDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / precision * precision);
        return new SimpleDateFormat(withDate ? "dd.MM HH:mm" : "HH:mm", Locale.getDefault()).format(calendar.getTime());
    }

    /** A time of day for the user: "23:59". */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    /** The work's start after its label, "Start of work 31.01 23:55"; "" stays "". */
    public static String formatWorkTime(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) {
            return "";
        }
        return ru.zenrenix.taxophone.TaxophoneApplication.instance()
                .getString(ru.zenrenix.taxophone.R.string.sp_trans_time_group_start_time) + " " + dateTime;
    }

    /**
     * A preorder's time as the client set it, with the year when withYear, e.g. "05.03 14:30".
     */
    public static String getPreOrderDateString(PreliminaryOrder order, boolean withYear) {
        return new SimpleDateFormat(withYear ? "dd.MM.yyyy HH:mm" : "dd.MM HH:mm", Locale.getDefault()).format(order.getOrderTime());
    }

    /**
     * A preorder's time, with its day when withDate; "" when the order has none.
     */
    public static String formatPreorderTime(Order order, boolean withDate) {
        return formatPreorderTime(order.getScheduledTime() != null ? parse(order.getScheduledTime()) : null, withDate);
    }

    /**
     * The same for a time already read, such as a draft's; "" for none.
     */
    public static String formatPreorderTime(Date time, boolean withDate) {
        if (time == null) {
            return "";
        }
        return new SimpleDateFormat(withDate ? "dd.MM HH:mm" : "HH:mm", Locale.getDefault()).format(time);
    }
}
