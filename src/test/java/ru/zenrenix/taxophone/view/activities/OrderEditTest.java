package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.ApiClient;

import app.order.OrderManager;

import com.google.gson.JsonObject;

import config.AppConfig;

import ru.zenrenix.taxophone.R;

import io.reactivex.android.plugins.RxAndroidPlugins;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

/** A running order edited from its own screen: each change reaches the order server. */
@RunWith(RobolectricTestRunner.class)
public class OrderEditTest {
    private Server server;
    private SelectCrewActivity activity;
    private long orderId;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.accounts.settings.addProperty("order_editing_enabled", true);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79005556677");
        OrderManager.getInstance().clearAll();
        AppConfig.getInstance().loadServerConfig().blockingGet();
        Sessions.createOrder();
        orderId = OrderManager.getInstance().getCurrentOrder().getOrderId();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SelectCrewActivity.launch(from, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        activity = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup().get();
        // An edit's reload ends on another thread and comes back to the main one, as on a phone.
        RxAndroidPlugins.setMainThreadSchedulerHandler(null);
        idle();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    private void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private JsonObject onServer() {
        return ApiClient.getInstance().getOrderState(AppSettings.getInstance().getAuthToken(), String.valueOf(orderId),
                false, null, false, false, false, false, null, null).body().getAsJsonObject("data");
    }

    /** Opens the detail's row, types into the editor's field and closes it with done. */
    private void edit(int row, int field, String text) {
        activity.findViewById(row).performClick();
        idle();
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(R.id.select_crew_edit_done).performClick();
        idle();
    }

    @Test
    public void theCommentAndThePhoneAreChangedOnTheServer() {
        edit(R.id.comment_clickable, R.id.menu_comment, "Gate 3, ring twice");
        assertEquals("Gate 3, ring twice", onServer().get("comment").getAsString());

        edit(R.id.phone_clickable, R.id.phone_to_dial, "+79001112233");
        assertEquals("+79001112233", onServer().get("phone_to_dial").getAsString());
    }
}
