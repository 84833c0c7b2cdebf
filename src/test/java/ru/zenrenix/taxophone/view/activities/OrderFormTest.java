package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import api.ApiClient;
import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.payment2.PaymentCardStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import clientinfo.ClientInfoProvider;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import config.AppConfig;
import mapmodel.GeoPoint2;
import crewtypes.CrewTypeQueries;
import menustate.MenuDisplayingType;
import preferences.AppPreferences;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundNumericTextView;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import server.Server;
import settings.AppSettings;
import testing.Sessions;

/** The main screen's order form, from the launcher as a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class OrderFormTest {
    private Server server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = Sessions.startSignedIn("+79004443322", 60_000L);
        server.accounts.settings.addProperty("map_type", "yandex");
        CrewTypeManager.getInstance().clearInstance();
        CrewTypeQueries.clearPersisted();
        Sessions.connectWifi();
        // The screens take their answers on the main looper, after they are laid out.
        RxAndroidPlugins.reset();
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // An account chosen here is not the next test's
        ClientInfoProvider.getInstance().clearClientInfo();
        PaymentCardStore.clearCards();
        Sessions.rxReset();
        server.stop();
    }

    /**
     * The order button's checks, each with its dialog: no address, the
     * departure only where the company needs an arrival, an arrival outside the service area, a short phone (titled "Error"); the good phone, typed on
     * the requirements page, goes with the order the footer sends once the form's handle is dragged down.
     */
    @Test
    public void theOrderButtonChecksTheOrderAndTheOrderGoesWithThePhoneTypedOnTheRequirementsPage() throws Exception {
        // The requirements page opens by its tab with auto change, shows the phone's input in the full menu
        for (String flag : new String[]{"strict_address_check_enabled", "auto_change_enabled", "crew_types_enabled", "arrival_enabled"}) {
            server.accounts.settings.addProperty(flag, true);
        }
        // The geocoder's search offers houses of every city once the house is typed (the server's own keeps to the current city)
        server.accounts.settings.addProperty("geo_provider", "yandex");
        Intent start = launch();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        MainActivity main = openMain(start);
        List<String> dialogs = new ArrayList<>();

        dialogs.add(check(main));
        Sessions.tap(main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area));
        pick(main, clock, "Tverskaya");
        dialogs.add(check(main));
        // The arrival picked in another city; then, the search open on it, its delete icon (shown once something is typed)
        // takes it off for one in the city
        Sessions.tap(arrivalRow(main));
        pick(main, clock, "Lenina 24");
        dialogs.add(check(main));
        Sessions.tap(arrivalRow(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        editText(main.findViewById(R.id.main_view_container)).setText("L");
        Sessions.tap(main.findViewById(R.id.arrival_address_container).findViewById(R.id.icon_delete_address));
        Sessions.until(() -> OrderManager.getInstance().getDraft().getAddresses().size() == 1);
        pick(main, clock, "Arbat 10");
        // After the search a tariff's tap shows the tabs again; the requirements page's phone row opens the phone's input
        Sessions.until(() -> CrewTypeManager.getInstance().getCachedState() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView tariffs = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        Sessions.tap(row(tariffs, 1).findViewById(R.id.clickable));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Sessions.tap(requirementRow(main, 0));
        idle();
        EditText phone = main.findViewById(R.id.phone_to_dial);
        phone.setText("12345");
        dialogs.add(check(main));
        // Its title is the error dialogs' own
        assertEquals("Error", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(Arrays.asList("EMPTY_ADDRESSES_DIALOG_TAG", "STRICT_ADDRESSES_CHECK_DIALOG_TAG", "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG",
                "PHONE_TO_DIAL_ERROR_DIALOG_TAG"), dialogs);

        // Done takes the phone; the page back from the input hides the footer (the first commit's MainMenuView.7.java:330-333),
        // which the form's drag down to the main screen gives back (onClose, then onReset)
        phone.setText("+79001234567");
        Sessions.tap(main.findViewById(R.id.footer_button));
        idle();
        dragDown(main.findViewById(R.id.top_panel));
        assertEquals("+79001234567", sent(main).get("phone_to_dial").getAsString());
    }

    /** An order the server refuses shows its refusal; here the company no longer takes the client's orders. */
    @Test
    public void aRefusedOrderShowsTheServersMessage() throws Exception {
        MainActivity main = openRoute();
        server.accounts.block("+79004443322");

        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals("ATTRIBUTE_VALUE_ERROR_DIALOG_TAG", StartSequenceTest.reached(main, "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG"));
        DialogFragment refusal = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
        assertEquals("Orders from this client are not taken", ((TextView) refusal.requireView().findViewById(R.id.dialog_message)).getText().toString());
    }

    /** With no way to pay, the order button's dialog opens the payment methods. */
    @Test
    public void theNoPaymentsDialogOpensThePaymentMethods() throws Exception {
        server.accounts.settings.addProperty("prepaid", true);
        server.accounts.settings.addProperty("payment_enabled", true);
        MainActivity main = openRoute();

        Sessions.tap(main.findViewById(R.id.footer_button));
        idle();
        DialogFragment noPayments = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NO_PAYMENTS_DIALOG_TAG");
        Sessions.tap(((androidx.appcompat.app.AlertDialog) noPayments.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(".view.activities.PaymentOptionsActivity", StartSequenceTest.reached(main, ""));
    }

    /**
     * The departure and the arrival are picked from the
     * form's search, whose rows show their addresses (a street typed with its house number finds that house), also as the
     * device's location is looked up; the form's departure and arrival rows show the picks; the arrival row tapped again, the
     * place then picked replaces the arrival; the footer, back with the form, sends that route.
     */
    @Test
    public void theDepartureAndTheArrivalArePickedFromTheSearch() throws Exception {
        server.accounts.settings.addProperty("arrival_enabled", true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.61);
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        Intent start = launch();
        // The search waits for typing to pause
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        MainActivity main = openMain(start);

        Sessions.tap(main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area));
        // Two letters start no search
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        editText(main.findViewById(R.id.main_view_container)).setText("T");
        editText(main.findViewById(R.id.main_view_container)).setText("Tv");
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> offered = new ArrayList<>();
        Sessions.findTexts(main.findViewById(R.id.address_recycler), "Tverskaya", offered);
        assertTrue(offered.isEmpty());
        pick(main, clock, "Tverskaya 13");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Tverskaya, 13", ((TextView) main.findViewById(R.id.departure_address_view).findViewById(R.id.address_title)).getText().toString());
        Sessions.tap(arrivalRow(main));
        pick(main, clock, "Arbat");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Arbat, 10", ((TextView) ((ViewGroup) main.findViewById(R.id.arrival_addresses_layout)).getChildAt(0).findViewById(R.id.address_title)).getText().toString());
        // The arrival row tapped again: the place picked takes the arrival's
        Sessions.tap(arrivalRow(main));
        pick(main, clock, "Sheremetyevo");
        assertEquals(Arrays.asList("Tverskaya, 13", "Sheremetyevo airport"), addresses(sent(main)));
    }

    /**
     * With the departure from the device's location, the departure row's entrance opens the
     * entrance and apartment inputs; typed, the keyboard's Next and Done keep them with the departure and the order.
     */
    @Test
    public void theEntranceAndApartmentAreKeptWithTheDeparture() throws Exception {
        server.accounts.settings.addProperty("entrance_enabled", true);
        server.accounts.settings.addProperty("apartment_enabled", true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7580);
        here.setLongitude(37.6129);
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        MainActivity main = openMain();
        Sessions.until(() -> OrderManager.getInstance().getDeparture() != null);

        Sessions.tap(main.findViewById(R.id.departure_address_view).findViewById(R.id.entrance_clickable_area));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The entrance field touched; Next moves on to the apartment, then to the comment, whose Done saves
        ((CompoundNumericTextView) main.findViewById(R.id.entrance_view)).getEditableView().requestFocus();
        for (String typed : new String[]{"3", "118", ""}) {
            EditText field = (EditText) main.findViewById(R.id.main_view_container).findFocus();
            assertEquals(true, field.isShown());
            field.append(typed);
            field.onEditorAction(field.getImeOptions());
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        JsonObject departure = sent(main).getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertEquals(departure.toString(), "3 [3],[118],", departure.get("entrance").getAsString() + " " + departure.get("address").getAsString().replaceAll(".*\\*", ""));
    }

    /** The company's tariffs are listed on the form; the one chosen goes with the order. */
    @Test
    public void theChosenTariffGoesWithTheOrder() throws Exception {
        server.accounts.settings.addProperty("crew_types_enabled", true);
        MainActivity main = openRoute();
        Sessions.until(() -> CrewTypeManager.getInstance().getCachedState() != null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tariffs = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        View comfort = row(tariffs, 1).findViewById(R.id.clickable);

        Sessions.tap(comfort);
        assertEquals("Comfort", CrewTypeManager.getInstance().getCurrentCrewType().getName());

        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
        assertEquals(2, server.orders.order(OrderManager.getInstance().getCurrentOrder().getOrderId()).get("crew_group").getAsInt());
    }

    /** The side menu opens the screens it lists. */
    @Test
    public void theSideMenuOpensItsScreens() throws Exception {
        // The menu lists the payment methods with prepaid accounts, the tariffs with their page, the feedback with a company phone
        server.accounts.settings.addProperty("prepaid", true);
        server.accounts.settings.addProperty("tariffs_url", "https://example.com/tariffs");
        server.accounts.settings.addProperty("phone", "+74950000000");
        MainActivity main = openMain();
        List<String> opened = new ArrayList<>();
        for (int item : new int[]{R.id.nav_item_orders_history, R.id.nav_item_payment_methods, R.id.nav_item_favorites_addresses,
                R.id.nav_item_about_company, R.id.nav_item_tariffs, R.id.nav_item_feedback, R.id.nav_item_settings, R.id.nav_item_about}) {
            Sessions.sideMenu(main, item);
            // Each screen opens as the drawer starts closing
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            opened.add(StartSequenceTest.reached(main, ""));
        }
        assertEquals(Arrays.asList(".ui.orders_history.OrdersHistoryActivity", ".view.activities.PaymentOptionsActivity",
                ".ui.favorite.FavoriteActivity", ".view.activities.TaxiCompanyActivity", ".ui.tariffs.TariffsActivity",
                ".ui.feedbacks.FeedbacksActivity", ".ui.settings.SettingsActivity", ".ui.about.AboutActivity"), opened);
    }

    /**
     * In full menu mode with tariffs the requirements page's comment, then its
     * phone, each typed and taken by the keyboard's Done; a drag of the form's handle down gives back the footer, whose
     * order button sends the order with both.
     */
    @Test
    public void theCommentGoesWithTheOrder() throws Exception {
        server.accounts.settings.addProperty("crew_types_enabled", true);
        MainActivity main = openRoute();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Sessions.tap(requirementRow(main, 0));
        idle();
        EditText comment = main.findViewById(R.id.menu_comment);
        assertEquals(true, comment.isShown());
        comment.setText("Gate 4");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        Sessions.tap(shownRow(main, 1));
        idle();
        EditText phone = main.findViewById(R.id.phone_to_dial);
        phone.setText("+79001234567");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        dragDown(main.findViewById(R.id.top_panel));

        JsonObject order = sent(main);
        assertEquals("Gate 4", order.get("comment").getAsString());
        assertEquals("+79001234567", order.get("phone_to_dial").getAsString());
    }

    /** A pre-order's time, chosen on the requirements page's pre-order tab (its switch, then the date and time dialogs), and its flight number go with the order. */
    @Test
    public void aPreOrderGoesWithItsTimeAndFlightNumber() throws Exception {
        // A Moscow phone and a Moscow taxi service
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            for (String flag : new String[]{"pre_order_enabled", "flight_number_enabled", "auto_change_enabled"}) {
                server.accounts.settings.addProperty(flag, true);
            }
            server.accounts.settings.addProperty("preorder_max_days", 7);
            server.accounts.settings.addProperty("server_time_zone", 180);
            MainActivity main = openRoute();
            LocalDateTime at = LocalDateTime.now().plusHours(2).truncatedTo(ChronoUnit.HOURS);

            // The requirements tab, then its page's pre-order tab
            Sessions.until(() -> CrewTypeManager.getInstance().getCachedState() != null);
            idle();
            Sessions.tap(main.findViewById(R.id.select_requirements_tab_view));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Sessions.tap(((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.requirements_tabs)).getTabAt(1).view);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Sessions.tap(main.findViewById(R.id.requirements_switch));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Sessions.tap(main.findViewById(R.id.requirements_datetime));
            DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
            day.updateDate(at.getYear(), at.getMonthValue() - 1, at.getDayOfMonth());
            Sessions.tap(day.getButton(DialogInterface.BUTTON_POSITIVE));
            idle();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(at.getHour(), 0);
            Sessions.tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
            ((EditText) main.findViewById(R.id.flight_number)).setText("su 1234 ");
            idle();

            JsonObject order = sent(main);
            assertEquals(at.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), order.get("source_time").getAsString());
            assertEquals("SU 1234", order.get("flight_number").getAsString());
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /**
     * The arrival row's stop counter reads "＋" on a route of two points;
     * its tap opens the search on the arrival, whose "+" adds a point after it, and the counter reads "1"; with the search open
     * the arrival's delete icon takes the route's last point off, and the round-trip icon opens the route list; there a point is
     * added after the last and a stop dragged a row down; the server gets that route.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theStopsAddedAndMovedOnTheRouteListGoWithTheOrder() throws Exception {
        server.accounts.settings.addProperty("arrival_enabled", true);
        server.accounts.settings.addProperty("round_trip_enabled", true);
        // The company takes stops: the form's stop counter and the search's "+" show
        server.accounts.settings.addProperty("max_stop_count", 3);
        Intent start = launch();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        MainActivity main = openMain(start);
        route(main, clock, "Tverskaya", "Leningradsky");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView stops = ((ViewGroup) main.findViewById(R.id.arrival_addresses_layout)).getChildAt(0).findViewById(R.id.add_address);
        assertEquals("＋", stops.getText().toString());
        Sessions.tap(stops);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pick(main, clock, "Arbat");
        assertEquals("Arbat, 10", OrderManager.getInstance().getDraft().getDestination().getTitle());
        assertEquals(3, OrderManager.getInstance().getDraft().getAddresses().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("1", ((TextView) ((ViewGroup) main.findViewById(R.id.arrival_addresses_layout)).getChildAt(0).findViewById(R.id.add_address)).getText().toString());
        Sessions.tap(arrivalRow(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The delete icon shows once something is typed
        for (int left = 2; left > 0; left--) {
            int points = left;
            editText(main.findViewById(R.id.main_view_container)).setText("L");
            Sessions.tap(main.findViewById(R.id.arrival_address_container).findViewById(R.id.icon_delete_address));
            Sessions.until(() -> OrderManager.getInstance().getDraft().getAddresses().size() == points);
        }
        assertEquals(1, OrderManager.getInstance().getDraft().getAddresses().size());
        pick(main, clock, "Arbat");

        Sessions.tap(arrivalRow(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Sessions.tap(main.findViewById(R.id.addresses_swap_icon));
        idle();
        Sessions.tap(routeList(main).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.action_button));
        idle();
        pick(main, clock, "Sheremetyevo");
        drag(routeList(main), 1, 1);
        // Done: the list closes
        Sessions.tap(main.findViewById(R.id.footer_button));
        idle();

        assertEquals(Arrays.asList("Tverskaya, 7", "Tverskaya, 7", "Arbat, 10", "Sheremetyevo airport"), addresses(sent(main)));
    }

    /** Yes/no, number, choice, text and time requirements set on the form's requirements page go with the order. */
    @Test
    public void theRequirementsSetOnTheFormGoWithTheOrder() throws Exception {
        server.accounts.settings.addProperty("crew_types_enabled", true);
        MainActivity main = openRoute();
        Sessions.until(() -> CrewTypeManager.getInstance().getCachedState() != null);
        // The tariff offering every kind of requirement
        RecyclerView tariffs = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        Sessions.tap(row(tariffs, 1).findViewById(R.id.clickable));
        idle();
        assertEquals(2, (int) CrewTypeManager.getInstance().getCurrentCrewType().getId());

        Sessions.tap(main.findViewById(R.id.select_requirements_tab_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView list = main.findViewById(R.id.main_view_container).findViewById(R.id.requirements_recycler);
        // Two links (the comment's among them), then the tariff's requirements: child seat, pet, luggage pieces, car colour, sign text, pick-up by
        Sessions.tap(row(list, 2).findViewById(R.id.image_view));
        Sessions.tap(row(list, 4).findViewById(R.id.value_plus));
        ((EditText) row(list, 6).findViewById(R.id.attr_text)).setText("Anna");
        Sessions.tap(row(list, 5).findViewById(R.id.root));
        idle();
        DialogFragment colours = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ATTRIBUTE_LIST_DIALOG_TAG");
        Sessions.tap(((ViewGroup) colours.requireView().findViewById(R.id.list)).getChildAt(2));
        idle();
        // The pick-up time, turned on its dialog's pickers
        Sessions.tap(row(list, 7).findViewById(R.id.root));
        idle();
        androidx.appcompat.app.AlertDialog time = (androidx.appcompat.app.AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("DATE_TIME_PICKER_DIALOG_TAG")).getDialog();
        ((android.widget.DatePicker) time.findViewById(R.id.date_time_picker_date)).updateDate(2031, 3, 2);
        ((android.widget.TimePicker) time.findViewById(R.id.date_time_picker_time)).setHour(18);
        ((android.widget.TimePicker) time.findViewById(R.id.date_time_picker_time)).setMinute(30);
        Sessions.tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
        idle();

        JsonArray values = sent(main).getAsJsonArray("attribute_values");
        assertEquals("{\"id\":1,\"bool_value\":true} {\"id\":4,\"num_value\":1.0} {\"id\":5,\"num_value\":2} {\"id\":6,\"str_value\":\"Anna\"} 2031-04-02 18:30",
                values.get(0) + " " + values.get(2) + " " + values.get(3) + " " + values.get(4) + " "
                        + String.format("%tF %<tR", values.get(5).getAsJsonObject().get("num_value").getAsLong()));
    }

    /** The client's account, chosen on the form's payment page, is named on the payment tab and pays for the order. */
    @Test
    public void theAccountChosenOnThePaymentPageGoesWithTheOrder() throws Exception {
        server.accounts.cashless("+79004443322");
        // Two cards bound on the gate, which the prepaid company's payment page loads: the footer then has a way to pay
        server.accounts.settings.addProperty("prepaid", true);
        server.gate.bind("+79004443322", "4111111111111111");
        server.gate.bind("+79004443322", "5555555555554444");
        MainActivity main = paymentPage();
        Sessions.until(() -> !Sessions.texts(main, "VISA 1111").isEmpty());
        CardsTest.personalAccountLoaded(main.findViewById(R.id.payment_options_list_layout));
        assertEquals("Create order", ((TextView) main.findViewById(R.id.footer_button_text)).getText().toString());
        // The account's row, by its title
        List<TextView> found = new ArrayList<>();
        Sessions.findTexts(main.findViewById(R.id.payment_options_list_layout), "Personal account", found);
        Sessions.tap((View) found.get(0).getParent());
        idle();

        assertEquals("Personal account", ((TextView) main.findViewById(R.id.payment_type)).getText().toString());
        assertEquals("cashless", sent(main).get("payment_type").getAsString());
    }

    /** The client's second account, chosen above the payment page's options, is the one the order is made on. */
    @Test
    public void theSecondAccountChosenOnThePaymentPageIsTheOrdersAccount() throws Exception {
        server.accounts.settings.addProperty("auto_change_enabled", true);
        long company = server.accounts.corporate("+79004443322", "Acme Ltd");
        MainActivity main = paymentPage();
        Sessions.click(main, "Acme Ltd");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(company, sent(main).get("client_id").getAsLong());
    }

    /** The payment page's add-card row, once the gate takes the new card (by its web form), opens the add-card screen. */
    @Test
    public void theAddCardRowOnThePaymentPageOpensTheAddCardScreen() throws Exception {
        server.accounts.settings.addProperty("auto_change_enabled", true);
        server.accounts.settings.addProperty("prepaid", true);
        server.accounts.cards("+79004443322");
        server.gate.setWebForm(true);
        MainActivity main = paymentPage();
        Sessions.click(main, main.getString(R.string.select_payment_options_add_card));
        Sessions.until(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(AddCardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The account row's button on the payment page opens the top-up screen; back from it, the page shows the new balance. */
    @Test
    public void theAccountIsToppedUpFromThePaymentPage() throws Exception {
        server.accounts.settings.addProperty("auto_change_enabled", true);
        server.accounts.cashless("+79004443322");
        // A card bound on the gate for the signed-in phone, to top up from: on a prepaid company's payment page, which loads the cards
        // (3fe9feb PaymentOptionsListView.java:191, loadCardsIfNeeded; the top-up screen lists those loaded)
        server.accounts.settings.addProperty("prepaid", true);
        server.gate.bind("+79004443322", "4111111111111111");
        server.gate.setPaying(true);
        MainActivity main = paymentPage();
        List<TextView> card = new ArrayList<>();
        Sessions.until(() -> {
            Sessions.findTexts(main.getWindow().getDecorView(), "1111", card);
            return !card.isEmpty();
        });
        Sessions.click(main, "Available");
        idle();
        // With no order yet the personal account's button reads as the invoice's, and tops up
        Sessions.click(main, main.getString(R.string.request_invoice_btn_text));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FundsFillingActivity.class.getName(), next.getComponent().getClassName());
        FundsFillingActivity topUp = open(FundsFillingActivity.class, next);
        idle();
        ((EditText) topUp.findViewById(R.id.funds_amount)).setText("1250");
        Sessions.click(topUp, "VISA 1111");
        Sessions.tap(topUp.findViewById(R.id.funds_button));
        idle();
        // Its button, now "confirmed", ends the top-up
        Sessions.tap(topUp.findViewById(R.id.funds_button));
        idle();

        List<TextView> found = new ArrayList<>();
        Sessions.findTexts(main.getWindow().getDecorView(), "Available: 1250 ₽", found);
        assertEquals(1, found.size());
    }

    /** A company account's invoice, for the amount typed on the form, goes to the client's e-mail, and the dialog says so. */
    @Test
    public void anInvoiceForTheAmountTypedGoesToTheClientsEmail() throws Exception {
        server.accounts.settings.addProperty("auto_change_enabled", true);
        long company = server.accounts.corporate("+79004443322", "Acme Ltd");
        JsonObject mail = new JsonObject();
        mail.addProperty("email", "me@example.com");
        ApiClient.getApi().updateClientInfo(AppSettings.getInstance().getToken(), mail);
        MainActivity main = paymentPage();
        Sessions.click(main, "Acme Ltd");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // The company account's row, then its invoice button
        Sessions.click(main, "Available");
        idle();
        Sessions.click(main, main.getString(R.string.request_invoice_btn_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) main.findViewById(R.id.request_view_amnt)).setText("5000");
        Sessions.tap(main.findViewById(R.id.footer_button));
        Sessions.until(() -> main.getSupportFragmentManager().findFragmentByTag("INVOICE_REQUEST_DIALOG_TAG") != null);

        JsonObject invoice = server.accounts.invoices(company).get(0);
        assertEquals("5000.0 me@example.com", invoice.get("sum") + " " + invoice.get("email").getAsString());
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("INVOICE_REQUEST_DIALOG_TAG");
        assertEquals(main.getString(R.string.invoice_request_dialog_title), ((TextView) dialog.requireView().findViewById(R.id.no_mail_dialog_header)).getText().toString());
        // A turn of the screen keeps what the dialog says
        ActivityController<?> screen = screens.get(screens.size() - 1);
        screen.recreate();
        idle();
        dialog = (DialogFragment) ((MainActivity) screen.get()).getSupportFragmentManager().findFragmentByTag("INVOICE_REQUEST_DIALOG_TAG");
        TextView header = dialog.requireView().findViewById(R.id.no_mail_dialog_header);
        assertTrue(header.isShown() && header.getGlobalVisibleRect(new Rect()));
        assertEquals(main.getString(R.string.invoice_request_dialog_title), header.getText().toString());
    }

    /** A wrong promo code is refused on the form's payment page; a good one goes with the order. */
    @Test
    public void thePromoCodeAddedOnThePaymentPageGoesWithTheOrder() throws Exception {
        server.accounts.settings.addProperty("promo_enabled", true);
        MainActivity main = paymentPage();
        Sessions.click(main, "PROMO");
        idle();
        ViewGroup code = main.findViewById(R.id.payment_options_referral_edit);
        // A code the server doesn't know marks the field
        EditText field = (EditText) code.getChildAt(0);
        Sessions.tap(field);
        field.setText("nope42");
        Sessions.tap(code.getChildAt(1));
        Sessions.until(() -> field.getError() != null);
        assertEquals("No such code", field.getError().toString());
        field.setText("welcome");
        Sessions.tap(code.getChildAt(1));
        idle();
        // Done: back to the payment page
        Sessions.tap(main.findViewById(R.id.footer_button));
        idle();

        assertEquals("WELCOME", sent(main).get("promo_code").getAsString());
    }

    /** Bonuses switched on on the form's payment page pay part of the order. */
    @Test
    public void theBonusesSwitchedOnOnThePaymentPagePayPartOfTheOrder() throws Exception {
        server.accounts.settings.addProperty("auto_change_enabled", true);
        server.accounts.credit("+79004443322", 100, true, "gift");
        server.accounts.bonusPayments("+79004443322");
        MainActivity main = paymentPage();
        Sessions.click(main, "Pay with bonuses");
        idle();
        Sessions.tap(main.findViewById(R.id.bonus_switch));
        Sessions.tap(main.findViewById(R.id.footer_button));
        idle();

        // The fare is at least 150: the client's 100 pays part of it
        assertEquals(100, sent(main).get("bonus_sum").getAsInt());
    }

    /** The client's account row on the payment page has its title and says what the account holds. */
    @Test
    public void theAccountRowOnThePaymentPageShowsItsTitleAndBalance() throws Exception {
        server.accounts.settings.addProperty("auto_change_enabled", true);
        server.accounts.cashless("+79004443322");
        server.accounts.credit("+79004443322", 500, false, "top-up");
        MainActivity main = paymentPage();

        List<TextView> found = new ArrayList<>();
        Sessions.findTexts(main.getWindow().getDecorView(), "Available", found);
        assertEquals("Available: 500 ₽", found.get(0).getText().toString());
        View row = (View) found.get(0).getParent();
        assertEquals("Personal account", ((TextView) row.findViewById(R.id.item_payment_options_title)).getText().toString());
    }

    /** The form's tariffs show the route's preliminary cost, asked for while the form shows. */
    @Test
    public void theTariffsShowTheRoutesPreliminaryCost() throws Exception {
        server.accounts.settings.addProperty("crew_types_enabled", true);
        server.accounts.settings.addProperty("preliminary_cost_enabled", true);
        server.accounts.settings.addProperty("currency_format", "%.0f ₽");
        server.accounts.settings.addProperty("arrival_enabled", true);
        // The map dragged by a finger to put Tverskaya 1 under its pin, the departure; the airport picked for the arrival from the form's
        // search (which waits for typing to pause)
        StartSequenceTest.locate(55.7562, 37.6130);
        Intent start = launch();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        MainActivity main = openMain(start);
        MainMapTest.underThePin((BaseMapView) ((ViewGroup) main.findViewById(R.id.main_map_container)).getChildAt(0), 55.757, 37.613);
        Sessions.until(() -> {
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            return OrderManager.getInstance().getDeparture() != null && "Tverskaya, 7".equals(OrderManager.getInstance().getDeparture().getTitle());
        });
        Sessions.tap(arrivalRow(main));
        pick(main, clock, "Sheremetyevo");
        List<TextView> costs = new ArrayList<>();
        Sessions.until(() -> {
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            costs.clear();
            Sessions.findTexts(main.findViewById(R.id.crew_types_view_container), "₽", costs);
            return costs.size() == 3;
        });

        List<String> shown = new ArrayList<>();
        for (TextView cost : costs) shown.add(cost.getText().toString());
        // 27 km at each tariff's price of a kilometre
        assertEquals(Arrays.asList("from 540 ₽", "from 810 ₽", "from 1350 ₽"), shown);
    }

    /** A second tap on the chosen tariff shows its details; a free car tapped on the map opens the free cars, and the one picked there goes with the order, which keeps the tariff (the tapped tariff brings its own free car to the map). */
    @Test
    public void aTariffsDetailsShowAndTheCarPickedGoesWithTheOrder() throws Exception {
        server.accounts.settings.addProperty("crew_types_enabled", true);
        locatedInMoscow();
        MainActivity main = openRoute();
        // The map dragged just north of the picked departure shows the free cars near it (the SDK tells the view as after a drag)
        BaseMapView map = (BaseMapView) ((ViewGroup) main.findViewById(R.id.main_map_container)).getChildAt(0);
        map.moveCamera(new mapmodel.GeoPoint2(55.7590, 37.6140), false);
        Sessions.until(() -> CrewTypeManager.getInstance().getCachedState() != null && !AppConfig.getInstance().getCrews().isEmpty());
        idle();
        RecyclerView tariffs = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        Sessions.tap(row(tariffs, 2).findViewById(R.id.clickable));
        idle();
        Sessions.tap(row(tariffs, 2).findViewById(R.id.clickable));
        List<TextView> names = new ArrayList<>();
        Sessions.until(() -> {
            Sessions.findTexts(main.findViewById(R.id.main_view_container), "Business", names);
            return !names.isEmpty();
        });
        assertEquals(R.id.crew_group_name, names.get(0).getId());

        // The map shows the chosen tariff's free car; tapped where it is on screen now, it opens the free cars of the tariff
        com.yandex.mapkit.ScreenPoint[] car = new com.yandex.mapkit.ScreenPoint[1];
        Sessions.until(() -> (car[0] = car(map)) != null);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        Sessions.touch(map, at[0] + car[0].getX(), at[1] + car[0].getY());
        Sessions.until(() -> {
            RecyclerView list = main.findViewById(R.id.available_crews_recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        Sessions.tap(row(main.findViewById(R.id.available_crews_recycler_view), 0));
        idle();

        long id = sent(main).get("order_id").getAsLong();
        server.advance(60_000L);
        assertEquals(203, server.orders.order(id).getAsJsonObject("crew").get("crew_id").getAsInt());
        assertEquals(3, server.orders.order(id).get("crew_group").getAsInt());
    }

    /** With the order limit reached the footer reads "My orders" and opens the one order's crew screen. */
    @Test
    public void theMyOrdersFooterOpensTheOrdersCrewScreen() throws Exception {
        server.accounts.settings.addProperty("max_order_count", 1);
        MainActivity main = openRoute();
        sent(main);
        // Back on the main screen from the crew screen
        screens.get(screens.size() - 1).pause().resume();
        idle();

        assertEquals("My orders", ((TextView) main.findViewById(R.id.footer_button_text)).getText().toString());
        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
    }

    /** The pin moved into another company's city offers that company; the change starts over with it. */
    @Test
    public void thePinInAnotherCompanysCityOffersToChangeTheCompany() throws Exception {
        MainActivity main = openMain();
        // The pin moved to Lenina 24 in Yekaterinburg, where Ural Taxi works (the SDK tells the view as after a drag)
        ((BaseMapView) ((ViewGroup) main.findViewById(R.id.main_map_container)).getChildAt(0)).moveCamera(new mapmodel.GeoPoint2(56.8380, 60.6030), false);
        assertEquals("CITY_OFFER_DIALOG_TAG", StartSequenceTest.reached(main, "CITY_OFFER_DIALOG_TAG"));

        Sessions.tap(((androidx.appcompat.app.AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CITY_OFFER_DIALOG_TAG"))
                .requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(".view.activities.load.InitialActivity", StartSequenceTest.reached(main, ""));
        // The start, given the departure, goes on with the company there
        open(InitialActivity.class, StartSequenceTest.started);
        Sessions.until(() -> "ural-taxi".equals(AppConfig.getInstance().getCurrentVtm().getTmKey()));
        assertEquals("ural-taxi", AppConfig.getInstance().getCurrentVtm().getTmKey());
        assertEquals("Yekaterinburg", AppConfig.getInstance().getCurrentCity().getZoneName());
    }

    /**
     * A special-transport request's work type, attributes and comment, chosen on its panel, and its vehicle's
     * working time, reached by the panel's time row and the vehicle chosen, reach the server with the route picked on the form's search.
     */
    @Test
    public void aSpecialTransportOrdersWorkTypeAttributesVehicleTimeAndAddressReachTheServer() throws Exception {
        server.accounts.settings.addProperty("special_transport_enabled", true);
        server.accounts.settings.addProperty("comment_enabled", true);
        server.orders.addSpecialTransport(7, "Loader");
        // With arrival off the search's ARRIVAL type places no field (MenuComboAddressesView.arrangeContainers)
        server.accounts.settings.addProperty("arrival_enabled", true);
        Intent start = launch();
        // The search waits for typing to pause
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // On as a fresh start has it (AppPreferences starts it on; alone this test passes without the line): the class's earlier forms,
        // for companies without special transport, may have turned it off (MenuView.updateSpecialTransportState); no tap turns it on
        AppPreferences.getInstance().setSpecialModeActive(true);
        MainActivity main = openMain(start);
        MainMenuView form = menu(main);
        View next = main.findViewById(R.id.footer_button);
        TextView label = main.findViewById(R.id.footer_button_text);
        // The footer takes the special mode's first step once the form is refreshed after its layout
        Sessions.until(() -> label.getText().toString().equals(main.getString(R.string.button_next)));
        // The special mode's form opens on the route's search, the arrival's field under the departure's row
        // (MainMenuView.onSelectionChanged -> showArrivalAddresses): the departure's row tapped and searched, then the form's arrival row
        Sessions.tap(((ViewGroup) main.findViewById(R.id.departure_address_container)).getChildAt(0));
        pick(main, clock, "Tverskaya");
        Sessions.tap(arrivalRow(main));
        pick(main, clock, "Arbat");
        RxJavaPlugins.setComputationSchedulerHandler(null);
        Sessions.tap(next);
        Sessions.until(() -> form.getDisplayingType() == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);

        // The request's work type row, then its attributes row
        Sessions.tap(shownText(main, R.string.special_transport_request_type_header));
        RecyclerView types = main.findViewById(R.id.main_view_container).findViewById(R.id.recycler);
        Sessions.until(() -> types.getAdapter() != null && types.getAdapter().getItemCount() == 3);
        Sessions.tap(row(types, 1));
        Sessions.until(() -> AppPreferences.getInstance().getOrder() != null && label.getText().toString().equals("Done"));
        Sessions.tap(next);
        Sessions.until(() -> form.getDisplayingType() == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        Sessions.tap(shownText(main, R.string.special_transport_request_attrs_hint));
        List<TextView> load = new ArrayList<>();
        Sessions.until(() -> {
            Sessions.findTexts(main.findViewById(R.id.main_view_container), "Load, t", load);
            return !load.isEmpty();
        });
        Sessions.tap(next);
        Sessions.until(() -> form.getDisplayingType() == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);

        // The comment row: its field, typed and confirmed on the footer
        Sessions.tap(shownText(main, R.string.order_comment_hint));
        EditText comment = main.findViewById(R.id.menu_comment);
        Sessions.until(() -> comment != null && comment.isShown());
        Sessions.tap(comment);
        comment.setText("Gate 3");
        Sessions.tap(next);
        Sessions.until(() -> form.getDisplayingType() == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
        assertEquals("Gate 3", OrderManager.getInstance().getOrderComment());

        // The time row: the order's vehicles, one added by the list's add button, the vehicle kinds' pager turned to the Loader
        // by the indicator's last tab, and the footer's add
        Sessions.tap(shownText(main, R.string.sp_trans_time_group_status_hint));
        View add = main.findViewById(R.id.add_tech);
        Sessions.until(() -> add != null && add.isShown());
        Sessions.tap(add);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        Sessions.until(() -> tabs.getChildCount() == 4 && tabs.isShown());
        Sessions.tap(tabs.getChildAt(3));
        Sessions.tap(next);
        long id = AppPreferences.getInstance().getOrder().getId();
        Sessions.until(() -> vehicle(main) != null && server.special.order(id).getAsJsonArray("items").size() > 0);

        JsonObject order = server.special.order(id);
        assertEquals(2, order.get("work_type_id").getAsInt());
        assertEquals(2, order.getAsJsonArray("requirements").size());
        assertEquals(Arrays.asList("Tverskaya, 7", "Arbat, 10"), addresses(order));
        assertEquals("Gate 3", order.get("comment").getAsString());
        JsonObject vehicle = order.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(order.get("start").getAsLong() + 4 * 3_600_000L, vehicle.get("end").getAsLong());

        // The vehicle's time opens its working-time panel, filled with the vehicle's shift; its footer sets the time
        Sessions.tap(vehicle(main).findViewById(R.id.time_status_clickable));
        Sessions.until(() -> form.getDisplayingType() == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME && main.findViewById(R.id.end_time_value) != null);
        assertEquals("Loader", ((TextView) main.findViewById(R.id.view_title)).getText().toString());
        assertEquals(4, ChronoUnit.HOURS.between(LocalDateTime.parse(((TextView) main.findViewById(R.id.start_time_value)).getText(), DateTimeFormatter.ofPattern("yyyyMMddHHmmss")),
                LocalDateTime.parse(((TextView) main.findViewById(R.id.end_time_value)).getText(), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))));
        Sessions.tap(next);
        Sessions.until(() -> form.getDisplayingType() == MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        assertEquals(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT, form.getDisplayingType());
    }

    /** The address found under the map's pin shows as the form's departure; an arrival picked then, the map draws the route. */
    @Test
    public void thePinsAddressShowsOnTheFormAndTheRouteIsDrawn() throws Exception {
        server.accounts.settings.addProperty("arrival_enabled", true);
        server.accounts.settings.addProperty("distance_matrix", "true");
        locatedInMoscow();
        Intent start = launch();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        MainActivity main = openMain(start);

        // The camera ends on Tverskaya, as after a drag
        ((BaseMapView) ((ViewGroup) main.findViewById(R.id.main_map_container)).getChildAt(0)).moveCamera(new GeoPoint2(55.7580, 37.6129), false);
        List<TextView> departure = new ArrayList<>();
        Sessions.until(() -> {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            Sessions.findTexts(main.findViewById(R.id.departure_address_view), "Tverskaya, 7", departure);
            return !departure.isEmpty();
        });
        assertEquals("Tverskaya, 7", departure.get(0).getText().toString());
        Sessions.tap(main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area));
        idle();
        Sessions.tap(((ViewGroup) main.findViewById(R.id.arrival_address_container)).getChildAt(0));
        pick(main, clock, "Arbat");

        Sessions.until(() -> {
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            return lines(main) > 0;
        });
        assertEquals(1, lines(main));
    }

    /** The main screen with a route of two addresses, picked from the form's search (which waits for typing to pause). */
    private MainActivity openRoute() throws InterruptedException {
        // The form's tabs come back after a search with its options grouped (two of them) and auto change on
        for (String flag : new String[]{"arrival_enabled", "options_grouping_enabled", "comment_enabled", "passenger_count_enabled", "auto_change_enabled"}) {
            server.accounts.settings.addProperty(flag, true);
        }
        Intent start = launch();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        MainActivity main = openMain(start);
        route(main, clock, "Tverskaya", "Arbat");
        RxJavaPlugins.setComputationSchedulerHandler(null);
        return main;
    }

    /** The form's payment page, by its tab, with a route of two addresses. */
    private MainActivity paymentPage() throws InterruptedException {
        server.accounts.settings.addProperty("payment_enabled", true);
        MainActivity main = openRoute();
        Sessions.tap(main.findViewById(R.id.select_payment_options_tab_view));
        idle();
        return main;
    }

    /** Picks the departure, then the arrival, from the form's search. */
    public static void route(MainActivity main, TestScheduler clock, String departure, String arrival) {
        Sessions.tap(main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area));
        pick(main, clock, departure);
        Sessions.tap(arrivalRow(main));
        pick(main, clock, arrival);
    }

    /** The form's arrival row. */
    private static View arrivalRow(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.arrival_addresses_layout)).getChildAt(0).findViewById(R.id.address_clickable_area);
    }

    /** The order's addresses as the server keeps them. */
    private static List<String> addresses(JsonObject order) {
        List<String> route = new ArrayList<>();
        for (JsonElement point : order.getAsJsonArray("addresses")) {
            route.add(point.getAsJsonObject().get("address").getAsString().split("\\*")[0]);
        }
        return route;
    }

    /** Presses the order button; the order as the server keeps it. */
    private JsonObject sent(MainActivity main) throws InterruptedException {
        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
        return server.orders.order(OrderManager.getInstance().getCurrentOrder().getOrderId());
    }

    /** Taps the order button; the tag of the check dialog it shows, which is then closed. */
    private static String check(MainActivity main) {
        Sessions.tap(main.findViewById(R.id.footer_button));
        idle();
        for (androidx.fragment.app.Fragment shown : main.getSupportFragmentManager().getFragments()) {
            String tag = shown.getTag();
            if (shown instanceof DialogFragment) {
                ((DialogFragment) shown).dismiss();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return tag;
            }
        }
        return null;
    }

    /** The form's route list as shown. */
    private static RecyclerView routeList(MainActivity main) {
        idle();
        return (RecyclerView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_view_container)).getChildAt(0)).getChildAt(0);
    }

    /** A finger drags the row by its handle, which shows, the given number of rows down, and half a row on. */
    private static void drag(RecyclerView list, int row, int rows) {
        View handle = ((CompoundSimpleTextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.address_item)).getDraggableView();
        assertTrue(Sessions.draws(handle));
        Sessions.drag(handle, 0, list.getChildAt(0).getHeight() * (2 * rows + 1) / 2f);
    }

    /** Opens the form's requirements page; its row at the position (the comment and phone links come first). */
    private static View requirementRow(MainActivity main, int position) {
        Sessions.tap(main.findViewById(R.id.select_requirements_tab_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shownRow(main, position);
    }

    /** The requirements page's row at the position, as shown. */
    private static View shownRow(MainActivity main, int position) {
        return row(main.findViewById(R.id.main_view_container).findViewById(R.id.requirements_recycler), position).findViewById(R.id.clickable);
    }

    /** The list's row at the position, once shown: the list is scrolled as a finger does, half its length a move, towards it. */
    static View row(RecyclerView list, int position) {
        Rect seen = new Rect();
        for (int i = 0; i < 20; i++) {
            idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            if (row != null && row.itemView.getGlobalVisibleRect(seen)) {
                return row.itemView;
            }
            boolean across = list.getLayoutManager().canScrollHorizontally();
            boolean further = row != null ? (across ? row.itemView.getLeft() : row.itemView.getTop()) > 0
                    : list.getChildAdapterPosition(list.getChildAt(0)) < position;
            int move = (further ? 1 : -1) * (across ? list.getWidth() : list.getHeight()) / 2;
            list.scrollBy(across ? move : 0, across ? 0 : move);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger drags the shown handle down by three of its heights. */
    private static void dragDown(View handle) {
        Sessions.drag(handle, 0, handle.getHeight() * 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The form's panel's text, once it shows. */
    private static TextView shownText(MainActivity main, int text) throws InterruptedException {
        List<TextView> found = new ArrayList<>();
        Sessions.until(() -> {
            Sessions.findTexts(main.findViewById(R.id.main_view_container), main.getString(text), found);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static MainMenuView menu(MainActivity main) {
        return (MainMenuView) ((ViewGroup) main.findViewById(R.id.main_menu_container)).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the street into the form's search and picks the first house it offers, which shows it. */
    static void pick(MainActivity main, TestScheduler clock, String street) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        EditText input = editText(main.findViewById(R.id.main_view_container));
        input.setText(street.substring(0, 1));
        input.setText(street);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.address_recycler);
        // The row shows the street it offers
        List<TextView> shown = new ArrayList<>();
        Sessions.findTexts(list.findViewHolderForAdapterPosition(0).itemView, street.split(" ")[0], shown);
        assertEquals(street + " is shown", false, shown.isEmpty());
        Sessions.tap(row(list, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's first start (StartSequenceTest.pickCityTaxi) opens the main screen for the signed-in user; its intent. */
    private Intent launch() throws InterruptedException {
        // Located in Moscow (where the test has not put the device), the start lists its two companies: City Taxi is tapped
        android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location here = locations.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        Intent start = StartSequenceTest.pickCityTaxi(here != null ? here.getLatitude() : 55.75, here != null ? here.getLongitude() : 37.61);
        // The company's city taken, the device's fix is the test's own again
        shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        assertEquals(".view.activities.MainActivity", StartSequenceTest.reached(open(InitialActivity.class, start), ""));
        return StartSequenceTest.started;
    }

    /** The device's fix in Moscow, where the map opens: a drag of the map from there ends with the pin where the test puts it. */
    private static void locatedInMoscow() {
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.61);
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
    }

    private MainActivity openMain() throws InterruptedException {
        return openMain(launch());
    }

    private MainActivity openMain(Intent start) {
        MainActivity main = open(MainActivity.class, start);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The search field: the typed address's EditText (the other address shows as plain text). */
    private static EditText editText(View view) {
        if (view instanceof EditText && view.getId() == R.id.address_name) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The lines on the map (its stand-in's layers). */
    private static int lines(MainActivity main) {
        MapView map = ReflectionHelpers.getField(((ViewGroup) main.findViewById(R.id.main_map_container)).getChildAt(0), "mapView");
        int count = 0;
        for (Object layer : ReflectionHelpers.<List<?>>getField(map.getMap(), "layers")) {
            for (Object line : ReflectionHelpers.<List<?>>getField(layer, "children")) {
                if (line instanceof PolylineMapObject) count++;
            }
        }
        return count;
    }

    /** Where the map's stand-in shows the Business tariff's free car (a placemark whose tap names crew 203), if it is on screen. */
    private static com.yandex.mapkit.ScreenPoint car(BaseMapView view) {
        MapView map = ReflectionHelpers.getField(view, "mapView");
        java.util.Map<?, mapmodel.MarkerData> marked = ReflectionHelpers.getField(view, "tapListenerTargets");
        for (Object layer : ReflectionHelpers.<List<?>>getField(map.getMap(), "layers")) {
            for (Object mark : ReflectionHelpers.<List<?>>getField(layer, "children")) {
                for (Object listener : mark instanceof PlacemarkMapObject ? ReflectionHelpers.<List<?>>getField(mark, "tapListeners") : List.of()) {
                    com.yandex.mapkit.ScreenPoint at = map.getMapWindow().worldToScreen(((PlacemarkMapObject) mark).getGeometry());
                    if (marked.get(listener).getId() == 203 && at.getX() >= 0 && at.getY() >= 0 && at.getX() < map.getWidth() && at.getY() < map.getHeight()) return at;
                }
            }
        }
        return null;
    }

    /** The vehicles list's first row, once it shows one. */
    private static View vehicle(MainActivity main) {
        RecyclerView vehicles = main.findViewById(R.id.tech_list_recycler);
        if (vehicles == null) return null;
        idle();
        RecyclerView.ViewHolder row = vehicles.findViewHolderForAdapterPosition(0);
        return row == null ? null : row.itemView;
    }
}
