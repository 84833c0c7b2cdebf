package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;

import server.Server;

import testing.Sessions;

import vtm.VtmGroupProvider;

@RunWith(RobolectricTestRunner.class)
public class TariffsTest {
    private static final String URL = "http://127.0.0.1:8080/client/tariffs.html";

    private Server server;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        Sessions.signIn(server, "+79001230000");
    }

    @After
    public void stop() {
        server.accounts.settings.remove("tariffs_url");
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
}
