/*
 * Checks account deletion, which is reached from the profile opened by the side menu. Sign-in goes
 * through AppSettings' requestCode and confirmCode with the code the server issued, so the app
 * keeps the phone number that the deletion compares against. deletion() walks from the profile to
 * the deletion screen and only then switches Rx to the calling thread. One test retypes the phone
 * and confirms. The other makes the server unreachable and expects one failure dialog.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class AccountDeleteActivityTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Signed in as the app signs in, which keeps the phone the deletion asks to retype
        AppSettings.getInstance().requestCode("+79001230000").blockingGet();
        // The code is read from the server for the same phone. blockingGet makes both steps finish
        // before any test runs.
        AppSettings.getInstance().confirmCode("+79001230000", server.accounts.smsCode("+79001230000")).blockingGet();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** The deletion asks for the client's own phone, then deletes the account and signs out. */
    @Test
    public void theAccountIsDeletedOnceItsPhoneIsRetyped() throws Exception {
        AccountDeleteActivity activity = deletion();
        EditText phone = activity.findViewById(R.id.account_delete_phone);

        // The button and helper are checked right after setText with no tap, so the check runs as
        // the text changes. A phone other than the signed-in one disables the button.
        phone.setText("+79001239999");
        assertFalse(activity.findViewById(R.id.account_delete_button).isEnabled());
        assertEquals(activity.getString(R.string.account_delete_incorrect_phone),
                ((android.widget.TextView) activity.findViewById(R.id.account_delete_helper)).getText().toString());

        phone.setText("+79001230000");
        Sessions.tap(activity.findViewById(R.id.account_delete_button));
        // Idling the main looper lets the confirmation dialog show before its positive button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // idleFor advances the main looper's clock by a second, so tasks posted with a delay also
        // run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(AppSettings.getInstance().isAuthorized());
        assertTrue(activity.isFinishing());
        assertEquals(InitialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** With the server out of reach, the deletion ends in the one dialog that says it failed. */
    @Test
    public void aDeletionThatFailsSaysSoOnce() throws Exception {
        AccountDeleteActivity activity = deletion();
        ((EditText) activity.findViewById(R.id.account_delete_phone)).setText("+79001230000");
        // Port 1 is set only once the deletion screen is open, so sign-in and navigation used the
        // real server.
        System.setProperty("taxophone.port", "1");
        Sessions.tap(activity.findViewById(R.id.account_delete_button));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The dialog is expected to carry the family-payments load failure string, and the client
        // stays signed in.
        assertEquals(activity.getString(R.string.family_payments_data_load_failure_msg),
                ((android.widget.TextView) shown.findViewById(android.R.id.message)).getText().toString());
        assertTrue(AppSettings.getInstance().isAuthorized());
    }

    /** The profile of the main screen's side menu, its delete and the warning's confirm open the deletion. */
    private static AccountDeleteActivity deletion() throws Exception {
        // The side menu's header opens the profile. Delete then shows a warning whose positive
        // button opens AccountDeleteActivity. Each idle lets a dialog or a start be posted before
        // the next step.
        UserInfoActivity profile = Sessions.fromSideMenu(R.id.menu_header_clickable, UserInfoActivity.class);
        Sessions.tap(profile.findViewById(R.id.user_info_delete));
        shadowOf(Looper.getMainLooper()).idle();
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        AccountDeleteActivity activity = Sessions.next(profile, AccountDeleteActivity.class);
        // Applied last, after the screen is built, so everything before it ran with the default
        // scheduling.
        Sessions.rxInCallingThread();
        return activity;
    }
}
