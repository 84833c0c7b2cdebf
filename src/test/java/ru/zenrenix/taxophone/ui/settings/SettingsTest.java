/*
 * Checks the settings option that drops saved settings. Declining its confirmation dialog leaves
 * the user signed in. Accepting signs the user out, clears the current company, restarts the app
 * at its initial screen and finishes the settings screen. The current company is checked before
 * anything is dropped, so its clearing can be seen. Teardown sets the shared VtmGroupProvider's
 * company to null so the next test starts without one, then resets Rx and stops the server.
 */
package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

import vtm.VtmGroupProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Server server;

    @Before
    public void signIn() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Sessions.signIn(server, "+7 900 444-55-66");
    }

    @After
    public void stop() {
        VtmGroupProvider.getInstance().setCurrentVtm(null);
        Sessions.rxReset();
        server.stop();
    }

    /** The settings of the main screen's side menu (their language: SelectLangActivityTest). */
    @Test
    public void savedSettingsGoOnlyOnceConfirmed() throws Exception {
        SettingsActivity settings = Sessions.fromSideMenu(R.id.nav_item_settings, SettingsActivity.class);
        // Precondition: a company is selected after sign-in, so the later null check shows that
        // dropping cleared it.
        assertEquals("City Taxi", VtmGroupProvider.getInstance().getCurrentVtm().getCompanyName());

        Sessions.tap(settings.findViewById(R.id.settings_drop));
        // The dialog is shown through the main looper, so it is idled before the latest dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you wanna drop saved settings and restart app?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is tried first, and the user must still be signed in afterwards.
        Sessions.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(AppSettings.getInstance().isAuthorized());

        Sessions.tap(settings.findViewById(R.id.settings_drop));
        shadowOf(Looper.getMainLooper()).idle();
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // A second idle lets the work queued by the positive button run before the signed-out
        // state and the restart are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppSettings.getInstance().isAuthorized());
        assertNull(VtmGroupProvider.getInstance().getCurrentVtm());
        // Robolectric records the restart as the next intent the settings activity started,
        // without launching InitialActivity.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
