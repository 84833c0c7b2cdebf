/*
 * Drives the special-transport screens end to end: picking a work type, adding a vehicle, opening
 * its time section and moving its start, then checks the order the server holds. Each view is
 * hosted in a vertical LinearLayout inside a plain AppCompatActivity, and the main looper is idled
 * after each step so lists lay out before their rows are tapped. The order stored in
 * AppPreferences is cleared before and after each test so it is not carried into another test.
 */
package menu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import menu.MenuFooterState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import preferences.AppPreferences;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class SpecialTransportViewTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79005558899");
        AppPreferences.getInstance().setOrder(null);
    }

    @After
    public void stop() {
        AppPreferences.getInstance().setOrder(null);
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void aVehiclesWorkingTimeReachesTheServerWithTheWorkTypeAndItsAttributes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The theme is set after setup, before any view is inflated into the activity.
        activity.setTheme(R.style.AppTheme);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
        WorkTypesListView types = new WorkTypesListView(activity);
        screen.addView(types);
        // Idling lets the recycler bind its rows, so the view holder at position 1 exists for the
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        // The row at adapter position 1 is the one the final assertion expects to reach the server
        // as work type id 2, with two requirements.
        Sessions.tap(((RecyclerView) types.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView);
        // The 100 ms idle lets the tap's posted work run; after it the preferences hold an order,
        // which the next block adds a vehicle to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        SpecialTransportItem loader = new SpecialTransportItem();
        // A crew type with only id 7 and a name is enough to stand for the vehicle row.
        loader.transport = new Gson().fromJson("{\"id\":7,\"name\":\"Loader\"}", CrewType.class);
        AppPreferences.getInstance().getOrder().getItems().add(loader);
        SpecialTransportView vehicles = new SpecialTransportView(activity);
        List<SpecialTransportItem> timed = new ArrayList<>();
        // Only onTechSelected matters here: it collects the item whose time status is tapped, and
        // the time section is built from the first collected item.
        vehicles.setListener(new SpecialTransportView.SpecialTransportListener() {
            @Override public void onTechSelected(SpecialTransportItem item) { timed.add(item); }
            @Override public void onSelectionRequested(MenuFooterState state) { }
            @Override public void setNextEnabled(boolean enabled) { }
        });
        screen.addView(vehicles);
        vehicles.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = vehicles.findViewById(R.id.tech_list_recycler);
        // Tapping the first row's time status is what fills the timed list through onTechSelected.
        Sessions.tap(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.time_status_clickable));

        MenuSectionView time = new MenuSectionView(activity);
        time.setTransportItem(timed.get(0));
        screen.addView(time);
        shadowOf(Looper.getMainLooper()).idle();
        // The content must be marked ready before the start-time control is tapped.
        time.onContentReady();
        Sessions.tap(time.findViewById(R.id.start_time_clickable));
        long orderStart = AppPreferences.getInstance().getOrder().getItems().get(0).startDate.getTime();
        // The new start is the order item's start plus 3,600,000 ms, one hour later.
        time.onDateSelected(new Date(orderStart + 3_600_000L));
        // Applying the section writes the chosen start into the vehicle's item, and the refresh
        // that follows comes before the server's copy is read.
        time.applyToTransportItem();
        vehicles.refresh();
        shadowOf(Looper.getMainLooper()).idle();

        JsonObject order = server.special.order(AppPreferences.getInstance().getOrder().getId());
        assertEquals(2, order.get("work_type_id").getAsInt());
        assertEquals(2, order.getAsJsonArray("requirements").size());
        long start = order.getAsJsonArray("items").get(0).getAsJsonObject().get("start").getAsLong();
        // The server's first item must carry the vehicle's new start, and the next assert shows it
        // moved from the old one.
        assertEquals(timed.get(0).startDate.getTime(), start);
        assertNotEquals(orderStart, start);
    }
}
