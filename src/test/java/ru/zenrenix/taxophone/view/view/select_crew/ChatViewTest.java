package ru.zenrenix.taxophone.view.view.select_crew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import app.order.OrderManager;
import app.order2.Order;

import config.AppConfig;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.view.Displayable;

import server.Server;

import testing.Sessions;


@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {
    private Server server;
    /** The chat's polls and its send delay run on this clock. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.accounts.settings.addProperty("cashless_enabled", true);
        Sessions.rxInCallingThread();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        Sessions.signIn(server, "+79005556677");
        AppConfig.getInstance().loadServerConfig().blockingGet();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private void poll() {
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String rowText(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.chat_message_text)).getText().toString();
    }

    @Test
    public void aMessageGoesToTheDriverAndTheAnswerComesBackUnread() {
        Sessions.createOrder();
        Order order = OrderManager.getInstance().getCurrentOrder();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        ChatView chat = new ChatView(activity);
        activity.setContentView(chat);
        chat.setWorkMode(ChatView.WorkMode.STATE);
        chat.setCreatedOrder(order);
        chat.setDisplayState(Displayable.DisplayState.VISIBLE);
        chat.onContentReady();
        clock.triggerActions();

        ((EditText) chat.findViewById(R.id.message_txt)).setText("I'm at the entrance");
        chat.findViewById(R.id.send_message).performClick();
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The day's header, then the message.
        RecyclerView messages = chat.findViewById(R.id.messages_recycler);
        assertEquals(2, messages.getAdapter().getItemCount());
        assertEquals("I'm at the entrance", rowText(messages, 1));
        assertEquals(0, chat.getUnreadCount());

        // The chat is closed when the driver answers: the answer comes with the next poll unread.
        activity.setContentView(new TextView(activity));
        server.orders.driverSays(order.getOrderId(), "I'll be there in 2 minutes");
        chat.onResume();
        poll();

        assertEquals(3, messages.getAdapter().getItemCount());
        assertEquals("I'll be there in 2 minutes",
                ((RecyclerDecorations) messages.getAdapter()).getLastMessage().getText());
        assertEquals(1, chat.getUnreadCount());
    }
}
