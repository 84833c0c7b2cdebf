package ru.zenrenix.taxophone.ui.balance_detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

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
    public void theAccountsHistoryShowsNewestFirstUnderItsDayAndTheBonusAccountItsOwn() {
        server.accounts.credit(PHONE, 500, false, "account refill");
        server.accounts.credit(PHONE, -120, false, "order 1");
        server.accounts.credit(PHONE, 30, true, "bonus for order 1");
        AppConfig.getInstance().loadServerConfig().blockingGet();

        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        profile.findViewById(R.id.user_info_balance_detail).performClick();
        BalanceDetailActivity activity = Robolectric.buildActivity(BalanceDetailActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.balance_detail_history);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        BalanceDetailAdapter history = (BalanceDetailAdapter) list.getAdapter();
        assertEquals(3, history.getItemCount());
        assertEquals(BalanceDetailAdapter.ViewType.HEADER, history.getItems().get(0).getType());
        assertEquals("order 1", history.getItems().get(1).getTitle());
        assertEquals("account refill", history.getItems().get(2).getTitle());
        assertEquals(List.of("-120.00", "+500.00"), amounts(list));

        ((ViewPager) activity.findViewById(R.id.balance_detail_accounts)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, 480, 800);
        assertEquals("bonus for order 1", history.getItems().get(1).getTitle());
        assertEquals(List.of("+30.00"), amounts(list));
        List<TextView> bonus = new ArrayList<>();
        Sessions.findTexts(activity.findViewById(R.id.balance_detail_accounts), "30 ₽", bonus);
        assertEquals(1, bonus.size());
    }

    private static List<String> amounts(RecyclerView list) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView value = list.getChildAt(i).findViewById(R.id.balance_list_item_content_value);
            if (value != null) found.add(value.getText().toString());
        }
        return found;
    }
}
