package ru.zenrenix.taxophone.view.view.base;

import app.util.NumberUtils;

/**
 * Lets a decimal number into a field: digits, a minus sign and the locale's decimal and grouping
 * separators (either of "." and "," for the decimal one).
 */
public class DecimalInputFilter extends NumericInputFilter {

    public DecimalInputFilter() {
        setAcceptedChars("-.," + NumberUtils.getDecimalSeparator() + NumberUtils.getGroupingSeparator());
    }
}
