package app.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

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
     * The whole number the text holds, e.g. "42"; 0 for null or text that holds none, such as "4x".
     */
    public static int parseIntSafe(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
