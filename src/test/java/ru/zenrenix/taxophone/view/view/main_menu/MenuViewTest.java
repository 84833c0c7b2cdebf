package ru.zenrenix.taxophone.view.view.main_menu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.address3.AddressBeforeCreating;
import app.dialogs.DialogHostActivity;
import app.order.OrderManager;
import config.AppConfig;
import ru.zenrenix.taxophone.R;
import server.Server;
import testing.Sessions;
import vtm.VtmGroupProvider;

@RunWith(RobolectricTestRunner.class)
/** The main screen's footer: a signed-in user's route in the company's city goes to order creation. */
public class MenuViewTest {
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Server.start(0);
        Sessions.rxInCallingThread();
    }

    @After
    public void tearDown() {
        Sessions.rxReset();
        server.stop();
    }

    @Test
    public void theFooterSubmitsASignedInUsersRoute() throws Exception {
        server.accounts.settings.addProperty("order_map_enabled", true);
        server.accounts.settings.addProperty("max_order_count", 3);
        Sessions.signIn(server, "+79005556677");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        VtmGroupProvider.getInstance().loadVtmGroup(false).blockingAwait();
        VtmGroupProvider.getInstance().selectVtm("city-taxi");
        AppConfig.getInstance().loadCities(false).blockingAwait();
        AppConfig.getInstance().setCurrentCity(AppConfig.getInstance().getCurrentVtm().getGeoObjects().get(0));
        OrderManager.getInstance().setAddress(0, new AddressBeforeCreating(Sessions.address("Tverskaya 1", 55.757, 37.613)));
        OrderManager.getInstance().setAddress(1, new AddressBeforeCreating(Sessions.address("Arbat 10", 55.751, 37.596)));
        List<String> calls = new ArrayList<>();
        MenuView.MenuListener listener = (MenuView.MenuListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MenuView.MenuListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        DialogHostActivity activity = Robolectric.setupActivity(DialogHostActivity.class);
        MenuView view = new MenuView(activity);
        view.setListener(listener);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        view.onContentReady();
        view.findViewById(R.id.footer_button).performClick();

        assertTrue(calls.toString(), calls.contains("submitOrder"));
    }
}
