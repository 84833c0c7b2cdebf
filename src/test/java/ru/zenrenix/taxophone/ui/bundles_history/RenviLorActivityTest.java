/*
 * Robolectric test of the bundles history screen against a local server. Setup signs a phone in,
 * gives that account bundles, and sets the map type to osm. It also empties the stored bundle
 * orders, and teardown undoes each of those steps. The test places two vehicle orders and opens
 * the screen from the main screen's side menu. It taps the first bundle, checks the detail page,
 * opens the attributes list, and goes back to the list. After each step the main looper is idled
 * so posted UI work runs before the asserts read views.
 */
package ru.zenrenix.taxophone.ui.bundles_history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import config.AppConfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
import ru.zenrenix.taxophone.view.activities.MainActivity;

import server.Server;


import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class RenviLorActivityTest {
    /**
     * One phone is used for sign-in, the bundles and every placed order, so all of them belong to
     * the same account.
     */
    private static final String PHONE = "+79005556678";
    private Server server;
    /**
     * The preferences come from a process-wide instance, so the bundle state held in it is cleared
     * both before and after the test.
     */
    private final AppPreferences preferences = AppPreferences.getInstance();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxAnswersOnMainLooper();
        Sessions.signIn(server, PHONE);
        server.accounts.bundles(PHONE);
        // The bundle's detail shows its map
        server.accounts.settings.addProperty("map_type", "osm");
        // Orders left by bundle, and a chosen bundle left from an earlier test, would otherwise
        // change what the screen shows.
        preferences.getOrdersByBundle().clear();
        preferences.setOrderBundle(null);
    }

    @After
    public void stop() {
        preferences.getOrdersByBundle().clear();
        preferences.setOrderBundle(null);
        server.accounts.settings.remove("map_type");
        // Reloads the server config after map_type is removed, blocking until it arrives, so the
        // next test does not start with this test's map setting.
        AppConfig.getInstance().loadServerConfig().blockingGet();
        Sessions.rxReset();
        server.stop();
    }

    /** Orders one vehicle of the work type, with the attribute's value where one is given. */
    private void orderVehicle(int workType, JsonObject attribute) {
        // The items array holds one empty object, which is what makes each call order a single
        // vehicle.
        JsonArray items = new JsonArray();
        items.add(new JsonObject());
        JsonArray requirements = new JsonArray();
        // With a null attribute the requirements key is still sent, as an empty array.
        if (attribute != null) {
            requirements.add(attribute);
        }
        JsonObject order = new JsonObject();
        order.addProperty("work_type_id", workType);
        order.addProperty("start", System.currentTimeMillis());
        order.add("items", items);
        order.add("requirements", requirements);
        server.special.place(PHONE, order);
    }

    /**
     * Throws if the id is missing under root, or if the view it names is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theSideMenuOpensTheBundlesAndOneShowsItsCrewsStateAndAttributes() throws Exception {
        // Ordered once the launcher's start is on the main screen (with bundles the start lists them instead)
        MainActivity main = Sessions.launch();
        // First order: work type 1 with no requirement. Second order: work type 2 with attribute
        // 201 set to {"current": 3}.
        orderVehicle(1, null);
        JsonObject load = new JsonObject();
        load.addProperty("id", 201);
        JsonObject value = new JsonObject();
        value.addProperty("current", 3);
        load.add("value", value);
        orderVehicle(2, load);

        Sessions.sideMenu(main, R.id.nav_item_bundles_history);
        // Waits 200 ms of looper time so the side menu's delayed navigation has started the next
        // activity before its intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // getNextStartedActivity takes the intent the main screen started, and the bundles screen
        // is built from it.
        RenviLorActivity activity = Robolectric.buildActivity(RenviLorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Newest first
        RecyclerView list = activity.findViewById(R.id.bundles_recycler_view);
        // Runs the pending layout so the RecyclerView has child views before getChildAt(0) reads
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(0);
        assertEquals("Bundle No. 5002", text(row, R.id.bundles_history_item_title));
        Sessions.tap(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The bundle: a page per order with its crew, the order's state and work type
        assertEquals(RenviLorScreen.BUNDLE_DETAIL, activity.U.getScreen());
        // The pager has exactly one page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.ordersPager)).getAdapter().getCount());
        assertEquals("Looking for a vehicle", text(activity.getWindow().getDecorView(), R.id.statusTextView));
        assertEquals("Bundle No. 5002", text(activity.getWindow().getDecorView(), R.id.bundle_info_title));
        assertEquals("Moving loads", text(activity.getWindow().getDecorView(), R.id.bundle_info_work_type));

        // Its attributes, with the chosen load
        Sessions.tap(activity.findViewById(R.id.bundle_info_attrs));
        // A longer 1000 ms wait lets the attributes view load before its list is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        RecyclerView attributes = activity.findViewById(R.id.recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Load, t", text(attributes.getChildAt(0), R.id.attr_name));

        // From the detail, back returns to the list screen instead of closing the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RenviLorScreen.BUNDLES_LIST, activity.U.getScreen());
    }
}
