package map.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import config.AppConfig;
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

/**
 * Each map type the setting offers opens on the main screen on its SDK (the route view when the
 * distance matrix is on) and moves its camera. Google's SDK can't run here.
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
        if (p == null) {
            // The 2GIS view tells no position: its SDK's camera does.
            ru.alneria.sdk.map.MapView sdkView = find(map, ru.alneria.sdk.map.MapView.class);
            ru.alneria.sdk.map.Map[] sdkMap = new ru.alneria.sdk.map.Map[1];
            sdkView.getMapAsync(loaded -> { sdkMap[0] = loaded; return kotlin.Unit.INSTANCE; });
            ShadowLooper.idleMainLooper();
            ru.alneria.sdk.coordinates.GeoPoint point = sdkMap[0].getCamera().getPosition().getPoint();
            p = new GeoPoint2(point.getLatitude().getValue(), point.getLongitude().getValue());
        }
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

    @Test
    public void doubleGisVector() throws Exception {
        opensAndMoves("double_gis_vector", MapRouteView.class);
    }
}
