/*
 * Checks number formatting: the distance unit read from the app's strings, and decimal and integer
 * separators that follow the default locale. The locale captured when the test object is built is
 * restored after each test, because the tests change the JVM default.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.TaxophoneApplication;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatUtilsTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void distanceUnitComesFromTheAppStrings() {
        // The unit is read from app resources, so the running application must be the app's own
        // class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TaxophoneApplication);
        assertEquals("12.5 km", NumberFormatUtils.formatDistanceWithUnit("12.5"));
    }

    @Test
    public void pricesUseTheLocaleSeparators() {
        Locale.setDefault(Locale.GERMANY);
        // In the German locale a dot groups thousands and a comma marks decimals. Each format is
        // created after setDefault, so it picks up the new locale.
        assertEquals("1.234,5", NumberFormatUtils.createDecimalFormat().format(1234.5));
        assertEquals("1.234.567", NumberFormatUtils.createIntegerFormat().format(1234567));

        Locale.setDefault(Locale.US);
        FractionFormatter typed = new FractionFormatter(NumberFormatUtils.createDecimalFormat(), 2);
        assertEquals("1,234.5", typed.formatWithPrecision("1234.5", 1234.5));
        // With a precision of 2, 12.567 is rounded to 12.57, while 1234.5 keeps its single digit.
        assertEquals("12.57", typed.formatWithPrecision("12.567", 12.567));
    }
}
