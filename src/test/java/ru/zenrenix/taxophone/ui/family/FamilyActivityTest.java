/*
 * Tests the family screen for an account that has a phone mask and cashless payment. The member is
 * added and renamed through the form, and paying from the balance is switched off.
 * openFromTheSideMenu opens the screen from a launched main screen and is public so other tests
 * can reuse it. Every check is made after idling the main looper, so UI updates and server answers
 * have landed first.
 */
package ru.zenrenix.taxophone.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import clientinfo.ClientInfoProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        // Each # in the mask stands for one digit. The typed "+7 900 123-45-67" later shows in the
        // list as digits only, "79001234567".
        server.accounts.settings.addProperty("phone_mask", "+7 (###) ###-##-##");
        Sessions.rxAnswersOnMainLooper();
        Sessions.signIn(server, "+79001230000");
        // A cashless account is what makes the pay-from-balance checkbox appear.
        server.accounts.cashless("+79001230000");
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** The side menu of the main screen the launcher opened shows Family, and a tap on it opens the family screen. */
    public static FamilyActivity openFromTheSideMenu(MainActivity main) {
        Sessions.sideMenu(main, R.id.nav_item_favorites_family);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Consumes the intent the main screen started, so a second call needs a fresh navigation.
        FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aMemberIsAddedAndEditedAndMayNoLongerPayFromTheBalance() throws Exception {
        FamilyActivity activity = openFromTheSideMenu(Sessions.launch());

        // The invite button opens the member form. Send submits it and back returns to the member
        // list.
        Sessions.tap(activity.findViewById(R.id.family_invite_button));
        ((EditText) activity.findViewById(R.id.family_member_name)).setText("Anna");
        ((EditText) activity.findViewById(R.id.family_member_phone)).setText("+7 900 123-45-67");
        Sessions.tap(activity.findViewById(R.id.family_member_send));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout members = activity.findViewById(R.id.family_members);
        // A row reads the name, a comma, then the phone's digits.
        assertEquals("Anna, 79001234567", ((TextView) members.getChildAt(0)).getText().toString());

        // Tapping an existing row opens its form for editing with the phone kept. Only the name is
        // changed.
        Sessions.tap(members.getChildAt(0));
        ((EditText) activity.findViewById(R.id.family_member_name)).setText("Anna K");
        Sessions.tap(activity.findViewById(R.id.family_member_send));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna K, 79001234567", ((TextView) members.getChildAt(0)).getText().toString());

        CheckBox balance = activity.findViewById(R.id.family_pay_cashless);
        // For the new member the box is visible and already checked.
        assertTrue(balance.isShown() && balance.isChecked());
        Sessions.tap(balance);
        shadowOf(Looper.getMainLooper()).idle();
        // The effect is read from ClientInfoProvider's current client info, not from the checkbox.
        assertFalse(ClientInfoProvider.getInstance().getCurrentClientInfo().isCashAllowed());
    }
}
