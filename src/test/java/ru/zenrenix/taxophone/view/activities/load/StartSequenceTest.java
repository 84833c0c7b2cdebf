package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.crew.CrewTypeManager;
import app.database.DatabaseHolder;
import application.ApplicationProvider;
import app.order.OrderManager;
import app.payment.PaymentManager;
import app.payment2.PaymentCardStore;
import preferences.AppPreferences;
import promo.PromoManager;
import config.AppConfig;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import push.PushHelper;
import server.Server;
import settings.AppSettings;
import testing.Sessions;
import vtm.VtmGroupProvider;

/** The start, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartSequenceTest {
    private static final String PHONE = "+79001112233";
    private Server server;

    @Before
    public void start() throws IOException {
        server = firstStart();
    }

    /** A started server and a device the app has not run on: located, no session, orders, pushes or kept addresses. */
    public static Server firstStart() throws IOException {
        Server server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The managers are app-wide singletons: an earlier test's session and orders must not carry over.
        AppSettings.getInstance().clearSession();
        AppConfig.getInstance().resetVtmSelection();
        newProcess();
        // Room works off the main thread only
        Completable.fromAction(() -> DatabaseHolder.getInstance().getDatabase().historyAddressDao().deleteAll())
                .subscribeOn(Schedulers.newThread()).blockingAwait();
        return server;
    }

    @After
    public void stop() {
        // A screen left running would go on loading into the app-wide singletons of the next test.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        server.stop();
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return open(screens, type, intent);
    }

    /** Starts the screen; its controller goes into screens, for the test to end. */
    public static <T extends Activity> T open(List<ActivityController<?>> screens, Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * The harness's part: a new process in this JVM, whose app-wide singletons start as a fresh process has them (without the
     * orders, tariffs and a tariff picked, companies, special-transport order, promo code, push, the application's state and the payment manager with its
     * cards an earlier start left in them, and with the special mode on, as AppPreferences starts it); only the stored data is left.
     */
    public static void newProcess() {
        OrderManager.getInstance().clearAll();
        AppPreferences.getInstance().setOrder(null);
        AppPreferences.getInstance().setSpecialModeActive(true);
        PromoManager.getInstance().clearPromoCode();
        PushHelper.getInstance().clearPushData();
        CrewTypeManager.getInstance().resetSelectedCrewType();
        VtmGroupProvider.getInstance().reset();
        ApplicationProvider.getInstance().reset();
        ReflectionHelpers.setStaticField(PaymentManager.class, "instance", null);
        PaymentCardStore.clearCards();
    }

    /**
     * A signed-in user's first start (a new process, on a device that has chosen no company yet), located at the point in Moscow:
     * the start lists the city's two companies, City Taxi is tapped, and the start goes on; the intent of the start it opens.
     * Each screen that finished ends as the system ends it.
     */
    public static Intent pickCityTaxi(double latitude, double longitude) throws InterruptedException {
        newProcess();
        AppConfig.getInstance().resetVtmSelection();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locate(latitude, longitude);
        ActivityController<InitialActivity> first = Robolectric.buildActivity(InitialActivity.class).setup();
        assertEquals(".view.activities.SelectVtmActivity", reached(first.get(), ""));
        first.pause().stop().destroy();
        ActivityController<SelectVtmActivity> companies = Robolectric.buildActivity(SelectVtmActivity.class, started).setup();
        pick(companies.get(), "City Taxi");
        companies.pause().stop().destroy();
        return started;
    }

    /** The user's first start (pickCityTaxi), which goes on to the main screen; its intent. */
    public static Intent toMain(double latitude, double longitude) throws InterruptedException {
        ActivityController<InitialActivity> next = Robolectric.buildActivity(InitialActivity.class, pickCityTaxi(latitude, longitude)).setup();
        assertEquals(".view.activities.MainActivity", reached(next.get(), ""));
        next.pause().stop().destroy();
        return started;
    }

    /** The screen reached() saw started last. */
    public static Intent started;

    /** Runs the main looper until the activity opens another screen (its short name) or shows the dialog. */
    public static String reached(Activity activity, String dialogTag) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                started = next;
                return next.getComponent() != null ? next.getComponent().getShortClassName() : next.toString();
            }
            if (((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(dialogTag) != null) return dialogTag;
        }
        return null;
    }

    private String launch() throws InterruptedException {
        return reached(open(InitialActivity.class, null), "");
    }

    @Test
    public void theStartOpensSignInMainOrTheRunningOrder() throws Exception {
        assertEquals(".ui.auth.AuthActivity", launch());

        Sessions.signIn(server, PHONE);
        // Located in Moscow, the start asks for the company; City Taxi tapped, it goes on to the main screen
        toMain(55.75, 37.61);

        Sessions.followedOrder(server, PHONE);
        assertEquals(".view.activities.SelectCrewActivity", launch());
    }

    @Test
    public void withoutNetworkTheErrorDialogShowsAndRetryStartsAgain() throws Exception {
        System.setProperty("taxophone.port", "1");
        InitialActivity activity = open(InitialActivity.class, null);
        assertEquals("NETWORK_ERROR_DIALOG_TAG", reached(activity, "NETWORK_ERROR_DIALOG_TAG"));

        System.setProperty("taxophone.port", String.valueOf(server.port()));
        Sessions.tap(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NETWORK_ERROR_DIALOG_TAG"))
                .getDialog().findViewById(R.id.dialog_network_error_try_again));
        assertEquals(".ui.auth.AuthActivity", reached(activity, ""));
    }

    @Test
    public void anOutdatedAppOrABlacklistedClientGetsItsDialog() throws Exception {
        server.accounts.settings.addProperty("min_app_version", "99.0");
        InitialActivity outdated = open(InitialActivity.class, null);
        assertEquals("DEPRECATED_VERSION_DIALOG_TAG", reached(outdated, "DEPRECATED_VERSION_DIALOG_TAG"));

        server.accounts.settings.remove("min_app_version");
        Sessions.signIn(server, PHONE);
        server.accounts.block(PHONE);
        InitialActivity blocked = open(InitialActivity.class, null);
        assertEquals("BLACK_LIST_DIALOG_TAG", reached(blocked, "BLACK_LIST_DIALOG_TAG"));
    }

    @Test
    public void aCompanyInTwoCitiesPickedFromTheErrorDialogAsksForTheCity() throws Exception {
        Sessions.signIn(server, PHONE);
        pickCityTaxi(55.75, 37.61);

        System.setProperty("taxophone.port", "1");
        InitialActivity offline = open(InitialActivity.class, null);
        assertEquals("NETWORK_ERROR_DIALOG_TAG", reached(offline, "NETWORK_ERROR_DIALOG_TAG"));
        System.setProperty("taxophone.port", String.valueOf(server.port()));
        Sessions.tap(((DialogFragment) offline.getSupportFragmentManager().findFragmentByTag("NETWORK_ERROR_DIALOG_TAG"))
                .getDialog().findViewById(R.id.dialog_network_error_choose_another_vtm));
        assertEquals(".view.activities.SelectVtmActivity", reached(offline, ""));
        pick(open(SelectVtmActivity.class, started), "Ural Taxi");

        assertEquals(".view.activities.SelectCityActivity", launch());
        pick(open(SelectCityActivity.class, started), "Chelyabinsk");
        assertEquals("Chelyabinsk", AppConfig.getInstance().getCurrentCity().getZoneName());
        assertEquals(".view.activities.MainActivity", launch());
    }

    /** Clicks the row with the text; the screen starts over from the launcher. */
    private static void pick(Activity list, String text) throws InterruptedException {
        Sessions.click(list, text);
        assertEquals(".view.activities.load.InitialActivity", reached(list, ""));
    }

    public static void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void aColdStartWithARunningOrderEndsOnItsCrewScreen() throws Exception {
        Sessions.signIn(server, PHONE);
        pickCityTaxi(55.75, 37.61);
        Sessions.followedOrder(server, PHONE);
        // A new process: the app-wide singletons start empty, only the stored data is left.
        newProcess();
        assertEquals(".view.activities.SelectCrewActivity", launch());
    }
}
