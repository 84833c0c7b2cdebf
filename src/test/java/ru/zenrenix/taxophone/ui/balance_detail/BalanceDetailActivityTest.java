/*
 * Checks the balance history, opened from the profile item of the side menu's header. The server
 * credits the main account and the bonus account before the screen opens. The assertions read the
 * BalanceDetailAdapter's items and the amounts on its attached rows. A swipe of the ViewPager
 * moves the same RecyclerView to the bonus account. A recreate, as after turning the device, must
 * rebuild the accounts' pages.
 */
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
import org.robolectric.android.controller.ActivityController;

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
        // Installed after sign-in, so sign-in ran with the default Rx scheduling.
        Sessions.rxAnswersOnMainLooper();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** The profile, from the side menu of the main screen the launcher opens, opens the balance history; a swipe the bonus account's. */
    @Test
    public void theAccountsHistoryShowsNewestFirstUnderItsDayAndTheBonusAccountItsOwn() throws Exception {
        // The third argument is false for the main account's two entries (+500 and -120) and true
        // for the bonus entry of +30.
        server.accounts.credit(PHONE, 500, false, "account refill");
        server.accounts.credit(PHONE, -120, false, "order 1");
        server.accounts.credit(PHONE, 30, true, "bonus for order 1");

        UserInfoActivity profile = Sessions.fromSideMenu(R.id.menu_header_clickable, UserInfoActivity.class);
        // Its item shows once the clients have loaded in the background
        Sessions.until(() -> profile.findViewById(R.id.user_info_balance_detail).isShown());
        Sessions.tap(profile.findViewById(R.id.user_info_balance_detail));
        // The history is built from the intent the profile's tap started, so the extras reach it.
        ActivityController<BalanceDetailActivity> screen = Robolectric.buildActivity(BalanceDetailActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
        BalanceDetailActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.balance_detail_history);
        BalanceDetailAdapter history = (BalanceDetailAdapter) list.getAdapter();
        // Three items: a day header, then the main account's two entries. "order 1" was credited
        // last and comes first.
        assertEquals(3, history.getItemCount());
        assertEquals(BalanceDetailAdapter.ViewType.HEADER, history.getItems().get(0).getType());
        assertEquals("order 1", history.getItems().get(1).getTitle());
        assertEquals("account refill", history.getItems().get(2).getTitle());
        // Only rows that hold the value view count, so the header is skipped. Amounts carry a sign
        // and two decimals, so -120 shows as "-120.00" and 500 as "+500.00".
        assertEquals(List.of("-120.00", "+500.00"), amounts(list));

        // A finger's swipe to the left brings the next account
        ViewPager accounts = activity.findViewById(R.id.balance_detail_accounts);
        // The drag covers 60% of the pager's width to the left, past half a page, so it settles on
        // the next page.
        Sessions.drag(accounts, -accounts.getWidth() * 0.6f, 0);
        // The adapter read before the swipe now lists the bonus account, still under a header at
        // position 0.
        assertEquals("bonus for order 1", history.getItems().get(1).getTitle());
        assertEquals(List.of("+30.00"), amounts(list));
        List<TextView> bonus = new ArrayList<>();
        // Exactly one text in the pager must read "30 ₽", the bonus account's balance.
        Sessions.findTexts(activity.findViewById(R.id.balance_detail_accounts), "30 ₽", bonus);
        assertEquals(1, bonus.size());

        // Turned, the system builds the screen again and its accounts from what it kept
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Emptied so that only texts of the rebuilt screen are counted.
        bonus.clear();
        // After recreate, screen.get() returns the new activity and not the finished one.
        Sessions.findTexts(screen.get().findViewById(R.id.balance_detail_accounts), "30 ₽", bonus);
        assertEquals(1, bonus.size());
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, not every adapter item.
     */
    private static List<String> amounts(RecyclerView list) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView value = list.getChildAt(i).findViewById(R.id.balance_list_item_content_value);
            if (value != null) found.add(value.getText().toString());
        }
        return found;
    }
}
