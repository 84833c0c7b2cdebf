/*
 * Tests the news screen against three seeded items. It checks that tabs separate plain news from
 * discounts, that a discount push opens the discounts tab, that opening an unread item marks it
 * read, and that deleting needs confirmation. open reaches the screen from the side menu, waits
 * until the list has items, then switches Rx to the calling thread. titles reads the visible rows
 * in order. serverTitles reads through NewsProvider, so deletions can be checked past the view.
 */
package ru.zenrenix.taxophone.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.messaging.RemoteMessage;

import app.order.OrderManager;

import news.NewsProvider;

import push.PushHelper;

import app.news.NewsTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private Server server;
    /**
     * Set either by open or, in the push test, by following the notification.
     */
    private NewsActivity activity;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        // POST_NOTIFICATIONS is granted so the push handler can post the notification the push
        // test reads back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Clears orders kept in memory, so none from an earlier test shows up.
        OrderManager.getInstance().clearAll();
        Sessions.signIn(server, "+7 900 222-33-44");
        // The third argument marks a discount. The asserts find only the one item flagged true on
        // tab 1, and the other two, in the order added, on tab 0.
        server.accounts.addNews("Night rates", "Trips after midnight cost less.", false);
        server.accounts.addNews("Airport -20%", "A fifth off trips to the airport.", true);
        server.accounts.addNews("New cars", "Comfort class has new cars.", false);
    }

    @After
    public void stop() {
        // The push handled is the process's last: the next test's start is a new process's
        PushHelper.getInstance().clearPushData();
        Sessions.rxReset();
        server.stop();
    }

    /** The news of the main screen's side menu, from the launcher's start. */
    private void open() throws Exception {
        activity = Sessions.fromSideMenu(R.id.news_container, NewsActivity.class);
        // News loads asynchronously, so the test waits until the adapter holds at least one item.
        Sessions.until(() -> list().getAdapter().getItemCount() > 0);
        // Switched only after the first load, so from here Rx work runs on the thread that
        // subscribes.
        Sessions.rxInCallingThread();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.news_list);
    }

    private View row(int position) {
        // Idles before the lookup; a position not yet laid out gives a null holder and a
        // NullPointerException here.
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.news_item_title)).getText().toString());
        }
        return titles;
    }

    private List<String> serverTitles(NewsTab tab) {
        List<String> titles = new ArrayList<>();
        // Blocks on the provider's fetch for the tab. This shows the stored state rather than what
        // the adapter holds.
        for (NewsItem item : NewsProvider.getInstance().fetchNews(tab).blockingGet()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void theTabsSplitNewsFromDiscounts() throws Exception {
        open();
        assertEquals(List.of("Night rates", "New cars"), titles());
        assertEquals("News", ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());

        TabLayout tabs = activity.findViewById(R.id.news_tabs);
        // Tab 1 is the discounts tab.
        Sessions.tap(tabs.getTabAt(1).view);
        assertEquals(List.of("Airport -20%"), titles());
    }

    /** A discount's push: its notification opens the news on the discounts tab. */
    @Test
    public void aDiscountPushOpensTheDiscountsTab() throws Exception {
        // A data-only push: type news with is_action true, the same item that addNews flagged
        // true.
        RemoteMessage push = new RemoteMessage.Builder("app").addData("type", "news").addData("is_action", "true")
                .addData("title", "Airport -20%").addData("body", "A fifth off trips to the airport.").build();
        // The service is created by Robolectric and given the message directly, as if it had
        // arrived.
        Robolectric.setupService(FcmMsgListenerService.class).onMessageReceived(push);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The push must have posted a notification; the first one is taken.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Builds the push screen from the intent saved in the notification's PendingIntent, the
        // one a tap would send.
        PushActivity screen = Robolectric.buildActivity(PushActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        assertEquals(".ui.news.NewsActivity", StartSequenceTest.reached(screen, ""));
        activity = Sessions.next(screen, NewsActivity.class);
        Sessions.until(() -> list().getAdapter().getItemCount() > 0);

        // The screen opens with tab 1, the discounts, selected.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.news_tabs)).getSelectedTabPosition());
        assertEquals(List.of("Airport -20%"), titles());
    }

    @Test
    public void openingAnUnreadItemMarksItRead() throws Exception {
        open();
        // The first row is unread before it is opened.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.news_item_unread).getVisibility());

        Sessions.tap(row(0));

        assertEquals(View.GONE, row(0).findViewById(R.id.news_item_unread).getVisibility());
        // The provider's copy of the first default-tab item must also be read, not just the row's
        // marker.
        assertTrue(NewsProvider.getInstance().fetchNews(NewsTab.DEFAULT).blockingGet().get(0).isRead());
    }

    @Test
    public void anItemIsDeletedAfterConfirmation() throws Exception {
        open();
        // Edit mode makes a row tap ask for deletion. Row 1 is "New cars".
        Sessions.tap(activity.findViewById(R.id.news_edit));
        Sessions.tap(row(1));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.news_delete_confirmation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Sessions.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // After confirming, only "Night rates" is left, both on screen and from the provider.
        assertEquals(List.of("Night rates"), titles());
        assertEquals(List.of("Night rates"), serverTitles(NewsTab.DEFAULT));
    }
}
