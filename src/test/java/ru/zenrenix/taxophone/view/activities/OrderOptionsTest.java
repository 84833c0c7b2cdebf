package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import io.reactivex.android.plugins.RxAndroidPlugins;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import app.address3.AddressBeforeCreating;
import app.order.OrderManager;
import com.google.gson.JsonObject;
import config.AppConfig;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import server.Server;
import testing.Sessions;
import vtm.VtmGroupProvider;

/** The order form's options, from the launcher as a signed-in user (issue 7's jobs 8 and 11). */
@RunWith(RobolectricTestRunner.class)
public class OrderOptionsTest {
    private Server server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = Sessions.startSignedIn("+79004443322", 60_000L);
        server.accounts.settings.addProperty("map_type", "yandex");
        VtmGroupProvider.getInstance().reset();
        VtmGroupProvider.getInstance().loadVtmGroup(false).blockingAwait();
        VtmGroupProvider.getInstance().selectVtm("city-taxi");
        AppConfig.getInstance().loadCities(false).blockingAwait();
        AppConfig.getInstance().setCurrentCity(AppConfig.getInstance().getCurrentVtm().getGeoObjects().get(0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        connectWifi();
        // The screens take their answers on the main looper, after they are laid out.
        RxAndroidPlugins.reset();
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        Sessions.rxReset();
        server.stop();
    }

    /** Job 8: a comment and the phone to dial, entered on the form, go with the order to the server. */
    @Test
    public void theCommentAndThePhoneGoWithTheOrder() throws Exception {
        server.accounts.settings.addProperty("comment_enabled", true);
        MainActivity main = openRoute();
        MainMenuView menu = menu(main);

        menu.openCommentInput();
        idle();
        EditText comment = main.findViewById(R.id.menu_comment);
        comment.setText("Gate 4");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // The requirements list's phone row, then the phone screen's button
        menu.onNext();
        idle();
        ((EditText) main.findViewById(R.id.phone_to_dial)).setText("+79005556677");
        main.findViewById(R.id.footer_button).performClick();
        idle();

        JsonObject order = sent(main);
        assertEquals("Gate 4", order.get("comment").getAsString());
        assertEquals("+79005556677", order.get("phone_to_dial").getAsString());
    }

    /** The main screen with a route of two addresses. */
    private MainActivity openRoute() throws InterruptedException {
        OrderManager.getInstance().setAddress(0, new AddressBeforeCreating(Sessions.address("Tverskaya 1", 55.757, 37.613)));
        OrderManager.getInstance().setAddress(1, new AddressBeforeCreating(Sessions.address("Arbat 10", 55.751, 37.596)));
        return openMain();
    }

    /** Presses the order button; the order as the server keeps it. */
    private JsonObject sent(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.footer_button).performClick();
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
        return server.orders.order(OrderManager.getInstance().getCurrentOrder().getOrderId());
    }

    private static MainMenuView menu(MainActivity main) {
        return (MainMenuView) ((ViewGroup) main.findViewById(R.id.main_menu_container)).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity openMain() throws InterruptedException {
        Activity initial = open(InitialActivity.class, null);
        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(initial, ""));
        MainActivity main = open(MainActivity.class, StartSequenceTest.started);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static void connectWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, type == ConnectivityManager.TYPE_WIFI);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(manager).setNetworkInfo(type, info);
        }
    }
}
