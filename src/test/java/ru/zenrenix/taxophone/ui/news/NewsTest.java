package ru.zenrenix.taxophone.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import news.NewsProvider;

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

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private Server server;
    private NewsActivity activity;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+7 900 222-33-44");
        server.accounts.addNews("Night rates", "Trips after midnight cost less.", false);
        server.accounts.addNews("Airport -20%", "A fifth off trips to the airport.", true);
        server.accounts.addNews("New cars", "Comfort class has new cars.", false);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private void open(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("tab", tab);
        activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.news_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.news_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        RecyclerView list = activity.findViewById(R.id.news_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.news_item_title)).getText().toString());
        }
        return titles;
    }

    private List<String> serverTitles(NewsTab tab) {
        List<String> titles = new ArrayList<>();
        for (NewsItem item : NewsProvider.getInstance().fetchNews(tab).blockingGet()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void theTabsSplitNewsFromDiscounts() {
        open(-1);
        assertEquals(List.of("Night rates", "New cars"), titles());
        assertEquals("News", ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());

        TabLayout tabs = activity.findViewById(R.id.news_tabs);
        tabs.selectTab(tabs.getTabAt(1));
        idle();
        assertEquals(List.of("Airport -20%"), titles());
    }

    @Test
    public void aDiscountPushOpensTheDiscountsTab() {
        open(1);
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.news_tabs)).getSelectedTabPosition());
        assertEquals(List.of("Airport -20%"), titles());
    }

    @Test
    public void openingAnUnreadItemMarksItRead() {
        open(-1);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.news_item_unread).getVisibility());

        row(0).performClick();
        idle();

        assertEquals(View.GONE, row(0).findViewById(R.id.news_item_unread).getVisibility());
        assertTrue(NewsProvider.getInstance().fetchNews(NewsTab.DEFAULT).blockingGet().get(0).isRead());
    }

    @Test
    public void anItemIsDeletedAfterConfirmation() {
        open(-1);
        activity.findViewById(R.id.news_edit).performClick();
        idle();
        row(1).performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.news_delete_confirmation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of("Night rates"), titles());
        assertEquals(List.of("Night rates"), serverTitles(NewsTab.DEFAULT));
    }
}
