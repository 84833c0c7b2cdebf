/*
 * Attaches a DecimalTextWatcher to a plain EditText and checks how it rewrites the text given to
 * setText. From the results below: a space groups thousands, a comma starts the fraction, the
 * fraction keeps 2 digits, and 5000 is the maximum.
 */
package ru.zenrenix.taxophone.view.view.base;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecimalTextWatcherTest {

    private EditText amountField() {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        // The last argument is not exercised by these tests.
        editText.addTextChangedListener(new DecimalTextWatcher(editText, " ", ",", 2, 5000, 0));
        return editText;
    }

    @Test
    public void typedAmountIsGroupedAndCutToTwoFractionDigits() {
        EditText editText = amountField();

        editText.setText("1234");
        assertEquals("1 234", editText.getText().toString());

        editText.setText("1234,567");
        // "1234,567" becomes "1 234,56": the third fraction digit is dropped, not rounded.
        assertEquals("1 234,56", editText.getText().toString());
    }

    @Test
    public void amountAboveTheMaximumBecomesTheMaximum() {
        EditText editText = amountField();

        editText.setText("70000");

        // 70000 is above 5000, so the field is replaced by the maximum and grouped as "5 000".
        assertEquals("5 000", editText.getText().toString());
    }
}
