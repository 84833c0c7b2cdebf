package app.util;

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
}
