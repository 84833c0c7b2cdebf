package ru.zenrenix.taxophone.ui.current_orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import ij.TabType;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

import server.Server;

import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class CurrentOrdersTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.accounts.settings.addProperty("multi_order_enabled", true);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79004443322");
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theActiveOrdersAreListedAndOneGoesOnToItsCrew() {
        Sessions.createOrder();
        Sessions.createOrder();

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CurrentOrdersActivity.launch(caller, TabType.ORDERS);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        CurrentOrdersActivity activity = Robolectric.buildActivity(CurrentOrdersActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.current_orders_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Tverskaya 1 \u2192 Arbat 10",
                ((TextView) row.findViewById(R.id.current_order_title)).getText().toString());

        row.performClick();
        assertEquals(SelectCrewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
