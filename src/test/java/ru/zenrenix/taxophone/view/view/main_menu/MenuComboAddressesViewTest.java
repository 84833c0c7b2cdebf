package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialogs.DialogHostActivity;
import app.order.OrderManager;
import config.AppConfig;
import ru.zenrenix.taxophone.R;
import server.Server;
import testing.Sessions;
import vtm.VtmGroupProvider;

/** The address search panel: a typed street offers the geocoder's houses, and a picked one becomes the departure. */
@RunWith(RobolectricTestRunner.class)
public class MenuComboAddressesViewTest {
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
    public void aTypedStreetOffersAddressesAndThePickedOneIsTheDeparture() {
        AppConfig.getInstance().loadServerConfig().blockingGet();
        VtmGroupProvider.getInstance().loadVtmGroup(false).blockingAwait();
        VtmGroupProvider.getInstance().selectVtm("city-taxi");
        AppConfig.getInstance().loadCities(false).blockingAwait();
        AppConfig.getInstance().setCurrentCity(AppConfig.getInstance().getCurrentVtm().getGeoObjects().get(0));
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        DialogHostActivity activity = Robolectric.setupActivity(DialogHostActivity.class);
        MenuComboAddressesView view = new MenuComboAddressesView(activity);
        view.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.onContentReady();

        EditText input = view.findViewById(R.id.address_name);
        input.setText("T");
        input.setText("Tverskaya");
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.address_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertTrue(list.getAdapter().getItemCount() > 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(OrderManager.getInstance().getDeparture().getTitle().contains("Tverskaya"));
    }
}
