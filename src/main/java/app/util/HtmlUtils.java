package app.util;

import java.text.DecimalFormat;

/**
 * Text helpers for what the screens show.
 */
public class HtmlUtils {

    /**
     * The number with at most one fraction digit, e.g. 4.85 gives "4.9" and 5.0 gives "5", with the
     * separator of the device's language.
     */
    public static String formatDecimal(double value) {
        return new DecimalFormat("0.#").format(value);
    }
}
