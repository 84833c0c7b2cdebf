package ru.zenrenix.taxophone.ui.bundles_history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import api.ApiClient;

import hi.BundleItem;

import ij.TabType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.ui.bundles_history.views.RenviLorListView;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class BundlesHistoryTest {
    private Server server;
    private final AppPreferences preferences = AppPreferences.getInstance();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79005556677");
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

    /** Orders a loader with one vehicle at Lenina 5. */
    private static void orderLoader() throws Exception {
        JsonObject address = new JsonObject();
        address.addProperty("address", "Lenina 5");
        JsonArray addresses = new JsonArray();
        addresses.add(address);
        JsonArray items = new JsonArray();
        items.add(new JsonObject());
        JsonObject order = new JsonObject();
        order.addProperty("work_type_id", 2);
        order.addProperty("start", System.currentTimeMillis());
        order.add("items", items);
        order.add("addresses", addresses);
        ApiClient.dataOf(ApiClient.getApi().updateSpecialTransportOrder(AppSettings.getInstance().getToken(), order));
    }

    @Test
    public void aPastBundleIsListedAndOpensItsStatus() throws Exception {
        orderLoader();
        List<BundleItem> items = new ArrayList<>();
        for (Map.Entry<OrderBundle, List<SpecialTransportOrder>> entry : preferences.fetchBundles().blockingGet().entrySet()) {
            items.add(new BundleItem(entry.getKey(), entry.getValue()));
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RenviLorListView list = new RenviLorListView(activity);
        activity.setContentView(list);
        List<Integer> tapped = new ArrayList<>();
        list.setItemSelectionListener(position -> {
            tapped.add(position);
            return kotlin.Unit.INSTANCE;
        });
        list.getAdapter().setItems(items);
        list.bundlesRecyclerView.measure(0, 0);
        list.bundlesRecyclerView.layout(0, 0, 1000, 2000);
        View row = list.bundlesRecyclerView.getChildAt(0);
        assertEquals("Bundle No. 5001", ((TextView) row.findViewById(R.id.bundles_history_item_title)).getText().toString());
        assertEquals("Lenina 5", ((TextView) row.findViewById(R.id.bundles_history_item_address)).getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(List.of(0), tapped);

        // The current bundles list opens the chosen bundle's status.
        CurrentOrdersActivity.launch(activity, TabType.BUNDLES);
        CurrentOrdersActivity bundles = Robolectric.buildActivity(CurrentOrdersActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView current = bundles.findViewById(R.id.current_orders_list);
        current.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent status = shadowOf(bundles).getNextStartedActivity();
        BundlesStatusActivity statusActivity = Robolectric.buildActivity(BundlesStatusActivity.class, status).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bundle No. 5001", ((TextView) statusActivity.findViewById(R.id.bundle_info_title)).getText().toString());
        assertEquals("Looking for a vehicle", ((TextView) statusActivity.findViewById(R.id.bundle_info_status)).getText().toString());
    }
}
