package ru.zenrenix.taxophone.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.zones.VtmInfo;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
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
        Sessions.signIn(server, "+7 900 444-55-66");
        VtmGroupProvider.getInstance().setCurrentVtm(new Gson().fromJson("{\"company_name\":\"City Taxi\",\"tm_key\":\"city\"}", VtmInfo.class));
    }

    @After
    public void stop() {
        VtmGroupProvider.getInstance().setCurrentVtm(null);
        server.stop();
    }

    @Test
    public void theLanguageOpensAndSavedSettingsGoOnlyOnceConfirmed() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_language).performClick();
        assertEquals(SelectLangActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.settings_drop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you wanna drop saved settings and restart app?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppSettings.getInstance().isAuthorized());

        settings.findViewById(R.id.settings_drop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppSettings.getInstance().isAuthorized());
        assertNull(VtmGroupProvider.getInstance().getCurrentVtm());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
