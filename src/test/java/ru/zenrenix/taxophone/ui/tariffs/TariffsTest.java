package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import app.zones.VtmInfo;

import com.google.gson.JsonObject;

import config.AppConfig;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;

import server.Server;

import vtm.VtmGroupProvider;

@RunWith(RobolectricTestRunner.class)
public class TariffsTest {
    private static final String URL = "http://127.0.0.1:8080/client/tariffs.html";

    private Server server;

    /** The settings AppConfig loaded, kept for the whole run. */
    private static JsonObject loaded() throws Exception {
        Field field = AppConfig.class.getDeclaredField("settings");
        field.setAccessible(true);
        return (JsonObject) field.get(AppConfig.getInstance());
    }

    @Before
    public void chooseCompany() throws Exception {
        server = Server.start(0);
        VtmGroupProvider.getInstance().setCurrentVtm(new VtmInfo());
    }

    @After
    public void forget() throws Exception {
        loaded().remove("tariffs_url");
        VtmGroupProvider.getInstance().setCurrentVtm(null);
        server.stop();
    }

    private WebView page() {
        TariffsActivity activity = Robolectric.setupActivity(TariffsActivity.class);
        assertEquals("Tariffs", ((TextView) activity.findViewById(R.id.top_bar_title)).getText().toString());
        return (WebView) ((TariffsPageView) activity.webTariffsView).getChildAt(0);
    }

    @Test
    public void theCompanysTariffsPageOpens() throws Exception {
        server.accounts.settings.addProperty("tariffs_url", URL);
        AppConfig.getInstance().loadServerConfig().blockingGet();
        assertEquals(URL, shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void aCompanyWithoutAPageLoadsNothing() {
        assertNull(shadowOf(page()).getLastLoadedUrl());
    }
}
