package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import config.AppConfig;

import java.time.Duration;

import menu2.CrewWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import server.Server;

import testing.Sessions;

import vtm.VtmGroupProvider;

@RunWith(RobolectricTestRunner.class)
public class TariffsTest {
    private static final String URL = "http://127.0.0.1:8080/client/tariffs.html";
    private static final String DRIVERS_URL = "http://127.0.0.1:8080/drivers.html";

    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.signIn(server, "+79001230000");
    }

    @After
    public void stop() {
        server.accounts.settings.remove("tariffs_url");
        server.accounts.settings.remove("become_driver_enabled");
        server.accounts.settings.remove("become_driver_url");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        VtmGroupProvider.getInstance().setCurrentVtm(null);
        Sessions.rxReset();
        server.stop();
    }

    /** A company with a tariffs page: the side menu of the main screen the launcher opens shows Tariffs, whose tap opens the page. */
    @Test
    public void theCompanysTariffsPageOpens() throws Exception {
        server.accounts.settings.addProperty("tariffs_url", URL);
        TariffsActivity activity = Sessions.fromSideMenu(R.id.nav_item_tariffs, TariffsActivity.class);

        assertEquals("Tariffs", ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());
        WebView page = (WebView) ((TariffsPageView) activity.webTariffsView).getChildAt(0);
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
    }

    /**
     * A company that takes drivers: the side menu's "Become a driver" shows its page, titled, in the main screen; the page's
     * back arrow brings the form and its footer back, and the page opens again with its content.
     */
    @Test
    public void theCompanysDriverPageOpens() throws Exception {
        server.accounts.settings.addProperty("become_driver_enabled", true);
        server.accounts.settings.addProperty("become_driver_url", DRIVERS_URL);
        MainActivity main = Sessions.launch();
        for (int open = 0; open < 2; open++) {
            Sessions.sideMenu(main, R.id.nav_item_become_driver);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_view_container)).getChildAt(0);
            assertTrue(page instanceof CrewWebView && page.isShown() && page.getGlobalVisibleRect(new Rect()));
            assertEquals("Become a driver", ((TextView) page.findViewById(R.id.top_bar_title)).getText().toString());
            assertEquals(DRIVERS_URL, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

            Sessions.tap(page.findViewById(R.id.top_bar_back));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(main.findViewById(R.id.footer_button).isShown() && main.findViewById(R.id.footer_button).getGlobalVisibleRect(new Rect()));
        }
    }
}
