package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.address3.AddressBeforeCreating;
import app.dialogs.DialogHostActivity;
import app.order.OrderManager;
import ru.zenrenix.taxophone.R;
import server.Server;
import testing.Sessions;

/** The pre-order switch: on, the draft is for a set time; off, it is for now again. */
@RunWith(RobolectricTestRunner.class)
public class MenuSelectPreOrderViewTest {
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
    }

    @After
    public void tearDown() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theSwitchMakesTheDraftAPreOrderAndBack() {
        OrderManager.getInstance().setAddress(0, new AddressBeforeCreating(Sessions.address("Tverskaya 1", 55.757, 37.613)));
        DialogHostActivity activity = Robolectric.setupActivity(DialogHostActivity.class);
        MenuSelectPreOrderView view = new MenuSelectPreOrderView(activity);
        activity.setContentView(view);
        view.onContentReady();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat preOrder = view.findViewById(R.id.requirements_switch);

        preOrder.setChecked(true);
        assertTrue(OrderManager.getInstance().getDraft().isPreorder());

        preOrder.setChecked(false);
        assertFalse(OrderManager.getInstance().getDraft().isPreorder());
    }
}
