package ru.zenrenix.taxophone.ui.user_info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.signIn(server, "+79001230000");
        Sessions.rxInCallingThread();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theProfileLogsOutOnceTheUserConfirms() {
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_info_balance_detail).getVisibility());

        activity.findViewById(R.id.user_info_log_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getInstance().isAuthorized());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppSettings.getInstance().isAuthorized());
        assertTrue(activity.isFinishing());
        assertEquals(InitialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
