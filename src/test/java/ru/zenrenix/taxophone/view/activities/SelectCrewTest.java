package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import api.ApiClient;

import app.dialogs.CancelPenaltyDialog;
import app.order.OrderManager;
import app.order2.Order;

import com.google.gson.JsonObject;

import config.AppConfig;

import crew.Crew;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import server.Server;

import settings.AppSettings;

import testing.Sessions;

/** The order's own screen, which the launcher opens for the running order. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewTest {
    private static final long STEP = 60_000L;
    private static final String PHONE = "+79005556677";

    private Server server;
    /** The main screen the user's first start opened. */
    private Intent main;
    /** The screen's order watch and the chat's polls run on this clock. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        server.accounts.settings.addProperty("chat_allowed", true);
        // The form's search picks an arrival too (the crew offer's test).
        server.accounts.settings.addProperty("arrival_enabled", true);
        Sessions.signIn(server, PHONE);
        // The user's first start in Moscow picks City Taxi, whose orders the app follows, and goes on to the main screen.
        main = StartSequenceTest.toMain(55.75, 37.61);
        Sessions.rxInCallingThread();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /** The screen as opened with no current order (a rule test: every path that opens it names one, README). */
    private SelectCrewActivity open() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SelectCrewActivity.launch(from, null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private void idle() {
        clock.triggerActions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void poll() {
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void onceACarIsAssignedTheChatCarriesMessagesBothWays() throws InterruptedException {
        long orderId = Sessions.followedOrder(server, PHONE);
        server.advance(STEP);
        SelectCrewActivity activity = fromLauncher();

        ChatView chat = activity.findViewById(R.id.select_crew_chat);
        assertTrue(chat.isShown());
        ((EditText) chat.findViewById(R.id.message_txt)).setText("I'm at the entrance");
        Sessions.tap(chat.findViewById(R.id.send_message));
        clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        idle();

        server.orders.driverSays(orderId, "I'll be there in 2 minutes");
        poll();
        RecyclerView messages = chat.findViewById(R.id.messages_recycler);
        // The day's header, the message and the answer, read as it shows in the open chat.
        assertEquals(3, messages.getAdapter().getItemCount());
        assertEquals("I'm at the entrance", ((TextView) messages.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.chat_message_text)).getText().toString());
        assertEquals("I'll be there in 2 minutes", ((RecyclerDecorations) messages.getAdapter()).getLastMessage().getText());
        assertEquals(0, chat.getUnreadCount());
    }

    /** The launcher's start, which opens the running order's crew screen. */
    private SelectCrewActivity fromLauncher() throws InterruptedException {
        SelectCrewActivity activity = fromLauncher(clock);
        idle();
        return activity;
    }

    /** The launcher's start, which opens the running order's crew screen: the screen's order watch runs on the clock. */
    public static SelectCrewActivity fromLauncher(TestScheduler clock) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The start runs on Rx's own threads; the crew screen then on the test's clock again.
        Sessions.rxReset();
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(Robolectric.buildActivity(InitialActivity.class).setup().get(), ""));
        Sessions.rxInCallingThread();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        return Robolectric.buildActivity(SelectCrewActivity.class, StartSequenceTest.started).setup().get();
    }

    @Test
    public void withTheCarAtThePlaceTheDriverIsToldTheClientIsComingOut() throws Exception {
        long orderId = Sessions.followedOrder(server, PHONE);
        server.advance(2 * STEP);
        SelectCrewActivity activity = fromLauncher();

        Sessions.tap(activity.findViewById(R.id.client_coming_button).findViewById(R.id.order_button_clickable_back));
        idle();
        assertTrue(onServer(orderId).get("client_coming").getAsBoolean());
    }

    @Test
    public void anOrderMadeAfterACancelledOneOpensOnItsCrewScreen() throws Exception {
        // The first order, followed on its crew screen, is cancelled there (no penalty while its car is sought).
        Sessions.followedOrder(server, PHONE);
        SelectCrewActivity first = fromLauncher();
        Sessions.tap(first.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back));
        idle();
        Sessions.tap(((AlertDialog) cancelQuestion(first).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle();
        Sessions.tap(((RecyclerView) first.findViewById(R.id.cancel_reasons_recycler)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_requirements_view));
        Sessions.tap(first.findViewById(R.id.cancel_reasons_close_button));
        idle();
        assertTrue(first.isFinishing());
        // The app asks for the state of both orders it keeps.
        long second = Sessions.followedOrder(server, PHONE);
        SelectCrewActivity activity = fromLauncher();

        assertEquals(second, OrderManager.getInstance().getCurrentOrder().getOrderId());
        assertFalse(activity.isFinishing());
    }

    /** The question the screen's cancel asks, none before it does. */
    public static DialogFragment cancelQuestion(SelectCrewActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SelectCrewActivity.TAG_CANCEL);
    }

    /** The order as the server has it now. */
    public static JsonObject onServer(long orderId) {
        return ApiClient.getInstance().getOrderState(AppSettings.getInstance().getAuthToken(), String.valueOf(orderId),
                false, null, false, false, false, false, null, null).body().getAsJsonObject("data");
    }

    @Test
    public void aCancelShowsItsPenaltyFirstAndGoesWithTheChosenReason() throws InterruptedException {
        // The car is assigned and the order not paid yet: its cancel costs a fee
        long orderId = Sessions.followedOrder(server, PHONE);
        server.advance(STEP);
        SelectCrewActivity activity = fromLauncher();

        Sessions.tap(activity.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back));
        idle();
        // The server's penalty is asked about first.
        DialogFragment asked = cancelQuestion(activity);
        assertTrue(asked instanceof CancelPenaltyDialog);
        long penalty = onServer(orderId).get("cancel_penalty").getAsLong();
        assertTrue(penalty > 0);
        Sessions.tap(((AlertDialog) asked.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle();

        RecyclerView reasons = activity.findViewById(R.id.cancel_reasons_recycler);
        assertEquals(3, reasons.getAdapter().getItemCount());
        Sessions.tap(reasons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_requirements_view));
        // Out of the server's reach, the cancel that fails says so, and its OK closes the message
        System.setProperty("taxophone.port", "1");
        Sessions.tap(activity.findViewById(R.id.cancel_reasons_close_button));
        idle();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_about_unable_to_cancel_order_msg),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        Sessions.tap(failed.getButton(DialogInterface.BUTTON_POSITIVE));
        idle();
        assertFalse(failed.isShowing());
        System.setProperty("taxophone.port", String.valueOf(server.port()));
        Sessions.tap(activity.findViewById(R.id.cancel_reasons_close_button));
        idle();

        assertTrue(activity.isFinishing());
        JsonObject cancelled = onServer(orderId);
        assertEquals("The car is late", cancelled.get("cancel_reason").getAsString());
        assertEquals(penalty, cancelled.get("cancel_penalty").getAsLong());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theButtonsFollowTheOrderAndTheDriverIsCalledThroughTheServer() throws InterruptedException {
        long orderId = Sessions.followedOrder(server, PHONE);
        SelectCrewActivity activity = fromLauncher();
        View cancel = activity.findViewById(R.id.order_cancel_button);
        View call = activity.findViewById(R.id.driver_call_button);
        View chat = activity.findViewById(R.id.chat_button);
        // While a car is sought the order can be cancelled.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.GONE, chat.getVisibility());

        server.advance(STEP);
        poll();
        // A car is assigned: its driver can be called or written to, and the order, not paid yet, still cancelled.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertTrue(Sessions.draws(chat.findViewById(R.id.chat_button_image)));
        assertEquals(View.VISIBLE, call.getVisibility());
        Sessions.tap(call.findViewById(R.id.order_button_clickable_back));
        idle();
        assertTrue(onServer(orderId).get("driver_called").getAsBoolean());

        // The trip ends: the screen closes (for the finish screen).
        server.advance(4 * STEP);
        poll();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCrewCardShowsTheAssignedCarAsTheOrderMovesOn() throws InterruptedException {
        // A Comfort order.
        long orderId = Sessions.followedOrder(server, PHONE, "crew_group", 2);
        SelectCrewActivity activity = fromLauncher();
        // The order's details: the tariff ordered, their state line and, once a car is assigned, its card.
        TextView tariff = activity.findViewById(R.id.tariff_name);
        assertTrue(tariff.isShown());
        assertEquals("Comfort", tariff.getText().toString());
        View card = activity.findViewById(R.id.detail_crew_info_view);
        TextView status = activity.findViewById(R.id.detail_status_message);
        // While a car is sought the details say so, with no card.
        assertTrue(status.isShown());
        assertEquals(activity.getString(R.string.order_list_state_auto_search), status.getText().toString());
        assertFalse(card.isShown());
        // Once: the details' header (OrderContentView's info message and card) is not shown beside them.
        assertFalse(activity.findViewById(R.id.info_message).isShown());

        server.advance(STEP);
        poll();
        String number = onServer(orderId)
                .getAsJsonObject("crew").get("car_number").getAsString();
        assertTrue(card.isShown());
        assertFalse(activity.findViewById(R.id.available_crews_info_view).isShown());
        assertEquals(number, ((TextView) card.findViewById(R.id.crew_number)).getText().toString());

        server.advance(STEP);
        poll();
        assertEquals(activity.getString(R.string.available_crews_status_crew_arrived_to_departure_address), status.getText().toString());
    }

    @Test
    public void theAssignedCarIsShownOnTheMapWhereTheServerSaysItIs() throws InterruptedException {
        server.accounts.settings.addProperty("map_type", "osm");
        server.accounts.settings.addProperty("distance_matrix", "true");
        // A slow order clock: the car moves little while the test runs.
        server.orders.setStep(10 * STEP);
        Sessions.followedOrder(server, PHONE);
        server.advance(10 * STEP);
        SelectCrewActivity activity = fromLauncher();
        // On its way: a kilometre north of Tverskaya 1, then half way there
        until(() -> markerAt(activity, 55.767));
        assertTrue(markerAt(activity, 55.767));

        server.advance(5 * STEP);
        until(() -> markerAt(activity, 55.762));
        assertTrue(markerAt(activity, 55.762));
    }

    /** Runs the clock on a second at a time until the condition holds (ten seconds at most). */
    private void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Whether the screen's map has a marker at the latitude, to about thirty metres. */
    private static boolean markerAt(Activity activity, double latitude) {
        MapView map = activity.findViewById(R.id.osm_map_view);
        for (Overlay overlay : map != null ? map.getOverlays() : java.util.List.<Overlay>of()) {
            if (overlay instanceof Marker && Math.abs(((Marker) overlay).getPosition().getLatitude() - latitude) < 3e-4) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCrewOfferChosenAndConfirmedGetsTheOrder() throws InterruptedException {
        // On the main screen the user's first start opened the route is picked from the form's search (its answers taken on the main
        // looper, which waits there for the typing to pause on the clock).
        RxAndroidPlugins.reset();
        OrderFormTest.route(Robolectric.buildActivity(MainActivity.class, main).setup().get(), clock, "Tverskaya", "Arbat");
        Sessions.rxInCallingThread();
        SelectCrewActivity activity = open();

        // The free cars are offered; the client swipes to the second and taps it.
        ViewPager offers = activity.findViewById(R.id.crews_pager);
        assertTrue(offers.getAdapter().getCount() > 1);
        Sessions.drag(offers, -0.6f * offers.getWidth(), 0);
        idle();
        assertEquals(1, offers.getCurrentItem());
        Crew chosen = AppConfig.getInstance().getNearestCrews().get(1);
        Sessions.drag(offers, 0, 0);
        idle();

        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SelectCrewActivity.TAG_CREW);
        // The order's addresses are saved on a thread of their own; its answer comes back on the
        // main looper.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> AndroidSchedulers.from(Looper.getMainLooper()));
        Sessions.tap(confirm.requireView().findViewById(R.id.create_order));
        for (int i = 0; i < 100 && activity.findViewById(R.id.crews_pager) != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The order is made for that car, and the screen follows it with the car's card.
        Order order = OrderManager.getInstance().getCurrentOrder();
        server.advance(STEP);
        poll();
        JsonObject crew = onServer(order.getOrderId()).getAsJsonObject("crew");
        assertEquals(chosen.getId(), crew.get("crew_id").getAsInt());
        View card = activity.findViewById(R.id.detail_crew_info_view);
        assertTrue(card.isShown());
        assertEquals(crew.get("car_number").getAsString(), ((TextView) card.findViewById(R.id.crew_number)).getText().toString());
    }
}
