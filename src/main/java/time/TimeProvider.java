package time;

import app.time.TimeZoneResolver;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import api.ApiClient;

import app.order.OrderManager;
import app.order2.Order2;

import ni.PriceInfo;

import config.AppConfig;

import p8.t_2;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

/**
 * Converts between the device's clock and the server's. Server times are wall-clock times in the
 * server's zone (its "server_time_zone" setting, minutes east of UTC), read as if they were in the
 * device's zone, e.g. "yyyyMMddHHmmss" stamps. The server's clock may run ahead of the device's by
 * a known number of seconds.
 */
public class TimeProvider {
    private static final TimeProvider instance = new TimeProvider();

    private long timeOffsetSeconds;

    public static TimeProvider getInstance() {
        return instance;
    }

    /**
     * The time the server answers with is not usable; the start sequence shows nothing for it.
     */
    public static class TimeException extends Exception {
    }

    /**
     * The server's time could not be read.
     */
    public static class TimeUnavailableException extends Exception {
    }

    /**
     * How far the server's clock runs ahead of the device's, in seconds.
     */
    public long getTimeOffset() {
        return timeOffsetSeconds;
    }

    /**
     * The device zone's offset from UTC at the calendar's moment, in minutes, e.g. 180 for Moscow.
     */
    public int getOffset(Calendar calendar) {
        return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 60000;
    }

    /**
     * The server's zone, by its offset from UTC.
     */
    public PriceInfo getTimeZone() {
        return new PriceInfo(AppConfig.getInstance().getInt("server_time_zone"));
    }

    /**
     * How long the order took, in seconds, from its creation to its finish (server stamps); 0 when
     * either is missing or unreadable.
     */
    public long getTripTime(OrderForStateResponse order) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Date created = format.parse(order.getCreatedDate());
            Date finished = format.parse(order.getFinishTime());
            return Math.max(0, (finished.getTime() - created.getTime()) / 1000);
        } catch (ParseException | RuntimeException e) {
            return 0;
        }
    }

    private static long zoneShiftMillis(long deviceMillis) {
        long serverZoneMillis = AppConfig.getInstance().getInt("server_time_zone") * 60000L;
        return serverZoneMillis - TimeZone.getDefault().getOffset(deviceMillis);
    }

    private long shiftMillis(long deviceMillis) {
        return timeOffsetSeconds * 1000L + zoneShiftMillis(deviceMillis);
    }

    /**
     * Asks the server for its time and keeps how far its clock runs ahead; gives that offset in
     * seconds, or fails with TimeUnavailableException.
     */
    public t_2<Long> syncTime() {
        return t_2.o(() -> {
            long deviceMillis = System.currentTimeMillis();
            Date serverTime = fetchServerTime();
            timeOffsetSeconds = Math.round((serverTime.getTime() - deviceMillis - zoneShiftMillis(deviceMillis)) / 1000.0);
            return timeOffsetSeconds;
        });
    }

    private static Date fetchServerTime() throws TimeUnavailableException {
        Response<JsonObject> response = ApiClient.getInstance().getServerTime();
        JsonObject body = response != null && response.isSuccessful() ? response.body() : null;
        if (body == null || !body.has("code") || body.get("code").getAsInt() != 0) {
            throw new TimeUnavailableException();
        }
        try {
            String stamp = body.getAsJsonObject("data").get("server_time").getAsString();
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stamp);
        } catch (ParseException | RuntimeException e) {
            throw new TimeUnavailableException();
        }
    }

    /**
     * For example, 12:00 on a Moscow device (UTC+3) with a UTC+5 server is 14:00 server time.
     */
    public Date toServerTime(Date deviceTime) {
        return new Date(deviceTime.getTime() + shiftMillis(deviceTime.getTime()));
    }

    public Calendar toServerTime(Calendar deviceTime) {
        Calendar result = (Calendar) deviceTime.clone();
        result.setTime(toServerTime(deviceTime.getTime()));
        return result;
    }

    /**
     * The inverse of toServerTime.
     */
    public Date toLocalTime(Date serverTime) {
        return new Date(serverTime.getTime() - shiftMillis(serverTime.getTime()));
    }

    public Date fromServerTime(Date serverTime) {
        return toLocalTime(serverTime);
    }

    /**
     * The draft is a pre-order whose time has already passed.
     */
    public boolean isOrderInPast() {
        Order2 draft = OrderManager.getInstance().getDraft();
        return draft != null && draft.isPreorder() && draft.getOrderTime() != null
                && draft.getOrderTime().before(new Date());
    }

    /**
     * The time of day as "HH:mm", by the server's clock when inServerTime, else the device's.
     */
    public String formatTime(Date time, boolean inServerTime) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(inServerTime ? toServerTime(time) : time);
    }

    /**
     * The time of day now in the zone, as "HH:mm".
     */
    public String formatLocalTime(PriceInfo zone) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(new SimpleTimeZone(zone.getOffsetMinutes() * 60000, zone.getName()));
        return format.format(new Date());
    }

    /**
     * The date written with the pattern in the device's language, e.g. "05.03.2024" for
     * "dd.MM.yyyy".
     */
    public String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public Date toServerDate(Date deviceTime) {
        return toServerTime(deviceTime);
    }

    /**
     * A calendar whose device-zone fields read as the moment's wall time in the zone, e.g. 12:00
     * UTC on a UTC+3 device in a UTC+5 zone reads 17:00.
     */
    public Calendar toZonedCalendar(Date date, PriceInfo zone) {
        Calendar calendar = Calendar.getInstance();
        long shift = zone != null ? zone.getOffsetMinutes() * 60000L - java.util.TimeZone.getDefault().getOffset(date.getTime()) : 0;
        calendar.setTime(new Date(date.getTime() + shift));
        return calendar;
    }

    /**
     * The day and time as "dd.MM HH:mm", by the server's clock when inServerTime, else the
     * device's (a pre-order's time).
     */
    public String formatDateTime(Date time, boolean inServerTime) {
        return new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(inServerTime ? toServerTime(time) : time);
    }

    /**
     * The moment now on this device, for a draft or a created order alike; toServerTime moves it
     * to the server's clock.
     */
    public Calendar getNow(boolean createdOrder) {
        return Calendar.getInstance();
    }

    /**
     * The time zone where the client is, worked out off the main thread.
     */
    public t_2<PriceInfo> loadTimeZone() {
        return TimeZoneResolver.currentZoneAsync();
    }

    /**
     * The time zone of the created order being changed.
     */
    public t_2<PriceInfo> loadCreatedOrderTimeZone() {
        return TimeZoneResolver.orderZoneAsync();
    }

    /** A server moment (milliseconds) as a calendar reading the zone's wall time; see toZonedCalendar. */
    public Calendar convertServerTime(long serverTime, PriceInfo zone) {
        return toZonedCalendar(new Date(serverTime), zone);
    }
}
