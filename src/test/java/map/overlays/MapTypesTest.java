package map.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.AllaLinMapView;
import ru.zenrenix.taxophone.view.view.map.maps.CustomRouteMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapRouteView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import server.Server;
import testing.Sessions;
import vtm.VtmGroupProvider;

/**
 * Each map type the setting offers opens on the main screen on its SDK (the route view when the
 * distance matrix is on) and moves its camera; a drag on the vector 2GIS map looks up the address.
 * Google's SDK can't run here.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTypesTest {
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

    private BaseMapView open(String type) throws Exception {
        server.accounts.settings.addProperty("map_type", type);
        if (!server.accounts.settings.has("distance_matrix")) {
            // The settings stay loaded from test to test
            server.accounts.settings.addProperty("distance_matrix", "false");
        }
        AppConfig.getInstance().loadServerConfig().blockingGet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        BaseMapView map = find(activity.findViewById(R.id.main_map_container), BaseMapView.class);
        assertNotNull(map);
        return map;
    }

    private void opensAndMoves(String type, Class<?> viewClass) throws Exception {
        BaseMapView map = open(type);
        assertEquals(viewClass, map.getClass());
        map.moveCamera(new GeoPoint2(55.7580, 37.6129), false);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        GeoPoint2 p = map.getCurrentPosition();
        assertEquals(55.7580, p.getLatitude(), 1e-3);
        assertEquals(37.6129, p.getLongitude(), 1e-3);
    }

    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void osm() throws Exception {
        opensAndMoves("osm", OsmMapView.class);
    }

    @Test
    public void customWithDistanceMatrix() throws Exception {
        server.accounts.settings.addProperty("distance_matrix", "true");
        server.accounts.settings.addProperty("custom_tiles_url", "https://tiles.example/{z}/{x}/{y}.png");
        opensAndMoves("custom", CustomRouteMapView.class);
        org.osmdroid.views.MapView osm = find(open("custom"), org.osmdroid.views.MapView.class);
        assertEquals("https://tiles.example/3/1/2.png",
                ((org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) osm.getTileProvider().getTileSource())
                        .getTileURLString(org.osmdroid.util.MapTileIndex.getTileIndex(3, 1, 2)));
    }

    @Test
    public void yandex() throws Exception {
        opensAndMoves("yandex", YandexMapView.class);
    }

    @Test
    public void doubleGis() throws Exception {
        opensAndMoves("double_gis", AllaLinMapView.class);
    }

    /** A drag on the vector 2GIS map looks up the house under the pin and shows the free car just north of it. */
    @Test
    public void doubleGisVector() throws Exception {
        Sessions.signIn(server, "+79001234567");
        CrewTypeManager.getInstance().loadCrewState().blockingFirst();
        server.accounts.settings.addProperty("map_type", "double_gis_vector");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        // The map looks up addresses inside the service area
        VtmGroupProvider.getInstance().loadVtmGroup(false).blockingAwait();
        VtmGroupProvider.getInstance().selectVtm("city-taxi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        BaseMapView map = find(activity.findViewById(R.id.main_map_container), MapRouteView.class);
        map.moveCamera(new GeoPoint2(55.7580, 37.6129), false);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 210, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, 210, 0));

        Sessions.until(() -> OrderManager.getInstance().getDeparture() != null
                && "Tverskaya, 7".equals(OrderManager.getInstance().getDeparture().getTitle()) && carNorthOfDeparture(map) > 0);
        assertEquals("Tverskaya, 7", OrderManager.getInstance().getDeparture().getTitle());
        assertEquals(1, carNorthOfDeparture(map));
    }

    /** The markers the SDK's map shows at 0.002 degrees north of the departure. */
    private static int carNorthOfDeparture(BaseMapView map) {
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        List<Object> found = new ArrayList<>();
        find(map, ru.alneria.sdk.map.MapView.class).getMapAsync(loaded -> {
            loaded.getRenderedObjects(loaded.getCamera().getProjection().mapToScreen(
                    new ru.alneria.sdk.coordinates.GeoPoint(departure.getLatitude() + 0.002, departure.getLongitude())),
                    new ru.alneria.sdk.map.ScreenDistance(1f)).onResult(objects -> {
                        found.addAll(objects);
                        return kotlin.Unit.INSTANCE;
                    });
            return kotlin.Unit.INSTANCE;
        });
        ShadowLooper.idleMainLooper();
        return found.size();
    }
}
