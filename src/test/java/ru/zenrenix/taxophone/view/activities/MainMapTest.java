package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.address3.AddressBeforeCreating;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import crewtypes.CrewTypeQueries;
import mapmodel.GeoPoint2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import server.Server;
import testing.Sessions;

/**
 * Moving the main screen's map moves the departure pin, and the address under it is looked up; the
 * free crews near the departure and the route to the arrival follow. From the launcher, by the user's taps and drags.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {
    private Server server;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void start() throws Exception {
        server = StartSequenceTest.firstStart();
        Sessions.signIn(server, "+79001234567");
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        Sessions.rxReset();
        server.stop();
        // Later tests load their own tariffs
        CrewTypeManager.getInstance().clearInstance();
        CrewTypeQueries.clearPersisted();
        CrewTypeQueries.resetTypes();
    }

    @Test
    public void movingTheMapLooksUpTheDeparture() throws Exception {
        // The stand-in's map (Yandex's) opens on the device's fix, its pin 0.9 km north of Tverskaya 7 (the server looks 300 m around)
        MainActivity main = open(StartSequenceTest.toMain(55.7562, 37.6130));
        BaseMapView map = (BaseMapView) ((ViewGroup) main.findViewById(R.id.main_map_container)).getChildAt(0);

        // A finger drags Tverskaya 7 under the pin: the departure is the house the server finds there, at the pin's point
        underThePin(map, 55.7579, 37.6130);
        until(() -> OrderManager.getInstance().getDeparture() != null
                && "Tverskaya, 7".equals(OrderManager.getInstance().getDeparture().getTitle()));
        AddressBeforeCreating departure = OrderManager.getInstance().getDeparture();
        assertEquals("Tverskaya, 7", departure.getTitle());
        GeoPoint2 pin = map.getCurrentPosition();
        assertEquals(pin.getLatitude(), departure.getLatitude(), 1e-6);
        assertEquals(pin.getLongitude(), departure.getLongitude(), 1e-6);
    }

    /** A finger on the Yandex map moves the point from where the map draws it to where it draws the pin's point. */
    public static void underThePin(BaseMapView map, double latitude, double longitude) {
        com.yandex.mapkit.mapview.MapView yandex = find(map, com.yandex.mapkit.mapview.MapView.class);
        GeoPoint2 pin = map.getCurrentPosition();
        ScreenPoint from = yandex.getMapWindow().worldToScreen(new Point(latitude, longitude));
        ScreenPoint to = yandex.getMapWindow().worldToScreen(new Point(pin.getLatitude(), pin.getLongitude()));
        int[] at = new int[2];
        yandex.getLocationInWindow(at);
        Sessions.drag(yandex, at[0] + from.getX(), at[1] + from.getY(), at[0] + to.getX(), at[1] + to.getY());
    }

    @Test
    public void theDepartureBringsTheFreeCrewsNearItAndTheRouteToTheArrival() throws Exception {
        server.accounts.settings.addProperty("map_type", "osm");
        server.accounts.settings.addProperty("distance_matrix", "true");
        server.accounts.settings.addProperty("arrival_enabled", true);
        // The OSM map opens on the device's fix, its pin on Tverskaya 7 (1 km north of the fix)
        MainActivity main = open(StartSequenceTest.toMain(55.7482, 37.6130));
        BaseMapView map = (BaseMapView) ((ViewGroup) main.findViewById(R.id.main_map_container)).getChildAt(0);

        // A double tap on the map zooms in around the pin, on Rx's clock, and the OSM map asks for the house under the pin
        // after a zoom: the departure, and the server's free Economy car just north of it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = main.getWindow().getDecorView();
        float x = window.getWidth() / 2f;
        float y = main.findViewById(R.id.main_menu_container).getTop() / 2f;
        Sessions.touch(window, x, y);
        Sessions.touch(window, x, y);
        until(() -> OrderManager.getInstance().getDeparture() != null && shows(map, true));
        assertEquals("Tverskaya, 7", OrderManager.getInstance().getDeparture().getTitle());
        assertTrue(shows(map, true));

        // Arbat 10, the first street the form's search offers, picked for the arrival: the line to Arbat
        Sessions.tap(((ViewGroup) main.findViewById(R.id.arrival_addresses_layout)).getChildAt(0).findViewById(R.id.address_clickable_area));
        OrderFormTest.pick(main, clock, "Arbat");
        until(() -> shows(map, false));
        assertTrue(shows(map, false));
    }

    /**
     * The main screen the start opens. Its requests answer at once (on the main looper, as the screen takes its answers), and
     * its timers run on Rx's clock (the form's search waits there for the typing to pause).
     */
    private MainActivity open(Intent start) {
        Sessions.rxInCallingThread();
        RxAndroidPlugins.reset();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        return StartSequenceTest.open(screens, MainActivity.class, start);
    }

    /** Runs the main looper on, and Rx's clock with it, until the condition holds (ten seconds at most). */
    private void until(BooleanSupplier condition) throws InterruptedException {
        Sessions.until(() -> {
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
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
                    && ((Polyline) overlay).getActualPoints().toString().contains("55.7512,37.596,")) {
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
