/*
 * Builds and keeps current a scrolling list of payment choices for the main menu, the finish-order
 * screen or order editing: referral and bonus links, entity and individual cashless accounts,
 * cash, QR, Google Pay, saved bank cards and an add-card button. setViewState picks which of these
 * uses the list serves. onContentReady clears the container and re-adds the rows in a fixed order,
 * then marks each row selected or not. It reads that state from the shared PaymentManager options,
 * or from the order's own edit options in order-edit mode. Every row tap goes through
 * selectPaymentType, which stores the choice, redraws through refreshPaymentOptions and tells the
 * PaymentOptionsListener. Card loading, adding and deleting run as RxJava streams; attaching
 * starts them, and detaching clears them and closes the progress dialog.
 */
package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import clientinfo.ClientInfoProvider;

import app.dialogs.CardAgreementDialog;
import app.dialogs.CardDeleteDialog;

import app.payment.PaymentManager;

import fl.CashlessIndividualItemView;
import fl.PaymentOptionItemView;

import screens.PaymentOptionsScreen;

import analytics.Analytics;

import promo.PromoManager;

import schedulers.IoScheduler;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import schedulers.MainScheduler;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.order.OrderManager;

import settings.AppSettings;

import logging.ErrorReporter;

import app.order2.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardData;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.base.PermissionActivity;
import ru.zenrenix.taxophone.view.view.base.BaseOverScrollView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;
import ru.zenrenix.taxophone.view.view.main_menu.MenuItemView;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Acts as the CardDeleteListener of the delete dialog it opens, so onCardDeleteConfirmed arrives
 * here after the user confirms removing selectedCard.
 */
public class PaymentOptionsListView extends BaseOverScrollView implements CardDeleteDialog.CardDeleteListener {
    /**
     * Holds every stream started while attached except updatesSubscription. onDetachedFromWindow
     * clears it, which disposes them and leaves the composite usable after a reattach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Card row views, kept in the same order as cards so that updateCardItems can pair each card
     * with its row by index; removeCardViews empties it.
     */
    private final List<PaymentOptionItemView> cardViews = new ArrayList<>();
    /**
     * Payment type key read once at construction; hasOptionsChanged compares the current key
     * against it.
     */
    private String initialOptionsKey;
    private LinearLayout optionsContainer;
    /**
     * Cards last turned into rows, as returned by getCards; refreshCards replaces it, and
     * onDetachedFromWindow reloads it to log the count.
     */
    private List<BankCard> cards = new ArrayList<>();
    private TextView titleView;
    private PaymentOptionItemView cashView;
    private CashlessIndividualItemView entityView;
    private CashlessIndividualItemView individualView;
    private MenuItemView bonusView;
    private MenuItemView referralView;
    private PaymentOptionItemView addCardView;
    private PaymentOptionItemView qrView;
    private NestedScrollView scroller;
    private PaymentOptionItemView googlePayView;
    /**
     * Card picked for removal in onRemoveCardClicked, read back in onCardDeleteConfirmed once the
     * dialog confirms.
     */
    private BankCard selectedCard;
    //view for temporary use if cards loading is in progress
    private PaymentOptionItemView updatingCardsView;
    /**
     * Created once in initView and reused for every load; dismissing it, whether the user or the
     * code does so, also cancels a pending card load.
     */
    private ProgressDialog progressDialog;
    //disposable subscriptions, used for card load and card updates
    private Disposable cardLoadSubscription, updatesSubscription;
    /**
     * Stops refreshCards from starting again while it is rebuilding the card rows.
     */
    private boolean loadingCards;

    /**
     * Decides which rows appear, which options object is read and whether the listener hears about
     * type changes. It must be set before the view is attached, because attaching reads it to
     * decide whether to load cards.
     */
    private PaymentOptionsScreen viewState = PaymentOptionsScreen.MAIN_SCREEN;

    private PaymentOptionsListener listener;
    /**
     * updateScrollState reports to the listener only while this is true; detaching sets it back to
     * false.
     */
    private boolean active;
    /**
     * False until user data has loaded; while false, visible cashless rows show spinners instead
     * of sums. Every attach resets it.
     */
    private boolean userDataLoadComplete;
    /**
     * The order's own options for order editing. While null, isOrderEditMode stays false even on
     * the ORDER_EDIT screen, so the shared PaymentManager options are used.
     */
    private PaymentOptionsForEdit orderPaymentOptions;

    /**
     * initView inflates the layout here, so the container, title and scroller exist before any
     * other method uses them.
     */
    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void configureOverScroll() {
        // Above API level 30 the scroller always shows the overscroll effect; on level 30 and
        // below it never does.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            scroller.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Listens for the outcome of adding a card. It subscribes only while attached and only when
     * PaymentManager has a result stream. The work runs on the IO scheduler and the result is
     * handled on the main scheduler: onCardAdded rebuilds the list, and onAddCardError puts back
     * the card rows.
     */
    private void getAddingCardUpdates() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Observable<Boolean> cardsResult = paymentManager.getCardsResult();
        if (isAttachedToWindow() && cardsResult != null) {
            Disposable subscription = cardsResult.subscribeOn(IoScheduler.get())
                    .observeOn(MainScheduler.get())
                    .subscribe(this::onCardAdded, this::onAddCardError);
            disposables.add(subscription);
        }
    }

    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The 500 ms delay gives the newly added placeholder row time to lay out before fullScroll
     * moves to the bottom of the list.
     */
    private void scheduleScrollDown() {
        if (scroller != null) {
            scroller.postDelayed(this::scrollDown, 500);
        }
    }

    /**
     * Watches the binding subject for a delete outcome. Any value goes to onCardDeleted, which
     * rebuilds rows and picks a fallback selection; an error puts the rows back and shows the
     * delete error.
     */
    private void getDeletingCardUpdates() {
        Disposable subscription = PaymentManager.getInstance().getBindingSubject()
                .observeOn(MainScheduler.get())
                .subscribe(this::onCardDeleted, this::onCardDeleteError);
        disposables.add(subscription);
    }

    /**
     * Loads cards only on the main screen, only with autopay off and prepaid mode on, and only for
     * a logged-in user. It waits getTimeOut() milliseconds, runs fetchClientCards and then
     * fetchCardsSingle. Only completion matters, because ignoreElement drops the list; success and
     * failure both end in a rebuilt list.
     */
    private void loadCardsIfNeeded() {
        if (viewState != PaymentOptionsScreen.MAIN_SCREEN) return;
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isAutoPay() && paymentManager.isPrepaidMode() && AppSettings.getInstance().isLoggedIn()) {
            // The progress dialog appears only when there is no current order or the order is
            // unassigned.
            if (isOrderNotPrepared()) {
                showProgressDialog();
            }
            // Stored in its own field as well as in the composite, so that dismissing the progress
            // dialog can cancel just this load.
            cardLoadSubscription = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                    .andThen(paymentManager.fetchClientCards(false))
                    .flatMap(cards -> fetchCardsSingle(paymentManager, cards)).ignoreElement()
                    .subscribeOn(IoScheduler.get())
                    .observeOn(MainScheduler.get())
                    .subscribe(this::onCardsLoaded, this::onCardsLoadError);
            disposables.add(cardLoadSubscription);
        }
    }

    /**
     * Builds the comment for the cashless rows. It adds a balance line when a currency string
     * exists and the client has a cashless balance. It adds a minimum-limit line, after a newline,
     * when the client has a minimum limit. With no client it returns an empty string, which the
     * add methods treat as no comment.
     */
    private String getCashLessComment() {
        ClientInfo selectedClient = getSelectedClientInfo();
        if (selectedClient != null) {
            StringBuilder comment = new StringBuilder();
            PaymentManager paymentManager = PaymentManager.getInstance();

            String cashlessBalance = paymentManager.getCurrency();
            if (!TextUtils.isEmpty(cashlessBalance) && selectedClient.hasCashlessBalance()) {
                String balanceComment;
                // With tariffs enabled, the balance line shows the formatted commission in place
                // of the currency string.
                if (OrderManager.getInstance().isTariffEnabled()) {
                    String formatedBalance = paymentManager.formatSum(paymentManager.getCommission());
                    balanceComment = getContext().getString(R.string.activity_balance_cashless_available, formatedBalance);
                } else {
                    balanceComment = getContext().getString(R.string.activity_balance_cashless_available, cashlessBalance);
                }
                comment.append(balanceComment);
            }

            if (selectedClient.hasMinLimit()) {
                // getPaymentCurrency is used as the format pattern for the client's minimum limit.
                String cashlessMinLimit = String.format(paymentManager.getPaymentCurrency(), selectedClient.getMinLimit());
                if (!TextUtils.isEmpty(cashlessMinLimit)) {
                    comment.append("\n");
                    String minLimitComment;
                    // With tariffs enabled, the limit line shows the formatted tips rate in place
                    // of the formatted limit.
                    if (OrderManager.getInstance().isTariffEnabled()) {
                        String formatedLimit = PaymentManager.getInstance().formatSum(PaymentManager.getInstance().getTipsRate());
                        minLimitComment = getContext().getString(R.string.activity_balance_cashless_min_limit, formatedLimit);
                    } else {
                        minLimitComment = getContext().getString(R.string.activity_balance_cashless_min_limit, cashlessMinLimit);
                    }
                    comment.append(minLimitComment);
                }
            }
            return comment.toString();
        }
        return "";
    }

    /**
     * A corporate client gets the cards of its entity, or an empty list when it has no cards. Any
     * other client gets PaymentManager's card list. With no client the result is an empty list.
     */
    private List<BankCard> getCards() {
        ClientInfo selectedClient = getSelectedClientInfo();
        List<BankCard> cards;

        if (selectedClient != null) {
            if (selectedClient.isCorporate()) {
                if (selectedClient.hasCards()) {
                    String clientId = selectedClient.getEntityId();
                    cards = PaymentManager.getInstance().getCardsForClient(clientId);
                } else cards = new ArrayList<>();
            } else {
                cards = PaymentManager.getInstance().getCardsList();
            }
        } else cards = new ArrayList<>();
        return cards;
    }

    /**
     * Second step of the card load: loadCardsAsync(true), gathered into one list.
     */
    private static Single fetchCardsSingle(PaymentManager paymentManager, List list) throws Exception {
        return paymentManager.loadCardsAsync(true).toList();
    }

    /**
     * Kept outside the composite and disposed by disposeUpdates on detach. Each card update
     * re-enables the add-card button; errors are only reported.
     */
    private void subscribeToUpdates() {
        updatesSubscription = PaymentManager.getInstance().getCardUpdateSubject()
                .observeOn(MainScheduler.get())
                .subscribe(this::onSubscriptionNext, PaymentOptionsListView::logError);
    }

    /**
     * With no selected client, cash is offered. Otherwise, if prepaid, cashless-client or
     * no-payment mode applies, cash stays only when no-payment mode is on and the client is not
     * blocked. For example, prepaid on with no-payment off gives false, and no-payment on with an
     * unblocked client gives true. This reads the provider's selected client, not the order's.
     */
    private boolean isCashAvailable() {
        ClientInfo selectedClient = ClientInfoProvider.getInstance().getSelectedClient();
        if (selectedClient == null) {
            return true;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean isPrepaidMode = paymentManager.isPrepaidMode();
        boolean isCashlessMode = selectedClient.isCashlessClient();
        boolean isNoPay = paymentManager.isNoPaymentMode();
        if (isPrepaidMode || isCashlessMode || isNoPay) {
            if (selectedClient.isBlocked() || !isNoPay) return false;
        }
        return true;
    }

    /**
     * Requires a logged-in user. It marks Google Pay in the shared options, logs and flushes the
     * analytics event, then redraws the list.
     */
    private void selectGooglePay() {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isLoggedIn()) {
            showMessage(R.string.auth_required);
            return;
        }
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        paymentOptions.selectGpay();
        Analytics.getInstance().logEvent("on_gpay_select", new Bundle());
        Analytics.getInstance().flush();
        refreshPaymentOptions();
        // Only on the finish-order screen does it switch to the card state and report the chosen
        // type to the listener; elsewhere the choice is just stored.
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().selectCardState();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.GP);
            }
        }
    }

    /** The client's accounts come again (a top-up changed a balance), then the list is rebuilt. */
    public void reloadAccounts() {
        // Added to the composite, so detaching also stops this reload.
        disposables.add(ClientInfoProvider.getInstance().loadClientInfo()
                .D(Schedulers.io()).u(AndroidSchedulers.mainThread()).B(clients -> onContentReady(), ErrorReporter.getInstance()::logError));
    }

    /**
     * Rebuilds the whole list. The add methods run before refreshOptions because
     * updateCashlessItems uses entityView and individualView without checks, and only
     * addEntityItem and addIndividualItem create those. Card rows come in through updateCardsState
     * after Google Pay and before addAddCardItem, which keeps the add-card button last.
     */
    @Override
    public void onContentReady() {
        updateHeaderTitle();
        optionsContainer.removeAllViews();
        addReferralItem();
        addBonusItem();
        addEntityItem();
        addIndividualItem();
        addCashItem();
        addQrItem();
        addGooglePayItem();
        updateCardsState();
        addAddCardItem();
        refreshOptions();
        updateProgressIndicators();
        // Lets a MainMenuContainer two levels up refresh its menu once the rows have changed.
        refreshParentMenu();
        hideSoftKeyboard(this);
    }

    /**
     * Spinners show only before user data has loaded, for a client whose balance is visible, on
     * the main or order-edit screen, and only on visible rows; rows rebuilt after it loaded show its sums.
     */
    private void updateProgressIndicators() {
        ClientInfo selectedClient = getSelectedClientInfo();
        if (!userDataLoadComplete && selectedClient != null && selectedClient.isBalanceVisible()) {
            if (viewState == PaymentOptionsScreen.MAIN_SCREEN || viewState == PaymentOptionsScreen.ORDER_EDIT) {
                if (entityView != null && entityView.getVisibility() == VISIBLE) {
                    entityView.setProgress(true);
                }
                if (individualView != null && individualView.getVisibility() == VISIBLE) {
                    individualView.setProgress(true);
                }
            }
        } else if (userDataLoadComplete) {
            updateEntityProgress();
        }
    }

    /**
     * Stops spinners and writes sums on visible cashless rows. The load flag becomes true only
     * when individualView exists, and addIndividualItem creates it on every rebuild.
     */
    private void updateEntityProgress() {
        if (entityView != null && entityView.getVisibility() == VISIBLE) {
            entityView.setProgress(false);
            updateEntityAmount();
        }
        if (individualView != null) {
            userDataLoadComplete = true;
            if (individualView.getVisibility() == VISIBLE) {
                individualView.setProgress(false);
                updateIndividualAmount();
            }
        }
    }

    /**
     * Shared redraw after any selection. Sums are redistributed unless the options are fully paid
     * automatically or the screen is order editing, where separate edit options apply. On the
     * finish screen the listener gets onBeforeOptionChange before the rows are restyled, and an
     * analytics event follows. onOptionsUpdated arrives on every screen, after the radio rows and
     * card rows are restyled.
     */
    private void refreshPaymentOptions() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (!paymentOptions.isFullyPaidByAuto() && viewState != PaymentOptionsScreen.ORDER_EDIT) {
            paymentOptions.distributeSums();
        }
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN && listener != null) {
            listener.onBeforeOptionChange();
        }
        refreshOptions();
        updateCardItems();
        if (listener != null) {
            listener.onOptionsUpdated();
        }
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN) {
            sendOptionChangeEvent();
        }
    }

    /**
     * Same pattern as selectGooglePay, but no login is required.
     */
    private void selectQr() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        paymentOptions.selectQr();
        refreshPaymentOptions();
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().selectCardState();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    private void scrollDown() {
        if (scroller != null) {
            scroller.fullScroll(FOCUS_DOWN);
        }
    }

    /**
     * Needs a selected client that is not blocked, PaymentManager allowing its dialog, and autopay
     * on. It reads the provider's selected client.
     */
    private boolean isGooglePayAvailable() {
        ClientInfo clientInfo = ClientInfoProvider.getInstance().getSelectedClient();
        if (clientInfo == null) return false;
        if (clientInfo.isBlocked()) return false;
        PaymentManager paymentManager = PaymentManager.getInstance();
        return paymentManager.canShowGpayDialog() && paymentManager.isAutoPay();
    }

    /**
     * Disposes the pending card load only while it is still running; a load that has already
     * finished leaves the field set.
     */
    private void disposeCardLoad() {
        if (cardLoadSubscription != null && !cardLoadSubscription.isDisposed()) {
            cardLoadSubscription.dispose();
            cardLoadSubscription = null;
        }
    }

    /**
     * Answers from orderPaymentOptions in order-edit mode and from the shared options otherwise.
     * CASHLESS counts as selected for both cashless-only and cashless-plus-cash payments. GP has
     * no order-edit case, so it reads false there. A null type or null shared options also give
     * false.
     */
    private boolean isPaymentTypeSelected(PaymentType paymentType, String cardId) {
        if (paymentType == null) {
            return false;
        }
        if (isOrderEditMode()) {
            switch (paymentType) {
                case CASH:
                    return orderPaymentOptions.isCashPayment();
                case CASHLESS:
                    return orderPaymentOptions.isCashlessPayment() || orderPaymentOptions.isCashlessNCash();
                case CARD:
                    return orderPaymentOptions.isCardSelected(cardId);
                case QR:
                    return orderPaymentOptions.isQrPayment();
            }
        } else {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions == null) {
                return false;
            }
            switch (paymentType) {
                case CASH:
                    return paymentOptions.isCashPayment();
                case CASHLESS:
                    return paymentOptions.isCashlessPayment() || paymentOptions.isCashlessNCash();
                case CARD:
                    return paymentOptions.isCardSelected(cardId);
                case QR:
                    return paymentOptions.isQrPayment();
                case GP:
                    return paymentOptions.isGpayPayment();
            }
        }
        return false;
    }

    /**
     * With no client, the caller's fallback is returned. addGooglePayItem passes true, so no
     * Google Pay row appears without a client. addCashItem and addCardItem pass false. With a
     * client, the answer is whether it is corporate.
     */
    private boolean isCorporateSelected(boolean isCardsAvailable) {
        ClientInfo selectedClient = getSelectedClientInfo();
        if (selectedClient == null) return isCardsAvailable;
        return selectedClient.isCorporate();
    }

    /**
     * When selected, the row is at full opacity with the plain mark; otherwise it shows a tinted
     * mark at 0.35 opacity. Rows missing or not allowed by PaymentManager are skipped.
     */
    private void updateGooglePayState() {
        if (PaymentManager.getInstance().canShowGpayDialog() && googlePayView != null) {
            boolean isSelected = isPaymentTypeSelected(PaymentType.GP, null);
            googlePayView.setActiveTitle(isSelected);
            googlePayView.setCheckIcon(isSelected ?
                    BitmapUtils.getDrawable(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            googlePayView.setIconWithLayout(isSelected ?
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray) :
                    BitmapUtils.loadTintedDrawableWithColor(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF")), true, false);
            googlePayView.setAlpha(isSelected ? 1f : 0.35f);
        }
    }

    /**
     * Skipped for corporate clients, for no client, and in order-edit mode. The corporate or
     * no-client exit clears the field so that updateGooglePayState ignores it; the order-edit exit
     * leaves the field as it was.
     */
    private void addGooglePayItem() {
        if (isCorporateSelected(true)) {
            googlePayView = null;
            return;
        }
        if (isOrderEditMode()) {
            return;
        }
        if (isGooglePayAvailable()) {
            googlePayView = new PaymentOptionItemView(getContext());
            googlePayView.setTitle("Google Pay");
            googlePayView.setRemoveCardImageVisibility(false);
            googlePayView.setClickListener(this::onGooglePayClicked);
            optionsContainer.addView(googlePayView);
            boolean isSelected = PaymentManager.getInstance().getPaymentOptions().isGpayPayment();
            googlePayView.setActiveTitle(isSelected);
        }
    }

    private void onGooglePayClicked(View view) {
        selectPaymentType(PaymentType.GP, null);
    }

    /**
     * Single entry point for every row tap. In order-edit mode it routes to the InOrderEdit
     * methods, which touch only orderPaymentOptions. GP has no order-edit route and does nothing
     * there.
     */
    private void selectPaymentType(PaymentType paymentType, String cardId) {
        if (paymentType == null) {
            return;
        }
        if (isOrderEditMode()) {
            switch (paymentType) {
                case CASH:
                    onCashSelectedInOrderEdit();
                    break;
                case CASHLESS:
                    selectCashlessInOrderEdit();
                    break;
                case CARD:
                    setUseCardForOrderEdit(cardId);
                    break;
                case QR:
                    selectQrInOrderEdit();
                    break;
            }
        } else {
            switch (paymentType) {
                case CASH:
                    onCashSelected();
                    break;
                case CASHLESS:
                    onCashlessSelected();
                    break;
                case CARD:
                    setUseCard(cardId);
                    break;
                case QR:
                    selectQr();
                    break;
                case GP:
                    selectGooglePay();
                    break;
            }
        }
    }

    /**
     * No cash row for corporate clients; otherwise the row is added only when isCashAvailable
     * allows it. With no client, isCorporateSelected(false) is false and cash is available, so the
     * row appears.
     */
    private void addCashItem() {
        if (isCorporateSelected(false)) {
            cashView = null;
            return;
        }
        if (isCashAvailable()) {
            cashView = new PaymentOptionItemView(getContext());
            cashView.setTitle(R.string.statistics_cash_text);
            cashView.setClickListener(this::onCashClicked);
            optionsContainer.addView(cashView);
            cashView.setRemoveCardImageVisibility(false);
        }
    }

    /**
     * When selected, the row shows a full-colour icon at full opacity; otherwise the icon is
     * tinted and the row drops to 0.35 opacity.
     */
    private void updateCashItem() {
        if (isCashAvailable() && cashView != null) {
            boolean isSelected = isPaymentTypeSelected(PaymentType.CASH, null);
            cashView.setIconWithLayout(isSelected ?
                            BitmapUtils.getDrawable(R.drawable.ic_cash) :
                            BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.icon_disabled_color),
                    false, false
            );
            cashView.setActiveTitle(isSelected);
            cashView.setCheckIcon(isSelected ?
                    BitmapUtils.getDrawable(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            cashView.setAlpha(isSelected ? 1f : 0.35f);
        }
    }

    private void onCashClicked(View view) {
        selectPaymentType(PaymentType.CASH, null);
    }

    /**
     * Shows at most one cashless row. An entity client sees the entity row when isCashNotBlocked
     * is true. An individual client sees the individual row when canPayCashless allows it. Anyone
     * else, including no client, sees neither. Both views must already exist.
     */
    private void updateCashlessItems() {
        if (isEntityClient()) {
            individualView.setVisibility(GONE);
            individualView.setClickable(false);

            boolean isRoundingEnabled = PaymentManager.getInstance().isCashNotBlocked();
            boolean isSelected = isPaymentTypeSelected(PaymentType.CASHLESS, null);

            entityView.setVisibility(isRoundingEnabled ? VISIBLE : GONE);
            entityView.setIcon(isSelected ?
                    BitmapUtils.getDrawable(R.drawable.ic_acc_business_large) :
                    BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.icon_disabled_color));
            entityView.setActiveTitle(isSelected);
            entityView.setCheckIcon(isSelected ?
                    BitmapUtils.getDrawable(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            entityView.setAlpha(isSelected ? 1f : 0.35f);
        } else if (isIndividualClient()) {
            entityView.setVisibility(GONE);
            entityView.setClickable(false);
            ClientInfo selectedClient = getSelectedClientInfo();
            boolean isAvailable = canPayCashless(selectedClient);
            boolean isSelected = isPaymentTypeSelected(PaymentType.CASHLESS, null);

            individualView.setVisibility(isAvailable ? VISIBLE : GONE);
            individualView.setIcon(isSelected ?
                    BitmapUtils.getDrawable(R.drawable.ic_individual) :
                    BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.icon_disabled_color));
            individualView.setActiveTitle(isSelected);
            individualView.setCheckIcon(isSelected ?
                    BitmapUtils.getDrawable(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            individualView.setAlpha(isSelected ? 1f : 0.35f);
        } else {
            individualView.setVisibility(GONE);
            entityView.setVisibility(GONE);
        }
    }

    /**
     * A corporate client needs both the restricted flag and cashless access; any other client
     * needs only cashless access. Null gives false.
     */
    public static boolean canPayCashless(ClientInfo selectedClient) {
        if (selectedClient != null) {
            if (selectedClient.isCorporate()) {
                return selectedClient.isRestricted() && selectedClient.isCashlessClient();
            }
            return selectedClient.isCashlessClient();
        }
        return false;
    }

    /**
     * Always creates and adds the individual row, even if it is hidden later, so
     * updateCashlessItems can rely on it. The title and the name subtitle are set only when client
     * lists are enabled and a client is selected. Personal and corporate clients get the
     * favourites-family title; others get the individual title.
     */
    private void addIndividualItem() {
        individualView = new CashlessIndividualItemView(getContext());

        ClientInfoProvider clientProvider = ClientInfoProvider.getInstance();
        ClientInfo selectedClient = getSelectedClientInfo();

        if (clientProvider.isClientsEnabled() && selectedClient != null) {
            if (selectedClient.isPersonal() || selectedClient.isCorporate()) {
                individualView.setTitle(R.string.nav_item_favorites_family_msg);
            } else {
                individualView.setTitle(R.string.activity_balance_item_client_type_individual);
            }
            String name = selectedClient.getName();
            individualView.setSubTitle(name);
        }

        individualView.setClickListener(this::onIndividualClicked);
        // The lambda keeps the client read at build time, so the add-funds check uses that client
        // until the next rebuild.
        individualView.setAddFundsClickListener(view -> onIndividualAddFundsClicked(selectedClient, view));

        optionsContainer.addView(individualView);

        String cashlessComment = getCashLessComment();
        // The comment is shown only when there is text and the client's balance is visible.
        if (!cashlessComment.isEmpty() && selectedClient != null && selectedClient.isBalanceVisible()) {
            individualView.setComment(cashlessComment);
        } else {
            individualView.setComment(null);
        }

        // On the finish screen sums are written at once, because updateProgressIndicators shows
        // spinners only on the main and order-edit screens.
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN) {
            updateIndividualAmount();
            updateEntityAmount();
        }
    }

    /**
     * Always created and added, like the individual row, with a fixed entity title. The client
     * name becomes the subtitle when client lists are enabled.
     */
    private void addEntityItem() {
        entityView = new CashlessIndividualItemView(getContext());

        ClientInfoProvider clientProvider = ClientInfoProvider.getInstance();
        ClientInfo selectedClient = getSelectedClientInfo();
        entityView.setTitle(R.string.activity_balance_item_client_type_entity);

        if (clientProvider.isClientsEnabled() && selectedClient != null) {
            String name = selectedClient.getName();
            entityView.setSubTitle(name);
        }

        entityView.setAddFundsClickListener(view -> onEntityAddFundsClicked(selectedClient, view));
        entityView.setClickListener(this::onEntityClicked);

        optionsContainer.addView(entityView);

        String cashlessComment = getCashLessComment();
        if (!cashlessComment.isEmpty() && selectedClient != null && selectedClient.isBalanceVisible()) {
            entityView.setComment(cashlessComment);
        } else {
            entityView.setComment(null);
        }
    }

    private void onEntityClicked(View view) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    private void onIndividualClicked(View view) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    /**
     * An entity account that needs an invoice asks the listener for a paid top-up; otherwise it
     * asks for a plain top-up. Nothing happens without a listener or a client.
     */
    private void onEntityAddFundsClicked(ClientInfo selectedClient, View view) {
        if (listener != null && selectedClient != null) {
            if (entityView.isInvoiceRequired()) {
                listener.onAddFundsWithPaymentRequested();
            } else {
                listener.onAddFundsRequested();
            }
        }
    }

    /**
     * An individual top-up also requires that the client allows adding funds.
     */
    private void onIndividualAddFundsClicked(ClientInfo selectedClient, View view) {
        if (listener != null && selectedClient != null && selectedClient.isAddFundsAllowed()) {
            listener.onAddFundsRequested();
        }
    }

    /**
     * Writes the balance only for entity clients, and clears it when the balance is hidden. With
     * tariffs enabled the bare formatted sum is shown; otherwise the formatPrice output is put
     * into the amount-title format string. For other clients the amount is left untouched.
     */
    private void updateEntityAmount() {
        if (entityView != null) {
            ClientInfo selectedClient = getSelectedClientInfo();

            if (selectedClient != null && selectedClient.isEntity()) {
                if (selectedClient.isBalanceVisible()) {
                    if (OrderManager.getInstance().isTariffEnabled()) {
                        double balance = selectedClient.getBalance();
                        String amount = PaymentManager.getInstance().formatSum(balance);
                        entityView.setAmount(amount);
                    } else {
                        String balance = PaymentManager.getInstance().formatPrice(selectedClient.getBalance());
                        String amountTitle = getResources().getString(R.string.funds_filling_screen_amount_title);
                        entityView.setAmount(String.format(amountTitle, balance));
                    }
                } else {
                    entityView.setAmount(null);
                }
            }
        }
    }

    /**
     * Same steps as updateEntityAmount, applied to individual clients and the individual row.
     */
    private void updateIndividualAmount() {
        if (individualView != null) {
            ClientInfo selectedClient = getSelectedClientInfo();

            if (selectedClient != null && selectedClient.isIndividual()) {
                if (selectedClient.isBalanceVisible()) {
                    if (OrderManager.getInstance().isTariffEnabled()) {
                        double balance = selectedClient.getBalance();
                        String amount = PaymentManager.getInstance().formatSum(balance);
                        individualView.setAmount(amount);
                    } else {
                        String balance = PaymentManager.getInstance().formatPrice(selectedClient.getBalance());
                        String amountTitle = getResources().getString(R.string.funds_filling_screen_amount_title);
                        individualView.setAmount(String.format(amountTitle, balance));
                    }
                } else {
                    individualView.setAmount(null);
                }
            }
        }
    }

    /**
     * Decides whether the bonus link appears, reading the edit options in order editing and the
     * shared options elsewhere. A corporate client without bonus access clears the field. An order
     * edit with a bonus balance of zero or less also clears it. With no client it returns without
     * touching the field.
     */
    private void addBonusItem() {
        ClientInfo selectedClient = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = (viewState == PaymentOptionsScreen.ORDER_EDIT) ? orderPaymentOptions : paymentManager.getPaymentOptions();

        if (selectedClient != null && selectedClient.isCorporate() && !selectedClient.hasBonusAccess()) {
            bonusView = null;
            return;
        }
        if (selectedClient != null && viewState == PaymentOptionsScreen.ORDER_EDIT && selectedClient.getBonusBalance() <= 0) {
            bonusView = null;
            return;
        }
        if (selectedClient == null) {
            return;
        }
        // The row is shown when secure mode is on and the screen is main or order edit. It is also
        // shown when secure mode is on, the screen is finish, payment is locked and tips are
        // allowed, or whenever cash is allowed. For example, secure mode off with cash not allowed
        // returns here.
        if (!((paymentManager.isSecureModeOn() && (viewState == PaymentOptionsScreen.MAIN_SCREEN || viewState == PaymentOptionsScreen.ORDER_EDIT))
                || (paymentManager.isSecureModeOn() && viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN && paymentManager.isPaymentLocked() && paymentManager.isTipsAllowed()))
                && !paymentManager.isCashAllowed()) {
            return;
        }

        bonusView = new MenuItemView(getContext());
        bonusView.setTitle(R.string.select_payment_options_bonus);
        bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
        bonusView.setVisibility(VISIBLE);
        bonusView.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent));
        bonusView.setIconPadding(R.dimen.smallest_margin);
        bonusView.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));

        if (paymentOptions != null && (paymentOptions.isUseBonus() || paymentOptions.getBonusToUse() > 0)) {
            // The int cast matters: with use-bonus off, a bonus amount of 0.5 passes the outer
            // test but casts to 0, so the row gets the unused subtitle.
            if ((int) paymentOptions.getBonusToUse() > 0 || paymentOptions.isUseBonus()) {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                bonusView.setSubtitleTypeFaceBold(true);
            } else {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusView.setSubtitleTypeFaceBold(false);
            }
        } else {
            bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusView.setSubtitleTypeFaceBold(false);
        }

        bonusView.setClickListener(this::onBonusClicked);

        optionsContainer.addView(bonusView);
        // Layout params exist only after addView, and they are LinearLayout params because the
        // container is a LinearLayout. The extra top margin applies only when promos are enabled
        // on the main screen.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bonusView.getLayoutParams();
        if (params != null) {
            params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
            if (PromoManager.getInstance().isEnabled() && viewState == PaymentOptionsScreen.MAIN_SCREEN) {
                params.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
            }
            bonusView.setLayoutParams(params);
            requestLayout();
        }
    }

    private void onBonusClicked() {
        if (listener != null) {
            listener.onBonusOpened();
            Analytics.getInstance().logEvent("on_bonus_opened", new Bundle());
        }
    }

    /**
     * Adds the referral link only on the main screen, with promos enabled and a non-corporate
     * client, and never in order-edit mode. It gets a bottom margin only when secure mode is off.
     */
    private void addReferralItem() {
        if (isOrderEditMode()) {
            return;
        }
        ClientInfo client = getSelectedClientInfo();

        if (PromoManager.getInstance().isEnabled() &&
                viewState == PaymentOptionsScreen.MAIN_SCREEN &&
                client != null &&
                !client.isCorporate()
        ) {
            referralView = new MenuItemView(getContext());
            updateReferralTitle();
            updateReferralSubtitle();
            referralView.setVisibility(VISIBLE);
            referralView.setIcon(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));
            referralView.setIconPadding(R.dimen.smallest_margin);
            referralView.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));
            referralView.setClickListener(this::onCodesClicked);

            optionsContainer.addView(referralView);
            if (!PaymentManager.getInstance().isSecureModeOn()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) referralView.getLayoutParams();
                if (params != null) {
                    params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                    referralView.setLayoutParams(params);
                    requestLayout();
                }
            }
        }
    }

    private void onCodesClicked() {
        if (listener != null) {
            listener.onCodesOpened();
            Analytics.getInstance().logEvent("on_codes_opened", new Bundle());
        }
    }

    /**
     * When the title-override flag is set, the promo title always wins. Otherwise all promos used
     * gives the bonus title, an unused bonus promo gives the promo title, and anything else gets a
     * fixed string. Titles from PromoManager are upper-cased.
     */
    private void updateReferralTitle() {
        if (referralView != null) {
            PromoManager promoManager = PromoManager.getInstance();
            if (!promoManager.isTitleOverride()) {
                if (promoManager.isAllPromoUsed()) {
                    referralView.setTitle(promoManager.getBonusTitle().toUpperCase());
                } else if (promoManager.hasBonusPromo() && !promoManager.isBonusPromoUsed()) {
                    referralView.setTitle(promoManager.getPromoTitle().toUpperCase());
                } else {
                    referralView.setTitle(R.string.link_to_payment_option_promo_title);
                }
            } else {
                referralView.setTitle(promoManager.getPromoTitle().toUpperCase());
            }
        }
    }

    /**
     * In Java && binds tighter than ||. So the bold used subtitle shows when an unused bonus promo
     * has a non-empty code, or when all promos are used.
     */
    private void updateReferralSubtitle() {
        if (referralView != null) {
            PromoManager promoManager = PromoManager.getInstance();
            String promoCode = promoManager.getPromoCode();
            if (promoManager.hasBonusPromo() && !promoManager.isBonusPromoUsed() && !TextUtils.isEmpty(promoCode) || promoManager.isAllPromoUsed()) {
                referralView.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                referralView.setSubtitleTypeFaceBold(true);
            } else {
                referralView.setSubtitle(R.string.menu_payment_item_subtitle);
                referralView.setSubtitleTypeFaceBold(false);
            }
        }
    }

    /**
     * Sets the bonus figure. It is cleared when the balance is hidden, when client lists are off,
     * or when a bonus is already chosen in the shared or edit options. Otherwise a positive rate
     * is formatted with getPaymentKey as the pattern. A rate of zero or less clears the value and
     * switches the subtitle to the no-bonus text.
     */
    private void updateBonusValue() {
        ClientInfo selectedClient = getSelectedClientInfo();
        if (selectedClient != null) {
            if (bonusView != null && selectedClient.isBalanceVisible()) {
                if (ClientInfoProvider.getInstance().isClientsEnabled()) {
                    PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
                    PaymentOptionsForEdit optionsForEdit = getPaymentOptions();
                    // if bonus selected, value isn't needed
                    if ((paymentOptions != null && (paymentOptions.isUseBonus())) ||
                            (optionsForEdit != null && (optionsForEdit.isUseBonus() || optionsForEdit.getBonusToUse() > 0))) {
                        bonusView.setValue(null);
                        return;
                    }

                    double rate = PaymentManager.getInstance().getFeeRate();
                    if (rate > 0) {
                        bonusView.setValue(String.format(PaymentManager.getInstance().getPaymentKey(), rate));
                    } else {
                        bonusView.setValue(null);
                        bonusView.setSubtitle(R.string.no_bonus_str);
                    }
                    return;
                }
                bonusView.setValue(null);
            } else if (bonusView != null) {
                bonusView.setValue(null);
            }
        }
    }

    /**
     * Adds the enabled add-card button last when shouldShowAddCard allows it. The click lambda
     * keeps this PaymentManager reference for the card-limit check.
     */
    private void addAddCardItem() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean show = shouldShowAddCard();
        if (show) {
            addCardView = new PaymentOptionItemView(getContext());
            updateAddCardButton(true);
            addCardView.setClickListener(view -> onAddCardClicked(paymentManager, view));
            addCardView.setRemoveCardImageVisibility(false);
            addCardView.setRippleBackground();
            optionsContainer.addView(addCardView);
        }
    }

    /**
     * true gives full-colour icons and a clickable row; false greys them and blocks clicks while
     * an add attempt is running.
     */
    private void updateAddCardButton(boolean state) {
        if (addCardView != null) {
            addCardView.setTitle(R.string.select_payment_options_add_card);
            if (state) {
                addCardView.setIconWithLayout(
                        BitmapUtils.getDrawable(R.drawable.ic_add_card),
                        false, false
                );
                addCardView.setActiveTitle(true);
                addCardView.setCheckIcon(BitmapUtils.getDrawable(R.drawable.ic_add_bank_card));
                addCardView.setClickable(true);
            } else {
                addCardView.setIconWithLayout(
                        BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color),
                        false, false
                );
                addCardView.setActiveTitle(false);
                addCardView.setCheckIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color));
                addCardView.setClickable(false);
            }
        }
    }

    /**
     * The QR row exists only when payment is required for the client; otherwise the field is
     * cleared so updateQrItem skips it.
     */
    private void addQrItem() {
        if (!PaymentManager.getInstance().isPaymentRequiredForClient()) {
            qrView = null;
            return;
        }
        qrView = new PaymentOptionItemView(getContext());
        qrView.setTitle(R.string.select_payment_options_qr);
        qrView.setClickListener(this::onQrClicked);
        optionsContainer.addView(qrView);
        qrView.setRemoveCardImageVisibility(false);
    }

    private void updateQrItem() {
        if (PaymentManager.getInstance().isPaymentRequiredForClient() && qrView != null) {
            boolean isSelected = isPaymentTypeSelected(PaymentType.QR, null);
            qrView.setIconWithLayout(
                    isSelected ?
                            BitmapUtils.getDrawable(R.drawable.ic_qr) :
                            BitmapUtils.getTintedDrawable(R.drawable.ic_qr, R.color.icon_disabled_color),
                    false, false
            );
            qrView.setActiveTitle(isSelected);
            qrView.setCheckIcon(isSelected ?
                    BitmapUtils.getDrawable(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            qrView.setAlpha(isSelected ? 1f : 0.35f);
        }
    }

    private void onQrClicked(View view) {
        selectPaymentType(PaymentType.QR, null);
    }

    /**
     * The dialog is cancelable, and its dismiss listener disposes any card load, so backing out of
     * the dialog stops the load.
     */
    private void createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(this::onProgressDismissed);
        }
    }

    /**
     * Runs for a user cancel and for a dismiss from code alike, so any dismissal cancels a pending
     * card load.
     */
    private void onProgressDismissed(DialogInterface dialog) {
        dismissProgressDialog();
        disposeCardLoad();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Card load finished: closes the dialog and rebuilds the list with the loaded cards.
     */
    private void onCardsLoaded() throws Exception {
        dismissProgressDialog();
        onContentReady();
    }

    /**
     * The list is rebuilt first and the add-card button hidden afterwards; in the other order, the
     * rebuild would create a visible button again.
     */
    private void onCardsLoadError(Throwable throwable) throws Exception {
        dismissProgressDialog();
        ErrorReporter.getInstance().reportError(throwable);
        onContentReady();
        if (addCardView != null && addCardView.getVisibility() == VISIBLE) {
            addCardView.setVisibility(GONE);
        }
    }

    /**
     * Puts real card rows back in place of the placeholder before telling the user the delete
     * failed.
     */
    private void onCardDeleteError(Throwable throwable) {
        refreshCards();
        showMessage(R.string.activity_delete_card_error);
        ErrorReporter.getInstance().reportError(throwable);
    }

    private void onCardDeleted(Boolean isDeleted) throws Exception {
        onCardDeleteSuccess();
    }

    /**
     * initialOptionsKey is read here, once per view instance, so reattaching does not change what
     * hasOptionsChanged compares with.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);
        titleView = findViewById(R.id.payments_view_title);
        optionsContainer = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);
        initialOptionsKey = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
        Analytics.getInstance().initEventTracking();
        createProgressDialog();
        addScrollListener();
        configureOverScroll();
    }

    /**
     * Builds one card row; the click lambda keeps the card so a tap selects its id. A commission
     * note is added when PaymentManager's terminal id is neither empty nor "0".
     */
    private void addCardItem(BankCard card) {
        PaymentOptionItemView cardView = new PaymentOptionItemView(getContext());
        cardView.setClickListener(view -> onCardClicked(card, view));
        //remove button for binding only if is 'personal', no corporate selected
        boolean isRemoveEnabled = !isCorporateSelected(false) && viewState != PaymentOptionsScreen.ORDER_EDIT;
        if (isRemoveEnabled) {
            cardView.setRemoveCardClickListener(view -> onRemoveCardClicked(card, view));
        }
        String cardNumber = card.getMaskedNumber();
        cardView.setTitle(cardNumber);

        String terminalId = PaymentManager.getInstance().getTerminalId();
        if (!TextUtils.isEmpty(terminalId) && !terminalId.equals("0")) {
            String commissionTitle = getContext().getString(R.string.select_payment_options_card_commission, terminalId);
            cardView.setComment(commissionTitle);
        }
        cardView.setRemoveCardImageVisibility(isRemoveEnabled);
        cardViews.add(cardView);
        optionsContainer.addView(cardView);
    }

    /**
     * Rebuilds the card rows from getCards, adding each card's row to cardViews at the same index,
     * then restyles them. The flag makes a nested call return at once.
     */
    private void refreshCards() {
        if (loadingCards) {
            return;
        }
        loadingCards = true;
        cards = getCards();
        removeCardViews();
        for (BankCard card : cards) {
            addCardItem(card);
        }
        updateCardItems();
        loadingCards = false;
    }

    /**
     * Replaces any card rows with a single disabled updating row with a spinner. removeCardViews
     * also removes an earlier placeholder, so only one is ever present.
     */
    private void addUpdatingItem() {
        removeCardViews();
        updatingCardsView = new PaymentOptionItemView(getContext());
        updatingCardsView.setIconWithLayout(
                BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color),
                false, false
        );
        updatingCardsView.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardsView.setActiveTitle(false);
        updatingCardsView.setCardProgress(true);
        updatingCardsView.setRemoveCardImageVisibility(false);
        optionsContainer.addView(updatingCardsView);
    }

    /**
     * Relies on cards and cardViews having the same order and length, as refreshCards builds them;
     * it does nothing when either list is empty.
     */
    private void updateCardItems() {
        if (cards.size() == 0 || cardViews.size() == 0) {
            return;
        }
        for (int i = 0; i < cards.size(); i++) {
            BankCard card = cards.get(i);
            PaymentOptionItemView cardView = cardViews.get(i);
            updateCardItem(card, cardView);
        }
    }

    /**
     * Visa and Mastercard cards get brand icons and other cards a generic one; each icon is tinted
     * grey when the card is not selected.
     */
    private void updateCardItem(BankCard card, PaymentOptionItemView cardView) {
        boolean isSelected = isPaymentTypeSelected(PaymentType.CARD, card.getCardId());
        Drawable bgDrawable;
        if (card.isVisa()) {
            if (!isSelected) {
                bgDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.icon_disabled_color);
            } else {
                bgDrawable = getResources().getDrawable(R.drawable.ic_visa);
            }
        } else if (card.isMastercard()) {
            if (!isSelected) {
                bgDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.icon_disabled_color);
            } else {
                bgDrawable = getResources().getDrawable(R.drawable.ic_mastercard);
            }
        } else {
            if (isSelected) {
                bgDrawable = BitmapUtils.getDrawable(R.drawable.ic_bank_card);
            } else {
                bgDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color);
            }
        }
        cardView.setIconWithLayout(bgDrawable, false, false);
        cardView.setActiveTitle(isSelected);
        cardView.setCheckIcon(isSelected ?
                BitmapUtils.getDrawable(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        cardView.setAlpha(isSelected ? 1f : 0.35f);
    }

    private void onCardClicked(BankCard card, View view) {
        selectPaymentType(PaymentType.CARD, card.getCardId());
    }

    /**
     * Stores the card and opens the delete dialog with this view as its listener; the context must
     * be a FragmentActivity for the cast to work.
     */
    private void onRemoveCardClicked(BankCard card, View view) {
        selectedCard = card;
        CardDeleteDialog deleteDialog = new CardDeleteDialog();
        deleteDialog.setListener(PaymentOptionsListView.this);
        deleteDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    /**
     * Selects the card in the shared options. On the finish screen it also switches to the card
     * state and reports CARD.
     */
    private void setUseCard(String cardId) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        paymentOptions.selectCard(cardId);
        refreshPaymentOptions();
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().selectCardState();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    /**
     * Restyles every radio row except the cards; updateCashlessItems needs entityView and
     * individualView to exist.
     */
    private void refreshOptions() {
        updateCashlessItems();
        updateCashItem();
        updateQrItem();
        updateGooglePayState();
    }

    /**
     * ViewGroup.removeView ignores a view that is not a child. So this also works when no
     * placeholder was ever added, or after onContentReady has emptied the container.
     */
    private void removeCardViews() {
        optionsContainer.removeView(updatingCardsView);
        for (View v : cardViews) {
            optionsContainer.removeView(v);
        }
        cardViews.clear();
    }

    /**
     * Adding starts when there are no cards yet or when getRequestId() is below the card count;
     * otherwise the limit message is shown. For example, with 3 cards an id of 2 proceeds and an
     * id of 3 stops. The button is greyed before the attempt begins.
     */
    private void onAddCardClicked(PaymentManager paymentManager, View view) {
        int cardsCount = paymentManager.getCardsCount();
        if (cardsCount == 0 || paymentManager.getRequestId() < cardsCount) {
            updateAddCardButton(false);
            startAddCard();
        } else {
            showMessage(R.string.activity_add_card_limit);
        }
    }

    /**
     * Without login the button is re-enabled and the auth message shown; otherwise card
     * verification begins.
     */
    private void startAddCard() {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isLoggedIn()) {
            showMessage(R.string.auth_required);
            updateAddCardButton(true);
        } else {
            requestAddCard();
        }
    }

    /**
     * Messages appear only when the host is a PermissionActivity; any other context drops them
     * without showing anything.
     */
    private void showMessage(int messageId) {
        Context context = getContext();
        if (context instanceof PermissionActivity) {
            ((PermissionActivity) context).showMessage(messageId);
        }
    }

    /**
     * The verification result goes to onCardCheckResult and an error to onCardCheckError; the
     * subscription is kept in the composite.
     */
    private void requestAddCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        CardForGate cardForGate = new CardForGate("", "", "", "");
        Disposable subscription = paymentManager.verifyCard(cardForGate)
                .subscribeOn(IoScheduler.get())
                .observeOn(MainScheduler.get())
                .subscribe(this::onCardCheckResult, this::onCardCheckError);
        disposables.add(subscription);
    }

    /**
     * When isGpayTest is on, the agreement dialog still opens after an error; otherwise the
     * listener hears onCardAgreementRejected. The error is reported in both cases.
     */
    private void onCardCheckError(Throwable throwable) throws Exception {
        if (PaymentManager.getInstance().isGpayTest()) {
            showCardAgreementDialog();
        } else if (listener != null) {
            listener.onCardAgreementRejected();
        }
        ErrorReporter.getInstance().reportError(throwable);
    }

    /**
     * Acts on the result type. A CardForGate opens the agreement dialog when isGpayTest is on and
     * otherwise reports onCardAgreementRejected. A BankCard opens the dialog only when isGpayTest
     * is on. Any other result, or a BankCard with the flag off, does nothing.
     */
    private void onCardCheckResult(CardData value) throws Exception {
        if (value instanceof CardForGate) {
            if (!PaymentManager.getInstance().isGpayTest()) {
                if (listener != null) {
                    listener.onCardAgreementRejected();
                }
                return;
            }
        } else if (!(value instanceof BankCard) || !PaymentManager.getInstance().isGpayTest()) {
            return;
        }
        showCardAgreementDialog();
    }

    /**
     * Puts back the card rows, reports the error and re-enables the add-card button so the user
     * can try again.
     */
    private void onAddCardError(Throwable throwable) {
        refreshCards();
        showMessage(R.string.activity_add_card_error);
        ErrorReporter.getInstance().reportError(throwable);
        updateAddCardButton(true);
    }

    /**
     * Public entry for the host: starts binding, shows the placeholder, listens for the add result
     * and scrolls to the bottom after the delay.
     */
    public void startAddingCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.startBindingCard();
        addUpdatingItem();
        getAddingCardUpdates();
        scheduleScrollDown();
    }

    /**
     * The card area exists only in prepaid mode when tips are not required. While cards are
     * loading or binding is in progress, a placeholder shows and the matching result stream is
     * watched; otherwise the real rows are built.
     */
    private void updateCardsState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isPrepaidMode() && !paymentManager.isTipsRequired()) {
            if (paymentManager.isCardsLoading()) {
                addUpdatingItem();
                getAddingCardUpdates();
            } else if (paymentManager.isBindingInProgress()) {
                addUpdatingItem();
                getDeletingCardUpdates();
            } else {
                refreshCards();
            }
        }
    }

    /**
     * The header text appears only in order editing; on other screens it is cleared and hidden.
     */
    private void updateHeaderTitle() {
        if (viewState == PaymentOptionsScreen.ORDER_EDIT) {
            titleView.setText(R.string.nav_item_payments_methods);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    /**
     * Order after a delete: rebuild the rows, pick a fallback selection, redraw, then confirm to
     * the user.
     */
    private void onCardDeleteSuccess() {
        refreshCards();
        selectDefaultCard();
        refreshPaymentOptions();
        showMessage(R.string.activity_delete_card_success);
    }

    /**
     * Fallback order: cash in no-payment mode, then cashless for cashless clients, then QR when
     * cashless payments are allowed, then the first card. With no cards it asks PaymentManager to
     * refresh cards instead of selecting one. For example, a plain client with two cards and none
     * of those modes gets the first card.
     */
    private void selectDefaultCard() {
        ClientInfo selectedClient = getSelectedClientInfo();
        if (selectedClient != null) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            List<BankCard> cards = selectedClient.isCorporate() ? paymentManager.getCardsForClient(selectedClient.getEntityId()) : paymentManager.getCardsList();
            if (paymentManager.isNoPaymentMode()) {
                paymentManager.getPaymentOptions().selectCash();
            } else if (selectedClient.isCashlessClient()) {
                paymentManager.getPaymentOptions().selectCashless();
            } else if (paymentManager.isCashlessAllowed()) {
                paymentManager.getPaymentOptions().selectQr();
            } else if (cards == null || cards.isEmpty()) {
                paymentManager.refreshCardsOnClients();
            } else {
                BankCard firstCard = cards.get(0);
                if (firstCard != null) {
                    paymentManager.getPaymentOptions().selectCard(firstCard.getCardId());
                }
            }
        }
    }

    /**
     * Without a client, the button shows only in prepaid mode when tips are not required. With a
     * client it also needs a cashless limit, a payment history or an entity account. A prepaid
     * client with none of those three gets no button.
     */
    private boolean shouldShowAddCard() {
        boolean result = true;
        ClientInfo selectedClient = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (selectedClient == null) {
            return !paymentManager.isPrepaidMode() || paymentManager.isTipsRequired() ? false : true;
        }
        if (!paymentManager.isPrepaidMode()
                || paymentManager.isTipsRequired()
                || (!selectedClient.hasCashlessLimit()
                && !selectedClient.hasPaymentHistory()
                && !selectedClient.isEntity())
        ) {
            return false;
        }

        return result;
    }

    /**
     * True when there is no current order or the order is unassigned; this decides whether the
     * card-load progress dialog shows.
     */
    private boolean isOrderNotPrepared() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (order == null) return true;
        return order.isUnassigned();
    }

    /**
     * Any card update re-enables the add-card button.
     */
    private void onSubscriptionNext(Boolean value) throws Exception {
        updateAddCardButton(true);
    }

    /**
     * Clears the field after disposing, so a second call does nothing.
     */
    private void disposeUpdates() {
        if (updatesSubscription != null) {
            updatesSubscription.dispose();
            updatesSubscription = null;
        }
    }

    /**
     * Delay before card loading, in milliseconds: 2000 inside FinishOrderActivity and 1000
     * elsewhere.
     */
    private long getTimeOut() {
        long timeOut = 1000;
        if (getContext() instanceof FinishOrderActivity) {
            timeOut = 2000;
        }
        return timeOut;
    }

    /**
     * Any scroll change in the scroller's view tree calls updateScrollState.
     */
    private void addScrollListener() {
        scroller.getViewTreeObserver().addOnScrollChangedListener(this::updateScrollState);
    }

    /**
     * On the finish and order-edit screens it prefers the client whose id matches the current
     * order's positive client id. With no order, an id of zero or less, or no match, it falls back
     * to the provider's selected client.
     */
    private ClientInfo getSelectedClientInfo() {
        if ((viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN || viewState == PaymentOptionsScreen.ORDER_EDIT)) {
            Order currentOrder = OrderManager.getInstance().getCurrentOrder();
            if (currentOrder != null) {
                int clientId = currentOrder.getClientId();
                if (clientId > 0) {
                    List<ClientInfo> clients = ClientInfoProvider.getInstance().getClientList();
                    if (clients != null && !clients.isEmpty()) {
                        for (ClientInfo info : clients) {
                            if (info != null && info.getId() == clientId) {
                                return info;
                            }
                        }
                    }
                }
            }
        }

        return ClientInfoProvider.getInstance().getSelectedClient();
    }

    private void updateScrollState() {
        // calculate the availability of scrolling
        boolean canScrollDown = scroller.canScrollVertically(1);
        boolean canScrollUp = scroller.canScrollVertically(-1);
        // notify the listener about the state
        if (listener != null && active) {
            // When the content fits and neither direction scrolls, canScrollDown is reported as
            // true; otherwise both real values pass through unchanged.
            listener.onScrollStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorReporter.getInstance().reportError(throwable);
    }

    /**
     * True only when the current type key is non-null and differs from the key read in initView; a
     * null key counts as unchanged.
     */
    public boolean hasOptionsChanged() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        String typeKey = options.getPaymentType();
        if (typeKey != null) {
            return !typeKey.equals(initialOptionsKey);
        }
        return false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private void sendOptionChangeEvent() {
        Analytics.getInstance().logEvent("on_payment_option_change", new Bundle());
    }

    /**
     * Unlike the other selections, on the finish screen this switches the same options object to
     * the cashless auto state before reporting CASHLESS.
     */
    private void onCashlessSelected() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        paymentOptions.selectCashless();
        refreshPaymentOptions();
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN) {
            paymentOptions.selectCashlessAutoState();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    private void onCashSelected() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        paymentOptions.selectCash();
        refreshPaymentOptions();
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().selectCardState();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    /**
     * Shows spinners while funds reload. The bonus row gets one only when no bonus is in use, and
     * the visible cashless rows get one when the balance is visible. The entity sum is cleared
     * first; the individual sum is left as it is.
     */
    public void showFundsLoading() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (bonusView != null && paymentOptions != null &&
                !paymentOptions.isUseBonus() && paymentOptions.getBonusToUse() == 0) {
            bonusView.setValue(null);
            bonusView.setProgress(true);
        }
        ClientInfo selectedClient = getSelectedClientInfo();
        if (entityView != null && selectedClient != null && selectedClient.isBalanceVisible()) {
            entityView.setAmount(null);
            if (entityView.getVisibility() == VISIBLE) {
                entityView.setProgress(true);
            }
        }
        if (individualView != null && selectedClient != null && selectedClient.isBalanceVisible()) {
            if (individualView.getVisibility() == VISIBLE) {
                individualView.setProgress(true);
            }
        }
    }

    /**
     * The host sets this when user data finishes loading; updateProgressIndicators reads it.
     */
    public void setUserDataLoadComplete(boolean userDataLoadComplete) {
        this.userDataLoadComplete = userDataLoadComplete;
    }

    /**
     * The load flag resets on every attach, so spinners come back until the host reports
     * completion again. Card loading here depends on viewState having been set already.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        userDataLoadComplete = false;
        subscribeToUpdates();
        loadCardsIfNeeded();
    }

    /**
     * clear, unlike dispose, keeps the composite usable after a later reattach. Cards are read
     * once more to log their count. The updates stream is disposed on its own because it is not in
     * the composite.
     */
    @Override
    protected void onDetachedFromWindow() {
        disposables.clear();
        dismissProgressDialog();
        cards = getCards();
        Analytics.getInstance().logCardsCount(cards.size());
        disposeUpdates();
        setActive(false);
        super.onDetachedFromWindow();
    }

    /**
     * Called by the host when data has arrived: stops the bonus spinner and writes its value, then
     * stops the cashless spinners and writes their sums.
     */
    public void updateViewState() {
        updateBonusState();
        updateEntityProgress();
    }

    private void updateBonusState() {
        if (bonusView != null &&
                (viewState == PaymentOptionsScreen.MAIN_SCREEN || viewState == PaymentOptionsScreen.ORDER_EDIT)
        ) {
            bonusView.setProgress(false);
            updateBonusValue();
        }
    }

    /**
     * Passes the card stored by onRemoveCardClicked to PaymentManager.payOrder, then shows the
     * placeholder and waits on the binding subject for the outcome.
     */
    @Override
    public void onCardDeleteConfirmed() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentManager.payOrder(selectedCard);
        addUpdatingItem();
        getDeletingCardUpdates();
    }

    /**
     * Takes effect on the next rebuild or attach; it does not redraw by itself.
     */
    public void setViewState(PaymentOptionsScreen viewState) {
        this.viewState = viewState;
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Order-edit mode needs these options together with an ORDER_EDIT viewState.
     */
    public void setPaymentOptions(PaymentOptionsForEdit optionsForEdit) {
        this.orderPaymentOptions = optionsForEdit;
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return orderPaymentOptions;
    }

    /**
     * Both conditions are required; either one alone keeps the shared-options paths.
     */
    private boolean isOrderEditMode() {
        return orderPaymentOptions != null && viewState == PaymentOptionsScreen.ORDER_EDIT;
    }

    /**
     * Order-edit selections change only orderPaymentOptions and always report the type to the
     * listener, whatever the finish-screen rules.
     */
    private void onCashSelectedInOrderEdit() {
        if (isOrderEditMode()) {
            orderPaymentOptions.selectCash();
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASH);
            }
        }
    }

    private void selectCashlessInOrderEdit() {
        if (isOrderEditMode()) {
            orderPaymentOptions.selectCashless();
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CASHLESS);
            }
        }
    }

    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.CardAgreementListener() {
            @Override
            public void onError(int messageId) {
                showMessage(messageId);
            }

            @Override
            public void onCancel() {
                updateAddCardButton(true);
            }

            @Override
            public void onAgree() {
                if (listener != null) listener.onCardAgreementRejected();
            }
        };
    }

    private void setUseCardForOrderEdit(String cardId) {
        if (isOrderEditMode()) {
            orderPaymentOptions.selectCard(cardId);
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.CARD);
            }
        }
    }

    private void selectQrInOrderEdit() {
        if (isOrderEditMode()) {
            orderPaymentOptions.selectQr();
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentTypeSelected(PaymentType.QR);
            }
        }
    }

    /**
     * The dialog is not cancelable, so the user must answer with its buttons. The context must be
     * a FragmentActivity.
     */
    private void showCardAgreementDialog() {
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();
        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(getCardAgreementDialogListener());
        cardAgreementDialog.showDialog(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * GP is handled only outside order editing; the order-edit routes ignore it.
     */
    public enum PaymentType {
        CASH, CASHLESS, CARD, QR, GP
    }

    /**
     * Selects the first card from getCards, in the edit options on ORDER_EDIT or in the shared
     * options otherwise, then redraws. It needs the provider's selected client to be set, even on
     * screens that read the order's client.
     */
    private void selectFirstCard() {
        List<BankCard> cards = getCards();
        if (cards != null && !cards.isEmpty()) {
            BankCard card = cards.get(0);
            ClientInfo selectedClient = ClientInfoProvider.getInstance().getSelectedClient();
            if (card != null && selectedClient != null) {
                if (viewState == PaymentOptionsScreen.ORDER_EDIT) {
                    if (orderPaymentOptions != null) {
                        orderPaymentOptions.selectCard(card.getCardId());
                    }
                } else {
                    PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
                    paymentOptions.selectCard(card.getCardId());
                }
                refreshPaymentOptions();
            }
        }
    }

    /**
     * The list is rebuilt whether or not a card was added, which also removes the placeholder. On
     * success it first shows a message, logs analytics and selects the first card.
     */
    private void onCardAdded(boolean added) {
        if (added) {
            showMessage(R.string.activity_add_card_success);
            updateAddCardButton(true);
            Analytics.getInstance().logEvent("on_card_add", new Bundle());
            Analytics.getInstance().trackCardAdded();
            selectFirstCard();
        }
        onContentReady();
    }

    /**
     * Needs a parent. Only a MainMenuContainer grandparent is refreshed; any other grandparent is
     * left alone.
     */
    private void refreshParentMenu() {
        ViewParent parent = getParent().getParent();
        if (parent instanceof MainMenuContainer) {
            ((MainMenuContainer) parent).refreshMenu();
        }
    }

    public PaymentOptionsScreen getViewState() {
        return viewState;
    }

    /**
     * Uses getSelectedClientInfo, so on the finish and edit screens it checks the order's client;
     * with no client it returns false.
     */
    public boolean isEntityClient() {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo != null) {
            return clientInfo.isEntity();
        }
        return false;
    }

    /**
     * Same lookup as isEntityClient, checking for an individual client instead.
     */
    public boolean isIndividualClient() {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo != null) {
            return clientInfo.isIndividual();
        }
        return false;
    }

    /**
     * Callbacks to the host screen; the list calls them only while a listener is set.
     */
    public interface PaymentOptionsListener {
        void onOptionsUpdated();

        void onCardAgreementRejected();

        void onPaymentTypeSelected(PaymentType paymentType);
        //action when bonus item been clicked
        void onBonusOpened();

        void onCodesOpened();

        void onAddFundsRequested();

        void onAddFundsWithPaymentRequested();

        void onBeforeOptionChange();

        /**
         * canScrollDown is true whenever the content fits without scrolling, as computed in
         * updateScrollState.
         */
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
    }
}
