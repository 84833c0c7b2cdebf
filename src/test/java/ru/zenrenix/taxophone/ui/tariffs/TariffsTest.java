package ru.zenrenix.taxophone.ui.tariffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderManager;

import config.AppConfig;

import java.time.Duration;

import menu2.CrewWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewTest;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;

import server.Server;

import testing.Sessions;

import vtm.VtmGroupProvider;

@RunWith(RobolectricTestRunner.class)
public class TariffsTest {
    private static final String URL = "http://127.0.0.1:8080/client/tariffs.html";
    private static final String DRIVERS_URL = "http://127.0.0.1:8080/drivers.html";
    private static final String FRAME_URL = "http://127.0.0.1:8080/partner.html";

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
        server.accounts.settings.remove("arrival_enabled");
        server.accounts.settings.remove("order_map_enabled");
        server.accounts.settings.remove("crew_types_enabled");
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
     * back arrow, and the Back key, bring the form and its footer back, the addresses where they were, the arrival row with its
     * hint, and the page opens again with its content.
     */
    @Test
    public void theCompanysDriverPageOpens() throws Exception {
        server.accounts.settings.addProperty("become_driver_enabled", true);
        server.accounts.settings.addProperty("become_driver_url", DRIVERS_URL);
        server.accounts.settings.addProperty("arrival_enabled", true);
        MainActivity main = Sessions.launch();
        assertEquals("Destination address", arrivalHint(main));
        Rect addresses = new Rect();
        main.findViewById(R.id.main_view_container).getGlobalVisibleRect(addresses);
        for (int open = 0; open < 2; open++) {
            Sessions.sideMenu(main, R.id.nav_item_become_driver);
            ViewGroup page = shownPage(main, "Become a driver");
            assertEquals(DRIVERS_URL, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

            // Closed by its back arrow, then by the Back key
            if (open == 0) {
                Sessions.tap(page.findViewById(R.id.top_bar_back));
            } else {
                main.onBackPressed();
            }
            formShows(main);
            Rect after = new Rect();
            main.findViewById(R.id.main_view_container).getGlobalVisibleRect(after);
            assertEquals(addresses, after);
            assertEquals("Destination address", arrivalHint(main));
        }
    }

    private static String arrivalHint(MainActivity main) {
        TextView hint = ((ViewGroup) main.findViewById(R.id.arrival_addresses_layout)).getChildAt(0).findViewById(R.id.title_holder);
        assertTrue(hint.isShown() && hint.getGlobalVisibleRect(new Rect()));
        return hint.getText().toString();
    }

    /**
     * Partner tariffs, with the order map on: an order the server holds for the client's confirmation stays on its crew screen,
     * checked, till its cancel, which the server takes, leaves it for the form; there the partner tariff's detail (its row tapped twice)
     * and the footer, at full strength, open its page, titled, with its html; the frame partner's footer opens its site, whose back
     * arrow steps back through the pages visited before closing to the form.
     */
    @Test
    public void aPartnersPagesOpenFromTheForm() throws Exception {
        server.accounts.settings.addProperty("order_map_enabled", true);
        server.accounts.settings.addProperty("crew_types_enabled", true);
        server.orders.addPartner(11, "Partner", "<p>Our partner</p>", null);
        server.orders.addPartner(12, "Frame", null, FRAME_URL);
        Sessions.connectWifi();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, StartSequenceTest.toMain(55.75, 37.61)).setup();
        MainActivity main = screen.get();
        Sessions.until(() -> OrderManager.getInstance().getDeparture() != null);
        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
        SelectCrewActivity crew = Sessions.next(main, SelectCrewActivity.class);
        long orderId = OrderManager.getInstance().getCurrentOrder().getOrderId();
        server.orders.awaitConfirmation(orderId);
        TextView status = crew.findViewById(R.id.detail_status_message);
        Sessions.until(() -> "Checking the car is free".contentEquals(status.getText()));
        assertTrue(status.isShown() && status.getGlobalVisibleRect(new Rect()));
        Sessions.tap(crew.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back));
        Sessions.until(() -> SelectCrewTest.cancelQuestion(crew) != null);
        Sessions.tap(((AlertDialog) SelectCrewTest.cancelQuestion(crew).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Sessions.until(() -> crew.findViewById(R.id.cancel_reasons_recycler) != null
                && ((RecyclerView) crew.findViewById(R.id.cancel_reasons_recycler)).findViewHolderForAdapterPosition(0) != null);
        Sessions.tap(((RecyclerView) crew.findViewById(R.id.cancel_reasons_recycler)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_requirements_view));
        Sessions.tap(crew.findViewById(R.id.cancel_reasons_close_button));
        Sessions.until(crew::isFinishing);
        assertTrue(crew.isFinishing());
        assertEquals("aborted", SelectCrewTest.onServer(orderId).get("state").getAsString());
        screen.pause().resume();

        tapTariff(main, "Partner");
        tapTariff(main, "Partner");
        TextView detail = Sessions.texts(main, "Partner").get(0);
        assertTrue(detail.getId() == R.id.crew_group_name && detail.getGlobalVisibleRect(new Rect()));
        fullStrength(main.findViewById(R.id.footer_button));
        ViewGroup page = footerPage(main, "Partner");
        assertTrue(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Our partner"));
        closes(page, main);

        tapTariff(main, "Frame");
        page = footerPage(main, "Frame");
        WebView site = page.findViewById(R.id.web_view);
        assertEquals(FRAME_URL, shadowOf(site).getLastLoadedUrl());
        // The site in the page's history, and a link the user follows on it
        shadowOf(site).pushEntryToHistory(FRAME_URL);
        shadowOf(site).pushEntryToHistory(FRAME_URL + "#prices");
        Sessions.tap(page.findViewById(R.id.top_bar_back));
        assertEquals(1, shadowOf(site).getGoBackInvocations());
        assertTrue(page.isShown());
        closes(page, main);
    }

    /** On the ordinary form a tariff's details (its row tapped twice) show their footer at full strength; its tap goes back to the form, tabs and all. */
    @Test
    public void aTariffsDetailsGoBackToTheForm() throws Exception {
        server.accounts.settings.addProperty("crew_types_enabled", true);
        MainActivity main = Sessions.launch();
        Sessions.until(() -> !Sessions.texts(main, "Business").isEmpty());
        tapTariff(main, "Business");
        tapTariff(main, "Business");
        assertEquals("Choose the tariff", ((TextView) main.findViewById(R.id.footer_button_text)).getText().toString());
        fullStrength(main.findViewById(R.id.footer_button));
        Sessions.tap(main.findViewById(R.id.footer_button));
        formShows(main);
        View tab = main.findViewById(R.id.select_requirements_tab_view);
        assertTrue(tab.isShown() && tab.getGlobalVisibleRect(new Rect()));
    }

    private static void tapTariff(MainActivity main, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Sessions.tap(((View) Sessions.texts(main, name).get(0).getParent()).findViewById(R.id.clickable));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The footer's tap: the page it shows in the main screen, titled with the tariff. */
    private static ViewGroup footerPage(MainActivity main, String title) {
        Sessions.tap(main.findViewById(R.id.footer_button));
        return shownPage(main, title);
    }

    /** The web page shown in the main screen, on screen and titled. */
    private static ViewGroup shownPage(MainActivity main, String title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup page = (ViewGroup) ((ViewGroup) main.findViewById(R.id.main_view_container)).getChildAt(0);
        assertTrue(page instanceof CrewWebView && page.isShown() && page.getGlobalVisibleRect(new Rect()));
        assertEquals(title, ((TextView) page.findViewById(R.id.top_bar_title)).getText().toString());
        return page;
    }

    /** The page's back arrow: the form and its footer show again. */
    private static void closes(ViewGroup page, MainActivity main) {
        Sessions.tap(page.findViewById(R.id.top_bar_back));
        formShows(main);
    }

    /** The form's footer, on screen again once the page closed, drawn at full strength. */
    private static void formShows(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(main.findViewById(R.id.footer_button).isShown() && main.findViewById(R.id.footer_button).getGlobalVisibleRect(new Rect()));
        fullStrength(main.findViewById(R.id.footer_button));
    }

    /** Neither the view nor what holds it is faded. */
    private static void fullStrength(View view) {
        for (View shown = view; shown != null; shown = shown.getParent() instanceof View ? (View) shown.getParent() : null) {
            assertEquals(shown.toString(), 1f, shown.getAlpha(), 0f);
        }
    }
}
