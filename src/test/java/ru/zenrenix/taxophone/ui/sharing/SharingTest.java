package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.dialogs.DialogHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private Server server;
    private SharingActivity activity;
    private boolean closed;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+7 900 444-55-66");
        DialogHostActivity launcher = Robolectric.setupActivity(DialogHostActivity.class);
        SharingActivity.start(launcher, SharingActivity.Source.ORDER_FINISH, () -> closed = true);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        activity = Robolectric.buildActivity(SharingActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void thePromoCodeIsSharedWithWhatItGives() {
        assertTrue(text(R.id.sharing_line_1).startsWith("FRIEND"));
        assertEquals("Your friend gets 100 off the first trip", text(R.id.sharing_line_2));
        assertEquals("You get 50 bonus points for each friend", text(R.id.sharing_line_3));

        activity.findViewById(R.id.sharing_share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text(R.id.sharing_line_1)));
    }

    @Test
    public void closingRunsTheCallerAfterIt() {
        assertFalse(closed);
        activity.findViewById(R.id.top_bar_back).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(closed);
    }
}
