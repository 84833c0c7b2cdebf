/*
 * Drives the add-card screen through a busy flag and the MenuType it learns from the gate's first
 * answer. start records how many cards are already listed, then an empty verifyCard probe decides
 * the mode. The field callbacks store the typed values and enable the action button only when
 * isFilled passes. Gate calls run on the io scheduler and return on the main thread, ending in
 * onCardBound, which selects the new card and reports success, or in onFailed. setBusy keeps the
 * progress view, buttons, canGoBack and isMenuOpen in step.
 */
package ui;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import analytics.Analytics;

import app.dialogs.CardAuthDialog;
import app.payment.PaymentManager;

import cardinput.CardInputView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorReporter;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardData;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Adding a bank card. The gate is asked first for a card without data: when it answers with its
 * web form (TYPE_WEB) the card is typed there (PaymentAuthActivity) and refresh() looks for it on
 * return; otherwise (TYPE_APP) the card is typed into the app's form and confirmed by the amount
 * the gate held on it, typed into CardAuthDialog.
 */
public class AddCardPresenter implements MainMenuView, CardInputView.Listener, CardAuthDialog.CardAuthListener {
    Analytics analytics;
    ErrorReporter errorReporter;
    PaymentManager paymentManager;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private CardView view;
    private MenuListener listener;
    /**
     * Stays NONE until the probe answers; refresh acts only in TYPE_WEB, and onFailed tells the
     * menu listener of an error only there.
     */
    private MenuType type = MenuType.NONE;
    private boolean busy;
    /**
     * The card count before the web form opens; refresh takes a longer list to mean the new card
     * was bound.
     */
    private int cardsBefore;
    /**
     * The gate's answer that still needs the held amount; onAuthCodeEntered binds it with the
     * typed code.
     */
    private CardForGate card;
    private String number = "";
    private String holder = "";
    private String date = "";
    private String cvv = "";

    public AddCardPresenter(Context context) {
        this.context = context;
        TaxophoneApplication.getInstance().getAppComponent().injectAddCardPresenter(this);
    }

    @Override
    public void attachView(CardView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        disposables.clear();
    }

    @Override
    public void start() {
        cardsBefore = paymentManager.getCardsList().size();
        setBusy(true);
        // An empty card asks the gate which form it wants; a failed probe is passed on as null,
        // which falls back to the in-app form.
        disposables.add(paymentManager.verifyCard(new CardForGate("", "", "", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFormChecked, error -> onFormChecked(null)));
    }

    private void onFormChecked(CardData answer) {
        setBusy(false);
        // Only a CardForGate whose authorization type is web_form sends the user to the gate's
        // page; any other answer, null included, gets the in-app form.
        if (answer instanceof CardForGate && "web_form".equals(((CardForGate) answer).getAuthorizationType())) {
            type = MenuType.TYPE_WEB;
            paymentManager.setConfirmationUrl(((CardForGate) answer).getAuthorizationPath());
            PaymentAuthActivity.start((Activity) context);
        } else {
            type = MenuType.TYPE_APP;
            view.showSelector(this);
            // The action button starts off; the field callbacks turn it on once isFilled holds.
            view.setActionButtonState(false);
        }
    }

    @Override
    public void setMenuListener(MenuListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canGoBack() {
        return !busy;
    }

    @Override
    public void bindTopBar(TopBarView topBar, BackCallback cb) {
        view.setTopBarTitle(topBar, cb, context.getString(R.string.add_card_title));
    }

    /** Back from the gate's web form: the card typed there is bound once the gate lists one more card. */
    @Override
    public void refresh() {
        if (type != MenuType.TYPE_WEB) {
            return;
        }
        setBusy(true);
        disposables.add(paymentManager.loadCards()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cards -> {
                    // The newest card is taken to be the last in the list; an unchanged count,
                    // e.g. 2 cards before and 2 after, counts as a failure.
                    if (cards.size() > cardsBefore) {
                        onCardBound(cards.get(cards.size() - 1));
                    } else {
                        onFailed(new IllegalStateException("no card from the web form"));
                    }
                }, this::onFailed));
    }

    @Override
    public void openActivity(AppCompatActivity activity, Class<?> cls) {
        analytics.logEvent("on_screen_" + cls.getSimpleName());
    }

    @Override
    public CardAuthDialog.CardAuthListener getMenuState() {
        return this;
    }

    /** Sends the typed card to the gate. */
    @Override
    public void showMenu() {
        // Ignores presses while a request runs or while the fields are incomplete.
        if (busy || !isFilled()) {
            return;
        }
        view.hideKeyboard();
        setBusy(true);
        // Non-digits are stripped from the number, so "4111 1111 1111 1111" is sent as sixteen
        // digits.
        disposables.add(paymentManager.verifyCard(new CardForGate(number.replaceAll("\\D", ""), holder, date, cvv))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardSent, this::onFailed));
    }

    @Override
    public boolean isMenuOpen() {
        return busy;
    }

    private void onCardSent(CardData answer) {
        // A BankCard means the gate bound the card at once; any other answer is cast to
        // CardForGate and needs the held amount.
        if (answer instanceof BankCard) {
            onCardBound((BankCard) answer);
            return;
        }
        card = (CardForGate) answer;
        CardAuthDialog dialog = new CardAuthDialog();
        // Back and outside taps don't close it, so the busy state ends only through
        // onAuthCodeEntered or onAuthCancelled.
        dialog.setCancelable(false);
        dialog.setListener(getMenuState());
        dialog.showDialog(((AppCompatActivity) context).getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
    }

    @Override
    public void onAuthCodeEntered(String code) {
        disposables.add(paymentManager.bindCard(card, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCardBound, this::onFailed));
    }

    @Override
    public void onAuthCancelled() {
        setBusy(false);
    }

    private void onCardBound(BankCard bound) {
        setBusy(false);
        analytics.logEvent("on_card_add");
        // Makes the new card the selected payment method before the menu listener hears of
        // success.
        paymentManager.getPaymentOptions().selectCard(bound.getCardId());
        view.showMessage(context.getString(R.string.activity_add_card_success), false, null);
        listener.onSuccess();
    }

    private void onFailed(Throwable error) {
        setBusy(false);
        errorReporter.report(error);
        view.showMessage(context.getString(R.string.activity_add_card_error), true, null);
        if (type == MenuType.TYPE_WEB) {
            listener.onError();
        }
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
        view.setProgressVisible(busy);
        view.setButtonsEnabled(!busy);
    }

    private boolean isFilled() {
        // Needs exactly 16 digits, a non-blank holder, a date of two digits, a slash and two
        // digits, and a three-digit CVV; a 15-digit number or a 4-digit CVV keeps the button off.
        return number.replaceAll("\\D", "").length() == 16 && !holder.trim().isEmpty()
                && date.matches("\\d\\d/\\d\\d") && cvv.matches("\\d{3}");
    }

    @Override
    public void onNumberChanged(String number) {
        this.number = number;
        view.setActionButtonState(isFilled());
    }

    @Override
    public void onHolderChanged(String number) {
        this.holder = number;
        view.setActionButtonState(isFilled());
    }

    @Override
    public void onDateChanged(String date) {
        this.date = date;
        view.setActionButtonState(isFilled());
    }

    @Override
    public void onCvvChanged(String cvv) {
        this.cvv = cvv;
        view.setActionButtonState(isFilled());
    }

    @Override
    public void onDone() {
        // The keyboard's done action submits the same way the button does.
        showMenu();
    }
}
