/*
 * Shows CrewTypeListView over a super-group of two tariffs from the local Server, then checks the
 * rows and what a tap selects. Setup adds the group and turns crew types on, then blocks while the
 * config and crew state load. Teardown turns the setting off and reloads the config while the
 * server is still up, then stops the server and clears the crew-type manager along with
 * CrewTypeQueries' persisted and loaded types.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.crew.CrewTypeManager;
import app.dialogs.DialogHostActivity;

import config.AppConfig;

import crewtypes.CrewTypeQueries;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxophone.R;

import server.Server;
import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class CrewTypeListViewTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        // The two rows and the ids checked below come from this group; the second row, Comfort,
        // ends up as id 2.
        server.orders.addSuperGroup(10, "Cars", 1, 2);
        server.accounts.settings.addProperty("crew_types_enabled", true);
        // Both loads block, so the view starts with the config and crew state already in the
        // singletons.
        AppConfig.getInstance().loadServerConfig().blockingGet();
        CrewTypeManager.getInstance().loadCrewState().blockingFirst();
    }

    @After
    public void stop() throws Exception {
        // The next tests' settings load without the tariff list
        server.accounts.settings.remove("crew_types_enabled");
        // The reload fetches from the server, so it has to come before server.stop().
        AppConfig.getInstance().loadServerConfig().blockingGet();
        server.stop();
        CrewTypeManager.getInstance().clearInstance();
        CrewTypeQueries.clearPersisted();
        CrewTypeQueries.resetTypes();
    }

    @Test
    public void theSuperGroupsTariffsAreListedAndATapSelectsOne() {
        DialogHostActivity activity = Robolectric.setupActivity(DialogHostActivity.class);
        CrewTypeListView view = new CrewTypeListView(activity);
        activity.setContentView(view);
        // onContentReady is called directly, and then the main looper is idled so the rows are
        // bound and laid out before they are counted.
        view.onContentReady();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.recycler);

        assertEquals(2, list.getChildCount());
        View comfort = list.getChildAt(1);
        assertEquals("Comfort", ((TextView) comfort.findViewById(R.id.crew_group_name)).getText().toString());
        // Before the tap, the first tariff, Economy, is current.
        assertEquals("Economy", CrewTypeManager.getInstance().getCurrentCrewType().getName());

        Sessions.tap(comfort);
        // Runs 150 ms of main-looper time, so work the tap posted with a delay can finish.
        ShadowLooper.idleMainLooper(150, java.util.concurrent.TimeUnit.MILLISECONDS);

        // The tap on the second row must select id 2.
        assertEquals(2, CrewTypeManager.getInstance().getCurrentCrewTypeId());
    }
}
