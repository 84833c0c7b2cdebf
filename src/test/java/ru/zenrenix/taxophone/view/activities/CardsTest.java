package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import app.payment.PaymentManager;
import promo.PromoManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivityTest;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import server.Server;
import testing.Sessions;

/** The cards from the side menu's payment methods: add one (confirmed by a code or the gate's web form), remove one. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    private static final String PHONE = "+79005556677";

    private Server server;
    /** The lists' delayed loads and the payment polls run on this clock, which idle moves on with the main looper's. */
    private final TestScheduler clock = new TestScheduler();
    /** The add-card screen's start, whose result comes back to the payment methods. */
    private Intent addCard;

    @Before
    public void start() throws Exception {
        server = Server.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Sessions.rxInCallingThread();
        // The list updates its rows on the main looper, as in the app.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> AndroidSchedulers.from(Looper.getMainLooper()));
        Sessions.signIn(server, PHONE);
        server.accounts.cards(PHONE);
        server.accounts.settings.addProperty("card_selectable", true);
        server.accounts.settings.addProperty("prepaid", true);
        server.accounts.settings.addProperty("map_type", "yandex");
    }

    @After
    public void stop() {
        Sessions.rxReset();
        server.stop();
    }

    /**
     * Back on the list, the card's remove icon and the dialog's Yes take it off the list, with the message.
     * However fast the gate answers the delete on the app's own io threads, the other card stays shown.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCardTypedInTheAppIsConfirmedByTheAmountTheGateHeldThenRemoved() throws Exception {
        server.gate.bind(PHONE, "5555555555554444");
        PaymentOptionsActivity options = openPaymentMethods();
        AddCardActivity add = typeCard(options, "4111111111111111");

        DialogFragment code = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG");
        ((EditText) code.getDialog().findViewById(R.id.card_auth_code)).setText(server.gate.confirmationCode("auth-2"));
        Sessions.tap(code.getDialog().findViewById(R.id.card_auth_ok));
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(List.of("5555XXXXXXXX4444", "4111XXXXXXXX1111"), server.gate.cardNumbers(false));

        shadowOf(options).receiveResult(addCard, Activity.RESULT_OK, null);
        idle();
        View item = Sessions.texts(options, "4111********1111").get(0);
        while (item.findViewById(R.id.item_payment_card_remove) == null) {
            item = (View) item.getParent();
        }
        assertTrue(Sessions.draws(item.findViewById(R.id.item_payment_card_remove)));
        Sessions.tap(item.findViewById(R.id.item_payment_card_remove));
        idle();
        // The delete runs on the app's own schedulers
        Sessions.rxReset();
        Sessions.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        String removed = options.getString(R.string.activity_delete_card_success);
        Sessions.until(() -> !Sessions.texts(options, removed).isEmpty());

        assertEquals(List.of("5555XXXXXXXX4444"), server.gate.cardNumbers(false));
        assertTrue(Sessions.texts(options, "1111").isEmpty() && Sessions.texts(options, options.getString(R.string.select_payment_options_updating_cards)).isEmpty());
        assertEquals(1, Sessions.texts(options, "5555********4444").size());
        assertEquals(1, Sessions.texts(options, removed).size());
    }

    @Test
    public void aCardTypedInTheGatesWebFormIsBoundOnReturn() throws Exception {
        server.gate.setWebForm(true);
        AddCardActivity add = openAddCard(openPaymentMethods());
        Intent form = shadowOf(add).getNextStartedActivity();
        assertEquals(PaymentAuthActivity.class.getName(), form.getComponent().getClassName());
        Robolectric.buildActivity(PaymentAuthActivity.class, form).setup();

        // The user types the card into the gate's page, then comes back.
        server.gate.fillForm(PaymentManager.getInstance().getConfirmationUrl(), "5555555555554444");
        shadowOf(add).receiveResult(form, Activity.RESULT_OK, null);
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(Collections.singletonList("5555XXXXXXXX4444"), server.gate.cardNumbers(false));
    }

    /** Back from the add-card screen with no card (the gate refused it), the add-card row takes a tap again. */
    @Test
    public void theAddCardRowTakesATapAgainAfterTheGateRefusedTheCard() throws Exception {
        PaymentOptionsActivity options = openPaymentMethods();
        AddCardActivity add = typeCard(options, "4012888800001882");
        add.onBackPressed();
        shadowOf(options).receiveResult(addCard, shadowOf(add).getResultCode(), null);
        idle();

        openAddCard(options);
        assertTrue(server.gate.cardNumbers(false).isEmpty());
    }

    /** Back from the top-up, the list shows the new balance. */
    @Test
    public void theBalanceIsToppedUpFromABoundCardOnceTheGatePays() throws Exception {
        server.accounts.cashless(PHONE);
        addCard();
        server.gate.setPaying(true);
        PaymentOptionsActivity options = openPaymentMethods();
        personalAccountLoaded(options.findViewById(R.id.container));

        // The account's top-up button takes taps once the account is chosen
        Sessions.click(options, "Personal account");
        Sessions.tap(shownView(options.getWindow().getDecorView(), R.id.item_payment_options_add_funds));
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(FundsFillingActivity.class.getName(), next.getComponent().getClassName());
        FundsFillingActivity topUp = Robolectric.buildActivity(FundsFillingActivity.class, next).setup().get();
        idle();
        ((EditText) topUp.findViewById(R.id.funds_amount)).setText("1250");
        Sessions.click(topUp, "VISA 1111");
        Sessions.tap(topUp.findViewById(R.id.funds_button));
        idle();
        assertEquals(1250, server.accounts.balance(PHONE), 0.001);
        // Its button, now "confirmed", ends the top-up
        Sessions.tap(topUp.findViewById(R.id.funds_button));
        idle();

        assertEquals(1, Sessions.texts(options, "Available: 1250 ₽").size());
    }

    /** The payment list's Personal account row loads: its amount shown, its loading bars gone. */
    static void personalAccountLoaded(View list) throws InterruptedException {
        List<TextView> found = new ArrayList<>();
        Sessions.until(() -> {
            found.clear();
            Sessions.findTexts(list, "Personal account", found);
            return !found.isEmpty() && !((View) found.get(0).getParent()).findViewById(R.id.line_placeholder).isShown();
        });
        View row = (View) found.get(0).getParent();
        assertFalse(row.findViewById(R.id.line_placeholder).isShown() || row.findViewById(R.id.multi_line_placeholder).isShown());
        TextView amount = row.findViewById(R.id.item_payment_options_amount);
        assertTrue(amount.isShown() && amount.getGlobalVisibleRect(new Rect()) && amount.getText().toString().matches("\\d+ ₽"));
    }

    @Test
    public void theFamilyMayPayWithTheOwnersCardOnceItIsChecked() throws Exception {
        server.accounts.cashless(PHONE);
        addCard();
        FamilyActivity family = FamilyActivityTest.openFromTheSideMenu(openMain());
        idle();

        Sessions.click(family, "VISA 1111");
        idle();
        assertEquals(Collections.singletonList("4111XXXXXXXX1111"), server.gate.cardNumbers(true));
    }

    @Test
    public void theFamilyBalanceIsToppedUpFromTheFamilyScreen() throws Exception {
        server.accounts.cashless(PHONE);
        addCard();
        server.gate.setPaying(true);
        FamilyActivity family = FamilyActivityTest.openFromTheSideMenu(openMain());
        idle();

        Sessions.tap(family.findViewById(R.id.family_top_up));
        FundsFillingActivity topUp = Robolectric.buildActivity(FundsFillingActivity.class, shadowOf(family).getNextStartedActivity()).setup().get();
        idle();
        ((EditText) topUp.findViewById(R.id.funds_amount)).setText("300");
        Sessions.click(topUp, "VISA 1111");
        Sessions.tap(topUp.findViewById(R.id.funds_button));
        idle();
        assertEquals(300, server.accounts.balance(PHONE), 0.001);
    }

    /**
     * The promo code and bonus rows show their panels in the list's place; back shows the list again.
     * The code panel's input takes a code the server checks: an unknown one marks the field, a known one is chosen.
     */
    @Test
    public void theCodeAndBonusRowsShowTheirPanelsAndBackShowsTheList() throws Exception {
        server.accounts.settings.addProperty("promo_enabled", true);
        server.accounts.credit(PHONE, 100, true, "gift");
        server.accounts.bonusPayments(PHONE);
        PaymentOptionsActivity options = openPaymentMethods();

        Sessions.click(options, "PROMO CODE");
        idle();
        assertTrue(options.findViewById(R.id.payment_options_referral_codes_available).isShown());
        ViewGroup input = options.findViewById(R.id.payment_options_referral_edit);
        EditText field = (EditText) input.getChildAt(0);
        field.setText("nosuch7");
        Sessions.tap(input.getChildAt(1));
        idle();
        assertTrue(field.getError() != null);
        field.setText("welcome");
        Sessions.tap(input.getChildAt(1));
        idle();
        assertEquals("WELCOME", PromoManager.getInstance().getSelectedCode());
        options.onBackPressed();
        Sessions.click(options, "Pay with bonuses");
        idle();
        assertTrue(options.findViewById(R.id.bonus_switch).isShown());
        options.onBackPressed();
        assertTrue(options.findViewById(R.id.bonus_switch) == null && !options.isFinishing());
    }

    /** A card bound on the gate for the user. */
    private void addCard() {
        server.gate.bind(PHONE, "4111111111111111");
    }

    private static View shownView(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The side menu's payment methods, from the main screen the launcher opens. */
    private PaymentOptionsActivity openPaymentMethods() throws InterruptedException {
        return openPaymentMethods(clock);
    }

    /** The side menu's payment methods, from the main screen the user's first start opens (openMain). */
    static PaymentOptionsActivity openPaymentMethods(TestScheduler clock) throws InterruptedException {
        MainActivity main = openMain(clock);
        Sessions.sideMenu(main, R.id.nav_item_payment_methods);
        idle(clock);
        PaymentOptionsActivity options = Robolectric.buildActivity(PaymentOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The list loads the cards a second after it shows.
        idle(clock);
        idle(clock);
        return options;
    }

    private MainActivity openMain() throws InterruptedException {
        return openMain(clock);
    }

    /** The main screen the user's first start opens; from there on the lists' delayed loads and the payment polls run on the clock. */
    static MainActivity openMain(TestScheduler clock) throws InterruptedException {
        MainActivity main = Sessions.launch();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        idle(clock);
        return main;
    }

    /** The payment methods' add-card row opens the add-card screen. */
    private AddCardActivity openAddCard(PaymentOptionsActivity options) throws InterruptedException {
        Sessions.click(options, options.getString(R.string.select_payment_options_add_card));
        idle();
        addCard = shadowOf(options).getNextStartedActivity();
        assertEquals(AddCardActivity.class.getName(), addCard.getComponent().getClassName());
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, addCard).setup().get();
        idle();
        return add;
    }

    /** The card typed on the add-card screen, and its add button. */
    private AddCardActivity typeCard(PaymentOptionsActivity options, String number) throws InterruptedException {
        AddCardActivity add = openAddCard(options);
        type(add, R.id.card_number_edit, number);
        type(add, R.id.card_holder_edit, "IVAN PETROV");
        type(add, R.id.card_date_edit, "1230");
        type(add, R.id.card_cvv_edit, "123");
        Sessions.tap(add.findViewById(R.id.add_card_button));
        idle();
        return add;
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    private void idle() throws InterruptedException {
        idle(clock);
    }

    private static void idle(TestScheduler clock) throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(50);
            clock.advanceTimeBy(250, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

}
