package ru.zenrenix.taxophone.ui.bundles_history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import api.ApiClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import preferences.AppPreferences;

import renvilor.RenviLorScreen;

import ru.zenrenix.taxophone.R;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class RenviLorActivityTest {
    private Server server;
    private final AppPreferences preferences = AppPreferences.getInstance();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79005556678");
        preferences.getOrdersByBundle().clear();
        preferences.setOrderBundle(null);
    }

    @After
    public void stop() {
        preferences.getOrdersByBundle().clear();
        preferences.setOrderBundle(null);
        Sessions.rxReset();
        server.stop();
    }

    private static void orderVehicle(int workType) throws Exception {
        JsonArray items = new JsonArray();
        items.add(new JsonObject());
        JsonObject order = new JsonObject();
        order.addProperty("work_type_id", workType);
        order.addProperty("start", System.currentTimeMillis());
        order.add("items", items);
        ApiClient.dataOf(ApiClient.getApi().updateSpecialTransportOrder(AppSettings.getInstance().getToken(), order));
    }

    @Test
    public void theBundlesAreListedNewestFirstAndOneOpens() throws Exception {
        orderVehicle(1);
        orderVehicle(2);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        RenviLorActivity.start(caller);
        RenviLorActivity activity = Robolectric.buildActivity(RenviLorActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.bundles_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(0);
        assertEquals("Bundle No. 5002", ((TextView) row.findViewById(R.id.bundles_history_item_title)).getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(RenviLorScreen.BUNDLE_DETAIL, activity.U.getScreen());
        assertEquals(5002, preferences.getOrderBundle().getId());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RenviLorScreen.BUNDLES_LIST, activity.U.getScreen());
    }
}
