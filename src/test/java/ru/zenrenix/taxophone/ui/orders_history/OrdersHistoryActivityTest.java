package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import server.Server;
import session.AppSession;
import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryActivityTest {
    private static final long STEP = 60_000L;

    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79007778811");
        AppSession.getInstance().clearCache();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theHistoryListsAFinishedOrder() {
        Sessions.createOrder();
        server.advance(10 * STEP);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OrdersHistoryActivity.start(host, false, null);
        Intent opened = shadowOf(host).getNextStartedActivity();
        OrdersHistoryActivity activity = Robolectric.buildActivity(OrdersHistoryActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView departure = activity.findViewById(R.id.history_item_departure);
        assertEquals("Tverskaya 1", departure.getText().toString());
    }
}
