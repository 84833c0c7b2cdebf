package converter;

import java.util.Date;

/**
 * Dates stored in the database as milliseconds since 1970; null both ways.
 */
public class DateConverter {

    public static Date toDate(Long timestamp) {
        return timestamp != null ? new Date(timestamp) : null;
    }

    public static Long toTimestamp(Date date) {
        return date != null ? date.getTime() : null;
    }
}
