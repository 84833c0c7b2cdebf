package ru.zenrenix.taxophone.ui.balance_detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class BalanceDetailActivityTest {
    private static final String PHONE = "+79001230000";
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.signIn(server, PHONE);
        Sessions.rxInCallingThread();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theAccountsHistoryShowsNewestFirstUnderItsDay() {
        server.accounts.credit(PHONE, 500, false, "account refill");
        server.accounts.credit(PHONE, -120, false, "order 1");

        BalanceDetailActivity activity = Robolectric.buildActivity(BalanceDetailActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BalanceDetailAdapter history = (BalanceDetailAdapter) ((RecyclerView) activity.findViewById(R.id.balance_detail_history)).getAdapter();
        assertEquals(3, history.getItemCount());
        assertEquals(BalanceDetailAdapter.ViewType.HEADER, history.getItems().get(0).getType());
        assertEquals("order 1", history.getItems().get(1).getTitle());
        assertEquals("account refill", history.getItems().get(2).getTitle());
    }
}
