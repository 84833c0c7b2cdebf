package time;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import config.AppConfig;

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

    private long shiftMillis(long deviceMillis) {
        long serverZoneMillis = AppConfig.getInstance().getInt("server_time_zone") * 60000L;
        long deviceZoneMillis = TimeZone.getDefault().getOffset(deviceMillis);
        return timeOffsetSeconds * 1000L + serverZoneMillis - deviceZoneMillis;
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
}
