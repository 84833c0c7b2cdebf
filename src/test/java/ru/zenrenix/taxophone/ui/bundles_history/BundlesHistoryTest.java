/*
 * Checks current bundles: two loader orders are placed on the server, the launcher's start leads
 * to the list of current bundles, and a row's tap opens that bundle's status. Setup starts the
 * server, grants location, clears orders, routes Rx answers to the main looper and signs in. The
 * app-wide AppPreferences' bundle map and current bundle are cleared before and after each test,
 * so no bundle carries over.
 */
package ru.zenrenix.taxophone.ui.bundles_history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class BundlesHistoryTest {
    private static final String PHONE = "+79005556677";
    private Server server;
    /**
     * An app-wide instance, so its bundle state survives between tests unless cleared here.
     */
    private final AppPreferences preferences = AppPreferences.getInstance();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        OrderManager.getInstance().clearAll();
        // Installed before sign-in, so sign-in's answers already arrive on the main looper.
        Sessions.rxAnswersOnMainLooper();
        Sessions.signIn(server, PHONE);
        server.accounts.bundles(PHONE);
        // Clears the bundle state stored locally while the server still holds its own bundles.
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

    /** Orders a loader with one vehicle at the address. */
    private void orderLoader(String at) {
        // Builds an order holding one address object {"address": at}, one empty item and the work
        // type 2. The start time is the current moment in milliseconds, and server.special places
        // the order for PHONE.
        JsonObject address = new JsonObject();
        address.addProperty("address", at);
        JsonArray addresses = new JsonArray();
        addresses.add(address);
        JsonArray items = new JsonArray();
        items.add(new JsonObject());
        JsonObject order = new JsonObject();
        order.addProperty("work_type_id", 2);
        order.addProperty("start", System.currentTimeMillis());
        order.add("items", items);
        order.add("addresses", addresses);
        server.special.place(PHONE, order);
    }

    /** Two bundles on the server: the launcher's start loads and lists the current bundles, and a row's tap opens that bundle's status. */
    @Test
    public void theCurrentBundlesAreListedAndOneOpensItsStatus() throws Exception {
        orderLoader("Lenina 5");
        orderLoader("Mira 7");

        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // With current bundles on the server, the launcher's start ends on the list of current
        // orders.
        assertEquals(".ui.current_orders.CurrentOrdersActivity", StartSequenceTest.reached(initial, ""));
        // StartSequenceTest.started holds the intent of the last start, and the list is built from
        // it.
        CurrentOrdersActivity bundles = Robolectric.buildActivity(CurrentOrdersActivity.class, StartSequenceTest.started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView current = bundles.findViewById(R.id.current_orders_list);
        assertEquals(2, current.getAdapter().getItemCount());
        View row = current.findViewHolderForAdapterPosition(0).itemView;
        // The title's non-digits are removed, so a title such as "No. 12" gives "12".
        String number = ((TextView) row.findViewById(R.id.current_order_title)).getText().toString().replaceAll("\\D", "");
        Sessions.tap(row);

        // The status screen is built from the intent started by the row's tap.
        BundlesStatusActivity status = Robolectric.buildActivity(BundlesStatusActivity.class, shadowOf(bundles).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The status title must carry the number read from the tapped row, so the row and the
        // status refer to the same bundle.
        assertEquals("Bundle No. " + number, ((TextView) status.findViewById(R.id.bundle_info_title)).getText().toString());
        assertEquals("Looking for a vehicle", ((TextView) status.findViewById(R.id.bundle_info_status)).getText().toString());
    }
}
