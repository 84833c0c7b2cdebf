/*
 * Checks that with two active orders the launcher's start leads to the current orders screen, and
 * that tapping a row there starts crew selection. Setup starts the server, turns
 * multi_order_enabled on, grants fine and coarse location, and signs the phone in. Teardown resets
 * Rx and stops the server.
 */
package ru.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class CurrentOrdersTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        // This setting is on so the account can hold two running orders at once.
        server.accounts.settings.addProperty("multi_order_enabled", true);
        // Location permissions are granted before the start sequence runs, so it never stops to
        // ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Sessions.rxAnswersOnMainLooper();
        Sessions.signIn(server, "+79004443322");
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** Two orders running: the launcher opens the current orders, and a row's tap its crew screen. */
    @Test
    public void theActiveOrdersAreListedAndOneGoesOnToItsCrew() throws Exception {
        // The user's first start in Moscow picked City Taxi, whose orders the app follows.
        StartSequenceTest.pickCityTaxi(55.75, 37.61);
        // Two followed orders for the same phone, which the list below must show as two rows.
        Sessions.followedOrder(server, "+79004443322");
        Sessions.followedOrder(server, "+79004443322");
        // The launcher's start later, in a new process
        StartSequenceTest.newProcess();

        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // reached gives the class name relative to the app package. The start must land on the
        // current orders screen.
        assertEquals(".ui.current_orders.CurrentOrdersActivity", StartSequenceTest.reached(initial, ""));
        // Built from the intent held in StartSequenceTest.started, after reached has run.
        CurrentOrdersActivity activity = Robolectric.buildActivity(CurrentOrdersActivity.class, StartSequenceTest.started).setup().get();
        // Idling lays out the list; otherwise findViewHolderForAdapterPosition returns null and
        // the next lines fail.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.current_orders_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tverskaya 1 \u2192 Arbat 10",
                ((TextView) row.findViewById(R.id.current_order_title)).getText().toString());

        Sessions.tap(row);
        // The tap must start crew selection as the next activity.
        assertEquals(SelectCrewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
