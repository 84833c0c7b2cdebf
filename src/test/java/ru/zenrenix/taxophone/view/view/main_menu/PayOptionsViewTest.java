/*
 * Builds PayOptionsView on a context themed with AppTheme and types into its amount field
 * directly. One test checks that the typed amount reaches both getValue and the listener; the
 * other checks that clearAmount leaves no positive amount.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class PayOptionsViewTest {

    private static Context themed() {
        // Wraps the application in AppTheme, so the view inflates with the app's styles.
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    @Test
    public void theTypedInvoiceAmountReachesTheMainScreen() {
        PayOptionsView view = new PayOptionsView(themed());
        view.setDisplayMode(PayOptionsView.DisplayMode.MAIN_SCREEN);
        // An array lets the anonymous listener write the value; -1 remains if the listener never
        // fires.
        double[] reported = {-1};
        view.setListener(new PayOptionsView.AmountListener() {
            @Override
            public void onAmountChanged(double value) {
                reported[0] = value;
            }

            @Override
            public void showAdditionalInfo() {
            }
        });
        EditText amount = view.findViewById(R.id.request_view_amnt);

        // The amount uses a dot as its separator and is compared within 0.001.
        amount.setText("1234.5");

        assertEquals(1234.5, view.getValue(), 0.001);
        assertEquals(1234.5, reported[0], 0.001);
        assertTrue(view.isAmountPositive());
    }

    @Test
    public void anEmptyAmountIsNotPositive() {
        PayOptionsView view = new PayOptionsView(themed());
        ((EditText) view.findViewById(R.id.request_view_amnt)).setText("250");

        // The field is cleared after 250 was typed, so the check shows the effect of clearing, not
        // an empty start.
        view.clearAmount();

        assertFalse(view.isAmountPositive());
    }
}
