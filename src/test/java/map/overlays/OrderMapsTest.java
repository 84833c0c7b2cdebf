package map.overlays;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.order.OrderManager;
import config.AppConfig;
import mapmodel.MapScreenType;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import server.Server;
import session.AppSession;
import testing.Sessions;
import vtm.VtmGroupProvider;

/**
 * The maps the order screens build from their providers: the assigned car moving during an order,
 * and a past order's track.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderMapsTest {
    private static final long STEP = 600_000L;

    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79007654321");
        OrderManager.getInstance().clearAll();
    }

    @After
    public void stop() {
        AppSession.getInstance().setSelectedHistoryItem(null);
        OrderManager.getInstance().clearAll();
        Sessions.rxReset();
        server.stop();
    }

    private BaseMapView open(MapProvider provider, String type) throws Exception {
        server.accounts.settings.addProperty("map_type", type);
        server.accounts.settings.addProperty("distance_matrix", "true");
        server.accounts.settings.addProperty("car_position_visible", true);
        AppConfig.getInstance().loadServerConfig().blockingGet();
        VtmGroupProvider.getInstance().loadVtmGroup(false).blockingAwait();
        VtmGroupProvider.getInstance().selectVtm("city-taxi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseMapView map = provider.createMap(activity, null);
        activity.setContentView(map);
        map.onMapResumed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return map;
    }

    /** Whether a marker stands at the latitude, to about thirty metres (the server's clock runs on). */
    private static boolean markerAt(BaseMapView map, double latitude) {
        for (Overlay overlay : ((MapView) map.getChildAt(0)).getOverlays()) {
            if (overlay instanceof Marker && Math.abs(((Marker) overlay).getPosition().getLatitude() - latitude) < 3e-4) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theAssignedCarIsShownWhereTheServerSaysItIs() throws Exception {
        Sessions.createOrder();
        server.advance(STEP);
        OrderManager.getInstance().loadOrders().blockingAwait();
        BaseMapView map = open(new CreateOrderMapProvider(), "osm");
        map.setMarkersDisplayingType(MapScreenType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
        map.refresh();
        // On its way: a kilometre north of Tverskaya 1, then half way there
        Sessions.until(() -> markerAt(map, 55.767));
        assertTrue(markerAt(map, 55.767));

        server.advance(STEP / 2);
        OrderManager.getInstance().loadOrders().blockingAwait();
        map.refresh();
        Sessions.until(() -> markerAt(map, 55.762));
        assertTrue(markerAt(map, 55.762));
    }
}
