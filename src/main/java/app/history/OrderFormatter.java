/*
 * Formats and sorts order-history data. Finish times are 14-digit yyyyMMddHHmmss strings, which
 * parseDate and the comparator read with the US locale. formatDate instead renders in the app
 * locale taken from AddressRepository. Order numbers get a № prefix, and null inputs give empty
 * strings.
 */
package app.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import app.order2.Order;
import app.address.AddressRepository;

import logging.ErrorReporter;

public class OrderFormatter {

    /**
     * Each comparator gets its own formatter because SimpleDateFormat keeps state while parsing; a
     * single comparator should still be used on one thread at a time.
     */
    private SimpleDateFormat createFormatter() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * Sorts newest first because the arguments are swapped in compareTo. Null items compare as
     * equal. Unparseable times sort after all parseable ones and equal to each other.
     */
    private static int compareByFinishTime(SimpleDateFormat formatter, OrdersHistoryItem lhs, OrdersHistoryItem rhs) {
        if (lhs == null || rhs == null) {
            return 0;
        }

        Date lhsTime = parseOrNull(formatter, lhs.getFinishTime());
        Date rhsTime = parseOrNull(formatter, rhs.getFinishTime());
        if (lhsTime != null && rhsTime != null) {
            return rhsTime.compareTo(lhsTime);
        }
        if (lhsTime != null) {
            return -1;
        }
        if (rhsTime != null) {
            return 1;
        }

        return 0;
    }

    /**
     * Returns null instead of reporting, so a bad time only changes the item's sort position.
     */
    private static Date parseOrNull(SimpleDateFormat formatter, String time) {
        try {
            return formatter.parse(time);
        } catch (ParseException exception) {
            return null;
        }
    }

    /**
     * Returns an empty string when there is no app locale or no date. It also returns one when
     * formatting throws, and that exception is reported.
     */
    public String formatDate(Date date, String pattern) {
        Locale locale = AddressRepository.getInstance().getAppLocale();
        if (locale == null || date == null) {
            return "";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
        try {
            return formatter.format(date);
        } catch (Exception exception) {
            ErrorReporter.getInstance().reportError(exception);
            return "";
        }
    }

    public Comparator<OrdersHistoryItem> getFinishTimeComparator() {
        SimpleDateFormat formatter = createFormatter();
        return (lhs, rhs) -> compareByFinishTime(formatter, lhs, rhs);
    }

    /**
     * Example: order id 42 gives "№ 42".
     */
    public String formatItemOrderNumber(OrdersHistoryItem item) {
        if (item != null) {
            return String.format("№ %d", item.getOrderId());
        } else {
            return "";
        }
    }

    public String formatOrderNumber(Order order) {
        if (order != null) {
            return String.format("№ %d", order.getOrderId());
        } else {
            return "";
        }
    }

    /**
     * An unparseable string is reported and replaced by the current time, so a parse error never
     * yields null.
     */
    public Date parseDate(String finishTime) {
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return inputFormatter.parse(finishTime);
        } catch (ParseException exception) {
            ErrorReporter.getInstance().reportError(exception);
            return new Date();
        }
    }

    /**
     * The time comes before the date: hours and minutes, then day, month and four-digit year.
     */
    public String formatDateTime(Date date) {
        if (date != null) {
            return new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US).format(date);
        } else {
            return "";
        }
    }
}
