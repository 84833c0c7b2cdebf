package ru.zenrenix.taxophone.ui.account_delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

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
public class AccountDeleteActivityTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        AppSettings.getInstance().requestCode("+79001230000").blockingGet();
        AppSettings.getInstance().confirmCode("+79001230000", server.accounts.smsCode("+79001230000")).blockingGet();
        Sessions.rxInCallingThread();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theAccountIsDeletedOnceItsPhoneIsRetyped() {
        AccountDeleteActivity activity = Robolectric.buildActivity(AccountDeleteActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.account_delete_phone);

        phone.setText("+79001239999");
        assertFalse(activity.findViewById(R.id.account_delete_button).isEnabled());
        assertEquals(activity.getString(R.string.account_delete_incorrect_phone),
                ((android.widget.TextView) activity.findViewById(R.id.account_delete_helper)).getText().toString());

        phone.setText("+79001230000");
        activity.findViewById(R.id.account_delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(AppSettings.getInstance().isAuthorized());
        assertTrue(activity.isFinishing());
        assertEquals(InitialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
