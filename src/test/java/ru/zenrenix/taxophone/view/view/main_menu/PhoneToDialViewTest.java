package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;

@RunWith(RobolectricTestRunner.class)
public class PhoneToDialViewTest {

    @Test
    public void theKeyboardsDoneHandsOnTheTypedNumber() {
        PhoneToDialView view = new PhoneToDialView(RuntimeEnvironment.getApplication());
        String[] handedOn = new String[1];
        view.setListener(() -> handedOn[0] = view.getPhoneNumber());
        EditText phone = view.findViewById(R.id.phone_to_dial);

        phone.setText("  +7 900 123-45-67 ");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("+7 900 123-45-67", handedOn[0]);
    }

    @Test
    public void resetEmptiesTheNumber() {
        PhoneToDialView view = new PhoneToDialView(RuntimeEnvironment.getApplication());
        ((EditText) view.findViewById(R.id.phone_to_dial)).setText("+7 900 123-45-67");

        view.reset();

        assertEquals("", view.getPhoneNumber());
    }
}
