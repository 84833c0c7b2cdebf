package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;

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

        // The user drags the map: the SDK's camera ends on Tverskaya
        ViewGroup container = activity.findViewById(R.id.main_map_container);
        com.yandex.mapkit.mapview.MapView sdkView = find(container, com.yandex.mapkit.mapview.MapView.class);
        sdkView.getMap().move(new CameraPosition(new Point(55.7580, 37.6129), 16f, 0f, 0f));
        ShadowLooper.idleMainLooper();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();

        // The departure is the house the server finds under the pin, at the pin's point
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        assertEquals("Tverskaya, 7", departure.getTitle());
        GeoPoint2 pin = find(container, BaseMapView.class).getCurrentPosition();
        assertEquals(pin.getLatitude(), departure.getLatitude(), 1e-6);
        assertEquals(pin.getLongitude(), departure.getLongitude(), 1e-6);
    }

    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
