package app.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.order.OrderManager;

import app.order2.Order2;

import app.order2.PreliminaryOrder;

import time.TimeProvider;

import ni.PriceInfo;

/**
 * Утилиты для работы со временем с учётом часовых поясов.
 */
public class TimeUtils {

    // -----------------------------------------
    // Основные методы
    // -----------------------------------------

    /**
     * Переводит время из часового пояса черновика заказа в часовой пояс TimeProvider.
     */
    public static Date toServerTime(Date date) {

        // Shifts by the provider offset minus the draft offset. Example: draft +180, provider +300
        // gives +120 minutes.
        PriceInfo finalZone = TimeProvider.getInstance().getTimeZone();
        PriceInfo orderZone = OrderManager.getInstance().getDraft().getTimeZone();

        // If either zone is null, the time is only cut to the whole minute and not shifted.
        int correction = 0;
        if ((finalZone != null) && (orderZone != null)) {
            correction = finalZone.getOffsetMinutes() - orderZone.getOffsetMinutes();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MINUTE, correction);

        // Сбросить секунды и миллисекунды.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Преобразует время выезда в Calendar с указанием смещения
     *
     * @param orderTime время выезда в формате Date
     * @return объект Calendar с установленным временем выезда
     */
    public static Calendar toCalendarInZone(Date orderTime, PriceInfo zoneAddress) {
        // The sign is the reverse of toServerTime: address offset minus provider offset. Example:
        // address +420, provider +180 gives +240.
        PriceInfo finalZone = TimeProvider.getInstance().getTimeZone();

        int correction = 0;
        if ((finalZone != null) && (zoneAddress != null)) {
            correction = zoneAddress.getOffsetMinutes() - finalZone.getOffsetMinutes();
        }

        // Создаём calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(orderTime);

        // Перевод с учётом коррекции.
        calendar.add(Calendar.MINUTE, correction);

        // Сброс секунд/миллисекунд.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Returns the Calendar itself, in the device default zone, with seconds and milliseconds
        // cleared.
        return calendar;
    }

    /**
     * Преобразует время выезда в Calendar применив любое смещение с указанием часового пояса.
     *
     * @param orderTime     изначальное время выезда
     * @param correctHours  смещение в часах
     * @param isActiveOrder брать часовой пояс текущего заказа вместо черновика
     * @return объект Calendar с установленным оффсетом  времени выезда
     */
    public static Calendar toCalendarWithOffset(Date orderTime, double correctHours, boolean isActiveOrder) {

        // minusHours already applies getZoneCorrectionMinutes for a preorder draft, and
        // applyZoneCorrection then adds its own correction, so both shifts stack.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(minusHours(orderTime, correctHours));

        return applyZoneCorrection(calendar, isActiveOrder);
    }

    // -----------------------------------------
    // Утилиты работы с зонами
    // -----------------------------------------

    /**
     * Округлить календарь вверх до кратного 5 минутам.
     */
    public static Calendar roundUpToFiveMinutes(Calendar calendar) {

        // Mutates and returns the argument and leaves seconds as they are. Calendar.add carries
        // into the next hour or day, so 10:58 becomes 11:00.
        int minutes = calendar.get(Calendar.MINUTE);
        int remainder = minutes % 5;

        if (remainder != 0) {
            int correction = 5 - remainder;
            calendar.add(Calendar.MINUTE, correction);
        }

        return calendar;
    }

    /**
     * Получить смещение текущего календаря в минутах от GMT.
     */
    public static int getOffsetMinutes(Calendar calendar) {
        // A null calendar counts as offset zero.
        if (calendar == null) {
            return 0;
        }
        TimeZone timeZone = calendar.getTimeZone();
        // This is the offset at that instant, so daylight saving is included. Example: 10800000 ms
        // becomes 180 minutes.
        int timeOffset = timeZone.getOffset(calendar.getTimeInMillis());
        return timeOffset / 60 / 1000;
    }

    /**
     * Форматировать смещение часового пояса в читаемый вид.
     * Пример: "GMT+03:00 Moscow".
     */
    public static String formatGmtOffset(PriceInfo from) {
        if (from == null) {
            return "";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, from.getOffsetMinutes());
        int timeOffset = from.getOffsetMinutes() * 60 * 1000;
        // This equals getOffsetMinutes() again.
        int totalMinutes = timeOffset / 60 / 1000;

        // Division truncates toward zero, so -330 gives hours -5 and minutes -30. The sign is
        // printed separately with Math.abs parts: "GMT-05:30".
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        String sign;
        if (timeOffset >= 0) {
            sign = "+";
        }
        else {
            sign = "-";
        }

        String gmt = "GMT" + sign + String.format(Locale.US, "%02d:%02d", Math.abs(hours), Math.abs(minutes));
        String additionInfo = from.getName();
        // The case-insensitive match keeps the offset from appearing twice when the name already
        // is the GMT string.
        if (additionInfo.toLowerCase().equals(gmt.toLowerCase())) {
            return gmt;
        }

        return gmt + " " + additionInfo;
    }

    /**
     * Форматировать время выезда заказа в строку.
     *
     * @param order                заказ
     * @param convertToCurrentZone переводить ли время в текущий часовой пояс
     */
    public static String formatOrderTime(Order2 order, boolean convertToCurrentZone) {
        PriceInfo currentZone = TimeProvider.getInstance().getTimeZone();
        PriceInfo orderZone = order.getTimeZone();

        // Immediate orders, missing zones or equal zones keep the order's own time string.
        if (!convertToCurrentZone || order.isTimeNow() || (currentZone == null) || (orderZone == null) || currentZone.equals(orderZone)) {
            return order.getOrderTimeString();
        }

        int correction = currentZone.getOffsetMinutes() - orderZone.getOffsetMinutes();
        Calendar calendar = Calendar.getInstance();
        // With no order date, the current device time is formatted without any shift.
        if (order.getOrderTime() != null) {
            calendar.setTime(order.getOrderTime());
            calendar.add(Calendar.MINUTE, correction);
        }

        // The pattern has 14 digits from year to second, with no separators. fetchServerTime
        // parses the same pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return format.format(calendar.getTime());
    }

    /**
     * Присвоить часовой пояс объекту Date
     *
     * @param date     исходное время
     * @param timeZone часовой пояс, с которым будет создано время
     * @return время указанное date, но по таймзоне timeZone
     */
    public static Date convertToZone(Date date, PriceInfo timeZone) {
        // A null zone returns the input unchanged, even a null date.
        if (timeZone == null) {
            return date;
        }

        PriceInfo tz = TimeProvider.getInstance().getTimeZone();
        if (tz != null && !tz.equals(timeZone)) {
            // Target offset minus provider offset. Example: target +300, provider +180 adds 120
            // minutes. Seconds are kept here.
            int correction = timeZone.getOffsetMinutes() - tz.getOffsetMinutes();
            Calendar calendar = Calendar.getInstance();
            // A null date with a differing zone yields the current time, shifted.
            if (date != null) {
                calendar.setTime(date);
            }
            calendar.add(Calendar.MINUTE, correction);
            return calendar.getTime();
        }

        return date;
    }

    // -----------------------------------------
    // Проверка времени заказа
    // -----------------------------------------

    /**
     * Проверить, что время заказа раньше checkedTime.
     *
     * @param checkedTime время для проверки
     */
    public static boolean isBeforeOrderTime(Date checkedTime) {

        // Для срочного заказа проверка не выполняется.
        if (OrderManager.getInstance().getDraft().isTimeNow()) {
            return false;
        }

        // Without an order date, the comparison uses the current device time.
        Calendar calendar = Calendar.getInstance();

        Order2 order = OrderManager.getInstance().getDraft();
        PriceInfo finalZone = TimeProvider.getInstance().getTimeZone();
        PriceInfo orderZone = order.getTimeZone();
        Date requestedDateTime = order.getOrderTime();

        // The shift applies whenever both zones are known.
        // Otherwise the raw order date is compared.
        if ((finalZone != null) && (orderZone != null)) {
            int correction = finalZone.getOffsetMinutes() - orderZone.getOffsetMinutes();

            if (requestedDateTime != null) {
                calendar.setTime(requestedDateTime);
                calendar.add(Calendar.MINUTE, correction);
            }
        }
        else {
            if (requestedDateTime != null) {
                calendar.setTime(requestedDateTime);
            }
        }

        // Strictly earlier; equal instants return false.
        return calendar.getTime().compareTo(checkedTime) < 0;
    }

    // -----------------------------------------
    // Синхронизация с сервером
    // -----------------------------------------

    /**
     * Если часовой пояс черновика отличается от переданного, выставить черновику текущее время.
     */
    public static void updateServerZone(PriceInfo newZone) {
        Order2 draft = OrderManager.getInstance().getDraft();
        PriceInfo oldZone = draft.getTimeZone();
        // A null old zone leaves the draft untouched. Only a change away from a known zone resets
        // the time and sets the changed flag.
        if (oldZone != null && !oldZone.equals(newZone)) {
            Calendar local = TimeProvider.getInstance().toServerTime(Calendar.getInstance());
            if (local != null) {
                Date fixed = local.getTime();
                draft.setTimeChanged(true);
                draft.setOrderTime(fixed);
            }
        }
    }

    // -----------------------------------------
    // Вспомогательные методы
    // -----------------------------------------

    /**
     * Сдвинуть время на указанное число часов вперёд с учётом коррекции часового пояса.
     */
    public static Date plusHours(Date orderTime, double hours) {
        Calendar calendar = Calendar.getInstance();
        // A null orderTime returns the current time with no shift at all.
        if (orderTime != null) {
            calendar.setTime(orderTime);
            // The cast truncates toward zero, so the fraction keeps its sign. 1.5 gives 1 hour
            // plus 30 minutes, and -1.5 gives -1 hour and -30 minutes.
            int intHours = (int)hours;
            calendar.add(Calendar.HOUR_OF_DAY, intHours);
            int minutes = (int)Math.round(60 * (hours - intHours));
            // The zone correction is added even when hours is 0, so a preorder draft can still be
            // shifted.
            calendar.add(Calendar.MINUTE, minutes + getZoneCorrectionMinutes());
        }
        return calendar.getTime();
    }

    /**
     * Сдвинуть время на указанное число часов назад с учётом коррекции часового пояса.
     */
    public static Date minusHours(Date orderTime, double hours) {
        Calendar calendar = Calendar.getInstance();
        if (orderTime != null) {
            calendar.setTime(orderTime);
            int intHours = (int)hours;
            calendar.add(Calendar.HOUR_OF_DAY, -intHours);
            int minutes = (int)Math.round(60 * (hours - intHours));
            // The zone correction is subtracted here, the mirror of plusHours.
            calendar.add(Calendar.MINUTE, -minutes - getZoneCorrectionMinutes());
        }
        return calendar.getTime();
    }

    /**
     * Применить коррекцию часового пояса.
     */
    private static Calendar applyZoneCorrection(Calendar calendar, boolean isActiveOrder) {
        // With no active order, PriceInfo.DEFAULT is used.
        PriceInfo orderZone;
        if (isActiveOrder) {
            PreliminaryOrder order3 = OrderManager.getInstance().getPreliminaryOrder();
            if (order3 != null) {
                orderZone = order3.getTimeZone();
            }
            else {
                orderZone = PriceInfo.DEFAULT;
            }
        }
        else {
            Order2 draft = OrderManager.getInstance().getDraft();
            orderZone = draft.getTimeZone();
        }

        PriceInfo finalZone = TimeProvider.getInstance().getTimeZone();

        Calendar deviceTime = Calendar.getInstance();
        // The device offset comes from the default JVM zone at this instant.
        PriceInfo deviceZone = new PriceInfo(getOffsetMinutes(deviceTime));

        int correction = 0;
        if (!finalZone.equals(deviceZone)) {
            correction = deviceZone.getOffsetMinutes() - finalZone.getOffsetMinutes();
        }

        if ((orderZone != null) && (!orderZone.equals(deviceZone))) {
            // The net correction is order minus provider. Example: device +180, provider +300,
            // order +420. The first step gives -120, then -(180-420) adds 240, total +120. With a
            // null orderZone it stays device minus provider.
            correction = correction - (deviceZone.getOffsetMinutes() - orderZone.getOffsetMinutes());
        }

        if (correction != 0) {
            calendar.add(Calendar.MINUTE, correction);
        }

        return calendar;
    }

    /**
     * Возвращает коррекцию времени заказа для черновика.
     */
    private static int getZoneCorrectionMinutes() {

        Order2 order = OrderManager.getInstance().getDraft();
        if (order != null && order.isPreorder()) {

            PriceInfo currentZone = TimeProvider.getInstance().getTimeZone();
            Calendar orderTime = Calendar.getInstance();

            // This is the device zone now, not the zone stored on the draft.
            PriceInfo orderZone = new PriceInfo(getOffsetMinutes(orderTime));
            if (!currentZone.equals(orderZone)) {
                // Device minus provider. Example: device +180, provider +300 gives -120.
                return orderZone.getOffsetMinutes() - currentZone.getOffsetMinutes();
            }
        }

        return 0;
    }
}
