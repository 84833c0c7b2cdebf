package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.address3.AddressBeforeCreating;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import config.AppConfig;
import crewtypes.CrewTypeQueries;
import mapmodel.GeoPoint2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import server.Server;
import testing.Sessions;
import vtm.VtmGroupProvider;

/**
 * Moving the main screen's map moves the departure pin, and the address under it is looked up; the
 * free crews near it and the route to the arrival follow.
 */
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
        // Later tests load their own tariffs
        CrewTypeManager.getInstance().clearInstance();
        CrewTypeQueries.clearPersisted();
        CrewTypeQueries.resetTypes();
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

        // The departure is the house the server finds under the pin, at the pin's point
        Sessions.until(() -> OrderManager.getInstance().getDeparture() != null
                && "Tverskaya, 7".equals(OrderManager.getInstance().getDeparture().getTitle()));
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        assertEquals("Tverskaya, 7", departure.getTitle());
        GeoPoint2 pin = map.getCurrentPosition();
        assertEquals(pin.getLatitude(), departure.getLatitude(), 1e-6);
        assertEquals(pin.getLongitude(), departure.getLongitude(), 1e-6);
    }

    @Test
    public void theDepartureBringsTheFreeCrewsNearItAndTheRouteToTheArrival() throws Exception {
        Sessions.signIn(server, "+79001234567");
        OrderManager.getInstance().clearAll();
        server.accounts.settings.addProperty("map_type", "osm");
        server.accounts.settings.addProperty("distance_matrix", "true");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        VtmGroupProvider.getInstance().loadVtmGroup(false).blockingAwait();
        VtmGroupProvider.getInstance().selectVtm("city-taxi");
        CrewTypeManager.getInstance().loadCrewState().blockingFirst();
        OrderManager.getInstance().setAddress(0, new AddressBeforeCreating(Sessions.address("Tverskaya 1", 55.757, 37.613)));
        OrderManager.getInstance().setAddress(1, new AddressBeforeCreating(Sessions.address("Arbat 10", 55.751, 37.596)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The pin picks the departure near Tverskaya (the OSM view asks after a zoom)
        ViewGroup container = activity.findViewById(R.id.main_map_container);
        BaseMapView map = (BaseMapView) container.getChildAt(0);
        map.moveCamera(new GeoPoint2(55.7580, 37.6129), false);
        find(map, MapView.class).getController().setZoom(12.5);

        // The server's free Economy car just north of the departure, and the line to Arbat
        Sessions.until(() -> Math.abs(OrderManager.getInstance().getDeparture().getLatitude() - map.getCurrentPosition().getLatitude()) < 1e-6
                && shows(map, true) && shows(map, false));
        assertTrue(shows(map, true));
        assertTrue(shows(map, false));
    }

    /** Whether the map shows a crew just north of the departure, or the route's line to Arbat. */
    private static boolean shows(BaseMapView map, boolean crew) {
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        for (Overlay overlay : find(map, MapView.class).getOverlays()) {
            if (crew && overlay instanceof Marker) {
                GeoPoint at = ((Marker) overlay).getPosition();
                if (Math.abs(at.getLatitude() - departure.getLatitude() - 0.002) < 1e-6
                        && Math.abs(at.getLongitude() - departure.getLongitude()) < 1e-6) return true;
            } else if (!crew && overlay instanceof Polyline
                    && ((Polyline) overlay).getActualPoints().toString().contains("55.751,37.596")) {
                return true;
            }
        }
        return false;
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
