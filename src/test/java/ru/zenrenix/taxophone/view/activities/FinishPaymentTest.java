package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.widget.RatingBar;
import android.widget.TextView;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.ArrayList;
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

import app.order.OrderManager;
import app.payment.PaymentManager;
import config.AppConfig;
import promo.PromoManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader2;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import requirements.RequirementsManager;
import server.Server;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.activities.load.StartSequenceTest;
import testing.Sessions;

@RunWith(RobolectricTestRunner.class)
public class FinishPaymentTest {
    private static final long STEP = 60_000L;
    private static final String PHONE = "+79005556677";

    private Server server;
    /** The screen's order watch and the payment polls run on this clock, which idle moves on with the main looper's. */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        server.orders.setStep(STEP);
        Sessions.signIn(server, PHONE);
        firstStartInMoscow();
        Sessions.rxInCallingThread();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void stop() {
        server.accounts.settings.remove("rate_app_enabled");
        server.accounts.settings.remove("feedback_photos_enabled");
        AppConfig.getInstance().loadServerConfig().blockingGet();
        RequirementsManager.getInstance().reset();
        Sessions.rxReset();
        server.stop();
    }

    /**
     * An order the device follows (Sessions.followedOrder), paid as the fields say (as the app sends them), and the trip then over (the
     * order moved on the steps): the launcher's start opens its finish screen, run on the test's clock.
     */
    private FinishOrderActivity openFinishScreen(int steps, int seconds, Object... payment) throws InterruptedException {
        Sessions.rxReset();
        Sessions.followedOrder(server, PHONE, payment);
        server.advance(STEP * steps);
        FinishOrderActivity activity = finishFromLauncher(clock);
        idle(seconds);
        return activity;
    }

    /** The user's first start in Moscow, City Taxi tapped; then an order the device follows, paid as the fields say (as the app sends them). */
    static void followed(Server server, String phone, Object... payment) throws InterruptedException {
        firstStartInMoscow();
        Sessions.followedOrder(server, phone, payment);
    }

    /** The launcher's start on a device whose trip is over: the finish screen it opens, whose computations run on the clock (when given). */
    static FinishOrderActivity finishFromLauncher(TestScheduler clock) throws InterruptedException {
        Sessions.connectWifi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // The start runs on Rx's own threads; the screen's requests then in the calling thread.
        Sessions.rxReset();
        assertEquals(".view.activities.FinishOrderActivity", StartSequenceTest.reached(Robolectric.buildActivity(InitialActivity.class).setup().get(), ""));
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io.reactivex.schedulers.Schedulers.trampoline());
        if (clock != null) {
            RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        }
        return Robolectric.buildActivity(FinishOrderActivity.class, StartSequenceTest.started).setup().get();
    }

    /** A finger's tap on the rating bar's star (of five), through the window. */
    static void rate(Activity activity, int stars) {
        RatingBar bar = activity.findViewById(R.id.finish_order_rating);
        Sessions.tap(bar);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float x = at[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / bar.getNumStars();
        float y = at[1] + bar.getHeight() / 2f;
        Sessions.touch(bar, x, y);
        assertEquals(stars, bar.getRating(), 0);
    }

    /** Runs the main looper's clock on, giving the app's background requests time to answer. */
    private void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 2; i++) {
            Thread.sleep(100);
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private List<String> shown(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * A rule test of the finish screen's branch for an order not over (FinishOrderActivity.proceedPayment: not closed, paid):
     * no screen of the app opens it then (the crew screen waits while the client is inside), so it is opened by its starter.
     */
    @Test
    public void aCashFareIsTakenByTheDriverAndTheScreenGoesBackToTheMap() throws InterruptedException {
        Sessions.rxReset();
        Sessions.followedOrder(server, PHONE);
        Sessions.rxInCallingThread();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        server.advance(STEP * 3);
        OrderManager.getInstance().loadOrders().blockingAwait();
        RxAndroidPlugins.reset();
        Sessions.connectWifi();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FinishOrderActivity.startFinishOrder(host);
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle(1);

        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.activity_finish_order_payment_success)));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The launcher's start on the running order's crew screen (its car assigned), which opens the finish screen as the trip ends. */
    private FinishOrderActivity fromLauncher(Object... payment) throws InterruptedException {
        Sessions.rxReset();
        Sessions.followedOrder(server, PHONE, payment);
        server.advance(STEP);
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(Robolectric.buildActivity(InitialActivity.class).setup().get(), ""));
        // The screens then on the test's clock again
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io.reactivex.schedulers.Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        org.robolectric.android.controller.ActivityController<SelectCrewActivity> crew = Robolectric.buildActivity(SelectCrewActivity.class, StartSequenceTest.started).setup();
        server.advance(STEP * 3);
        idle(12);
        FinishOrderActivity activity = Robolectric.buildActivity(FinishOrderActivity.class, shadowOf(crew.get()).getNextStartedActivity()).setup().get();
        // Closed, as Android closes a finished screen.
        crew.pause().stop().destroy();
        idle(2);
        return activity;
    }

    @Test
    public void aCardFareFailsWhileTheGateDeclinesAndIsPaidOnceItPays() throws Exception {
        server.accounts.settings.addProperty("multi_order_enabled", true);
        String other = server.gate.bind(PHONE, "5555555555554444");
        FinishOrderActivity activity = fromLauncher("client_use_bank_card", true, "auto_payment", java.util.Map.of("card_id", bindCard(), "pay_system", "card"));
        Sessions.click(activity, "1111");
        idle(1);
        // A company taking several orders: the header's lines of the fare paid from the personal account with the card picked, and
        // its amount, each shown whole, none over another
        Rect account = whole(activity, R.id.order_statistics_first_line_text, activity.getString(R.string.activity_balance_item_client_type_individual));
        Rect card = whole(activity, R.id.order_statistics_second_line_text, activity.getString(R.string.order_statistics_card));
        Rect amount = whole(activity, R.id.payment_1_2_line_value, PaymentManager.getInstance().formatPrice(PaymentManager.getInstance().getTotalSum()));
        assertFalse(Rect.intersects(account, card) || Rect.intersects(amount, account) || Rect.intersects(amount, card));
        // The bonus editor opens from the options and its bar's back returns to them.
        View options = activity.findViewById(R.id.finish_order_payment_options);
        Sessions.click(activity, activity.getString(R.string.select_payment_options_bonus));
        assertTrue(activity.findViewById(R.id.finish_order_bonus_view).isShown());
        assertFalse(options.isShown());
        Sessions.tap(activity.findViewById(R.id.top_bar_back));
        assertTrue(options.isShown());
        assertFalse(activity.findViewById(R.id.finish_order_bonus_view).isShown());
        String error = activity.getString(R.string.activity_finish_order_payment_error);

        Sessions.tap(activity.findViewById(R.id.pay_button));
        idle(1);
        assertTrue(shown(activity).toString(), shown(activity).contains(error));

        // The other card picked is the order's on the server, its row stays the chosen one (shown whole, the others
        // faded) after the state reads, and the payment once the gate pays is made with it.
        Sessions.click(activity, "4444");
        idle(1);
        assertEquals("[1.0, 0.35]", List.of(rowAlpha(activity, "4444"), rowAlpha(activity, "1111")).toString());
        assertEquals(other, server.orders.order(1001).get("card_id").getAsString());
        server.gate.setPaying(true);
        Sessions.tap(activity.findViewById(R.id.pay_button));
        idle(4);
        // Paid: the screen goes on to rating the trip.
        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.finish_order_rating_comment)));
        assertEquals(other, server.orders.order(1001).getAsJsonObject("payment").getAsJsonObject("auto_payment").get("card_id").getAsString());
    }

    @Test
    public void aGooglePayFareTheWalletDoesNotPayIsLeftUnpaid() throws Exception {
        googlePay();
        // The fare paid by a bank card with no card chosen: Google Pay's
        FinishOrderActivity activity = openFinishScreen(4, 1, "client_use_bank_card", true);
        View pay = activity.findViewById(R.id.pay_button);

        Sessions.tap(pay);
        // The wallet is asked: the button waits for its answer.
        assertFalse(pay.isEnabled());
        idle(1);
        // Not paid: the progress closes, the screen offers to pay again and the trip is not rated yet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(pay.isEnabled());
        assertFalse(shown(activity).contains(activity.getString(R.string.finish_order_rating_comment)));
    }

    @Test
    public void aFinishedTripIsRatedWithStarsAChoiceAndAComment() throws Exception {
        server.accounts.settings.addProperty("feedback_photos_enabled", true);
        Robolectric.buildContentProvider(ru.zenrenix.taxophone.ui.about.InfoScreensTest.Photos.class).create("media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        FinishOrderActivity activity = fromLauncher();

        rate(activity, 4);
        idle(1);
        Sessions.click(activity, "Good route");
        // A photo from the device's ones goes with the feedback
        Sessions.tap(activity.findViewById(R.id.order_statistics_add_photo));
        MediaViewerActivity photos = Robolectric.buildActivity(MediaViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        androidx.recyclerview.widget.RecyclerView grid = photos.findViewById(R.id.media_viewer_grid);
        Sessions.tap(grid.getChildAt(1).findViewById(R.id.grid_item_image_clickable));
        Sessions.tap(photos.findViewById(R.id.media_viewer_action));
        idle(1);
        Sessions.tap(activity.findViewById(R.id.finish_order_comment_link).findViewById(R.id.clickable));
        idle(1);
        ((EditText) activity.findViewById(R.id.order_comment)).setText("Smooth ride");
        Sessions.tap(activity.findViewById(R.id.finish_order_comment_and_button));
        idle(1);
        Sessions.tap(activity.findViewById(R.id.finish_order_comment_and_button));
        idle(2);

        assertTrue(shown(activity).contains(activity.getString(R.string.finish_order_send_feedback_success)));
        Feedback feedback = OrderStateLoader2.getOrderStateSingleDirect("1001").blockingGet().getFeedback();
        assertEquals(4, feedback.getRating());
        // The chosen remarks follow the typed comment.
        assertEquals("Smooth ride\n\nGood route", feedback.getComment());
        assertEquals(1, server.orders.order(1001).getAsJsonArray("photos").size());

        // The rated trip done, the main screen's form sends the next order from the departure picked in its search
        // (which waits for typing to pause); the crew screen follows that order to its end.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle(2);
        Sessions.tap(main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area));
        OrderFormTest.pick(main, clock, "Tverskaya");
        idle(2);
        Sessions.tap(main.findViewById(R.id.footer_button));
        assertEquals(".view.activities.SelectCrewActivity", StartSequenceTest.reached(main, ""));
        SelectCrewActivity crew = Robolectric.buildActivity(SelectCrewActivity.class, StartSequenceTest.started).setup().get();
        idle(2);
        // The new order's crew screen: its car looked for, from the departure picked
        assertTrue(shown(crew).toString(), shown(crew).contains(crew.getString(R.string.current_order_state_searching)) && shown(crew).contains("Tverskaya, 7"));
        server.advance(STEP * 4);
        idle(12);
        assertEquals(FinishOrderActivity.class.getName(), shadowOf(crew).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The user's first start in Moscow, over Wi-Fi, on Rx's own threads, on to the main screen (StartSequenceTest.toMain): the city and
     * City Taxi are kept for the next starts (a start with a running order opens its crew screen before the city is looked for). Rx is
     * left reset. The main screen's intent.
     */
    static Intent firstStartInMoscow() throws InterruptedException {
        Sessions.connectWifi();
        Sessions.rxReset();
        return StartSequenceTest.toMain(55.75, 37.61);
    }

    @Test
    public void aFiveStarDriverIsAddedToTheFavourites() throws Exception {
        assertEquals("favourite", listDriverRated(5));
    }

    @Test
    public void aOneStarDriverIsBlacklisted() throws Exception {
        server.accounts.settings.addProperty("allow_add_drivers_to_blacklist", true);
        assertEquals("black", listDriverRated(1));
    }

    @Test
    public void aCardTipShowsTheErrorWhileTheGateDeclinesAndGoesToTheDriverOnceItPays() throws Exception {
        server.accounts.cards(PHONE);
        bindCard();
        FinishOrderActivity activity = openTips(4);
        Sessions.click(activity, "VISA 1111");
        Sessions.tap(activity.findViewById(R.id.finish_order_comment_and_button));
        idle(2);
        assertTrue(tipsError(activity).isShowing());

        server.gate.setPaying(true);
        Sessions.tap(tipsError(activity).getButton(DialogInterface.BUTTON_POSITIVE));
        idle(2);
        // Paid: the footer button says the tip is done.
        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.fragment_referral_code_checked_button)));

        // Back to the finish and the trip ended by the footer button (FinishOrderActivity.onFinished drops the cards), the next
        // order's finish screen lists the card again.
        Sessions.tap(activity.findViewById(R.id.finish_order_comment_and_button));
        idle(1);
        Sessions.tap(activity.findViewById(R.id.finish_order_comment_and_button));
        idle(1);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        FinishOrderActivity next = openFinishScreen(4, 2, "client_use_bank_card", true);
        assertEquals(shown(next).toString(), 1, Sessions.texts(next, "1111").size());
    }

    /** How the payment options' row holding the text shows: whole when it is the chosen one, faded otherwise. */
    static float rowAlpha(Activity activity, String text) {
        return ((View) Sessions.texts(activity, text).get(0).getParent().getParent()).getAlpha();
    }

    /** The shown text view with the id and text, its text laid out within its bounds and the view not cut by the window: its rect there. */
    private static Rect whole(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        Rect rect = new Rect();
        assertTrue(text, view.isShown() && view.getGlobalVisibleRect(rect) && rect.width() == view.getWidth() && rect.height() == view.getHeight());
        assertEquals(text, view.getText().toString());
        assertTrue(text + " cut", view.getLayout().getHeight() <= view.getHeight() && view.getLayout().getLineWidth(0) <= view.getWidth());
        return rect;
    }

    private static AlertDialog tipsError(FinishOrderActivity activity) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TIPS_ERROR_DIALOG_TAG")).getDialog();
    }

    @Test
    public void aGooglePayTipTheWalletDoesNotPayLeavesTheTipOpen() throws Exception {
        googlePay();
        server.accounts.settings.addProperty("payment_enabled", true);
        server.accounts.cards(PHONE);
        bindCard();
        FinishOrderActivity activity = openTips(4);
        Sessions.click(activity, "Google Pay");
        Sessions.tap(activity.findViewById(R.id.finish_order_comment_and_button));
        idle(1);

        // Not paid: the tips error shows, the tip form stays, ready to pay again.
        assertTrue(tipsError(activity).isShowing());
        assertFalse(activity.findViewById(R.id.award_complete).isShown());
        assertTrue(activity.findViewById(R.id.award_amount).isShown());
        assertTrue(activity.findViewById(R.id.finish_order_comment_and_button).isEnabled());
    }

    @Test
    public void aFareCoveredByBonusesIsPaidFromThem() throws Exception {
        server.accounts.credit(PHONE, 1000, true, "gift");
        FinishOrderActivity activity = openFinishScreen(4, 1, "client_use_bonus", true);
        double fare = PaymentManager.getInstance().getTotalSum();

        Sessions.until(() -> server.accounts.bonus(PHONE) < 1000);
        // The fare is taken from the bonus, and the trip's own bonus added.
        assertEquals(1000 - fare + Math.round(fare * 0.05), server.accounts.bonus(PHONE), 0.001);
        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.activity_finish_order_payment_success)));
    }

    @Test
    public void aFareOnTheAccountIsTakenFromTheBalance() throws Exception {
        server.accounts.credit(PHONE, 1000, false, "top-up");
        FinishOrderActivity activity = openFinishScreen(4, 2, "is_cashless", true);

        assertEquals(1000 - PaymentManager.getInstance().getTotalSum(), server.accounts.balance(PHONE), 0.001);
        // Nothing is left to pay: the screen goes on to rating the trip.
        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.finish_order_rating_comment)));
    }

    @Test
    public void aQrFareIsSentAsPaidByTheCode() throws Exception {
        server.accounts.settings.addProperty("cashless_allowed", true);
        FinishOrderActivity activity = openFinishScreen(4, 1, "client_use_bank_card", true, "auto_payment", java.util.Map.of("pay_system", "qr"));

        // The screen sends the fare as paid by the code the client shows the driver, and goes on to rating the trip.
        Sessions.until(() -> shown(activity).contains(activity.getString(R.string.finish_order_rating_comment)));
        assertEquals("qr", server.orders.paySystem(1001));
        assertTrue(shown(activity).toString(), shown(activity).contains(activity.getString(R.string.finish_order_rating_comment)));
    }

    @Test
    public void theRateTheAppDialogShowsOnTheRatingScreenAndRatingStopsTheAsking() throws Exception {
        server.accounts.settings.addProperty("rate_app_enabled", true);
        FinishOrderActivity activity = openFinishScreen(4, 2);

        Sessions.until(() -> activity.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG");
        Sessions.tap(((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle(1);

        assertFalse(PromoManager.getInstance().shouldAskRate());
    }

    /** The finished trip's tip form, with 100 typed. */
    private FinishOrderActivity openTips(int steps) throws Exception {
        FinishOrderActivity activity = openFinishScreen(steps, 2);
        Sessions.click(activity, activity.getString(R.string.finish_order_user_award_hint));
        idle(1);
        ((EditText) activity.findViewById(R.id.award_amount)).setText("100");
        return activity;
    }

    /** Rates the finished trip, confirms the driver's list button and sends the rating; the list the server got. */
    private String listDriverRated(int stars) throws Exception {
        server.accounts.settings.addProperty("favorites_enabled", true);
        server.accounts.settings.addProperty("requirements_feedback_enabled", true);
        FinishOrderActivity activity = openFinishScreen(4, 2);

        rate(activity, stars);
        Sessions.tap(activity.findViewById(R.id.universal_button));
        idle(1);
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle(1);
        Sessions.tap(activity.findViewById(R.id.finish_order_comment_and_button));
        idle(2);
        return server.orders.favouriteKind(1001);
    }

    /**
     * A card bound on the gate for the user, with the company's cards chosen on a prepaid order; the side menu's payment methods
     * load it (the finish screen lists the cards loaded before, 3fe9feb PaymentOptionsListView.java:191, loadCardsIfNeeded: on
     * MAIN_SCREEN only). Its id.
     */
    private String bindCard() throws InterruptedException {
        return bindCard(server, clock, "4111111111111111");
    }

    /** A card with the number bound and loaded as bindCard() does, on the stand-in and the clock given. */
    static String bindCard(Server server, TestScheduler clock, String number) throws InterruptedException {
        server.accounts.settings.addProperty("card_selectable", true);
        server.accounts.settings.addProperty("prepaid", true);
        String card = server.gate.bind(PHONE, number);
        // The user's start again (a new process) on to the main screen's side menu's payment methods; the test's clock after
        Sessions.rxReset();
        Sessions.rxAnswersOnMainLooper();
        CardsTest.openPaymentMethods(clock);
        Sessions.rxInCallingThread();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        return card;
    }

    /**
     * The company takes Google Pay. The app's payment manager offers it only in its sandbox, which no code of the app turns on
     * (3fe9feb PaymentManager.java:1078 setSandbox has no caller; 1381 and PaymentOptions.java:196 ask for it): the test does.
     */
    private void googlePay() {
        PaymentManager.getInstance().setSandbox(true);
        server.accounts.settings.addProperty("gpay_enabled", true);
        server.accounts.settings.addProperty("gpay_merchant_id", "city-taxi");
        server.accounts.settings.addProperty("gpay_gateway_id", "gate");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            if (view.isShown()) texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
