package map.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
import crewtypes.CrewTypeQueries;
import mapmodel.GeoPoint2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import ru.zenrenix.taxophone.view.view.map.maps.AllaLinMapView;
import ru.zenrenix.taxophone.view.view.map.maps.CustomRouteMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapRouteView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import server.Server;
import testing.Sessions;

/**
 * Each map type the setting offers opens on the main screen on its SDK (the route view when the
 * distance matrix is on) and a finger's drag moves it; a drag on the vector 2GIS map looks up the address.
 * Google's SDK can't run here; Yandex's, the stand-in's default, is MainMapTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTypesTest {
    private Server server;

    @Before
    public void start() throws Exception {
        server = StartSequenceTest.firstStart();
        Sessions.rxInCallingThread();
        Sessions.signIn(server, "+79001234567");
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
        // The launcher's start, located in Moscow, picks City Taxi and opens the main screen
        Sessions.rxReset();
        Intent start = StartSequenceTest.toMain(55.75, 37.61);
        Sessions.rxInCallingThread();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        BaseMapView map = find(activity.findViewById(R.id.main_map_container), BaseMapView.class);
        assertNotNull(map);
        return map;
    }

    /** The map opens as the setting's type, and a finger dragging it down a quarter of the window (above the form) shows what is north. */
    private void opensAndMoves(String type, Class<?> viewClass) throws Exception {
        BaseMapView map = open(type);
        assertEquals(viewClass, map.getClass());
        GeoPoint2 before = map.getCurrentPosition();
        android.view.View window = map.getRootView();
        Sessions.drag(map, window.getWidth() / 2f, window.getHeight() / 4f, window.getWidth() / 2f, window.getHeight() / 2f);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        GeoPoint2 after = map.getCurrentPosition();
        assertTrue(after.getLatitude() > before.getLatitude());
        assertEquals(before.getLongitude(), after.getLongitude(), 1e-6);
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
    public void doubleGis() throws Exception {
        opensAndMoves("double_gis", AllaLinMapView.class);
    }

    /** A finger dragging a house under the pin of the vector 2GIS map looks the house up and shows the free car just north of it. */
    @Test
    public void doubleGisVector() throws Exception {
        server.accounts.settings.addProperty("map_type", "double_gis_vector");
        // The user's first start, located 0.2 km south of Tverskaya 7, picks City Taxi (the map looks up addresses inside its service
        // area); the main screen's map opens on the device's fix
        Sessions.rxReset();
        Intent start = StartSequenceTest.toMain(55.7562, 37.6130);
        Sessions.rxInCallingThread();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        BaseMapView map = find(activity.findViewById(R.id.main_map_container), MapRouteView.class);
        underThePin(map, 55.7579, 37.6130);

        Sessions.until(() -> OrderManager.getInstance().getDeparture() != null
                && "Tverskaya, 7".equals(OrderManager.getInstance().getDeparture().getTitle()) && carNorthOfDeparture(map) > 0);
        assertEquals("Tverskaya, 7", OrderManager.getInstance().getDeparture().getTitle());
        assertEquals(1, carNorthOfDeparture(map));
    }

    /** A finger moves the point from where the SDK's map draws it to where it draws the camera's point, under the pin. */
    private static void underThePin(BaseMapView map, double latitude, double longitude) {
        ru.alneria.sdk.map.MapView sdk = find(map, ru.alneria.sdk.map.MapView.class);
        List<ru.alneria.sdk.map.ScreenPoint> points = new ArrayList<>();
        sdk.getMapAsync(loaded -> {
            points.add(loaded.getCamera().getProjection().mapToScreen(new ru.alneria.sdk.coordinates.GeoPoint(latitude, longitude)));
            points.add(loaded.getCamera().getProjection().mapToScreen(loaded.getCamera().getPosition().getPoint()));
            return kotlin.Unit.INSTANCE;
        });
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        sdk.getLocationInWindow(at);
        Sessions.drag(sdk, at[0] + points.get(0).getX(), at[1] + points.get(0).getY(), at[0] + points.get(1).getX(), at[1] + points.get(1).getY());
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
