/*
 * Runs a fixed chain of pre-order checks against the draft order, payment state, map settings and
 * app settings, stopping at the first failing check, opening that check's dialog and reporting
 * false to a ResultCallback. Only a run that reaches the end clears every flag and reports true.
 * Each dialog kind has a shown flag that stops it being opened twice while the chain reruns; a
 * handler posted after the dialog's dismiss or cancel clears it. Several checks also have a skip
 * flag set by a listener callback. Those callbacks then rerun runOrderChecks with the stored
 * callback, so each answered dialog moves the run one check further.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.address3.AddressBeforeCreating;
import app.address3.AddressStatus;
import clientinfo.ClientInfoProvider;
import config.AppConfig;
import crew.Crew;
import app.crew.CrewTypeManager;
import app.dialogs.BonusHintDialog;
import app.dialogs.CashlessOfferDialog;
import app.dialogs.CrewsNotFoundDialog;
import app.dialogs.EmptyAddressesDialog;
import app.dialogs.EntranceRequiredDialog;
import app.dialogs.NoPaymentsDialog;
import app.dialogs.NonStrictAddressesDialog;
import app.dialogs.NotInRadiusDialog;
import app.dialogs.OrderCostChangedDialog;
import app.dialogs.PhoneToDialErrorDialog;
import app.dialogs.StrictAddressesDialog;
import app.dialogs.TimezoneWarningDialog;
import base.BaseDialogFragment;
import mapsettings.MapSettings;
import app.order.OrderManager;
import app.order2.Order2;
import app.payment.PaymentManager;
import settings.AppSettings;
import time.TimeProvider;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.AnonymousAuthActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;

/**
 * Implementing every check dialog's listener lets each dialog report straight back to this
 * activity; the callbacks with empty bodies leave the chain stopped where it failed.
 */
public abstract class OrderCheckActivity extends AnonymousAuthActivity implements NonStrictAddressesDialog.NonStrictAddressesListener, BonusHintDialog.BonusHintListener, CashlessOfferDialog.CashlessOfferListener, PhoneToDialErrorDialog.PhoneToDialErrorListener,
                                                                                  TimezoneWarningDialog.TimezoneListener, StrictAddressesDialog.StrictAddressesListener, CrewsNotFoundDialog.CrewsNotFoundListener, NotInRadiusDialog.NotInRadiusListener,
                                                                                  EntranceRequiredDialog.EntranceRequiredListener, NoPaymentsDialog.NoPaymentsListener, OrderCostChangedDialog.OrderCostChangedListener {
  /**
   * Delay before a dismissed or cancelled dialog's shown flag is cleared, so a rerun inside that
   * window reports false without reopening the same dialog; the empty addresses dialog uses 100 ms
   * instead.
   */
  private static final int FREQUENCY_RESET_DELAY_MS = 750;
  /**
   * Callback от проверок, чтобы активити наследник могло понять результат проверки
   * true - можно продолжать оформление заказа, false - иначе
   */
  private ResultCallback resultCallback;
  /**
   * The subclass's running cost request; it is dropped once the user accepts the changed cost.
   */
  protected s8.b_2 pendingCostRequest;

  /**
   * Skip flags: once a listener callback sets one, the next runOrderChecks passes over its check;
   * resetAllDialogFlags clears them all.
   */
  private boolean orderCostConfirmed = false;
  private boolean crewsNotFoundSkipped = false;
  private boolean timezoneWarningSkipped = false;
  private boolean bonusHintSkipped = false;
  private boolean cashlessOfferDeclined = false;
  private boolean nonStrictAddressesConfirmed = false;

  /**
   * Shown flags: while one is set, its failing check still reports false but does not open the
   * dialog again; each is cleared by its delayed reset after dismiss or cancel, or by
   * resetAllDialogFlags.
   */
  private boolean strictAddressesDialogShown = false;
  private boolean nonStrictAddressesDialogShown = false;
  private boolean bonusHintDialogShown = false;
  private boolean entranceErrorDialogShown = false;
  private boolean cashlessOfferDialogShown = false;
  private boolean notInRadiusDialogShown = false;
  private boolean crewsNotFoundDialogShown = false;
  private boolean phoneErrorDialogShown = false;
  private boolean emptyAddressesDialogShown = false;
  private boolean timezoneDialogShown = false;
  private boolean noPaymentsDialogShown = false;
  private boolean orderCostDialogShown = false;

  /**
   * Marks the non-strict address check as accepted and reruns with the last stored callback, so
   * the run goes on to the entrance check.
   */
  @Override
  public void onAddressRejected() {
    nonStrictAddressesConfirmed = true;
    runOrderChecks(resultCallback);
  }

  /**
   * Marks the cost change accepted, sets the draft promo flag and reruns the chain; the pending
   * cost request is disposed only after that rerun has returned.
   */
  @Override
  public void onCostAccepted() {
    orderCostConfirmed = true;
    OrderManager.getInstance().setDraftPromo(true);
    runOrderChecks(resultCallback);
    if (pendingCostRequest != null) {
      pendingCostRequest.dispose();
      pendingCostRequest = null;
    }
  }

  /**
   * With no client info loaded nothing happens, not even a rerun. Otherwise bonus use is turned
   * on, the whole bonus balance is copied into the bonus amount when the client has bonuses, the
   * hint is skipped and the chain reruns.
   */
  @Override
  public void onBonusUsed() {
    ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
    if (clientInfo != null) {
      bonusHintSkipped = true;

      PaymentManager.getInstance().getPaymentState().setUseBonus(true);

      if (clientInfo.hasBonuses()) {
        PaymentManager.getInstance().getPaymentState().setBonusAmount(clientInfo.getBonusBalance());
      }
      runOrderChecks(resultCallback);
    }
  }

  /**
   * Skips the timezone check on the next run.
   */
  @Override
  public void onAcknowledged() {
    timezoneWarningSkipped = true;
    runOrderChecks(resultCallback);
  }

  /**
   * When cash is blocked, declining selects no payment and reruns past the offer; when cash is not
   * blocked, every flag is cleared and the chain is not rerun, so the caller must start it again.
   */
  @Override
  public void onDeclined() {
    if (!PaymentManager.getInstance().isCashNotBlocked()) {
      cashlessOfferDeclined = true;
      PaymentManager.getInstance().getPaymentState().selectNoPayment();
      runOrderChecks(resultCallback);
    } else {
      resetAllDialogFlags();
    }
  }

  /**
   * Selects cashless payment and sets the same flag as declining, so the rerun does not show the
   * offer again.
   */
  @Override
  public void onAccepted() {
    cashlessOfferDeclined = true;
    PaymentManager.getInstance().getPaymentState().selectCashless();
    runOrderChecks(resultCallback);
  }

  /**
   * Skips the crews-not-found check and reruns.
   */
  @Override
  public void onSelectCompany() {
    crewsNotFoundSkipped = true;
    runOrderChecks(resultCallback);
  }

  /**
   * Goes straight to the onChecksPassed hook, so the checks after the entrance check are not run
   * on this path.
   */
  @Override
  public void onEnterEntranceRequested() {
    onChecksPassed();
  }

  /**
   * This and the other empty callbacks leave the chain stopped; the next run fails the same check
   * again unless the state behind it has changed.
   */
  @Override
  public void onSkipEntrance() {}

  /**
   * Turns bonus use off, skips the hint and reruns.
   */
  @Override
  public void onBonusSkipped() {
    bonusHintSkipped = true;
    PaymentManager.getInstance().getPaymentState().setUseBonus(false);
    runOrderChecks(resultCallback);
  }

  @Override
  public void onAddressSelected(AddressStatus addressStatus) {}

  @Override
  public void onCostDeclined() {}

  @Override
  public void onNoPaymentsCancelled() {}

  /**
   * Opens payment options without rerunning the chain; the next run has to come from the caller.
   */
  @Override
  public void onPaymentsOpened() {
    PaymentOptionsActivity.start(this);
  }

  @Override
  public void onAddressConfirmed() {}

  @Override
  public void onCancelOrder() {}

  @Override
  public void onRetry() {}

  /**
   * True only when crews are loaded and the list is non-null and non-empty; the cost check applies
   * only when this is false.
   */
  protected boolean hasCrewsAvailable() {
    boolean crewsAvailable = false;
    if (AppConfig.getInstance().isCrewsLoaded()) {
      List<Crew> crews = AppConfig.getInstance().getCrews();
      crewsAvailable = crews != null && !crews.isEmpty();
    }
    return crewsAvailable;
  }

  /**
   * Checks only the departure address, stores the callback for later reruns and reports
   * synchronously. The result is true when the departure is filled or when the dialog is already
   * marked shown, and both of those paths clear every flag. Example: a first call with an empty
   * departure opens the dialog and reports false; a second call while the dialog is open, or
   * within 100 ms of its dismissal, reports true.
   */
  protected void checkEmptyAddresses(ResultCallback emptyAddresses) {
    resultCallback = emptyAddresses;

    AddressBeforeCreating departAddr = OrderManager.getInstance().getDeparture();
    boolean departureFilled = departAddr != null && !departAddr.isEmpty();
    boolean result = true;

    if (departureFilled || emptyAddressesDialogShown) {
      resetAllDialogFlags();
    } else {
      emptyAddressesDialogShown = true;

      BaseDialogFragment checkDialog = new EmptyAddressesDialog();
      result = false;
      showCheckDialog(checkDialog, false, "EMPTY_ADDRESSES_DIALOG_TAG");

      // If getDialog returns null nothing is attached, and emptyAddressesDialogShown then stays
      // set until resetAllDialogFlags.
      attachDialogListeners(checkDialog.getDialog(),
                            "EMPTY_ADDRESSES_DIALOG_TAG",
                            checkDialog::dismiss);
    }

    emptyAddresses.onResult(result);
  }


  /**
   * Hook for subclasses, empty here; in this class only onEnterEntranceRequested calls it.
   */
  protected void onChecksPassed() {
  }


  /**
   * Checks run in a fixed order and the first failing one decides: it opens its dialog unless
   * already shown, reports false and returns. Listener callbacks rerun this method with the stored
   * callback, so each answered dialog moves the run one check further. Only reaching the end
   * clears all flags and reports true.
   */
  protected void runOrderChecks(ResultCallback checksCallback) {
    // Offline, the method returns before storing the callback and never calls it, so the caller
    // gets no result for this run.
    if (!isOnline()) {
      return;
    }

    resultCallback = checksCallback;
    OrderManager orderManager = OrderManager.getInstance();
    Order2 currentOrder = orderManager.getDraft();

    // Bus and partner crews fail at once, with no dialog and no flags cleared.
    if (CrewTypeManager.getInstance().isBusCrew()) {
      checksCallback.onResult(false);
      return;
    }

    if (CrewTypeManager.getInstance().isPartnerCrew()) {
      checksCallback.onResult(false);
      return;
    }

    // At the order limit, address editing is locked, an inline message is shown, every flag and
    // the draft's active order are cleared, and no dialog is offered to get past it. Example: with
    // a limit of 3 and 3 full orders, 3 >= 3 fails. Here the callback runs before
    // clearActiveOrder.
    if (orderManager.getFullOrderCount() >= orderManager.getMaxOrderCount()) {
      orderManager.setAddressEditable(false);
      showMessageInView(rootLayout, R.string.orders_max_limit_warning, false);
      resetAllDialogFlags();
      checksCallback.onResult(false);
      clearActiveOrder();
      return;
    }

    // An order time in the past is handled the same way, except that the active order is cleared
    // before the callback runs.
    if (TimeProvider.getInstance().isOrderInPast()) {
      orderManager.setAddressEditable(false);
      showMessageInView(rootLayout, R.string.activity_main_order_in_past_warning, false);
      resetAllDialogFlags();
      clearActiveOrder();
      checksCallback.onResult(false);
      return;
    }

    // The strict address check has no skip flag, so it blocks every run until validateAddresses
    // passes; the shown flag only stops the dialog reopening.
    if (!orderManager.validateAddresses()) {
      if (!strictAddressesDialogShown) {
        strictAddressesDialogShown = true;

        StrictAddressesDialog crewDialog = new StrictAddressesDialog();
        crewDialog.setListener(this);
        showCheckDialog(crewDialog, false, "STRICT_ADDRESSES_CHECK_DIALOG_TAG");

        attachDialogListeners(crewDialog.getDialog(),
                              "STRICT_ADDRESSES_CHECK_DIALOG_TAG",
                              crewDialog::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    // onAddressRejected can accept this failure. This is the only check dialog shown with
    // setCancelable(true).
    if (!orderManager.checkAddressesForCreation() && !nonStrictAddressesConfirmed) {
      if (!nonStrictAddressesDialogShown) {
        nonStrictAddressesDialogShown = true;

        NonStrictAddressesDialog checkDialog = new NonStrictAddressesDialog();
        checkDialog.setListener(this);
        showCheckDialog(checkDialog, true, "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");

        attachDialogListeners(checkDialog.getDialog(),
                              "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG",
                              checkDialog::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    // Applies only when the entrance is required and the departure has none. There is no bypass flag;
    // onEnterEntranceRequested moves on through onChecksPassed instead.
    if (orderManager.isEntranceRequired() && orderManager.isPickupEmpty()) {
      if (!entranceErrorDialogShown) {
        entranceErrorDialogShown = true;

        EntranceRequiredDialog emptyEntranceError = new EntranceRequiredDialog();
        emptyEntranceError.setListener(this);
        showCheckDialog(emptyEntranceError, false, "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");

        attachDialogListeners(emptyEntranceError.getDialog(),
                              "EMPTY_ENTRANCE_ERROR_DIALOG_TAG",
                              emptyEntranceError::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    // No skip flag: the run stops here until isInTaxiRadius returns true.
    if (!MapSettings.getInstance().isInTaxiRadius(true)) {
      if (!notInRadiusDialogShown) {
        notInRadiusDialogShown = true;

        NotInRadiusDialog checkDialog = new NotInRadiusDialog();
        checkDialog.setListener(this);
        showCheckDialog(checkDialog, false, "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
        attachDialogListeners(checkDialog.getDialog(),
                              "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG",
                              checkDialog::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    PaymentManager paymentManager = PaymentManager.getInstance();

    // Offered when the owner pays and cash is not blocked; either answer sets
    // cashlessOfferDeclined so the rerun passes this check.
    if (paymentManager.isOwnerPaying()
        && paymentManager.isCashNotBlocked()
        && !cashlessOfferDeclined) {
      if (!cashlessOfferDialogShown) {
        cashlessOfferDialogShown = true;

        CashlessOfferDialog checkDialog = new CashlessOfferDialog();
        checkDialog.setListener(this);
        showCheckDialog(checkDialog, false, "CASHLESS_OFFER_DIALOG_TAG");

        attachDialogListeners(checkDialog.getDialog(),
                              "CASHLESS_OFFER_DIALOG_TAG",
                              checkDialog::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    // Shown when card auto-pay is allowed; onBonusUsed or onBonusSkipped sets bonusHintSkipped,
    // and onBonusUsed does so only when client info exists.
    if (PaymentManager.getInstance().isCardAutoPayAllowed() && !bonusHintSkipped) {
      if (!bonusHintDialogShown) {
        bonusHintDialogShown = true;

        BonusHintDialog checkDialog = new BonusHintDialog();
        checkDialog.setListener(this);
        showCheckDialog(checkDialog, false, "BONUS_HINT_DIALOG_TAG");

        attachDialogListeners(checkDialog.getDialog(),
                              "BONUS_HINT_DIALOG_TAG",
                              checkDialog::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    // Если экипажи не найдены, показываем диалог
    List<Crew> allCrews = AppConfig.getInstance().getCrews();
    // Only an empty, non-null crew list triggers this; a null list, a preorder, a missing draft or
    // disabled cashless skips it.
    if (currentOrder != null
        // Не проверяем предварительные заказы
        && !currentOrder.isPreorder()
        && orderManager.isCashlessEnabled()
        // Если экипажи недоступны
        && allCrews != null && allCrews.isEmpty()
        && !crewsNotFoundSkipped) {
      if (!crewsNotFoundDialogShown) {
        crewsNotFoundDialogShown = true;

        CrewsNotFoundDialog checkDialog = new CrewsNotFoundDialog();
        checkDialog.setListener(this);
        showCheckDialog(checkDialog, false, "CREWS_NOT_FOUND_DIALOG_TAG");

        attachDialogListeners(checkDialog.getDialog(),
                              "CREWS_NOT_FOUND_DIALOG_TAG",
                              checkDialog::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    // An empty or null phone passes; a non-empty phone that isValidPhone rejects fails. Address
    // editing is locked only on the run that opens the dialog.
    String phoneToDial = orderManager.getPassengerPhone();
    if (!TextUtils.isEmpty(phoneToDial)
        && !AppSettings.getInstance().isValidPhone(phoneToDial)) {
      if (!phoneErrorDialogShown) {
        phoneErrorDialogShown = true;
        orderManager.setAddressEditable(false);

        PhoneToDialErrorDialog checkDialog = new PhoneToDialErrorDialog();
        checkDialog.setListener(this);
        showCheckDialog(checkDialog, false, "PHONE_TO_DIAL_ERROR_DIALOG_TAG");

        attachDialogListeners(checkDialog.getDialog(),
                              "PHONE_TO_DIAL_ERROR_DIALOG_TAG",
                              checkDialog::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    // A preorder whose time zone differs from TimeProvider's current one gets a warning, which
    // onAcknowledged lets the next run pass.
    if (currentOrder != null
        && !timezoneWarningSkipped
        && currentOrder.isPreorder()
        && !TimeProvider.getInstance().getTimeZone().equals(currentOrder.getTimeZone())) {
      if (!timezoneDialogShown) {
        timezoneDialogShown = true;

        TimezoneWarningDialog crewDialog = new TimezoneWarningDialog();
        crewDialog.setListener(this);
        showCheckDialog(crewDialog, false, "TIMEZONE_WARNING_DIALOG_TAG");

        attachDialogListeners(crewDialog.getDialog(),
                              "TIMEZONE_WARNING_DIALOG_TAG",
                              crewDialog::dismiss);
      }

      checksCallback.onResult(false);
      return;
    }

    // Payment passes when isPaymentRequired returns true for the client info or the payment state
    // has a pay system. Example: false and no pay system gives canPay false, and the run stops;
    // both inner branches report false.
    ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
    boolean canClientPay = PaymentManager.getInstance().isPaymentRequired(clientInfo);

    boolean canPay = canClientPay
                     || !PaymentManager.getInstance().getPaymentState().hasNoPaySystem();

    if (!canPay) {
      if (!noPaymentsDialogShown) {
        noPaymentsDialogShown = true;

        NoPaymentsDialog crewDialog = new NoPaymentsDialog();
        crewDialog.setListener(this);
        showCheckDialog(crewDialog, false, "NO_PAYMENTS_DIALOG_TAG");

        attachDialogListeners(crewDialog.getDialog(),
                              "NO_PAYMENTS_DIALOG_TAG",
                              crewDialog::dismiss);

        checksCallback.onResult(false);
        return;
      }

      checksCallback.onResult(false);
      return;
    }

    // Unlike the other checks, the shown flag is part of this condition, so while the dialog is
    // marked shown the run skips this check and can reach the success path. It applies only when
    // not yet confirmed, no crews are available, a crew group is enabled and getCostDifference is
    // above 0.0; for example, a difference of 0.0 passes.
    if (!orderCostConfirmed
        // Если группа экипажей не вернула цены по экипажам
        && !hasCrewsAvailable()
        // Если группа экипажей назначена на заказ
        && OrderManager.getInstance().isCrewGroupEnabled()
        && getCostDifference() > 0.0d
        // Если диалог не показан
        && !orderCostDialogShown) {
      orderCostDialogShown = true;

      OrderCostChangedDialog crewDialog = new OrderCostChangedDialog(getOrderCost(), this);
      showCheckDialog(crewDialog, false, "ORDER_COST_CHANGED_DIALOG_TAG");

      attachDialogListeners(crewDialog.getDialog(),
                            "ORDER_COST_CHANGED_DIALOG_TAG",
                            crewDialog::dismiss);

      // After the timeout scheduled on this dialog, resetOrderCostConfirmed clears
      // orderCostDialogShown; it does not touch orderCostConfirmed.
      scheduleTimeout(crewDialog, this::resetOrderCostConfirmed);
      checksCallback.onResult(false);
      return;
    }

    // On success every skip and shown flag is cleared, so the next order runs the chain from the
    // start.
    resetAllDialogFlags();
    checksCallback.onResult(true);
  }

  /**
   * Dismisses every check dialog by its tag, whether shown or not; no flags are changed here
   * directly.
   */
  protected void dismissCheckDialogs() {
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "CREWS_NOT_FOUND_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "EMPTY_ADDRESSES_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "TIMEZONE_WARNING_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "NO_PAYMENTS_DIALOG_TAG");
    BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
  }

  /**
   * Clears the six skip flags and the twelve shown flags. It is called on success, on the
   * order-limit and past-order failures, from checkEmptyAddresses and from onDeclined.
   */
  private void resetAllDialogFlags() {
    nonStrictAddressesConfirmed = false;
    bonusHintSkipped = false;
    cashlessOfferDeclined = false;
    timezoneWarningSkipped = false;
    crewsNotFoundSkipped = false;
    orderCostConfirmed = false;

    // Флаги отображения диалогов
    strictAddressesDialogShown = false;
    nonStrictAddressesDialogShown = false;
    bonusHintDialogShown = false;
    entranceErrorDialogShown = false;
    cashlessOfferDialogShown = false;
    notInRadiusDialogShown = false;
    crewsNotFoundDialogShown = false;
    phoneErrorDialogShown = false;
    emptyAddressesDialogShown = false;
    timezoneDialogShown = false;
    noPaymentsDialogShown = false;
    orderCostDialogShown = false;
  }

  /**
   * Clears only the draft's active order reference; a null draft is ignored.
   */
  private void clearActiveOrder() {
    Order2 currentOrder = OrderManager.getInstance().getDraft();
    if (currentOrder != null) {
      currentOrder.setActiveOrder(null);
    }
  }

  /**
   * Delayed reset of the not-in-radius shown flag after a cancel.
   */
  private void resetNotInRadiusShownOnCancel() {
    notInRadiusDialogShown = false;
  }

  /**
   * Returns without showing for a null dialog or an empty tag. executePendingTransactions commits
   * the show now, so the fragment is added before the caller reads getDialog in
   * attachDialogListeners.
   */
  private void showCheckDialog(@NonNull BaseDialogFragment checkDialog, boolean cancelableByOutsideTouch, @NonNull String dialogTag) {
    if (checkDialog == null || TextUtils.isEmpty(dialogTag)) {
      return;
    }
    checkDialog.setCancelable(cancelableByOutsideTouch);
    checkDialog.showDialog(getSupportFragmentManager(), dialogTag);
    getSupportFragmentManager().executePendingTransactions();
  }

  /**
   * Универсальный метод подвешивания слушателей на диалоги
   *
   * @param dialog    - результирующий диалог, для которого устанавливаются слушатели
   * @param dialogTag - тэг диалога, для которого вызван метод attachDialogListeners
   */
  private void attachDialogListeners(Dialog dialog, String dialogTag, Runnable onDismiss) {
    // With no dialog nothing is attached, and that dialog's shown flag then stays set until
    // resetAllDialogFlags.
    if (dialog == null || TextUtils.isEmpty(dialogTag)) {
      return;
    }

    // Each tag gets a dismiss handler and a cancel handler that run onDismiss and post a delayed
    // reset of that tag's shown flag; an unknown tag attaches nothing. These setters replace any
    // listener already set on the Dialog.
    switch (dialogTag) {
    case "STRICT_ADDRESSES_CHECK_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onStrictAddressesDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onStrictAddressesCancelled(onDismiss, dialog1));
      break;
    case "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onNonStrictAddressesDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onNonStrictAddressesCancelled(onDismiss, dialog1));
      break;
    case "BONUS_HINT_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onBonusHintDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onBonusHintCancelled(onDismiss, dialog1));
      break;
    case "EMPTY_ENTRANCE_ERROR_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onEntranceErrorDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onEntranceErrorCancelled(onDismiss, dialog1));
      break;
    case "CASHLESS_OFFER_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onCashlessOfferDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onCashlessOfferCancelled(onDismiss, dialog1));
      break;
    case "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onNotInRadiusDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onNotInRadiusCancelled(onDismiss, dialog1));
      break;
    case "CREWS_NOT_FOUND_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onCrewsNotFoundDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onCrewsNotFoundCancelled(onDismiss, dialog1));
      break;
    case "PHONE_TO_DIAL_ERROR_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onPhoneErrorDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onPhoneErrorCancelled(onDismiss, dialog1));
      break;
    case "EMPTY_ADDRESSES_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onEmptyAddressesDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onEmptyAddressesCancelled(onDismiss, dialog1));
      break;
    case "TIMEZONE_WARNING_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onTimezoneDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onTimezoneCancelled(onDismiss, dialog1));
      break;
    case "NO_PAYMENTS_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onNoPaymentsDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onNoPaymentsCancelled(onDismiss, dialog1));
      break;
    case "ORDER_COST_CHANGED_DIALOG_TAG":
      dialog.setOnDismissListener(dialog1 -> onOrderCostDismissed(onDismiss, dialog1));
      dialog.setOnCancelListener(dialog1 -> onOrderCostCancelled(onDismiss, dialog1));
      break;
    }
  }

  //region NO_PAYMENTS

  private void onOrderCostCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    // Both order cost handlers clear orderCostDialogShown after the delay; an Android Dialog
    // cancel is followed by a dismiss, so a cancel can post both resets, which clear the same
    // flag.
    if (onDismiss != null) {
      onDismiss.run();
    }

    // new Handler() binds to the calling thread's looper, so the reset runs on the thread that
    // fired the listener.
    new Handler().postDelayed(this::resetOrderCostShownOnCancel, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetOrderCostShownOnCancel() {
    orderCostDialogShown = false;
  }

  private void onOrderCostDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetOrderCostShown, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetOrderCostShown() {
    orderCostDialogShown = false;
  }

  /**
   * The no-payments handlers clear only the shown flag, so the next run without a pay system opens
   * the dialog again.
   */
  private void onNoPaymentsCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetNoPaymentsShownOnCancel, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetNoPaymentsShownOnCancel() {
    noPaymentsDialogShown = false;
  }

  private void onNoPaymentsDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetNoPaymentsShown, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetNoPaymentsShown() {
    noPaymentsDialogShown = false;
  }

  //endregion

  //region TIME_ZONE_WARNING
  private void onTimezoneCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    // Clears only timezoneDialogShown; only onAcknowledged sets timezoneWarningSkipped.
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetTimezoneShownOnCancel, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetTimezoneShownOnCancel() {
    timezoneDialogShown = false;
  }

  private void onTimezoneDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetTimezoneShown, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetTimezoneShown() {
    timezoneDialogShown = false;
  }
  //endregion

  //region EMPTY_ADDRESSES
  private void onEmptyAddressesCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    if (onDismiss != null) {
      onDismiss.run();
    }

    // 100 ms rather than FREQUENCY_RESET_DELAY_MS, so the empty addresses dialog can reopen
    // sooner.
    new Handler().postDelayed(this::resetEmptyAddressesShownOnCancel, 100);
  }

  private void resetEmptyAddressesShownOnCancel() {
    emptyAddressesDialogShown = false;
  }

  private void onEmptyAddressesDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetEmptyAddressesShown, 100);
  }

  private void resetEmptyAddressesShown() {
    emptyAddressesDialogShown = false;
  }
  //endregion

  //region PHONE_ERROR
  private void onPhoneErrorCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    // Only the shown flag clears; address editing locked when the dialog opened stays locked here.
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetPhoneErrorShownOnCancel, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetPhoneErrorShownOnCancel() {
    phoneErrorDialogShown = false;
  }

  private void onPhoneErrorDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetPhoneErrorShown, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetPhoneErrorShown() {
    phoneErrorDialogShown = false;
  }
  //endregion

  //region CREWS_NOT_FOUND
  private void onCrewsNotFoundCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    // crewsNotFoundSkipped is untouched, so closing without onSelectCompany leaves the check
    // active for the next run.
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetCrewsNotFoundShownOnCancel, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetCrewsNotFoundShownOnCancel() {
    crewsNotFoundDialogShown = false;
  }

  private void onCrewsNotFoundDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    if (onDismiss != null) {
      onDismiss.run();
    }

    new Handler().postDelayed(this::resetCrewsNotFoundShown, FREQUENCY_RESET_DELAY_MS);
  }

  private void resetCrewsNotFoundShown() {
    crewsNotFoundDialogShown = false;
  }
  //endregion

  //region NOT_IN_RADIUS
  private void onNotInRadiusCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    // From here on the handlers post the reset before running onDismiss; because the reset is
    // delayed, the flag still clears after the dismiss.
    new Handler().postDelayed(this::resetNotInRadiusShownOnCancel, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  /**
   * Clears cashlessOfferDialogShown only; cashlessOfferDeclined keeps whatever the listener set.
   */
  private void onCashlessOfferCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    new Handler().postDelayed(this::resetCashlessOfferShownOnCancel, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetCashlessOfferShownOnCancel() {
    cashlessOfferDialogShown = false;
  }

  private void onCashlessOfferDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    new Handler().postDelayed(this::resetCashlessOfferShown, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetCashlessOfferShown() {
    cashlessOfferDialogShown = false;
  }
  //endregion

  //region NOT_IN_RADIUS
  private void onNotInRadiusDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    new Handler().postDelayed(this::resetNotInRadiusShown, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetNotInRadiusShown() {
    notInRadiusDialogShown = false;
  }

  /**
   * With no skip flag for the entrance check, clearing the shown flag lets the dialog appear again
   * on the next failing run.
   */
  private void onEntranceErrorCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    new Handler().postDelayed(this::resetEntranceErrorShownOnCancel, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetEntranceErrorShownOnCancel() {
    entranceErrorDialogShown = false;
  }

  private void onEntranceErrorDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    new Handler().postDelayed(this::resetEntranceErrorShown, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetEntranceErrorShown() {
    entranceErrorDialogShown = false;
  }
  //endregion

  //region BONUS_HINT
  private void onBonusHintCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    // Only the shown flag clears, so the next run shows the hint again unless onBonusUsed or
    // onBonusSkipped ran.
    new Handler().postDelayed(this::resetBonusHintShownOnCancel, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetBonusHintShownOnCancel() {
    bonusHintDialogShown = false;
  }

  private void onBonusHintDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    new Handler().postDelayed(this::resetBonusHintShown, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetBonusHintShown() {
    bonusHintDialogShown = false;
  }
  //endregion

  //region NON_STRICT_ADDRESSES
  private void onNonStrictAddressesDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    // nonStrictAddressesConfirmed is untouched; only onAddressRejected sets it.
    new Handler().postDelayed(this::resetNonStrictAddressesShown, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void onNonStrictAddressesCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    new Handler().postDelayed(this::resetNonStrictAddressesShownOnCancel,
                              FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetNonStrictAddressesShownOnCancel() {
    nonStrictAddressesDialogShown = false;
  }

  private void resetNonStrictAddressesShown() {
    nonStrictAddressesDialogShown = false;
  }
  //endregion

  //region STRICT_ADDRESSES
  private void onStrictAddressesCancelled(Runnable onDismiss, @Nullable DialogInterface dialog) {
    // Clearing the shown flag lets the strict address dialog reopen on the next run while
    // validateAddresses still fails.
    new Handler().postDelayed(this::resetStrictAddressesShownOnCancel, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void onStrictAddressesDismissed(Runnable onDismiss, @Nullable DialogInterface dialog) {
    new Handler().postDelayed(this::resetStrictAddressesShown, FREQUENCY_RESET_DELAY_MS);

    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void resetStrictAddressesShownOnCancel() {
    strictAddressesDialogShown = false;
  }

  private void resetStrictAddressesShown() {
    strictAddressesDialogShown = false;
  }
  //endregion

  private void resetOrderCostConfirmed() {
    // Runs from the timeout scheduled in the cost check and clears the shown flag, so a later run
    // can show the cost dialog again.
    orderCostDialogShown = false;
  }

  /**
   * Every completed run calls it once; runOrderChecks reports false when a dialog opens, then
   * again from each rerun that a dialog answer triggers.
   */
  public interface ResultCallback {
    void onResult(boolean success);
  }
}
