package app.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 * Number helpers that follow the device locale.
 */
public class NumberUtils {

    /**
     * The current locale's decimal separator, e.g. "." for English and "," for Russian.
     */
    public static String getDecimalSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    /**
     * The current locale's thousands separator, e.g. "," for English and a no-break space for
     * Russian.
     */
    public static String getGroupingSeparator() {
        return String.valueOf(DecimalFormatSymbols.getInstance().getGroupingSeparator());
    }

    /**
     * Drops the digits typed past fractionDigits after the format's decimal separator: with 2,
     * "12,345" becomes "12,34". Text without the separator is returned as is.
     */
    public static String limitFractionDigits(DecimalFormat format, String text, int fractionDigits) {
        int separatorIndex = text.indexOf(format.getDecimalFormatSymbols().getDecimalSeparator());
        if (separatorIndex < 0 || text.length() - separatorIndex - 1 <= fractionDigits) {
            return text;
        }
        return text.substring(0, separatorIndex + 1 + fractionDigits);
    }

    /**
     * Rounds half up to the given number of decimal places: round(55.7512346, 6) is 55.751235.
     */
    public static double round(double value, int places) {
        return java.math.BigDecimal.valueOf(value).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Only digits, at least one: "12" is numeric, "12a", "-1" and "" are not.
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }

    /**
     * A whole or decimal number, as "12", "-3" or "1.5".
     */
    public static boolean isNumber(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * The text as a whole number, or -1 when it is not one.
     */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    /**
     * The fractional part of the value: 0 for a whole number.
     */
    public static float wholeFlag(float value) {
        return value - (int) value;
    }

    /**
     * How many digits the value has after the point as written: 2.25f has 2, 3f has 0.
     */
    public static int getFractionDigits(float value) {
        String text = new java.math.BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
        int point = text.indexOf('.');
        return point < 0 ? 0 : text.length() - point - 1;
    }

    /**
     * A random whole number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        return min + new java.util.Random().nextInt(max - min + 1);
    }

    /**
     * Reads a number written with the given separators: "1 234,5" with ',' and ' ' is 1234.5.
     */
    public static Number parseNumber(String text, char decimalSeparator, char groupingSeparator) throws ParseException {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(decimalSeparator);
        symbols.setGroupingSeparator(groupingSeparator);
        return new DecimalFormat("#,##0.#", symbols).parse(text);
    }

    /**
     * A random whole number from min to max, both included.
     */
    public static int generateId(int min, int max) {
        return min + new java.util.Random().nextInt(max - min + 1);
    }

    /**
     * The text as a decimal number, or 0 when it is not one.
     */
    public static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The text as a whole number, or 0 when it is not one: "12" is 12, "" is 0.
     */
    public static long parseInteger(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
