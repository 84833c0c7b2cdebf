/*
 * Checks the profile screen opened from the side menu's header. It waits for the balance history
 * item, then taps log out and checks that the user stays signed in while the confirmation dialog
 * is only showing. Confirming must sign the user out, finish the profile and lead to the initial
 * screen. A new start from there must reach the sign-in screen, as a new user's does. Setup signs
 * in on a fresh test server, and teardown resets Rx and stops it.
 */
package ru.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Sessions.signIn(server, "+79001230000");
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** The profile, from the side menu of the main screen the launcher opens; after log out the start asks to sign in, as a new user's does. */
    @Test
    public void theProfileLogsOutOnceTheUserConfirms() throws Exception {
        UserInfoActivity activity = Sessions.fromSideMenu(R.id.menu_header_clickable, UserInfoActivity.class);
        // The balance history's item shows once the clients have loaded in the background
        Sessions.until(() -> activity.findViewById(R.id.user_info_balance_detail).isShown());
        // isShown also needs every parent to be visible; this assertion pins down the item's own
        // visibility flag once the wait has passed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_info_balance_detail).getVisibility());

        Sessions.tap(activity.findViewById(R.id.user_info_log_out));
        // Idling shows the dialog, and the authorization check shows that the log out tap alone
        // does not sign the user out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getInstance().isAuthorized());
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The expected name is relative to the app package, like the other names passed to reached
        // in these tests.
        assertEquals(".view.activities.load.InitialActivity", StartSequenceTest.reached(activity, ""));

        assertFalse(AppSettings.getInstance().isAuthorized());
        assertTrue(activity.isFinishing());
        // This new InitialActivity acts as the next start after log out, so with no session left
        // it must go to AuthActivity.
        InitialActivity next = Robolectric.buildActivity(InitialActivity.class, StartSequenceTest.started).setup().get();
        assertEquals(".ui.auth.AuthActivity", StartSequenceTest.reached(next, ""));
    }
}
