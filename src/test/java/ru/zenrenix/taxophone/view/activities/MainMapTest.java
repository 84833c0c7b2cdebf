package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.address3.AddressBeforeCreating;
import app.order.OrderManager;
import config.AppConfig;
import mapmodel.GeoPoint2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import server.Server;
import testing.Sessions;
import vtm.VtmGroupProvider;

/** Moving the main screen's map moves the departure pin, and the address under it is looked up. */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void movingTheMapLooksUpTheDeparture() throws Exception {
        server.accounts.settings.addProperty("map_type", "yandex");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        VtmGroupProvider.getInstance().loadVtmGroup(false).blockingAwait();
        VtmGroupProvider.getInstance().selectVtm("city-taxi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The map's camera ends on Tverskaya (the SDK tells the view as after a drag)
        ViewGroup container = activity.findViewById(R.id.main_map_container);
        BaseMapView map = (BaseMapView) container.getChildAt(0);
        map.moveCamera(new GeoPoint2(55.7580, 37.6129), false);
        ShadowLooper.idleMainLooper();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();

        // The departure is the house the server finds under the pin, at the pin's point
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        assertEquals("Tverskaya, 7", departure.getTitle());
        GeoPoint2 pin = map.getCurrentPosition();
        assertEquals(pin.getLatitude(), departure.getLatitude(), 1e-6);
        assertEquals(pin.getLongitude(), departure.getLongitude(), 1e-6);
    }
}
