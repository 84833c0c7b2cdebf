package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;

import app.crew.CrewTypeManager;
import app.order.OrderManager;
import app.payment.PaymentManager;

import com.google.gson.JsonObject;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import push.PushHelper;

import crewtypes.CrewTypeQueries;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

import requirements.RequirementsManager;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

/** A running order edited from its own screen, which the launcher opens: each change reaches the order server. */
@RunWith(RobolectricTestRunner.class)
public class OrderEditTest {
    private Server server;
    private SelectCrewActivity activity;
    private static final String PHONE = "+79005556677";
    private long orderId;
    /** The main screen the user's first start opened. */
    private org.robolectric.android.controller.ActivityController<MainActivity> main;
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        // The car is still sought: the order can be changed.
        server.orders.setStep(60_000L);
        server.accounts.settings.addProperty("order_editing_enabled", true);
        server.accounts.settings.addProperty("preorder_max_days", 7);
        // The company lets a route have stops (the route list's add and remove buttons show).
        server.accounts.settings.addProperty("max_stop_count", 3);
        // The company takes a comment with the order (its row shows).
        server.accounts.settings.addProperty("comment_enabled", true);
        // The form's search picks an arrival too, and the form lists the tariffs, its requirements page opened by its tab (with auto change).
        for (String flag : new String[]{"arrival_enabled", "crew_types_enabled", "auto_change_enabled"}) {
            server.accounts.settings.addProperty(flag, true);
        }
        // Comfort and Business orders are dispatched later: a running one may change its tariff between them.
        server.orders.setDeferred(2, 3);
        Sessions.signIn(server, PHONE);
        RequirementsManager.getInstance().reset();
        // The user's first start picked City Taxi in Moscow, the city the route's search looks in, and opened the main screen, which
        // loads the tariffs and their requirements (its answers taken on the main looper).
        Intent start = FinishPaymentTest.firstStartInMoscow();
        Sessions.rxInCallingThread();
        RxAndroidPlugins.reset();
        // The screens' order watch stays still: the test's taps make the changes, each in turn.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        main = Robolectric.buildActivity(MainActivity.class, start).setup();
        idle();
        Sessions.rxInCallingThread();
    }

    /**
     * The user's order on the server: Tverskaya, a stop at Pushkinskaya, then Arbat, booked two hours on or not, with the other fields
     * given; its screen from the launcher.
     */
    private void open(boolean booked, Object... fields) throws InterruptedException {
        List<Object> order = new ArrayList<>(List.of("addresses", List.of(point("Tverskaya 1", 55.757, 37.613),
                point("Pushkinskaya 2", 55.765, 37.605), point("Arbat 10", 55.751, 37.596))));
        if (booked) {
            order.addAll(List.of("is_prior", true, "source_time", new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 7_200_000))));
        }
        order.addAll(List.of(fields));
        orderId = Sessions.followedOrder(server, PHONE, order.toArray());
        launch();
    }

    /** The launcher's start, which opens the running order's crew screen. */
    private void launch() throws InterruptedException {
        activity = SelectCrewTest.fromLauncher(clock);
        // A change is sent off the main thread (its route is saved there too); its answer comes back on the main looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> AndroidSchedulers.from(Looper.getMainLooper()));
        idle();
    }

    private static java.util.Map<String, Object> point(String address, double lat, double lon) {
        return java.util.Map.of("address", address, "subtitle", "Moscow", "lat", lat, "lon", lon);
    }

    @After
    public void stop() {
        main.pause().stop().destroy();
        Sessions.rxReset();
        // A payment chosen here stays the client's choice (the payment manager is kept) for the next test class.
        PaymentManager.getInstance().resetOptions();
        // The payment test's push is kept by the app-wide helper: the next start would open its order.
        PushHelper.getInstance().clearPushData();
        CrewTypeManager.getInstance().clearInstance();
        CrewTypeQueries.clearPersisted();
        CrewTypeQueries.resetTypes();
        server.stop();
    }

    private void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private JsonObject onServer() {
        return ApiClient.getInstance().getOrderState(AppSettings.getInstance().getAuthToken(), String.valueOf(orderId),
                false, null, false, false, false, false, null, null).body().getAsJsonObject("data");
    }

    /** The route's addresses on the server. */
    private String addresses() {
        List<String> names = new ArrayList<>();
        onServer().getAsJsonArray("addresses").forEach(point -> names.add(point.getAsJsonObject().get("address").getAsString()));
        return names.toString();
    }

    /** The view, once the screen's panel is scrolled (as a finger scrolls it) until it shows whole. */
    private static View scrolledTo(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        View scroll = (View) view.getParent();
        while (scroll != null && (!(scroll instanceof NestedScrollView) || !(scroll.canScrollVertically(1) || scroll.canScrollVertically(-1)))) {
            scroll = scroll.getParent() instanceof View ? (View) scroll.getParent() : null;
        }
        if (scroll == null) {
            return view;
        }
        int[] at = new int[2];
        int[] top = new int[2];
        view.getLocationInWindow(at);
        scroll.getLocationInWindow(top);
        if (at[1] < top[1]) {
            scroll.scrollBy(0, at[1] - top[1]);
        } else if (at[1] + view.getHeight() > top[1] + scroll.getHeight()) {
            scroll.scrollBy(0, at[1] + view.getHeight() - top[1] - scroll.getHeight());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Taps the shown row holding the text, scrolled to. */
    private void click(String text) {
        scrolledTo(Sessions.texts(activity, text).get(0));
        Sessions.click(activity, text);
    }

    /** The route list's row at the position, scrolled to. */
    private View routeRow(int position) {
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.menu_track_list_view)).getChildAt(0);
        return scrolledTo(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** Opens the detail's row, types into the editor's field and closes it with done, once the server has the value. */
    private void edit(int row, int field, String key, String text) throws InterruptedException {
        Sessions.tap(scrolledTo(activity.findViewById(row)));
        idle();
        ((EditText) activity.findViewById(field)).setText(text);
        Sessions.tap(activity.findViewById(R.id.select_crew_edit_done));
        Sessions.until(() -> onServer().has(key) && text.equals(onServer().get(key).getAsString()));
        idle();
    }

    @Test
    public void theCommentAndThePhoneAreChangedOnTheServer() throws InterruptedException {
        open(false);
        edit(R.id.comment_clickable, R.id.menu_comment, "comment", "Gate 3, ring twice");
        assertEquals("Gate 3, ring twice", onServer().get("comment").getAsString());

        edit(R.id.phone_clickable, R.id.phone_to_dial, "phone_to_dial", "+79001112233");
        assertEquals("+79001112233", onServer().get("phone_to_dial").getAsString());
    }

    /** The tariff row opens once the order's state has come: the tariff swiped to is the order's on the server, and the row reads it after the poll. */
    @Test
    public void aTariffChosenIsTheOrdersOnTheServer() throws InterruptedException {
        open(false, "crew_group", 2);
        // The screen's first poll of the order's state.
        clock.triggerActions();
        idle();
        Sessions.tap(scrolledTo(activity.findViewById(R.id.tariff_clickable)));
        idle();
        // From Comfort's page to Business's, then done.
        ViewPager tariffs = activity.findViewById(R.id.crew_types_pager);
        Sessions.drag(tariffs, -0.6f * tariffs.getWidth(), 0);
        idle();
        Sessions.tap(activity.findViewById(R.id.select_crew_edit_done));
        Sessions.until(() -> onServer().get("crew_group").getAsInt() == 3);
        assertEquals(3, onServer().get("crew_group").getAsInt());

        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        idle();
        TextView tariff = activity.findViewById(R.id.tariff_name);
        assertTrue(tariff.isShown());
        assertEquals("Business", tariff.getText().toString());
    }

    @Test
    public void theSearchIsSpedUpStepByStep() throws InterruptedException {
        // The user's order from the main screen's form, its route picked from the form's search and the tariff's first option (a child
        // seat) on its requirements page: the speed-up shows for an order not booked ahead with options the user set (3fe9feb
        // OrderControlView.kt:558-571 canAccelerate, RequirementsManager.getRequirementsFor).
        RxAndroidPlugins.reset();
        OrderFormTest.route(main.get(), clock, "Tverskaya", "Arbat");
        // The first tariff's tap shows the form's tabs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Sessions.tap(OrderFormTest.row(main.get().findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler), 0).findViewById(R.id.clickable));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Sessions.tap(main.get().findViewById(R.id.select_requirements_tab_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Two links (the comment's among them), then the tariff's requirements: the child seat first
        Sessions.tap(OrderFormTest.row(main.get().findViewById(R.id.main_view_container).findViewById(R.id.requirements_recycler), 2)
                .findViewById(R.id.image_view));
        Sessions.tap(main.get().findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main.get(), ""));
        orderId = OrderManager.getInstance().getCurrentOrder().getOrderId();
        launch();
        double cost = onServer().getAsJsonObject("cost").get("cost").getAsDouble();
        Sessions.tap(scrolledTo(activity.findViewById(R.id.acceleration_button).findViewById(R.id.order_button_clickable_back)));
        Sessions.until(() -> onServer().get("speed_up").getAsDouble() == 50);
        idle();
        assertEquals(50, onServer().get("speed_up").getAsDouble(), 0);

        Sessions.tap(scrolledTo(activity.findViewById(R.id.acceleration_button).findViewById(R.id.order_button_clickable_back)));
        Sessions.until(() -> onServer().get("speed_up").getAsDouble() == 100);
        assertEquals(100, onServer().get("speed_up").getAsDouble(), 0);
        assertEquals(cost + 100, onServer().getAsJsonObject("cost").get("cost").getAsDouble(), 0);
    }

    @Test
    public void aRequirementIsChangedOnTheServer() throws InterruptedException {
        open(false);
        Sessions.tap(scrolledTo(activity.findViewById(R.id.requirements_clickable)));
        idle();
        RecyclerView list = activity.findViewById(R.id.requirements_recycler);
        // The child seat, first of the tariff's requirements, is switched on.
        Sessions.tap(scrolledTo(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view)));
        // The list hands a change on once the taps stop for a moment.
        clock.advanceTimeBy(250, TimeUnit.MILLISECONDS);
        idle();
        Sessions.tap(activity.findViewById(R.id.select_crew_edit_done));
        idle();

        JsonObject childSeat = onServer().getAsJsonArray("attribute_values").get(0).getAsJsonObject();
        assertEquals(1, childSeat.get("id").getAsLong());
        assertTrue(childSeat.get("bool_value").getAsBoolean());
    }

    @Test
    public void aStopIsTakenOffTheRouteOnTheServer() throws InterruptedException {
        open(false);
        Sessions.tap(scrolledTo(activity.findViewById(R.id.track_clickable)));
        idle();
        // The route list, Pushkinskaya's row taking it off.
        Sessions.tap(routeRow(1).findViewById(R.id.action_button));
        Sessions.tap(activity.findViewById(R.id.select_crew_edit_done));
        idle();

        assertEquals("[Tverskaya 1, Arbat 10]", addresses());
    }

    @Test
    public void aStopMovedOnTheRouteIsMovedOnTheServer() throws InterruptedException {
        open(false);
        Sessions.tap(scrolledTo(activity.findViewById(R.id.track_clickable)));
        idle();
        assertEquals("[Tverskaya 1, Pushkinskaya 2, Arbat 10]", addresses());
        // Pushkinskaya's row dragged by its handle below Arbat's.
        routeRow(2);
        View row = routeRow(1);
        Sessions.drag(((CompoundSimpleTextView) row.findViewById(R.id.address_item)).getDraggableView(), 0, row.getHeight() * 1.5f);
        idle();
        Sessions.tap(activity.findViewById(R.id.select_crew_edit_done));
        idle();

        assertEquals("[Tverskaya 1, Arbat 10, Pushkinskaya 2]", addresses());
    }

    @Test
    public void aStopAddedToTheRouteIsAddedOnTheServer() throws InterruptedException {
        open(false);
        Sessions.tap(scrolledTo(activity.findViewById(R.id.track_clickable)));
        idle();
        // The last row's add button, then a house found by its street: its row shows its address.
        Sessions.tap(routeRow(2).findViewById(R.id.action_button));
        idle();
        EditText search = activity.findViewById(R.id.suggested_addresses_view).findViewById(R.id.address_name);
        search.setText("L");
        search.setText("Leningradsky");
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        RecyclerView found = activity.findViewById(R.id.address_recycler);
        View house = scrolledTo(found.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("Leningradsky prospekt, 37", ((TextView) house.findViewById(R.id.address_title)).getText().toString());
        // The pick closes the editor and sends the route (the details show it; no done button is left to tap).
        Sessions.tap(house);
        Sessions.until(() -> addresses().contains("Leningradsky"));

        // (The server's title carries the found address's details after it.)
        assertTrue(addresses().startsWith("[Tverskaya 1, Pushkinskaya 2, Arbat 10, Leningradsky prospekt, 37"));
    }

    @Test
    public void thePreOrdersTimeIsChangedOnTheServer() throws InterruptedException {
        open(true);
        Sessions.tap(scrolledTo(activity.findViewById(R.id.pre_order_date_time_clickable)));
        idle();
        // The day after tomorrow at 10:30, the time where the car is sent (Moscow).
        LocalDate day = LocalDate.now().plusDays(2);
        Sessions.tap(scrolledTo(activity.findViewById(R.id.requirements_datetime)));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        Sessions.tap(date.getButton(DialogInterface.BUTTON_POSITIVE));
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        Sessions.tap(time.getButton(DialogInterface.BUTTON_POSITIVE));
        Sessions.tap(activity.findViewById(R.id.select_crew_edit_done));
        idle();

        assertEquals(day.atTime(10, 30).atZone(ZoneId.of("Europe/Moscow")).withZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), onServer().get("source_time").getAsString());
    }

    @Test
    public void thePaymentIsChangedOnTheServer() throws InterruptedException {
        // The client may pay from the account, which has money, or by a card bound and listed, and the company lets payments be changed.
        server.accounts.cashless(PHONE);
        server.accounts.credit(PHONE, 1000, false, "top-up");
        server.accounts.settings.addProperty("card_binding_enabled", true);
        String card = FinishPaymentTest.bindCard(server, clock, "5555555555554444");
        open(false);
        // A car has been given to the order.
        server.advance(60_000L);
        openByAutoSelectPush();
        idle();
        assertTrue(!OrderManager.getInstance().getCurrentOrder().isUnassigned());
        CardsTest.personalAccountLoaded(activity.getWindow().getDecorView());
        // The account's row, then done.
        click(activity.getString(R.string.activity_balance_item_client_type_individual));
        Sessions.tap(activity.findViewById(R.id.select_crew_edit_done));
        idle();

        assertEquals("cashless", onServer().get("payment_type").getAsString());
        // The order's payment row reads the account, also after the next poll.
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        idle();
        TextView payment = activity.findViewById(R.id.payment_0_line_title);
        assertTrue(payment.isShown());
        assertEquals(activity.getString(R.string.activity_balance_item_client_type_individual), payment.getText().toString());

        // Then the card's row, and done: the card is the order's on the server, and the row reads it after the next poll.
        Sessions.tap(scrolledTo(activity.findViewById(R.id.payment_clickable)));
        idle();
        click("4444");
        Sessions.tap(activity.findViewById(R.id.select_crew_edit_done));
        idle();
        assertEquals(card, onServer().get("card_id").getAsString());
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        idle();
        TextView method = activity.findViewById(R.id.payment_1_line_title);
        assertTrue(method.isShown());
        assertEquals(activity.getString(R.string.order_statistics_card).replace(":", ""), method.getText().toString());
        // The editor opened again shows the card's row chosen, not the account's.
        Sessions.tap(scrolledTo(activity.findViewById(R.id.payment_clickable)));
        idle();
        assertEquals("[1.0, 0.35]", List.of(FinishPaymentTest.rowAlpha(activity, "4444"),
                FinishPaymentTest.rowAlpha(activity, activity.getString(R.string.activity_balance_item_client_type_individual))).toString());
    }

    /** A card the gate refuses without its data (422), from the order's payment editor, goes on to the add-card screen as the finish screen's does. */
    @Test
    public void aCardTheGateRefusesGoesOnToTheAddCardScreen() throws InterruptedException {
        open(false);
        server.accounts.cards(PHONE);
        server.accounts.settings.addProperty("prepaid", true);
        server.accounts.settings.addProperty("card_binding_enabled", true);
        openByAutoSelectPush();
        idle();
        click(activity.getString(R.string.select_payment_options_add_card));
        idle();

        assertEquals(AddCardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server chose the car itself: its push opens the order's screen, where the payment may be changed; opens the payment editor. */
    private void openByAutoSelectPush() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PushActivity push = Robolectric.buildActivity(PushActivity.class, shadowOf(Sessions.push("type", "auto_select_crew", "order_id",
                String.valueOf(orderId), "vtm_key", "city-taxi", "title", "Car chosen", "body", "White sedan").contentIntent).getSavedIntent()).setup().get();
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(push, ""));
        activity = Robolectric.buildActivity(SelectCrewActivity.class, StartSequenceTest.started).setup().get();
        // The screen's first look at the order.
        clock.triggerActions();
        idle();
        Sessions.tap(scrolledTo(activity.findViewById(R.id.payment_clickable)));
        idle();
    }
}
