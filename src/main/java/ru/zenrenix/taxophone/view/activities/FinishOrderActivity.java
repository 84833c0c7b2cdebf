/*
 * Runs the screen shown when an order ends. It watches the current order and decides, case by
 * case, whether to show payment options, show a completion view or leave for MainActivity. It also
 * runs card, Google Pay, bonus and tip payments. subscribeOrderUpdates builds one order stream
 * whose steps are handleOrderState, handleOrderChange, isPaymentRequired and handlePaymentState,
 * and the payment chains started from listener callbacks feed their states into that same
 * handlePaymentState. Shared state lives in the OrderManager and PaymentManager singletons, plus
 * boolean fields here that keep dialogs, error messages and one-time set-up from repeating. An
 * invoice overlay with drag and fade animations sits on top, and it blocks back presses while it
 * moves.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.a0_2;

import analytics.Analytics;

import application.ApplicationProvider;

import clientinfo.ClientInfoProvider;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;

import app.crew.CrewTypeManager;

import app.dialogs.TipsErrorDialog;
import app.dialogs.CardAuthDialog;
import app.dialogs.ConfirmDialog2;
import app.dialogs.FinishOrderCancelledDialog;
import app.dialogs.NegativeFeedbackDialog;
import app.dialogs.RateAppDialog;

import logging.ErrorReporter;

import gpay.GpayRequestBuilder;

import vtm.VtmGroupProvider;

import session.AppSession;

import app.imagecache.ImageCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.order2.Order;

import app.order.OrderManager;

import p8.f_2;
import p8.t_2;
import p8.v_2;

import app.payment.PaymentManager;

import ni.PriceInfo;

import promo.PromoManager;

import push.PushHelper;

import referral.ReferralInfo;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardData;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentState;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimatorTask;
import ru.zenrenix.taxophone.utils.animation_utils.InvoiceAnimator;
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.PayOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import s8.b_2;

import screens.Screen;

import settings.AppSettings;

import style.ButtonBackgroundType;

import app.util.DateParser;
import app.util.DisplayUtils;

import requirementvalues.RequirementValue;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class FinishOrderActivity extends BaseActivity implements FinishOrderPaymentOptionsView.FinishOrderListener, FinishOrderCompletionView.FinishOrderCompletionListener,
        CardAuthDialog.CardAuthListener, RateAppDialog.RateAppListener, InvoiceAnimator.Listener
{
    /**
     * Intent extra key. readIntentExtras copies it into readyToProcessState, and onCreate calls
     * initOrderFlow right away only when the stored value is true.
     */
    private static final String EXTRA_READY_TO_PROCESS_STATE = "readyToProcessState";
    
    private View rootView;

    /**
     * Cover shown by loadPaymentOptions while client info loads. Both load outcomes,
     * onPaymentSuccess, onPaymentConfirmed, cleanupOrder and onFinished hide it again.
     */
    private View userDataWaitFlap;
    
    /**
     * Overlay views moved together by InvoiceAnimator. buildInvoiceAnimation passes all four, and
     * setInvoiceVisible sets their final alpha and visibility.
     */
    private View                         invoiceAmountBackground;
    private InterceptableFrameLayout     invoiceAmountContainer;
    private PayOptionsView            invoiceAmountView;
    private FrameLayout                  draggableContainer;
    
    /**
     * The funds-filling and family-error views are switched as fixed sets by
     * showPaymentProgressViews, showPaymentErrorViews and hidePaymentViews. The shadow is the only
     * view visible in both shown sets.
     */
    private View     fundsFillingShadow;
    private ProgressBar fundsFillingTransferProgress;
    private TextView    fundsFillingTransferProgressMsg;

    private View familyPaymentErrorBackground;
    private TextView familyPaymentErrorHeader;
    private TextView familyPaymentErrorMsg;
    
    /**
     * Filled from the intent extra in onCreate and read only there, to choose whether
     * initOrderFlow runs before the first order emission.
     */
    private boolean readyToProcessState;
    /**
     * True only between the end of a show animation and the end of a hide animation. onBackPressed
     * uses it to close the overlay instead of leaving the screen.
     */
    private boolean invoiceVisible;
    /**
     * Set by hideInvoice and onRetryRequested when an animation starts, and cleared only by
     * setInvoiceVisible when it ends. While it is true, back presses do nothing.
     */
    private boolean inputLocked;
    /**
     * Set by the first pass through handleOrderState, so processOrderOptions, startPaymentIfReady
     * and updatePaymentFlow run from the order stream at most once. initOrderFlow reads it but
     * never sets it.
     */
    private boolean optionsInitialized;
    /**
     * Cleared in every onResume and set when a card or Google Pay payment starts.
     * isPaymentRequired reads it, so with a selected card the order stream fetches payment state
     * only after a start since the last resume.
     */
    private boolean paymentStarted;
    /**
     * True from the start of a card or Google Pay payment until onPaymentError, onPaymentSuccess
     * or onPaymentConfirmed. While it is true, handleOrderChange neither closes the progress
     * dialog nor shows the failure message, and showPaymentFailureDialog keeps the progress dialog
     * open.
     */
    private boolean paymentInProgress;
    private boolean sharingShown;
    private boolean rateAppShown;
    /**
     * Starts true. The hold confirm dialog's listener sets it false and the failure dialog's
     * listener sets it back to true, so showPaymentFailureDialog can only show between those two
     * events.
     */
    private boolean paymentFailureDismissed = true;
    /**
     * True from the start of a card or Google Pay payment until a success, a failure or an online
     * error. restorePaymentFlow reattaches to the payment state only while it is true, and
     * onNetworkLost leaves it untouched for that reason.
     */
    private boolean awaitingPayment;
    /**
     * Limits the payment error message to one per payment attempt. startCardPayment and
     * startGpayPayment clear it; handlePaymentState, onPaymentError and handleOrderChange set it
     * when they show the message.
     */
    private boolean paymentErrorShown;
    /**
     * Makes the operator-cancel dialog in handleOrderState appear only once, even though every
     * order emission passes that check.
     */
    private boolean cancelDialogShown;
    /**
     * Set after the first hold confirm dialog. It stops further hold dialogs, and
     * showPaymentFailureDialog shows nothing until it is true.
     */
    private boolean holdConfirmShown;
    
    /**
     * Private copy of the last ACTION_DOWN on the invoice container. It is replayed to the
     * draggable container on the first ACTION_MOVE, so the drag starts from the original press
     * point, and it is cleared on up or cancel.
     */
    private MotionEvent pendingTouchEvent;
    /**
     * Id used by requestPaymentStatus and verifyCardCode. handleCardAuth fills it from the payment
     * state; startCardPayment fills it from a payment id already stored for the order.
     */
    private String paymentRequestId;
    /**
     * Lets handlePaymentState open the card-auth step only once per attempt. onPaymentFailed
     * clears it before a new card payment.
     */
    private boolean cardAuthShown;
    /**
     * Arms the options-shown analytics in showPaymentOptions, which clears it.
     * updateOptionsAvailability sets it first. onDelayElapsed re-arms it 750 ms after each use,
     * and handleOrderChange re-arms it on a failed payment.
     */
    private boolean needsOptionsRefresh;
    
    private FinishOrderPaymentOptionsView paymentOptionsView;
    private FinishOrderCompletionView     completionView;
    private TopBarView                    topBarView;
    private ProgressDialog progressDialog;

    /**
     * Chains held in fields as well as added to disposables, so a single one can be passed e() and
     * cleared. subscribeOrderUpdates and loadUserProfile also check their field to avoid building
     * a second chain.
     */
    private b_2 cardsSubscription;
    private b_2 paymentTransactionDisposable;
    private b_2 gpaySubscription;
    private b_2 paymentStateSubscription;
    private b_2 optionsDisposable;
    private b_2 paymentSubscription;
    private b_2 orderStateSubscription;
    private b_2 userProfileDisposable;
    
    /**
     * Collects most chains through a(). disposeSubscriptions calls f() on it, and onDestroy goes
     * through that method.
     */
    private final s8.a_2          disposables = new s8.a_2();
    private final InvoiceAnimator invoiceAnimator = new InvoiceAnimator();

    /**
     * Handler and runnable from startDelayedPayment, kept so cancelDelayedRunnable can remove that
     * one callback. The other postDelayed calls in this class use Handlers that are not stored.
     */
    private Handler  delayHandler;
    private Runnable delayedRunnable;
    
    /**
     * Opens the screen without processing the order up front. Processing then waits for the first
     * order emission in handleOrderState.
     */
    public static void startFinishOrder(Context context)
    {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(EXTRA_READY_TO_PROCESS_STATE, false);

        context.startActivity(intent);
    }
    
    /**
     * Opens the screen with the ready flag set, so onCreate runs initOrderFlow before the order
     * stream delivers anything.
     */
    public static void startFinishOrderReady(Context context)
    {
        Intent intent = new Intent(context, FinishOrderActivity.class);
        intent.putExtra(EXTRA_READY_TO_PROCESS_STATE, true);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finish_order);

        // Anchor for every showMessageInView call in this class.
        rootView = findViewById(R.id.root);

        // These three binders must run before hidePaymentViews and before any payment handler
        // switches these views, or those calls would reach null fields.
        bindInvoiceViews();
        bindFundsFillingViews();
        bindFamilyPaymentError();

        // Computed before the order stream starts. The first showPaymentOptions call consumes the
        // result.
        updateOptionsAvailability();

        readIntentExtras();

        setupTopBar();

        createProgressDialog();
        // Created before the order stream is built, so stream handlers find it in place. It only
        // appears on screen when showPaymentOptions puts it in the content container.
        createPaymentOptionsView();

        subscribeOrderUpdates();

        // With the ready flag, options are processed and payment may start here. Without it, the
        // same work waits for handleOrderState.
        if (readyToProcessState) {
            initOrderFlow();
        }

        if (PushHelper.getInstance().hasUnreadNews()) {
            NewsActivity.start(this, true, -1, -1, false);
        }

        // Progress and error views start hidden. showPaymentOptions, showPaymentErrorViews and the
        // payment outcomes switch them later.
        hidePaymentViews();

        loadPaymentOptions();

        // Builds the invoice view only after bindInvoiceViews, because it sets up the background
        // and container fields bound there.
        setupInvoiceView();
        setupTouchListeners();

        saveOrderId();
    }

    private void bindInvoiceViews()
    {
        userDataWaitFlap = findViewById(R.id.user_data_wait_flap);
        invoiceAmountBackground = findViewById(R.id.invoice_amnt_background);
        invoiceAmountContainer = findViewById(R.id.invoice_amnt_container);
        draggableContainer = findViewById(R.id.draggable_container);
    }

    private void bindFundsFillingViews()
    {
        fundsFillingShadow = findViewById(R.id.funds_filling_shadow);
        fundsFillingTransferProgress = findViewById(R.id.funds_filling_transfer_progress);
        fundsFillingTransferProgressMsg = findViewById(R.id.funds_filling_transfer_progress_msg);
        fundsFillingTransferProgressMsg.setText(R.string.order_finish_payment_in_progress);
    }

    private void bindFamilyPaymentError()
    {
        familyPaymentErrorBackground = findViewById(R.id.family_payment_error_background);
        familyPaymentErrorHeader = findViewById(R.id.family_payment_error_header);
        familyPaymentErrorMsg = findViewById(R.id.family_payment_error_msg);
        familyPaymentErrorHeader.setText(R.string.family_payment_error_title);
        familyPaymentErrorMsg.setText(R.string.family_payment_error_msg);
    }

    /**
     * Decides whether the first showPaymentOptions logs the options-shown event and arms the
     * delayed re-arm. A missing order, manager or options gives false. Cash payment in prepaid
     * mode gives true only when neither card confirmation nor a payment choice is pending, and
     * this check comes before the only-type checks. Otherwise bonus-only, cash-only, account-only,
     * pending confirmation or pending choice give false. For example, non-cash card options with
     * nothing pending reach the last line and give true.
     */
    private void updateOptionsAvailability()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            needsOptionsRefresh = false;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager == null) {
            needsOptionsRefresh = false;
            return;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) {
            needsOptionsRefresh = false;
            return;
        }

        if (paymentOptions.isCashPayment() && paymentManager.isPrepaidMode()) {
            needsOptionsRefresh = !paymentManager.needsCardConfirmation() && !paymentManager.needsPaymentChoice();
            return;
        }

        if (paymentOptions.isBonusOnly()) {
            needsOptionsRefresh = false;
            return;
        }

        if (paymentOptions.isCashOnly()) {
            needsOptionsRefresh = false;
            return;
        }

        if (paymentOptions.isAccountOnly()) {
            needsOptionsRefresh = false;
            return;
        }

        if (paymentManager.needsCardConfirmation()) {
            needsOptionsRefresh = false;
            return;
        }

        if (paymentManager.needsPaymentChoice()) {
            needsOptionsRefresh = false;
            return;
        }

        needsOptionsRefresh = true;
    }

    /**
     * Leaves readyToProcessState false when there is no intent or extras. A missing key reads as
     * false through Bundle.getBoolean.
     */
    private void readIntentExtras()
    {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                readyToProcessState = extras.getBoolean(EXTRA_READY_TO_PROCESS_STATE);
            }
        }
    }

    /**
     * The bar starts gone. onBonusHidden shows it with the bonus title; onBonusShown,
     * closePaymentOptions and onBackPressed hide it again. Its click only leaves the bonus
     * sub-view.
     */
    private void setupTopBar()
    {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setShouldShowTitle(true);
        topBarView.setupButtons(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ButtonBackgroundType.WHITE);
        topBarView.setBackBackgroundType(ButtonBackgroundType.WHITE);
        topBarView.prepareLayout();
        topBarView.setClickListener(this::onTopBarClick);
        topBarView.setVisibility(View.GONE);
    }

    /**
     * The overlay views start gone. A tap on the dimmed background closes the overlay, and the
     * container is marked interceptable again each time setInvoiceVisible finishes.
     */
    private void setupInvoiceView()
    {
        invoiceAmountView = new PayOptionsView(this);
        invoiceAmountView.setDisplayMode(PayOptionsView.DisplayMode.PAYMENT_SCREEN);
        invoiceAmountView.setupDoneListener();
        invoiceAmountView.setListener(new PayOptionsView.AmountListener()
        {
            @Override
            public void onAmountChanged(double value)
            {
            }

            // The amount's done button: the invoice is asked for and the overlay closes.
            @Override
            public void showAdditionalInfo()
            {
                requestInvoice(invoiceAmountView.getValue());
                hideInvoice();
            }
        });
        invoiceAmountBackground.setVisibility(View.GONE);
        invoiceAmountContainer.setVisibility(View.GONE);
        invoiceAmountBackground.setOnClickListener(this::onBackgroundClick);
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Touches on the container are split between its child and the draggable container. Touches on
     * the background go to the draggable container only. Touches on the draggable container drive
     * InvoiceAnimator.
     */
    private void setupTouchListeners()
    {
        invoiceAmountContainer.setOnTouchListener(this::onInvoiceTouch);
        invoiceAmountBackground.setOnTouchListener(this::onContainerTouch);
        draggableContainer.setOnTouchListener(this::onDraggableTouch);
    }

    private void onBackgroundClick(View v)
    {
        hideInvoice();
    }

    // The press goes to the invoice content; once the finger moves, the gesture is handed to the draggable container.
    private boolean onInvoiceTouch(View v, MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // MotionEvent.obtain makes an independent copy, because the framework may reuse the
            // original event object after this callback returns.
            pendingTouchEvent = MotionEvent.obtain(event);
            dispatchToChild(event);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pendingTouchEvent != null) {
                dispatchToContainer(pendingTouchEvent);
                pendingTouchEvent = null;
            }
            dispatchToContainer(event);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dispatchToChild(event);
            dispatchToContainer(event);
            pendingTouchEvent = null;
        }
        return true;
    }

    /**
     * Lets a drag that starts on the dimmed background move the overlay, the same as one starting
     * on the draggable container.
     */
    private boolean onContainerTouch(View v, MotionEvent event)
    {
        dispatchToContainer(event);
        return true;
    }

    /**
     * Every event builds hide-direction params (show false) carrying the event, and passes them to
     * startDrag with this activity as listener.
     */
    private boolean onDraggableTouch(View v, MotionEvent event)
    {
        InvoiceAnimator.Params params = buildInvoiceAnimation(event, false);
        invoiceAnimator.startDrag(params, this);
        return true;
    }

    /**
     * Sends the event only to the container's first child. A null event or an empty container is
     * ignored.
     */
    private void dispatchToChild(MotionEvent event)
    {
        if (event == null) {
            return;
        }
        if (invoiceAmountContainer.getChildCount() <= 0) {
            return;
        }
        View requestView = invoiceAmountContainer.getChildAt(0);
        if (requestView != null) {
            requestView.dispatchTouchEvent(event);
        }
    }

    private void dispatchToContainer(MotionEvent event)
    {
        if (event == null) {
            return;
        }
        draggableContainer.dispatchTouchEvent(event);
    }

    /**
     * Builds the main order stream at most once at a time. When cardsSubscription is non-null and
     * k() is false, nothing is built, so a caller that wants a fresh stream must call
     * disposeCardSubscription first, as onOrderCancelled and onCancelOrderError do. For each
     * order, the steps are fetchPaymentOptions, handleOrderState, handleOrderChange, the
     * isPaymentRequired gate and fetchPaymentState. The result goes to handlePaymentState, and
     * errors go to onPaymentError. Schedulers.io() and AndroidSchedulers.mainThread() are passed
     * between steps, so the handlers that touch views sit after a main-thread switch.
     */
    private void subscribeOrderUpdates()
    {
        if (cardsSubscription != null && !cardsSubscription.k()) {
            return;
        }

        cardsSubscription = OrderManager.getInstance()
                .observeCurrentOrder()
                .q0(Schedulers.io())
                .E(this::fetchPaymentOptions)
                .X(AndroidSchedulers.mainThread())
                .V(this::handleOrderState)
                .V(this::handleOrderChange)
                .C(this::isPaymentRequired)
                .X(Schedulers.io())
                .L(FinishOrderActivity::fetchPaymentState)
                .X(AndroidSchedulers.mainThread())
                .v(this::onPaymentError)
                .m0(this::handlePaymentState, this::onPaymentError);

        // Added to disposables as well as held in the field, so disposeSubscriptions reaches it
        // too.
        disposables.a(cardsSubscription);
    }

    /**
     * Despite its name, it sends the order through buildPaymentTransaction, which may place a hold
     * on the card before the order moves on. The order itself is what continues down the stream.
     */
    private fd.a_2<Order> fetchPaymentOptions(Order source) throws Exception
    {
        return buildPaymentTransaction(source)
                .E();
    }

    /**
     * Result codes other than RESULT_OK are ignored for requests 525 and 421. Request 42 also
     * handles RESULT_CANCELED, by closing the progress dialog and re-enabling the pay button; a
     * tip not paid (47) shows the tips error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 525 && resultCode == RESULT_OK) {
            // Re-checks the payment once with the stored paymentRequestId, and the result goes
            // through handlePaymentState like any other state.
            requestPaymentStatus();
        } else if (requestCode == 421 && resultCode == RESULT_OK) {
            // In award mode, the card list used for tips is reloaded through requestCardGate.
            // Otherwise the payment options view refreshes its own list.
            if (completionView != null && completionView.isAwardMode()) {
                requestCardGate();
            } else if (paymentOptionsView != null) {
                paymentOptionsView.refreshPaymentOptions();
            }
        } else if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                PaymentData paymentData = PaymentData.getFromIntent(data);
                String token = getGpayToken(paymentData);

                // Подготавливаем данные для следующих операций
                PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
                PaymentOptions.GpayCardInfo cardInfo = getGpayCardInfo(paymentData);
                // The card info is stored before the token check, so a result without a usable
                // token still replaces the stored card info.
                paymentOptions.setGpayCardInfo(cardInfo);

                // A usable token starts startGpayPayment. Without one, the pay button is
                // re-enabled so the user can try again.
                if (paymentData != null && !TextUtils.isEmpty(token)) {
                    paymentOptions.setGpayToken(token);
                    startGpayPayment();
                } else if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }

            } else if (resultCode == RESULT_CANCELED) {
                dismissProgressDialog();
                if (paymentOptionsView != null) {
                    paymentOptionsView.setPayButtonState(true);
                }
            }
        } else if (requestCode == 47 && resultCode == RESULT_OK) {
            // 47 is the request code that onGooglePayTips hands to AutoResolveHelper, so this
            // result belongs to a tip. Only a result with a token goes on to
            // onPaymentFailedWithData.
            PaymentData paymentData = PaymentData.getFromIntent(data);
            String token = getGpayToken(paymentData);

            if (paymentData != null && !TextUtils.isEmpty(token)) {
                onPaymentFailedWithData(token, paymentData);
            }
        } else if (requestCode == 47) {
            showTipsErrorDialog();
        }
    }

    /**
     * Back presses go through these checks in order. A running overlay animation swallows the
     * press. A visible invoice is closed. The bonus sub-view returns to the options and hides the
     * top bar. Award mode returns to finish mode. Only when none apply does the screen close.
     */
    @Override
    public void onBackPressed()
    {
        if (inputLocked) {
            return;
        }
        if (invoiceVisible) {
            hideInvoice();
            return;
        }

        if (paymentOptionsView != null && paymentOptionsView.isBonusOptionsShown()) {
            paymentOptionsView.showPaymentOptions();
            if (topBarView != null) {
                topBarView.setVisibility(View.GONE);
            }
        } else if (completionView != null && completionView.isAwardMode()) {
            completionView.showFinishMode();
        } else {
            pendingBack = null;
            super.onBackPressed();
        }
    }

    private void createProgressDialog()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    private void createPaymentOptionsView()
    {
        if (paymentOptionsView == null) {
            paymentOptionsView = new FinishOrderPaymentOptionsView(this);
            paymentOptionsView.setListener(this);
        }
    }

    /**
     * Gate in the order stream: payment state is fetched only when auto-pay is set and card
     * confirmation is needed, or when a card is selected and a payment has started since the last
     * onResume. Because && binds before ||, auto-pay with confirmation passes even with
     * paymentStarted false, while a selected card without a started payment does not.
     */
    private boolean isPaymentRequired(Order order)
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        boolean needsPaOption = paymentManager.needsCardConfirmation();
        boolean needsAutoPayOption = paymentOptions.isAutoPay();
        boolean needsCardOption = paymentOptions.isCardSelected();

        return needsAutoPayOption && needsPaOption || needsCardOption && paymentStarted;
    }

    /**
     * Static step of the order stream. The order only selects whose payment state is read from
     * PaymentManager.
     */
    private static v_2<PaymentState> fetchPaymentState(Order order) throws Exception
    {
        return PaymentManager.getInstance().getPaymentState(order, true);
    }

    /**
     * The incoming state is not used; the result is a fresh check of the order's payment state.
     * fetchOrderPayment has the same body.
     */
    private static fd.a_2<PaymentState> fetchOrderPaymentStatus(PaymentManager paymentManager, Order order, PaymentState state) throws Exception
    {
        return paymentManager.checkPaymentState(order, true);
    }

    /**
     * Passes e() to the Google Pay chain and clears the field only when k() is false; otherwise
     * the field stays as it is.
     */
    private void disposeGpaySubscription()
    {
        if (gpaySubscription != null && !gpaySubscription.k()) {
            gpaySubscription.e();
            gpaySubscription = null;
        }
    }

    /**
     * When the current order exists and is not in a finished state, the payment is treated as
     * successful at once. Otherwise the order stream is dropped before calcPaymentSplit(false,
     * true) runs. Both of its outcomes, onOrderCancelled and onCancelOrderError, rebuild that
     * stream, so it is not left half-built.
     */
    private void refreshOrderStatus()
    {
        if (!isOrderClosed()) {
            onPaymentSuccess();
            return;
        }
        disposeCardSubscription();

        b_2 s = PaymentManager.getInstance()
                .calcPaymentSplit(false, true)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::onOrderCancelled, this::onCancelOrderError);

        disposables.a(s);
    }

    /**
     * Polls the tip transaction with the given id, and handleTipsTransaction reacts to each
     * update. An empty id starts nothing. The chain is stored in paymentSubscription so a final
     * status can end it.
     */
    private void pollPaymentStatus(String paymentId)
    {
        if (TextUtils.isEmpty(paymentId)) {
            return;
        }
        paymentSubscription = PaymentManager.getInstance()
                .fetchTipsTransactions(paymentId)
                .q0(Schedulers.io())
                .X(AndroidSchedulers.mainThread())
                .m0(this::handleTipsTransaction, this::onTransactionError);

        disposables.a(paymentSubscription);
    }

    /**
     * Calls f() on the shared holder. This reaches every chain added with a(), including those
     * also held in fields, but not orderStateSubscription or userProfileDisposable.
     */
    private void disposeSubscriptions()
    {
        disposables.f();
    }

    /**
     * Same pattern as the other dispose helpers: e() and null only when k() is false, so a repeat
     * call does nothing.
     */
    private void disposePaymentState()
    {
        if (paymentStateSubscription != null && !paymentStateSubscription.k()) {
            paymentStateSubscription.e();
            paymentStateSubscription = null;
        }
    }

    private void disposeCardSubscription()
    {
        if (cardsSubscription != null && !cardsSubscription.k()) {
            cardsSubscription.e();
            cardsSubscription = null;
        }
    }

    private void disposePaymentTransaction()
    {
        if (paymentTransactionDisposable != null && !paymentTransactionDisposable.k()) {
            paymentTransactionDisposable.e();
            paymentTransactionDisposable = null;
        }
    }

    /**
     * Central reaction to a payment state from the order stream, from the card and Google Pay
     * chains, from requestPaymentStatus, from verifyCardCode and from restorePaymentFlow. A null
     * state shows the options with the failure dialog and drops the payment chains. Otherwise the
     * first matching branch wins: card auth once per attempt, success outside hold mode, failure,
     * or in-progress. The fee is read afterwards for every non-null state.
     */
    private void handlePaymentState(PaymentState state)
    {
        if (state == null) {
            showPaymentOptionsAfterFailure();
            disposePaymentTransaction();
            disposeGpaySubscription();
 
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (state.isAuthRequired() && !cardAuthShown) {
            cardAuthShown = true;
            handleCardAuth(state);
        } else if (state.isSuccess() && !paymentOptions.isHoldPayment()) {
            paymentOptions.setGpayTransaction(null);
            proceedPayment();
            disposePaymentTransaction();
            disposeGpaySubscription();
            disposePaymentState();
            awaitingPayment = false;
            // The stored card is cleared on success and on failure, and saved while the payment is
            // in progress.
            paymentManager.clearCard(order);
        } else if (state.isFailed()) {
            showPaymentOptionsAfterFailure();
            disposePaymentTransaction();
            disposeGpaySubscription();
            disposePaymentState();
            awaitingPayment = false;
            paymentManager.clearCard(order);
            dismissProgressDialog();
            if (!paymentErrorShown) {
                paymentErrorShown = true;
                showPaymentError();
            }
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(true);
            }
            // Called after the error UI, so the Google Pay transaction and the order's payment
            // record are cleared before the next attempt.
            resetPaymentOptions();
        } else if (state.isInProgress()) {
            paymentManager.saveCard(order);
        }

        // Any non-null state may carry a fee. Text that does not parse as a double leaves the
        // current commission unchanged.
        String fee = state.getFee();
        if (!TextUtils.isEmpty(fee)) {
            try {
                paymentOptions.setCardCommission(Double.parseDouble(fee));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * The options view goes in place first, then showPaymentFailureDialog decides from the hold
     * flags whether a dialog appears.
     */
    private void showPaymentOptionsAfterFailure()
    {
        showPaymentOptions();
        showPaymentFailureDialog();
    }

    /**
     * Listener callback from the options view that starts payment for the chosen kind, checked in
     * this order. Bonus-, cash-, account- or corporate-only options go straight to proceedPayment,
     * so one of those wins even with a card selected. A selected card clears cardAuthShown and
     * calls startCardPayment. Google Pay disables the pay button before requestGooglePay; request
     * 42's result in onActivityResult is where that button is re-enabled.
     */
    @Override
    public void onPaymentFailed()
    {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        
        if (paymentOptions.isBonusOnly() || paymentOptions.isCashOnly() || paymentOptions.isAccountOnly() || paymentOptions.isCorporateOnly()) {
            showProgressDialog();
            proceedPayment();
        } else if (paymentOptions.isCardSelected()) {
            cardAuthShown = false;
            startCardPayment();
        } else if (paymentOptions.isGpayPayment()) {
            if (paymentOptionsView != null) {
                paymentOptionsView.setPayButtonState(false);
            }
            requestGooglePay();
        }
    }

    @Override
    protected void onNetworkRestored()
    {
        // Guard against a stale callback: nothing happens unless the device is online now.
        if (!isOnline()) {
            return;
        }
        // subscribeOrderUpdates builds nothing while the current stream passes its guard, so this
        // call only restores a stream that was dropped.
        subscribeOrderUpdates();
        restorePaymentFlow();
        resumeMapUpdates();
    }

    /**
     * Ends the payment chains but keeps awaitingPayment, so restorePaymentFlow can reattach on the
     * next onNetworkRestored.
     */
    @Override
    protected void onNetworkLost()
    {
        if (isOnline()) {
            return;
        }
        pauseMapUpdates();
        disposePaymentTransaction();
        disposeGpaySubscription();
        disposePaymentState();
    }

    /**
     * Runs only for a current order that is not started. When the options view is missing, it is
     * created and shown first, and onContentReady then runs on the existing or new view.
     */
    @Override
    protected void onResumeOptions()
    {
        if (OrderManager.getInstance().hasCurrentOrder() && !OrderManager.getInstance().isStarted()) {
            if (paymentOptionsView == null) {
                createPaymentOptionsView();
                showPaymentOptions();
            }

            paymentOptionsView.onContentReady();
        }
    }

    /**
     * Observes the payment state only for a current order that already has one, through
     * handlePaymentProcessing. Called once from the first handleOrderState pass.
     */
    private void updatePaymentFlow()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }
        
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.hasPaymentState(order)) {
            return;
        }
        
        paymentStateSubscription = paymentManager.observePaymentState(order, true)
                .q0(Schedulers.io())
                .X(AndroidSchedulers.mainThread())
                .m0(this::handlePaymentProcessing, this::onPaymentError);

        disposables.a(paymentStateSubscription);
    }

    /**
     * Reattaches to the payment state after a network return, but only while a payment is awaited.
     * The state goes straight to handlePaymentState rather than through handlePaymentProcessing.
     */
    private void restorePaymentFlow()
    {
        if (!awaitingPayment) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (order != null) {
            paymentStateSubscription = paymentManager.observePaymentState(order, true)
                    .q0(Schedulers.io())
                    .X(AndroidSchedulers.mainThread())
                    .m0(this::handlePaymentState, this::onPaymentError);
            
            disposables.a(paymentStateSubscription);
        }
    }

    /**
     * An active status (in progress, auth required, success or failed) shows the progress dialog
     * and passes the state on. Any other non-null status closes the dialog and stops observing. A
     * null state or status is ignored, and observing goes on.
     */
    private void handlePaymentProcessing(PaymentState state) throws Exception
    {
        if (state == null || state.getStatus() == null) {
            return;
        }

        boolean isActive = state.isInProgress() || state.isAuthRequired() || state.isSuccess() || state.isFailed();
        if (isActive) {
            showProgressDialog();
            handlePaymentState(state);
        } else {
            dismissProgressDialog();
            disposePaymentState();
        }
    }

    /**
     * Only with a current order. The session's last item is cleared before the order history
     * loads, and onOrdersHistoryLoaded picks the matching record.
     */
    @Override
    public void onAwardInfoClick()
    {
        if (OrderManager.getInstance().getCurrentOrder() == null) {
            return;
        }
        AppSession.getInstance().setLastItem(null);
        b_2 disposable = AppSession.getInstance()
                .loadOrders()
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::onOrdersHistoryLoaded, this::onHistoryError);

        disposables.a(disposable);
    }

    /**
     * Takes the first history item whose order id matches the current order, hands it to the
     * completion view and the session, then opens the history screen. An empty list, a missing
     * order or no match opens nothing.
     */
    private void onOrdersHistoryLoaded(List<OrdersHistoryItem> history)
    {
        if (history == null || history.isEmpty()) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        long orderId = order.getOrderId();
        OrdersHistoryItem record = null;
        
        for (OrdersHistoryItem item : history) {
            if (item == null || item.getOrderId() != orderId) {
                continue;
            }
            completionView.setCurrentHistoryItem(item);
            record = item;
            break;
        }
        
        if (record != null) {
            AppSession.getInstance().setCurrentItem(record);
            OrdersHistoryActivity.start(this, true, null);
        }
    }

    private void onHistoryError(Throwable throwable)
    {
        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * paymentStarted is cleared on each resume, so isPaymentRequired ignores a selected card until
     * a payment starts again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        paymentStarted = false;

        startNetworkMonitoring();
        onResumeLayout();
        trackScreenView();
    }

    @Override
    protected void onPause()
    {
        // Network monitoring stops before super.onPause, mirroring the start in onResume.
        stopNetworkMonitoring();
        
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // orderStateSubscription and userProfileDisposable are not added to disposables, so they
        // are passed e() on their own below.
        disposeSubscriptions();
        cancelDelayedRunnable();
        
        if (orderStateSubscription != null) {
            orderStateSubscription.e();
            orderStateSubscription = null;
        }

        if (userProfileDisposable != null) {
            userProfileDisposable.e();
            userProfileDisposable = null;
        }
        
        super.onDestroy();
    }

    /**
     * Final close of the order, then MainActivity. trackTipsApplied, saveOrderTips,
     * saveOrderIdentifiers and updateOrderReference all read the current order, so they must run
     * before removeCurrentOrder; moving them later would make each of them skip. It is the
     * listener of the operator-cancel dialog, and onUserProfileLoaded also calls it.
     */
    @Override
    public void onFinished()
    {
        PaymentManager.getInstance().clearPaymentData();
        PaymentManager.getInstance().clearPaymentCache();

        Analytics.getInstance().logOrderClosed();

        hideUserDataWait();

        saveOrderIdentifiers();
        disposeSubscriptions();
        updateOrderReference();

        trackTipsApplied();
        saveOrderTips();
        OrderManager.getInstance().removeCurrentOrder();

        ApplicationProvider.getInstance().resetOrderState();
        PaymentManager.getInstance().setNeedsReload(true);

        // The crew selection is reset only when a crew type is selected. returnToMainScreen and
        // other exit paths use the same three steps.
        if (CrewTypeManager.getInstance().hasSelectedCrewType()) {
            CrewTypeManager.getInstance().setSelectionPending(false);
            CrewTypeManager.getInstance().resetState();
        }

        MainActivity.start2(this);
        finish();
    }

    /**
     * Saves the current order id, or 0 when there is no order, and clears that order's stored
     * card. Called after success, after errors and when the hold dialog appears.
     */
    private void updateOrderAfterPayment()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();

        long orderId = 0;
        if (order != null) {
            orderId = order.getOrderId();
        }

        PaymentManager.getInstance().saveOrderId(orderId);
        PaymentManager.getInstance().clearCard(order);
    }

    /**
     * One status request for paymentRequestId. It is used after the web auth result (request 525)
     * and when startCardPayment finds a payment already stored for the order.
     */
    private void requestPaymentStatus()
    {
        b_2 disposable = PaymentManager.getInstance().fetchPaymentOnce(paymentRequestId)
                .a0(Schedulers.io())
                .S(AndroidSchedulers.mainThread())
                .X(this::handlePaymentState, this::onPaymentError);

        disposables.a(disposable);
    }

    /**
     * Offline errors are ignored completely: no UI change and awaitingPayment stays true, so
     * restorePaymentFlow can resume after onNetworkRestored. Online, the chains are dropped, the
     * error is reported, the message shows once per attempt, the pay button is re-enabled and the
     * awaited payment is cleared.
     */
    private void onPaymentError(Throwable error)
    {
        if (!isOnline()) {
            return;
        }
        
        disposePaymentTransaction();
        disposeGpaySubscription();
        dismissProgressDialog();
        
        ErrorReporter.getInstance().report(error);

        if (!paymentErrorShown) {
            paymentErrorShown = true;
            showPaymentError();
        }
        
        updateOrderAfterPayment();
        paymentInProgress = false;
        
        if (paymentOptionsView != null) {
            paymentOptionsView.setPayButtonState(true);
        }
        
        awaitingPayment = false;
    }

    /**
     * Google Pay errors also clear the stored Google Pay transaction and the order payment before
     * the shared error handling. Offline, nothing happens here either.
     */
    private void onGpayPaymentError(Throwable error) throws Exception
    {
        if (isOnline()) {
            resetPaymentOptions();
            onPaymentError(error);
        }
    }

    /**
     * A null error, a null message, the message "104" or an order-state error ends in the
     * completion view. Any other error shows a message and leaves the screen as it is. Both paths
     * close the progress dialog and report the error.
     */
    private void onPaymentCheckError(Throwable error)
    {
        if (error == null || error.getMessage() == null || error.getMessage().equals("104") || PaymentManager.getInstance().isOrderStateError(error)) {
            showCompletionView(null);
        } else {
            showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
        
        dismissProgressDialog();
        ErrorReporter.getInstance().report(error);
    }

    /**
     * Tries the store app's intent first, then the web page for the same package name. If neither
     * resolves, only a message is shown.
     */
    public void openAppStore()
    {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
        
        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent);
        } else {
            showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        }
    }
    

    /**
     * Pays a tip with Google Pay, using the token from request 47. A missing token, missing
     * payment data or an award amount of 0 or less shows a message and starts nothing. Otherwise
     * the award controls are locked, and handleCashlessTransaction or onTransactionError unlock
     * them.
     */
    public void onPaymentFailedWithData(String token, PaymentData gpay)
    {
        if (TextUtils.isEmpty(token)) {
            showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (gpay == null) {
            showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        double amount = 0;
        if (completionView != null) {
            amount = completionView.getAwardAmount();
        }

        if (amount <= 0) {
            showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }
        PaymentOptions.GpayCardInfo info = getGpayCardInfo(gpay);

        disposables
                .a(PaymentManager.getInstance()
                        .payWithGpay(info, token, amount)
                        .D(Schedulers.io())
                        .u(AndroidSchedulers.mainThread())
                        .B(this::handleCashlessTransaction, this::onTransactionError))
        ;
    }

    /**
     * Error path of requestCardGate. It drops that chain, gives the award list back its clicks and
     * hides progress, then reports the error and shows a message.
     */
    private void onCardsListenError(Throwable error)
    {
        if (optionsDisposable != null) {
            optionsDisposable.e();
            optionsDisposable = null;
        }

        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setProgressVisible(false);
            completionView.updateAwardPayments();
        }

        ErrorReporter.getInstance().report(error);

        showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
    }

    /**
     * The progress views appear only while the current order exists and is not in a finished
     * state. The options view replaces whatever the content container held. The analytics and
     * delayed re-arm run only when needsOptionsRefresh is set.
     */
    private void showPaymentOptions()
    {
        if (!isOrderClosed()) {
            showPaymentProgressViews();
        }
        
        setChildViewById(R.id.finish_order_content_container, paymentOptionsView);
        
        if (needsOptionsRefresh) {
            needsOptionsRefresh = false;
            Analytics.getInstance().logPaymentOptionsShown();
            trackPaymentOptionsConfirm();
            // Re-arms needsOptionsRefresh 750 ms later through onDelayElapsed, so a later
            // showPaymentOptions logs again.
            startDelayedPayment();
        }
    }

    private void trackPaymentOptionsConfirm()
    {
        Analytics.getInstance().logEvent("on_payment_options_confirm_open", new Bundle());
    }

    /**
     * When the current order exists and is not in a finished state, MainActivity starts, the order
     * is cleaned up and finish() is called. The method then goes on, and the completion view below
     * is still built in both cases. The given options, or null, seed the new view. The rest clears
     * the payment and order state, logs analytics, unlocks a locked payment and starts the profile
     * stream.
     */
    private void showCompletionView(PaymentOptions paymentOptions)
    {
        if (!isOrderClosed()) {
            if (CrewTypeManager.getInstance().hasSelectedCrewType()) {
                CrewTypeManager.getInstance().setSelectionPending(false);
                CrewTypeManager.getInstance().resetState();
            }

            MainActivity.start2(this);
            cleanupOrder();
            finish();
        }

        completionView = new FinishOrderCompletionView(this);
        completionView.setLastLoadedPaymentOptions(paymentOptions);
        completionView.setListener(this);
        completionView.onContentReady();
        setChildViewById(R.id.finish_order_content_container, completionView);

        dismissProgressDialog();

        // The card list loads 500 ms later, and onCardsUpdated may then offer sharing or a rating.
        new Handler().postDelayed(this::loadCardList, 500);

        resetPaymentOptions();

        updateOrderReference();
        clearOrderState();

        trackOrderFinish();
        trackBonusConfirmed();

        disposePaymentState();
        trackPayByQr();
        disposeCardSubscription();

        if (PaymentManager.getInstance().isPaymentLocked()) {
            PaymentManager.getInstance().unlockPayment();
        }
        Analytics.getInstance().logCompletionShown();
        loadUserProfile();
    }

    /**
     * Logs the cost with one referral code, chosen in this order: a valid ReferralInfo code, else
     * the stored referral code string, else the literal "null". The source that was used is
     * cleared so it is logged only once. Nothing is logged without payment options.
     */
    private void trackOrderFinish()
    {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            Bundle orderFinishParams = new Bundle();
            orderFinishParams.putDouble("cost", paymentOptions.getTotalSum());

            ReferralInfo referralInfo = AppSettings.getInstance().getReferralInfo();
            if (referralInfo != null && referralInfo.isValid()) {
                orderFinishParams.putString("referral_code", referralInfo.getCode());
                AppSettings.getInstance().clearReferralInfo();
            } else {
                if (!TextUtils.isEmpty(AppSettings.getInstance().getReferralCode())) {
                    orderFinishParams.putString("referral_code", AppSettings.getInstance().getReferralCode());
                    AppSettings.getInstance().clearReferralCode();
                } else {
                    orderFinishParams.putString("referral_code", "null");
                }
            }

            orderFinishParams.putString("first_launch", AppSettings.getInstance().isFirstLaunch() ? "true" : "false");
            Analytics.getInstance().logEvent("on_order_finish", orderFinishParams);
            Analytics.getInstance().logOrderFinished();
        }
    }

    /**
     * Logs only when some bonus is used; the event carries no parameters.
     */
    private void trackBonusConfirmed()
    {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getBonusToUse() > 0) {
            Bundle bonusParams = new Bundle();
            Analytics.getInstance().logEvent("on_bonus_confirmed", bonusParams);
        }
    }

    private void trackPayByQr()
    {
        if (PaymentManager.getInstance().getPaymentOptions().isQrSelected()) {
            Bundle payQrParams = new Bundle();
            Analytics.getInstance().logEvent("on_pay_by_qr", payQrParams);
        }
    }

    /**
     * Logs tips only if the order's extra service matching the crew type's tips requirement has a
     * value above 0. Without such a value, it checks whether OrderManager.getTipsAmount() is above
     * 0. Only the first matching extra service counts. The logged sum is the completion view's
     * award amount, or 0 without that view.
     */
    private void trackTipsApplied()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        CrewType crewType = getCrewType();
        if (crewType == null) {
            return;
        }

        Requirement tipsRequirement = RequirementsManager.getInstance().getTipsRequirement(crewType);
        if (tipsRequirement == null) {
            return;
        }

        boolean tipsApplied = false;
        List<RequirementValue> requirementValues = order.getExtraServices();
        if (requirementValues != null && !requirementValues.isEmpty()) {
            for (RequirementValue ep : requirementValues) {
                if (ep == null || ep.getId() != tipsRequirement.getRequirementId()) {
                    continue;
                }
                if (ep.getValue() != null && ep.getValue() > 0) {
                    tipsApplied = true;
                }
                break;
            }
        }

        if (!tipsApplied) {
            tipsApplied = OrderManager.getInstance().getTipsAmount() > 0;
        }

        if (!tipsApplied) {
            return;
        }
        
        double sum = completionView != null ? completionView.getAwardAmount() : 0;
        Bundle tipsParams = new Bundle();
        tipsParams.putDouble("sum", sum);

        Analytics.getInstance().logEvent("on_tips_applied", tipsParams);
    }

    /**
     * Recalculates the fare for the new split. Success runs fallbackStub, which closes the
     * progress dialog and shows the options again; errors go to onDistributionError.
     */
    @Override
    public void onPaymentAmountsChanged(double bonus, double cashless, double cash, double citypay)
    {
        showProgressDialog();
        calculatePrice(bonus, cashless, cash, citypay, this::fallbackStub);
    }

    /**
     * Pays a tip from a saved card. An empty source id or an amount of 0 or less shows a message
     * and starts nothing. Otherwise the award controls stay locked until handleTipsStatus or
     * onTransactionError.
     */
    @Override
    public void onCardTips(double awardAmount, String sourceId)
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (TextUtils.isEmpty(sourceId)) {
            showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (awardAmount <= 0) {
            showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
            return;
        }

        if (completionView != null) {
            completionView.setActionButtonEnabled(false);
            completionView.setActionButtonInProgress(true);
            completionView.setProgressVisible(true);
        }

        disposables
                .a(paymentManager
                        .payTips(sourceId, awardAmount)
                        .D(Schedulers.io())
                        .u(AndroidSchedulers.mainThread())
                        .B(this::handleTipsStatus, this::onTransactionError))
        ;
    }

    /**
     * Top bar click; closePaymentOptions acts only while the bonus sub-view is shown.
     */
    private void onTopBarClick(View view)
    {
        closePaymentOptions();
    }

    /**
     * Handler for each polled tip update. Success and failure or cancel end the polling chain with
     * e(), and the completion view moves to award-complete or finish mode. Any other status is
     * ignored, so polling goes on.
     */
    private void handleTipsTransaction(TipsTransaction transaction)
    {
        if (transaction == null) {
            return;
        }
        
        TipsTransaction.Status status = transaction.getStatus();
        
        if (status == BaseTransaction.Status.SUCCESS) {
            if (paymentSubscription != null) {
                paymentSubscription.e();
                paymentSubscription = null;
            }
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showAwardComplete();
                completionView.setAwardLinkClickable(false);
            }
            // The amount is stored only after a successful tip, so trackTipsApplied and later
            // screens see it.
            saveAwardAmount();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            if (paymentSubscription != null) {
                paymentSubscription.e();
                paymentSubscription = null;
            }
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showFinishMode();
                completionView.setAwardLinkClickable(true);
            }
            
            showTipsErrorDialog();
        }
    }

    /**
     * Hands the URL list to the completion view. It is reached through the callback from
     * createHistoryCallback.
     */
    private void updateOrderList(List<String> urls)
    {
        completionView.updatePhotos(urls);
    }

    /**
     * Subscribes to the profile at most once per activity, because the field is never cleared
     * except in onDestroy. The order date is filled in first. A true emission closes the order
     * through onFinished.
     */
    private void loadUserProfile()
    {
        if (userProfileDisposable != null) {
            return;
        }

        ensureOrderDate();
        
        userProfileDisposable = OrderManager.getInstance()
                .observeProfile()
                .q0(Schedulers.io())
                .X(AndroidSchedulers.mainThread())
                .m0(this::onUserProfileLoaded, ErrorReporter.getInstance()::report);
    }

    /**
     * Loads client info for the completion view. Its result only decides whether sharing or the
     * rate dialog appears, and errors are only reported.
     */
    private void loadCardList()
    {
        disposables
                .a(ClientInfoProvider.getInstance()
                        .loadClientInfo()
                        .D(Schedulers.io())
                        .u(AndroidSchedulers.mainThread())
                        .B(this::onCardsUpdated, FinishOrderActivity::logError))
        ;
    }

    /**
     * Stores the completion view's award amount as the order's tips amount. Nothing is stored
     * without an order or when the amount is 0 or less.
     */
    private void saveAwardAmount()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();

        double awardAmount = 0;
        if (completionView != null) {
            awardAmount = completionView.getAwardAmount();
        }

        if (order != null && awardAmount > 0) {
            OrderManager.getInstance().setTipsAmount(order.getOrderId(), awardAmount);
        }
    }

    /**
     * Clears the order's tips in PaymentManager and OrderManager. It runs both from onFinished and
     * from cleanupOrder.
     */
    private void saveOrderTips()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().resetOrderTips(order.getOrderId());
            OrderManager.getInstance().clearTips(order.getOrderId());
        }
    }

    /**
     * Despite its name, it stores a card id for the order: startCardPayment passes the selected
     * card id and handleOrderChange the group card id. Nothing is stored for an empty value or a
     * missing order.
     */
    private void updateOrderNote(String orderNote)
    {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            if (!TextUtils.isEmpty(orderNote)) {
                PaymentManager.getInstance().saveOrderCard(order.getOrderId(), orderNote);
            }
        }
    }

    /**
     * Remembers the current order id at creation; no order, no call.
     */
    private void saveOrderId()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            OrderManager.getInstance().saveOrderId(order.getOrderId());
        }
    }

    /**
     * Clears the card and payment records kept for the order by id, before onFinished removes the
     * order.
     */
    private void saveOrderIdentifiers()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().resetOrderCard(order.getOrderId());
            PaymentManager.getInstance().resetOrderPayment(order.getOrderId());
        }
    }

    /**
     * Marks the order id as paid and hidden, both keyed by its decimal string; for example, order
     * 1234 is stored as "1234". Nothing happens without an order or for an id of 0 or less.
     */
    private void updateOrderReference()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }
        long orderId = order.getOrderId();
        if (orderId <= 0) {
            return;
        }

        PaymentManager.getInstance().savePaidOrder(String.valueOf(orderId));
        OrderManager.getInstance().addHiddenOrderId(String.valueOf(orderId));
    }

    /**
     * Records the cashless flag for the current order id. Card payment sets false; Google Pay and
     * a card-paid order set true.
     */
    private void setOrderCashless(boolean cashless)
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            PaymentManager.getInstance().setOrderCashless(order.getOrderId(), cashless);
        }
    }

    /**
     * Looks up the card id stored for the order under the key from VtmGroupProvider. It returns
     * null without an order or when the key is null or empty.
     */
    private String getOrderNote()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        String groupId = VtmGroupProvider.getInstance().getVtmKey();
        if (order != null && groupId != null && !groupId.isEmpty()) {
            return PaymentManager.getInstance().getGroupCardId(String.valueOf(order.getOrderId()), groupId);
        }
        return null;
    }

    /**
     * CASH sets cash as the default, hides the QR message and returns right after
     * refreshOrderStatus, so the default stays true. CASHLESS, QR, GP and CARD each do their own
     * step and then reach refreshOrderStatus and setCashDefault(false). Arrow cases do not fall
     * through. GP and CARD refresh the options statistics after 500 ms. Any other type does
     * nothing.
     */
    @Override
    public void onPaymentOptionChosen(PaymentOptionsListView.PaymentType type)
    {
        if (type == null) {
            return;
        }
        switch (type) {
            case CASH -> {
                PaymentManager.getInstance().setCashDefault(true);
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMessageVisible(false);
                }
                refreshOrderStatus();
                return;
            }
            case CASHLESS -> {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMessageVisible(false);
                }
            }
            case QR -> {
                if (paymentOptionsView != null) {
                    paymentOptionsView.setQrMessageVisible(true);
                }
            }
            case GP, CARD -> new Handler().postDelayed(this::hideOptionsLoading, 500);
            default -> {
                return;
            }
        }

        refreshOrderStatus();
        PaymentManager.getInstance().setCashDefault(false);
    }

    private void showUserDataWait()
    {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.VISIBLE);
        }
    }

    private void hideUserDataWait()
    {
        if (userDataWaitFlap != null) {
            userDataWaitFlap.setVisibility(View.GONE);
        }
    }

    /**
     * Success of loadPaymentOptions: the options view reloads its user data and the wait cover
     * goes.
     */
    private void onCardsLoaded(List cards) throws Exception
    {
        if (paymentOptionsView != null) {
            paymentOptionsView.refreshUserData();
        }
        hideUserDataWait();
    }

    /**
     * On error, the options view is still marked as loaded, so it does not wait for data that will
     * not come. The cover is hidden and the error reported.
     */
    private void onCardsLoadError(Throwable throwable) throws Exception
    {
        if (paymentOptionsView != null) {
            paymentOptionsView.markUserDataLoaded();
        }
        hideUserDataWait();
        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * Shows the wait cover and clears the options view's list before the client info request. Both
     * outcomes hide the cover.
     */
    public void loadPaymentOptions()
    {
        showUserDataWait();
        if (paymentOptionsView != null) {
            paymentOptionsView.resetPaymentOptions();
        }
        b_2 disposable = ClientInfoProvider.getInstance()
                .loadClientInfo()
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::onCardsLoaded, this::onCardsLoadError);
        
        disposables.a(disposable);
    }

    /**
     * The funds-filling screen gets reloadPaymentOptions as its callback, so the options reload
     * when it finishes with it.
     */
    @Override
    public void onFinishClicked()
    {
        FundsFillingActivity.start(this, this::reloadPaymentOptions);
    }

    /**
     * Reloads only while the options view exists.
     */
    private void reloadPaymentOptions()
    {
        if (paymentOptionsView != null) {
            loadPaymentOptions();
        }
    }

    /**
     * Fades only the views still above alpha 0, over 150 ms. After the same 150 ms,
     * onInvoiceHidden applies the final hidden state, whether or not any fade ran.
     */
    @Override
    public void hideInvoiceAnimated()
    {
        if (invoiceAmountBackground.getAlpha() > 0f) {
            invoiceAmountBackground.animate().alpha(0f).setDuration(150).start();
        }
        if (invoiceAmountContainer.getAlpha() > 0f) {
            invoiceAmountContainer.animate().alpha(0f).setDuration(150).start();
        }
        if (invoiceAmountView.getAlpha() > 0f) {
            invoiceAmountView.animate().alpha(0f).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() > 0f) {
            draggableContainer.animate().alpha(0f).setDuration(150).start();
        }
        new Handler().postDelayed(this::onInvoiceHidden, 150);
    }

    /**
     * Mirror of hideInvoiceAnimated. Views below alpha 1 fade in over 150 ms, then onInvoiceShown
     * sets the final visible state.
     */
    @Override
    public void showInvoiceAnimated()
    {
        if (invoiceAmountBackground.getAlpha() < 1f) {
            invoiceAmountBackground.animate().alpha(1f).setDuration(150).start();
        }
        if (invoiceAmountContainer.getAlpha() < 1f) {
            invoiceAmountContainer.animate().alpha(1f).setDuration(150).start();
        }
        if (invoiceAmountView.getAlpha() < 1f) {
            invoiceAmountView.animate().alpha(1f).setDuration(150).start();
        }
        if (draggableContainer.getAlpha() < 1f) {
            draggableContainer.animate().alpha(1f).setDuration(150).start();
        }
        new Handler().postDelayed(this::onInvoiceShown, 150);
    }

    /**
     * Runs the hidden-state callback directly. It is the same callback buildInvoiceAnimation gives
     * the animator, so both paths end in setInvoiceVisible(false).
     */
    private void onInvoiceHidden()
    {
        createAnimationCallback(false).onComplete();
    }

    private void onInvoiceShown()
    {
        createAnimationCallback(true).onComplete();
    }

    /**
     * Despite its name, nothing is hidden. For each view for which a0_2.V returns true, the
     * options view gets onContentReady and a statistics refresh, and the completion view gets a
     * statistics update. It runs on every order emission.
     */
    private void hideAllPaymentOverlays()
    {
        if (paymentOptionsView != null && a0_2.V(paymentOptionsView)) {
            paymentOptionsView.onContentReady();
        }
        if (paymentOptionsView != null && a0_2.V(paymentOptionsView)) {
            paymentOptionsView.refreshStatistics();
        }
        if (completionView != null && a0_2.V(completionView)) {
            completionView.updateStatistics();
        }
    }

    /**
     * Only the amount is cleared; visibility and alpha stay as they are.
     */
    @Override
    public void hideInvoiceContent()
    {
        invoiceAmountView.clearAmount();
    }

    /**
     * Locks input before the animation starts, and setInvoiceVisible unlocks it when the hide
     * completes.
     */
    public void hideInvoice()
    {
    	inputLocked = true;

        InvoiceAnimator.Params params = buildInvoiceAnimation(null, false);
        invoiceAnimator.hide(params);
    }

    /**
     * Only closes the invoice when its container is visible, so a tap while it is gone does
     * nothing.
     */
    @Override
    public void onInvoiceTapped()
    {
        if (invoiceAmountContainer.getVisibility() == View.VISIBLE) {
            hideInvoice();
        }
    }

    /**
     * Result of the Google Pay tip. Success shows award complete and stores the amount. Failure or
     * cancel unlocks the award controls but keeps the current mode, unlike handleTipsTransaction,
     * then shows the tips error. WAITING_CONFIRM opens the auth screen when both confirmation
     * fields are present. Any other status starts polling by payment id.
     */
    private void handleCashlessTransaction(CashlessTransaction transaction)
    {
        if (transaction == null) {
            return;
        }
        CashlessTransaction.Status status = transaction.getStatus();
        if (status == CashlessTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showAwardComplete();
                completionView.setAwardLinkClickable(false);
            }
            saveAwardAmount();
        } else if (status == CashlessTransaction.Status.FAILED || status == CashlessTransaction.Status.CANCELLED) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.setAwardLinkClickable(true);
            }
            showTipsErrorDialog();
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(transaction.getConfirmation()) && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                PaymentManager.getInstance().setConfirmationUrl(transaction.getConfirmationPath());
                PaymentAuthActivity.start(this);
            }
        } else {
            String paymentId = transaction.getPaymentId();
            pollPaymentStatus(paymentId);
        }
    }

    /**
     * Hold step of the order stream. It uses the selected card id, or else the card id stored for
     * the order. With no options or no card id, the order passes on unchanged through t_2.q. A
     * hold is placed when one is required or the cashless sum is above 0. For example, with a
     * cashless sum of 0 and no hold required, the order passes on untouched.
     */
    private t_2<Order> buildPaymentTransaction(Order sourceOrder)
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        
        if (paymentOptions == null) {
            return t_2.q(sourceOrder);
        }
        
        String paymentToken = paymentManager.getPaymentOptions().getSelectedCardId();
        if (TextUtils.isEmpty(paymentToken)) {
            paymentToken = paymentManager.getOrderCardId(sourceOrder.getOrderId());
            if (TextUtils.isEmpty(paymentToken)) {
                return t_2.q(sourceOrder);
            }
        }
        
        boolean needsTransaction = paymentOptions.isHoldRequired();
        double amount = paymentOptions.getCashlessSum();
        
        if (needsTransaction || amount > 0) {
            return paymentManager.holdPayment(sourceOrder, paymentToken, amount);
        } else {
            return t_2.q(sourceOrder);
        }
    }

    /**
     * The incoming state is not used; a new Google Pay transaction is created for the next step.
     */
    private static fd.a_2<GpayTransaction> fetchGpayTransaction(PaymentManager paymentManager, PaymentState state) throws Exception
    {
        return paymentManager
                .createGpayTransaction()
                .E();
    }

    private static fd.a_2<PaymentState> fetchOrderPayment(PaymentManager paymentManager, Order order, PaymentState state) throws Exception
    {
        return paymentManager.checkPaymentState(order, true);
    }

    /**
     * The state from the previous step is not used; it only sequences the call after the state is
     * ready.
     */
    private fd.a_2<PaymentState> buildPaymentRequest(String paymentSource, double amount, PaymentState state) throws Exception
    {
        return buildPaymentSource(paymentSource, amount);
    }

    /**
     * Pays the given amount from the card id carried by the Google Pay transaction.
     */
    private fd.a_2<PaymentState> buildGpayRequest(double awardAmount, GpayTransaction transaction) throws Exception
    {
        return buildPaymentSource(transaction.getCardId(), awardAmount);
    }

    /**
     * When the order's client is found and is a family member, the payment goes through
     * payForClient with that client's phone. Every other case uses pay with the token and amount,
     * including no order, a client id of 0 or less, or no client info.
     */
    private f_2<PaymentState> buildPaymentSource(String paymentToken, double amount)
    {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            int orderEntityId = currentOrder.getClientId();
            if (orderEntityId > 0) {
                ClientInfo orderClientInfo = ClientInfoProvider.getInstance().getClientInfo(orderEntityId);
                if (orderClientInfo != null) {
                    if (orderClientInfo.isFamilyMember()) {
                        String phone = orderClientInfo.getPhone();
                        return PaymentManager.getInstance().payForClient(phone, paymentToken, amount);
                    } else {
                        return PaymentManager.getInstance().pay(paymentToken, amount);
                    }
                }
            }
        }

        return PaymentManager.getInstance().pay(paymentToken, amount);
    }

    @Override
    public void onAuthCancelled()
    {
        dismissProgressDialog();
    }

    /**
     * Success of calcPaymentSplit in refreshOrderStatus. The cash-payment flag follows whether the
     * options are cash-only, and then the order stream is rebuilt. The stream must be disposed
     * first, or subscribeOrderUpdates would build nothing.
     */
    private void onOrderCancelled() throws Exception
    {
        boolean cashOnly = PaymentManager.getInstance().getPaymentOptions().isCashOnly();
        PaymentManager.getInstance().setCashPayment(cashOnly);
        disposeCardSubscription();
        subscribeOrderUpdates();
    }

    /**
     * Every error is shown and reported, and the order chain is rebuilt.
     */
    private void onCancelOrderError(Throwable error) throws Exception
    {
        showMessageInView(rootView, R.string.dialog_about_unable_to_cancel_order_title, false);
        ErrorReporter.getInstance().report(error);
        disposeCardSubscription();
        subscribeOrderUpdates();
    }

    /**
     * Same shape as refreshOrderStatus. An order that exists and is not finished counts as paid at
     * once. Otherwise calcPaymentSplit(true, true) runs, and onPaymentConfirmed or
     * onPaymentCheckError handle the outcome.
     */
    private void proceedPayment()
    {
        if (!isOrderClosed()) {
            onPaymentSuccess();
            return;
        }
        b_2 disposable = PaymentManager.getInstance()
                .calcPaymentSplit(true, true)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::onPaymentConfirmed, this::onPaymentCheckError);

        disposables.a(disposable);
    }

    /**
     * Ends the payment on screen: dialogs and views are hidden, and the success message is skipped
     * when isFreeOrder is true. The order id is saved, all chains are dropped, and MainActivity
     * opens after 750 ms.
     */
    private void onPaymentSuccess()
    {
        dismissProgressDialog();
        hidePaymentViews();

        if (!isFreeOrder()) {
            showMessageInView(rootView, R.string.activity_finish_order_payment_success, false);
        }

        updateOrderAfterPayment();
        hideUserDataWait();
        disposeSubscriptions();
        paymentInProgress = false;
        new Handler().postDelayed(this::returnToMainScreen, 750);
    }

    /**
     * Drops every chain, then reloadOrderState requests the order state and ends in the completion
     * view. Unlike onPaymentSuccess, it logs the success and does not leave for MainActivity on
     * its own. It is also called from handleOrderChange when the options report a paid order.
     */
    private void onPaymentConfirmed()
    {
        disposeSubscriptions();
        dismissProgressDialog();
        reloadOrderState();

        if (!isFreeOrder()) {
            showMessageInView(rootView, R.string.activity_finish_order_payment_success, false);
        }

        updateOrderAfterPayment();
        hideUserDataWait();
        Analytics.getInstance().logPaymentSuccess();
        paymentInProgress = false;
    }

    private void hideAllPaymentViews()
    {
        hidePaymentViews();
    }

    private void showPaymentError()
    {
        showMessageInView(rootView, R.string.activity_finish_order_payment_error, false);
    }

    /**
     * Error layout: the shadow with the family-payment error texts and no transfer progress.
     */
    private void showPaymentErrorViews()
    {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingTransferProgress.setVisibility(View.GONE);
        fundsFillingTransferProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.VISIBLE);
        familyPaymentErrorHeader.setVisibility(View.VISIBLE);
        familyPaymentErrorMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Progress layout: the shadow with the transfer progress and message, and the error texts
     * hidden.
     */
    private void showPaymentProgressViews()
    {
        fundsFillingShadow.setVisibility(View.VISIBLE);
        fundsFillingTransferProgress.setVisibility(View.VISIBLE);
        fundsFillingTransferProgressMsg.setVisibility(View.VISIBLE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    /**
     * Despite its name, it only refreshes the options statistics; it is posted 500 ms after GP or
     * CARD is chosen.
     */
    private void hideOptionsLoading()
    {
        if (paymentOptionsView != null) {
            paymentOptionsView.refreshStatistics();
        }
    }

    private void hidePaymentViews()
    {
        fundsFillingShadow.setVisibility(View.GONE);
        fundsFillingTransferProgress.setVisibility(View.GONE);
        fundsFillingTransferProgressMsg.setVisibility(View.GONE);
        familyPaymentErrorBackground.setVisibility(View.GONE);
        familyPaymentErrorHeader.setVisibility(View.GONE);
        familyPaymentErrorMsg.setVisibility(View.GONE);
    }

    /**
     * A true emission closes the order and opens MainActivity through onFinished; false does
     * nothing.
     */
    private void onUserProfileLoaded(Boolean profileUpdated) throws Exception
    {
        if (profileUpdated) {
            onFinished();
        }
    }

    @Override
    public void onNotRate()
    {
        PromoManager.getInstance().disableRateRequest();

        Analytics.getInstance().logRateApp("do_not_ask");
    }

    @Override
    public void onRateApp()
    {
        PromoManager.getInstance().disableRateRequest();
        openAppStore();

        Analytics.getInstance().logRateApp("rate_now");
    }

    /**
     * Drops the stored Google Pay transaction and the order's payment record. Nothing happens
     * without a current order.
     */
    private void resetPaymentOptions()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            paymentManager.getPaymentOptions().setGpayTransaction(null);
            paymentManager.resetOrderPayment(order.getOrderId());
        }
    }

    private static void logError(Throwable error) throws Exception
    {
        ErrorReporter.getInstance().report(error);
    }

    /**
     * Fills the order time only when the order's created date is null or empty. It formats the
     * current time with the zone's price info, or PriceInfo.DEFAULT when there is none.
     */
    private void ensureOrderDate()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String orderDateStartedString = order.getCreatedDate();
            if (orderDateStartedString == null || orderDateStartedString.isEmpty()) {
                PriceInfo priceInfo = OrderManager.getInstance().getZone();
                if (priceInfo == null) {
                    priceInfo = PriceInfo.DEFAULT;
                }
                String newOrderDateStarted = DateParser.formatDate(new Date(), priceInfo);
                OrderManager.getInstance().setOrderTimeText(newOrderDateStarted);
            }
        }
    }

    /**
     * Looks up the crew type using the order's point id; null without an order.
     */
    private CrewType getCrewType()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            int pointId = order.getPointId();
            return CrewTypeManager.getInstance().getCrewTypeById(pointId);
        } else {
            return null;
        }
    }

    /**
     * The URL list is captured now, so the media viewer's finish updates the completion photos
     * with the list as it was when the viewer opened.
     */
    private OrdersHistoryActivity.FinishCallback createHistoryCallback(List<String> urls)
    {
        return () -> updateOrderList(urls);
    }

    /**
     * A null list stops here. Otherwise sharing has priority, and the rate dialog appears only
     * when sharing is not due and rating is enabled and due.
     */
    private void onCardsUpdated(List list) throws Exception
    {
        if (list == null) {
            return;
        }

        if (PromoManager.getInstance().shouldShowSharing()) {
            showSharingScreen();
        } else if (PromoManager.getInstance().isRateEnabled() && PromoManager.getInstance().shouldAskRate()) {
            showRateAppDialog();
        }
    }

    /**
     * Order-state errors are not shown or reported. Instead, the order stream is dropped and the
     * order state reloaded. Every other error is reported and shown as a distribution message.
     */
    private void onDistributionError(Throwable error) throws Exception
    {
        dismissProgressDialog();

        if (!PaymentManager.getInstance().isOrderStateError(error)) {
            ErrorReporter.getInstance().report(error);
            showMessageInView(rootView, R.string.activity_finish_order_distribution_error, false);
        } else {
            disposeCardSubscription();
            reloadOrderState();
        }
    }

    /**
     * Recalculates the fare for the given amounts, with false as the last argument. The callback
     * runs on success and onDistributionError on failure.
     */
    private void calculatePrice(double bonus, double cashless, double cash, double citypay, ActionCallback callback)
    {
        b_2 disposable = PaymentManager.getInstance()
                .calcFare(bonus, cashless, cash, citypay, false)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(callback::execute, this::onDistributionError);

        disposables.a(disposable);
    }

    /**
     * Delayed tail of onPaymentSuccess. It resets a selected crew type, opens MainActivity and
     * closes this screen.
     */
    private void returnToMainScreen()
    {
        if (CrewTypeManager.getInstance().hasSelectedCrewType()) {
            CrewTypeManager.getInstance().setSelectionPending(false);
            CrewTypeManager.getInstance().resetState();
        }

        MainActivity.start2(this);
        finish();
    }

    /**
     * Only acts while the bonus sub-view is shown: it returns to the options and hides the top
     * bar.
     */
    private void closePaymentOptions()
    {
        if (paymentOptionsView.isBonusOptionsShown()) {
            paymentOptionsView.showPaymentOptions();
            topBarView.setVisibility(View.GONE);
        }
    }

    private void onFailureDialogShown()
    {
        paymentFailureDismissed = false;
    }

    private void onPaymentFailureDismiss()
    {
        paymentFailureDismissed = true;
    }

    /**
     * Safe to call repeatedly, since it only needs a dialog instance to exist.
     */
    private void dismissProgressDialog()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Listener hooks from the options view. This one and onPaymentOptionsShown switch the window's
     * soft input mode between the two values given.
     */
    @Override
    public void onPaymentReset()
    {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(34);
        }
    }

    @Override
    public void onPaymentOptionsShown()
    {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(18);
        }
    }

    @Override
    public void onViewReady()
    {
        dismissProgressDialog();
    }

    /**
     * Verifies an empty gate card, then opens AddCardActivity on success and on error alike; the
     * error is also reported.
     */
    @Override
    public void onPaymentCancelled()
    {
        CardForGate card = new CardForGate("", "", "", "");
        b_2 disposable = PaymentManager.getInstance()
                .verifyCard(card)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::openAddCard, this::onAddCardError);

        disposables.a(disposable);
    }

    @Override
    public void onAddPaymentCardClick()
    {
        onPaymentCancelled();
    }

    /**
     * Stores the payment id for the later code check or status request. Type "amount" opens the
     * code dialog, whose entry reaches onAuthCodeEntered. Type "web_form" hands the auth URL to
     * PaymentManager and opens PaymentAuthActivity. Any other type does nothing.
     */
    private void handleCardAuth(PaymentState state)
    {
        paymentRequestId = state.getPaymentId();
        String authMode = state.getAuthType();
        if ("amount".equals(authMode)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(authMode)) {
            PaymentManager.getInstance().setConfirmationUrl(state.getAuthUrl());
            PaymentAuthActivity.start(this);
        }
    }

    @Override
    public void onAuthCodeEntered(String code)
    {
        verifyCardCode(code);
    }

    /**
     * Sends the entered code with paymentRequestId, and the resulting state goes back through
     * handlePaymentState.
     */
    private void verifyCardCode(String code)
    {
        b_2 disposable = PaymentManager.getInstance()
                .confirmCardCode(paymentRequestId, code)
                .D(Schedulers.io())
                .u(AndroidSchedulers.mainThread())
                .B(this::handlePaymentState, this::onPaymentError);

        disposables.a(disposable);
    }

    /**
     * The progress dialog closes unless a payment is running. The dialog itself shows only after a
     * hold confirm dialog was shown, once its listener has cleared paymentFailureDismissed, and
     * until this dialog's own listener sets that flag again.
     */
    private void showPaymentFailureDialog()
    {
        if (!paymentInProgress) {
            dismissProgressDialog();
        }
        if (!holdConfirmShown) {
            return;
        }
        if (paymentFailureDismissed) {
            return;
        }
        ConfirmDialog2 dialog = new ConfirmDialog2();
        dialog.setTitleRes(R.string.finish_order_activity_payment_failure_title);
        dialog.setMessageRes(R.string.finish_order_activity_payment_failure);
        dialog.setPositiveRes(R.string.available_crews_status_cancel_order_dialog_negative_button);
        dialog.setCancelable(false);
        dialog.setListener(this::onPaymentFailureDismiss);
        dialog.showWithActivity(getSupportFragmentManager(), null, this);
    }

    /**
     * Shown at most once, because handleOrderState sets holdConfirmShown right after this call.
     * Its listener clears paymentFailureDismissed, which unlocks showPaymentFailureDialog.
     */
    private void showHoldConfirmDialog()
    {
        dismissProgressDialog();
        if (holdConfirmShown) {
            return;
        }
        ConfirmDialog2 dialog = new ConfirmDialog2();
        dialog.setTitleRes(R.string.dialog_alert_title);
        dialog.setMessageRes(R.string.finish_order_activity_hold_confirm_wait);
        dialog.setPositiveRes(R.string.app_ok);
        dialog.setCancelable(false);
        dialog.setListener(this::onFailureDialogShown);
        dialog.showWithActivity(getSupportFragmentManager(), null, this);
    }


    /**
     * Starts or resumes a card payment. The selected card id is stored and the order marked
     * non-cashless before the empty check, so both writes happen even when no card is selected. If
     * a payment id already exists for the order, the method only asks for its status.
     */
    private void startCardPayment()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        
        String paymentSource = paymentOptions.getSelectedCardId();
        updateOrderNote(paymentSource);
        setOrderCashless(false);
        if (TextUtils.isEmpty(paymentSource)) {
            showPaymentError();
            return;
        }

        showProgressDialog();
        
        double paymentAmount = 0;
        Order order = OrderManager.getInstance().getCurrentOrder();
        String orderId = paymentManager.getPaymentId(order != null ? order.getOrderId() : 0);

        if (!TextUtils.isEmpty(orderId)) {
            paymentRequestId = orderId;
            requestPaymentStatus();
            return;
        }

        // Amount choice: the cashless sum when above 0, else the card sum. Hold mode always uses
        // the card sum. For example, a cashless sum of 300 pays 300; a cashless sum of 0 with a
        // card sum of 250 pays 250.
        if (paymentOptions.getCashlessSum() > 0) {
            paymentAmount = paymentOptions.getCashlessSum();
        } else {
            paymentAmount = paymentOptions.getCardSum();
        }

        if (paymentOptions.isHoldPayment()) {
            paymentAmount = paymentOptions.getCardSum();
        }

        // Case where nothing is left to charge: the amount is 0, the options are cash, some bonus
        // is used and hold is enabled or active. The card sum is then used instead, so the card
        // can still be held.
        boolean needsHoldPayment = paymentAmount == 0 &&
                paymentOptions.isCashPayment() &&
                paymentOptions.getBonusToUse() > 0 &&
                (paymentManager.isHoldEnabled() || paymentManager.isHoldActive());

        if (needsHoldPayment) {
            paymentAmount = paymentOptions.getCardSum();
        }

        final double amount = paymentAmount;
        // The chain runs preparePayment, then the PaymentState::isReady check, then
        // buildPaymentRequest, then a fresh order payment check. Each state reaches
        // handlePaymentState, and errors reach onPaymentError.
        paymentTransactionDisposable = paymentManager.preparePayment(order, false)
                .E()
                .C(PaymentState::isReady)
                .E(state -> buildPaymentRequest(paymentSource, amount, state))
                .E(state -> FinishOrderActivity.fetchOrderPayment(paymentManager, order, state))
                .q0(Schedulers.io())
                .X(AndroidSchedulers.mainThread())
                .m0(this::handlePaymentState, this::onPaymentError);

        disposables.a(paymentTransactionDisposable);
        
        // Marks the attempt as started and awaited, and allows a new error message for it.
        paymentStarted = true;
        paymentErrorShown = false;
        paymentInProgress = true;
        awaitingPayment = true;
    }

    /**
     * Pays through Google Pay after the token from request 42 was stored. The order is marked
     * cashless. The chain prepares the payment, waits for the ready state, creates a Google Pay
     * transaction, pays from its card id and checks the order payment. Errors pass through
     * onGpayPaymentError.
     */
    private void startGpayPayment()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        setOrderCashless(true);
        
        double toPay = 0;
        // Amount choice: the cashless sum, else the card sum, else the total minus the bonus used.
        // For example, with cashless 0, card 0, total 400 and bonus 150, 250 is paid.
        if (paymentOptions.getCashlessSum() > 0) {
            toPay = paymentOptions.getCashlessSum();
        } else if (paymentOptions.getCardSum() > 0) {
            toPay = paymentOptions.getCardSum();
        } else {
            toPay = paymentOptions.getTotalSum() - paymentOptions.getBonusToUse();
        }

        showProgressDialog();

        final double amount = toPay;
        gpaySubscription = paymentManager.preparePayment(order, false)
                .E()
                .C(PaymentState::isReady)
                .E(state -> FinishOrderActivity.fetchGpayTransaction(paymentManager, state))
                .E(transaction -> buildGpayRequest(amount, transaction))
                .E(state -> FinishOrderActivity.fetchOrderPaymentStatus(paymentManager, order, state))
                .q0(Schedulers.io())
                .X(AndroidSchedulers.mainThread())
                .m0(this::handlePaymentState, this::onGpayPaymentError);

        disposables.a(gpaySubscription);
        
        paymentErrorShown = false;
        paymentInProgress = true;
        paymentStarted = true;
        awaitingPayment = true;
    }

    /**
     * First response to a card tip. Failure releases the award controls and shows the tips error;
     * statuses other than success, failure, cancel and confirm start polling.
     */
    private void handleTipsStatus(TipsTransaction transaction)
    {
        if (transaction == null) {
            return;
        }

        TipsTransaction.Status status = transaction.getStatus();
        
        if (status == BaseTransaction.Status.SUCCESS) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showAwardComplete();
                completionView.setAwardLinkClickable(false);
            }
            saveAwardAmount();
        } else if (status == BaseTransaction.Status.FAILED || status == BaseTransaction.Status.CANCELLED) {
            if (completionView != null) {
                completionView.setActionButtonEnabled(true);
                completionView.setActionButtonInProgress(false);
                completionView.setProgressVisible(false);
                completionView.showFinishMode();
                completionView.setAwardLinkClickable(true);
            }
            showTipsErrorDialog();
        } else if (status == BaseTransaction.Status.WAITING_CONFIRM) {
            if (!TextUtils.isEmpty(transaction.getConfirmation()) && !TextUtils.isEmpty(transaction.getConfirmationPath())) {
                PaymentManager.getInstance().setConfirmationUrl(transaction.getConfirmationPath());
                PaymentAuthActivity.start(this);
            }
        } else {
            String orderId = transaction.getPaymentId();
            pollPaymentStatus(orderId);
        }
    }

    /**
     * Shared error path for tip payments. It reports the error, unlocks the award controls and
     * link and shows the tips error; the completion view's mode is left as it is.
     */
    private void onTransactionError(Throwable error)
    {
        ErrorReporter.getInstance().report(error);

        if (completionView != null) {
            completionView.setActionButtonEnabled(true);
            completionView.setActionButtonInProgress(false);
            completionView.setProgressVisible(false);
            completionView.setAwardLinkClickable(true);
        }

        showTipsErrorDialog();
    }

    /**
     * Reloads the cards for tips. The award list is locked and shows progress while it loads. An
     * empty gate card is verified first, and if that fails, fallbackCardGate hands back the same
     * card so loading still goes on. The cards then come from loadCards.
     */
    private void requestCardGate()
    {
        if (completionView != null) {
            completionView.setProgressVisible(true);
            completionView.setListElementsClickable(false);
        }

        CardForGate card = new CardForGate("", "", "", "");
        optionsDisposable = PaymentManager.getInstance()
                .verifyCard(card)
                .x(throwable -> fallbackCardGate(card, throwable))
                .n(FinishOrderActivity::loadPaymentMethod)
                .a0(Schedulers.io())
                .S(AndroidSchedulers.mainThread())
                .X(this::onTipsCardsLoaded, this::onCardsListenError);

        disposables.a(optionsDisposable);
    }

    /**
     * Unlocks the award list and refreshes its payments and state with the loaded cards.
     */
    private void onTipsCardsLoaded(List<BankCard> history)
    {

        if (completionView != null) {
            completionView.setListElementsClickable(true);
            completionView.setProgressVisible(false);
            completionView.updateAwardPayments();
            completionView.refreshAwardState();
        }
    }

    /**
     * Returns the card it was given, so a failed verification does not stop the card loading.
     */
    private static CardData fallbackCardGate(CardForGate card, Throwable throwable) throws Exception
    {
        return card;
    }

    /**
     * The verified card is not used; the full card list is loaded instead.
     */
    private static p8.p_2<List<BankCard>> loadPaymentMethod(CardData card) throws Exception
    {
        return PaymentManager.getInstance().loadCards();
    }

    private void openAddCard(CardData card) throws Exception
    {
        AddCardActivity.start(this);
    }

    private void onAddCardError(Throwable throwable) throws Exception
    {
        AddCardActivity.start(this);
        ErrorReporter.getInstance().report(throwable);
    }

    /**
     * Delayed callback from startDelayedPayment; it re-arms the analytics in showPaymentOptions.
     */
    private void onDelayElapsed()
    {
        needsOptionsRefresh = true;
    }

    /**
     * Callback after the sharing screen, where the rate dialog follows the same checks as in
     * onCardsUpdated.
     */
    private void maybeShowRateDialog()
    {
        PromoManager promoManager = PromoManager.getInstance();
        if (promoManager.isRateEnabled() && promoManager.shouldAskRate()) {
            showRateAppDialog();
        }
    }

    /**
     * Opens the viewer with a copy of the cached image paths, or an empty list when there are
     * none. With history, the viewer also gets a callback that updates the completion photos.
     */
    @Override
    public void onPhotoRequested(String url, boolean withHistory)
    {
        ArrayList<String> imageUrls = ImageCache.getInstance().getImagePaths();
        ArrayList<String> urls = imageUrls != null ? new ArrayList<>(imageUrls) : new ArrayList<>();
        MediaViewerActivity.openMediaViewer(this, withHistory ? createHistoryCallback(urls) : null, url);
    }

    /**
     * Marks sharing as shown both here and in PromoManager before opening it, so the next check
     * does not offer it again.
     */
    private void showSharingScreen()
    {
        sharingShown = true;
        PromoManager.getInstance().markSharingShown();

        Analytics.getInstance().logSharingShown();

        SharingActivity.start(this, SharingActivity.Source.ORDER_FINISH, this::maybeShowRateDialog);
    }

    /**
     * The dialog shows at most once per activity. An IllegalStateException from showing it, as
     * FragmentManager throws after state is saved, is reported instead of crashing.
     */
    private void showRateAppDialog()
    {
        if (rateAppShown) {
            return;
        }
        rateAppShown = true;

        try {
            RateAppDialog dialog = new RateAppDialog();
            dialog.setRatingListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
        } catch (IllegalStateException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    private void trackScreenView()
    {
        Analytics.getInstance().navigate(this, Screen.FINISH_ORDER, getClass(), new Bundle());
    }

    /**
     * Clears payment and order state before leaving for MainActivity. It clears the order's
     * payment records, marks the order paid and hidden, and clears route, crew and address data.
     * It also drops the payment chains, unlocks a locked payment, hides the cover and clears tips,
     * then resets the app and payment session. Unlike onFinished, it does not remove the current
     * order.
     */
    private void cleanupOrder()
    {
        resetPaymentOptions();

        updateOrderReference();

        clearOrderData();
        disposePaymentState();
        disposeCardSubscription();

        if (PaymentManager.getInstance().isPaymentLocked()) {
            PaymentManager.getInstance().unlockPayment();
        }

        hideUserDataWait();
        disposeSubscriptions();
        saveOrderTips();

        ApplicationProvider.getInstance().resetOrderState();
        PaymentManager.getInstance().setNeedsReload(true);
        PaymentManager.getInstance().resetSession();
    }

    /**
     * Used by cleanupOrder and clears the crew. clearOrderState does the same but clears the
     * driver instead. Both skip a missing order or an id of 0 or less.
     */
    private void clearOrderData()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }
        if (order.getOrderId() <= 0) {
            return;
        }

        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearStops();
        OrderManager.getInstance().clearCrew();

        OrderManager.getInstance().clearAddresses();
        OrderManager.getInstance().clearOrderOptions(false);
    }

    private void clearOrderState()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }
        if (order.getOrderId() <= 0) {
            return;
        }

        OrderManager.getInstance().clearRoute();
        OrderManager.getInstance().clearStops();
        OrderManager.getInstance().clearDriver();

        OrderManager.getInstance().clearAddresses();
        OrderManager.getInstance().clearOrderOptions(false);
    }

    /**
     * Called from onCreate when the ready flag is set. Options are processed unless
     * handleOrderState already did so, and then payment may start.
     */
    private void initOrderFlow()
    {
        if (!optionsInitialized) {
            processOrderOptions();
        }

        startPaymentIfReady();
    }

    /**
     * Chooses the first screen for the order after resetting the payment flags and distribution.
     * The checks run in order: a pending choice or confirmation shows options, isFreeOrder or a
     * full balance payment shows the completion view, and the options are shown when payment is
     * still open. Everything else ends in the completion view.
     */
    private void processOrderOptions()
    {
        OrderManager orderManager = OrderManager.getInstance();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        paymentManager.resetPaymentFlags();
        paymentManager.resetDistribution();

        if (paymentManager.isPaymentLocked()) {
            paymentManager.setCardSaved();
        }

        // Only for an order that is neither scheduled nor started, and only when the user still
        // has to choose a payment or confirm a card.
        if (!orderManager.isOrderScheduled() && !orderManager.isStarted()
                && (paymentManager.needsPaymentChoice() || paymentManager.needsCardConfirmation())) {
            showPaymentOptions();
            return;
        }

        if (isFreeOrder()) {
            showCompletionView(null);
            return;
        }

        if (isFullyPaidFromBalance()) {
            showCompletionView(null);
            return;
        }

        // Payment is treated as still open when the order is not paid, not scheduled and not
        // started. At least one of these must also hold: no auto-pay, payment already processed,
        // payment locked, not prepaid, or QR selected.
        if ((!paymentManager.isAutoPay() || paymentManager.isPaymentProcessed() || paymentManager.isPaymentLocked() || !paymentManager.isPrepaidMode() || paymentOptions.isQrSelected()) &&
                !paymentManager.isOrderPaid() &&
                !orderManager.isOrderScheduled() && !orderManager.isStarted()) {
            // Case that leaves at once: the current order exists and is not finished, the options
            // are not cash, and a cash sum is due with no cashless part. For example, cash sum 200
            // with cashless 0 goes to MainActivity with cleanup.
            if (!isOrderClosed() && !paymentOptions.isCashPayment() && paymentOptions.getCashSum() > 0 && paymentOptions.getCashlessSum() == 0) {
                if (CrewTypeManager.getInstance().hasSelectedCrewType()) {
                    CrewTypeManager.getInstance().setSelectionPending(false);
                    CrewTypeManager.getInstance().resetState();
                }

                MainActivity.start2(this);

                cleanupOrder();
                finish();
                return;
            }

            // The QR message is shown only when QR is chosen, payment is available and the order
            // is not pending payment according to isPaymentOrderPending.
            if (paymentOptions.isQrSelected() && paymentOptionsView != null && !isPaymentOrderPending() && paymentOptions.isPaymentAvailable()) {
                paymentOptionsView.setQrMessageVisible(true);
            }

            if (!isPaymentOrderPending()) {
                showPaymentOptions();
                return;
            }
        }

        showCompletionView(null);
    }

    /**
     * Decides after processOrderOptions whether to pay right away, checking in this order. It
     * stops for a locked payment that is not Google Pay, with no choice pending and Google Pay
     * disabled. It also stops when the payment is already processed. A non-zero cash sum goes
     * straight to proceedPayment. The remaining checks either stop, sometimes with the progress
     * dialog shown, or reach the final proceedPayment.
     */
    private void startPaymentIfReady()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (paymentManager.isPaymentLocked() && !paymentOptions.isGpayPayment() && !paymentManager.needsPaymentChoice() && !paymentManager.isGpayPaymentEnabled()) {
            return;
        }

        if (PaymentManager.getInstance().isPaymentProcessed()) {
            return;
        }

        // Any non-zero cash sum settles at once, without the progress dialog; for example, a cash
        // sum of 150.
        if (paymentOptions.getCashSum() != 0) {
            proceedPayment();
            return;
        }

        // Shows progress but does not return, so the checks below still decide whether to pay.
        if (paymentManager.isPaymentPending() && !paymentOptions.isCashPayment()) {
            showProgressDialog();
        }

        if (paymentManager.isHoldEnabled()) {
            return;
        }

        // Google Pay waits when a hold is active, when the order has card payment disabled, or
        // when cash is also chosen; its payment starts from the user's choice instead.
        if (paymentOptions.isGpayPayment() && paymentManager.isHoldActive()
                || paymentOptions.isGpayPayment() && !OrderManager.getInstance().isCardPaymentEnabled()
                || paymentOptions.isGpayPayment() && paymentOptions.isCashPayment()) {
            return;
        }

        if (paymentManager.isOnlinePaymentRequired() && !paymentManager.isBonusPaymentEnabled() && !OrderManager.getInstance().isOrderScheduled()) {
            showProgressDialog();
            return;
        }

        // With neither card nor bonus payment enabled, Google Pay only shows progress. Otherwise
        // payment goes on only for non-prepaid cash on a current order with no card, QR or Google
        // Pay selected. With card or bonus enabled, payment needs the order not pending and
        // payment available.
        if (!paymentManager.isCardPaymentEnabled() && !paymentManager.isBonusPaymentEnabled()) {
            if (paymentManager.isGpayPaymentEnabled()) {
                showProgressDialog();
                return;
            }

            if (!paymentOptions.isCashPayment() || paymentManager.isPrepaidMode() || paymentOptions.isGpayPayment()
                    || !OrderManager.getInstance().hasCurrentOrder() || paymentOptions.isCardSelected() || paymentOptions.isQrSelected()) {
                return;
            }
        } else if (isPaymentOrderPending() || !paymentOptions.isPaymentAvailable()) {
            return;
        }

        showProgressDialog();
        proceedPayment();
    }

    /**
     * Despite its name, it tests for an order covered fully by the card sum. There must be no hold
     * requirement, no cash payment, zero cash, cashless and bonus, and no debt, with the card sum
     * above 0 and equal to the total. For example, card 500 with total 500 gives true, while card
     * 0 with total 0 gives false.
     */
    private boolean isFreeOrder()
    {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        return paymentOptions != null && !paymentOptions.isHoldRequired() && !paymentOptions.isCashPayment()
                && paymentOptions.getCashSum() == 0 && paymentOptions.getCashlessSum() == 0
                && paymentOptions.getBonusToUse() == 0 && paymentOptions.getCardSum() > 0
                && paymentOptions.getCardSum() == paymentOptions.getTotalSum() && !PaymentManager.getInstance().hasDebt();
    }

    /**
     * True only outside prepaid mode, with no hold, QR, split or cash payment, and when bonus plus
     * card plus cash plus cashless equals the total. For example, bonus 100 with card 200 against
     * a total of 300 gives true. The comparison is on doubles, so exact sums are needed.
     */
    private boolean isFullyPaidFromBalance()
    {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions == null) {
            return false;
        }

        if (!PaymentManager.getInstance().isPrepaidMode() &&
                !paymentOptions.isHoldRequired() && !paymentOptions.isQrSelected() &&
                !paymentOptions.isSplitPayment() && !paymentOptions.isCashPayment()) {

            double totalPaid = paymentOptions.getBonusToUse() + paymentOptions.getCardSum() + paymentOptions.getCashSum() + paymentOptions.getCashlessSum();

            return totalPaid == paymentOptions.getTotalSum();
        }

        return false;
    }

    /**
     * A "finished" order state always counts as pending payment. Otherwise it needs a cashless sum
     * above 0, QR selected, and the state "pay_type_defined" or "calc_completed". A missing order,
     * missing options or a null state give false.
     */
    private boolean isPaymentOrderPending()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (order == null || paymentOptions == null) {
            return false;
        }

        String orderState = order.getState();
        if (orderState == null) {
            return false;
        }

        if (orderState.equals("finished")) {
            return true;
        } else if (paymentOptions.getCashlessSum() > 0) {
            if (paymentOptions.isQrSelected() &&
                    (orderState.equals("pay_type_defined") || orderState.equals("calc_completed"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when there is no current order or it is in a finished state. The many !isOrderClosed()
     * checks in this class therefore mean an existing order that is not finished.
     */
    private boolean isOrderClosed()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.isFinishedState();
    }

    /**
     * Nothing shows while the completion view is attached and shown, or while the dialog is
     * already showing. The dialog also shows only when isOrderClosed() is true.
     */
    private void showProgressDialog()
    {
        if (completionView != null &&
                completionView.isAttachedToWindow() &&
                completionView.isShown()) {
            return;
        }

        if (progressDialog != null && !progressDialog.isShowing() && isOrderClosed()) {
            progressDialog.show();
        }
    }

    /**
     * An existing order that is not finished leaves for MainActivity with cleanup, and the method
     * still goes on. It drops every chain and requests the order state; the response or the error
     * ends in the completion view. Without an order, the completion view shows at once. The state
     * chain is kept out of disposables, so only onDestroy passes it e().
     */
    private void reloadOrderState()
    {
        if (!isOrderClosed()) {
            if (CrewTypeManager.getInstance().hasSelectedCrewType()) {
                CrewTypeManager.getInstance().setSelectionPending(false);
                CrewTypeManager.getInstance().resetState();
            }

            MainActivity.start2(this);

            cleanupOrder();
            finish();
        }

        disposeSubscriptions();

        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        if (order != null) {
            orderStateSubscription = orderManager
                    .requestOrderState(order.getOrderId())
                    .D(Schedulers.io())
                    .u(AndroidSchedulers.mainThread())
                    .B(this::onOrderStateResponse, this::onOrderStateError);
        } else {
            showCompletionView(null);
        }
    }

    /**
     * Resets the payment options and refills them from the response's card id, auto-payment and
     * payment token, so the completion view starts from the order's confirmed payment data.
     */
    private void onOrderStateResponse(OrderForStateResponse response) throws Exception
    {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        if (paymentOptions != null) {
            paymentOptions.resetDefaults();
            paymentOptions.updateFromState(response.getCardId(), response.getAutoPayment(), response.getPaymentToken());
        }

        showCompletionView(paymentOptions);
    }

    /**
     * A failed state request is reported, and the completion view still opens without options.
     */
    private void onOrderStateError(Throwable throwable) throws Exception
    {
        ErrorReporter.getInstance().report(throwable);
        showCompletionView(null);
    }

    /**
     * Per-emission step of the order stream. The first pass also processes options, may start
     * payment and begins observing payment state. Later checks choose among the completion view,
     * the hold dialog, the operator-cancel dialog and leaving the screen. Several of them can run
     * in the same pass, because only the bonus and hold branches return early.
     */
    private Order handleOrderState(Order order)
    {
        if (!optionsInitialized) {
            optionsInitialized = true;
            processOrderOptions();
            startPaymentIfReady();

            updatePaymentFlow();
        }

        if (order != null && order.isCompleted() && completionView != null) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null && paymentOptions.getTipsSum() > 0) {
                completionView.updateStatistics();
            }
        }

        hideAllPaymentOverlays();

        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (order != null && order.isPayTypeDefined()) {
            double amount = paymentOptions.getCashlessSum();
            boolean cashless = paymentOptions.isCardSelected();
            double spentAmount = paymentOptions.getTotalSum();
            double spentBonus = paymentOptions.getBonusToUse();

            // Counts as fully paid by bonus when no card is selected, no cashless sum is due and
            // the bonus equals the total. For example, a bonus of 300 against a total of 300 with
            // cashless 0 passes; it must also allow bonus payment and exclude QR.
            boolean fullyPaidByBonuses = !cashless &&
                    (amount <= 0 && spentBonus == spentAmount);
            boolean targetNetwork = paymentManager.isBonusPaymentEnabled();
            boolean hasPriority = paymentOptions.isQrSelected();
            boolean paymentType = !paymentOptions.isCardSelected();

            if (fullyPaidByBonuses && targetNetwork && !hasPriority && paymentType) {
                proceedPayment();
                dismissProgressDialog();
                showCompletionView(null);
                return order;
            }
        }

        // The first emission in hold mode shows the hold dialog once. It brings up the options,
        // saves the order id and returns, skipping the checks below for this emission.
        if (paymentOptions.isHoldPayment() && !holdConfirmShown) {
            showHoldConfirmDialog();
            holdConfirmShown = true;
            showPaymentOptions();
            updateOrderAfterPayment();
            return order;
        }

        // Outside cash, prepaid and bonus use, with the payment not yet processed, the completion
        // view shows for an aborted or completed order or for any non-zero cash sum.
        if (!paymentOptions.isCashPayment() &&
                !PaymentManager.getInstance().isPaymentProcessed() &&
                paymentOptions.getBonusToUse() == 0 &&
                !paymentManager.isPrepaidMode() &&
                (order.isAborted() || order.isCompleted() || paymentOptions.getCashSum() != 0)) {
            showCompletionView(null);
        }

        if (order.isCancelledByOperator() && !cancelDialogShown) {
            cancelDialogShown = true;

            FinishOrderCancelledDialog dialog = new FinishOrderCancelledDialog();
            String message = order.getCancelReason();
            if (!TextUtils.isEmpty(message)) {
                dialog.setMessage(message);
            }
            // The dialog's listener is onFinished, so dismissing it closes the order and opens
            // MainActivity. Its message is the order's cancel reason when that is not empty.
            dialog.setListener(this::onFinished);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }

        // An existing order that is aborted or completed but not in a finished state ends the
        // screen, with the payment views hidden and the order cleaned up.
        if (!isOrderClosed() && (order.isAborted() || order.isCompleted())) {
            if (CrewTypeManager.getInstance().hasSelectedCrewType()) {
                CrewTypeManager.getInstance().setSelectionPending(false);
                CrewTypeManager.getInstance().resetState();
            }

            MainActivity.start2(this);

            hideAllPaymentViews();
            cleanupOrder();
            finish();
        }

        // Runs last, so an order pending payment by isPaymentOrderPending ends in the completion
        // view even after the earlier branches.
        if (isPaymentOrderPending()) {
            showCompletionView(null);
        }

        return order;
    }

    /**
     * Reacts to payment results carried by the options. Paid outside hold mode confirms the
     * payment. Failed outside hold mode re-arms the options analytics. When no payment is running,
     * it also closes the progress dialog, shows the error views for an existing unfinished order
     * and shows the error message once, unless auto-pay is on. A family-member order then stores
     * the group card id, and a card-paid order is marked cashless.
     */
    private Order handleOrderChange(Order order)
    {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions.isPaid() && !paymentOptions.isHoldPayment()) {
            onPaymentConfirmed();
        } else if (paymentOptions.isPaymentFailed() && !paymentOptions.isHoldPayment()) {
            needsOptionsRefresh = true;

            if (!paymentInProgress) {
                dismissProgressDialog();
                if (!isOrderClosed()) {
                    showPaymentErrorViews();
                }
            }

            if (!paymentErrorShown && !paymentInProgress) {
                paymentErrorShown = true;
                
                if (!PaymentManager.getInstance().isAutoPay()) {
                    showPaymentError();
                }
            }
        }
        
        if (order.isFamilyMember()) {
            updateOrderNote(getOrderNote());
        } else if (order.isPaidByCard()) {
            setOrderCashless(true);
        }
        
        return order;
    }

    /**
     * Listener hook that opens the invoice overlay. All four views become visible at alpha 0
     * first, so the show animation fades in from nothing. Input stays locked until
     * setInvoiceVisible(true) runs at its end.
     */
    @Override
    public void onRetryRequested()
    {
        inputLocked = true;
        invoiceAmountContainer.setAlpha(0f);
        invoiceAmountContainer.setVisibility(View.VISIBLE);
        invoiceAmountBackground.setAlpha(0f);
        invoiceAmountBackground.setVisibility(View.VISIBLE);
        draggableContainer.setAlpha(0f);
        draggableContainer.setVisibility(View.VISIBLE);
        invoiceAmountView.setAlpha(0f);
        invoiceAmountView.setVisibility(View.VISIBLE);
        setViewInContainerById(R.id.invoice_amnt_container, invoiceAmountView);
        InvoiceAnimator.Params params = buildInvoiceAnimation(null, true);
        invoiceAnimator.show(params);
    }

    /**
     * Builds params for InvoiceAnimator. Showing moves from the screen height to the top margin;
     * hiding moves from the top margin to the screen height. For example, with a top margin of 80
     * px and a screen height of 1920, a show runs from 1920 to 80. The event is only passed for
     * drags.
     */
    private InvoiceAnimator.Params buildInvoiceAnimation(MotionEvent motionEvent, boolean show)
    {
        int topMargin = (int) getResources().getDimension(R.dimen.invoice_request_top_margin);
        InvoiceAnimator.Params params = new InvoiceAnimator.Params(
                invoiceAmountBackground,
                invoiceAmountContainer,
                invoiceAmountView,
                draggableContainer,
                show ? DisplayUtils.getScreenHeight() : topMargin,
                !show ? DisplayUtils.getScreenHeight() : topMargin,
                motionEvent,
                createAnimationCallback(show)
        );
        return params;
    }

    @Override
    public void onNotNow()
    {
        Analytics.getInstance().logRateApp("not_now");
    }

    @Override
    public void onBonusHidden()
    {
        topBarView.setVisibility(View.VISIBLE);
        setTopBarTitle(R.string.select_payment_options_bonus);
        trackPaymentDistributionOpen();
    }

    private void setTopBarTitle(int titleRes)
    {
        topBarView.setTitle(getString(titleRes));
        topBarView.updateView();
    }

    private void trackPaymentDistributionOpen()
    {
        Bundle paymentDistributionOpenParams = new Bundle();
        Analytics.getInstance().logEvent("on_payment_distribution_open", paymentDistributionOpenParams);
    }

    /**
     * Each call returns a new callback fixed to one visibility, used by both the animator and the
     * fade paths.
     */
    private AnimatorTask.AnimationCallback createAnimationCallback(boolean visible)
    {
        return () -> setInvoiceVisible(visible);
    }

    /**
     * Final state after any invoice animation. Showing sets all four views opaque. Hiding clears
     * the amount, empties the container, hides three views and zeroes the alphas. In both cases
     * input is unlocked and the container is marked interceptable again.
     */
    private void setInvoiceVisible(boolean visible)
    {
        if (visible) {
            invoiceAmountBackground.setAlpha(1f);
            invoiceAmountContainer.setAlpha(1f);
            invoiceAmountView.setAlpha(1f);
            draggableContainer.setAlpha(1f);
            invoiceVisible = true;
        } else {
            invoiceAmountView.clearAmount();
            clearContainer(invoiceAmountContainer);
            invoiceAmountBackground.setVisibility(View.GONE);
            invoiceAmountContainer.setVisibility(View.GONE);
            draggableContainer.setVisibility(View.GONE);
            invoiceAmountBackground.setAlpha(0f);
            invoiceAmountContainer.setAlpha(0f);
            invoiceAmountView.setAlpha(0f);
            invoiceVisible = false;
        }

        inputLocked = false;
        invoiceAmountContainer.setInterceptable(true);
    }

    /**
     * Retry puts the completion view back in award mode and replays its footer button click, so
     * the tip is sent again with the same amount. The negative choice resets the tips. The dialog
     * cannot be cancelled, so one of the two choices is required.
     */
    private void showTipsErrorDialog()
    {
        TipsErrorDialog dialog = new TipsErrorDialog();
        dialog.setListener(new TipsErrorDialog.TipsErrorListener()
        {
            @Override
            public void onRetry()
            {
                if (completionView != null) {
                    completionView.setDisplayMode(FinishOrderCompletionView.DisplayMode.AWARD);
                    completionView.onFooterButtonClick(completionView);
                }
            }

            @Override
            public void onNegative()
            {
                if (completionView != null) {
                    completionView.resetTips();
                }
            }
        });
        
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "TIPS_ERROR_DIALOG_TAG");
    }

    @Override
    public void showMessage(int serverMessageResId)
    {
        showMessageInView(rootView, serverMessageResId, false);
    }

    /**
     * The feedback dialog runs the caller's callback through invokeCommentCallback, which skips a
     * null callback.
     */
    @Override
    public void requestComment(BaseOrderActivity.Callback callback)
    {
        new NegativeFeedbackDialog(() -> invokeCommentCallback(callback))
                .showDialog(getSupportFragmentManager(), "NEGATIVE_FEEDBACK_COMMENT_DIALOG_TAG");
    }

    private static void invokeCommentCallback(BaseOrderActivity.Callback callback)
    {
        if (callback != null) {
            callback.execute();
        }
    }

    /**
     * Starts a Google Pay tip only for an award amount above 0 with a request builder and a built
     * request. The result returns to onActivityResult with request code 47.
     */
    @Override
    public void onGooglePayTips()
    {
        double awardAmount = 0;
        if (completionView != null) {
            awardAmount = completionView.getAwardAmount();
        }

        if (awardAmount > 0) {
            GpayRequestBuilder requestBuilder = PaymentManager.getInstance().getGpayRequestBuilder();
            PaymentsClient client = PaymentManager.getInstance().getPaymentsClient();
            if (requestBuilder != null) {
                JsonElement request = requestBuilder.buildRequest(awardAmount);
                if (request == null) {
                    return;
                }
                AutoResolveHelper.resolveTask(client.loadPaymentData(PaymentDataRequest.fromJson(request.toString())),
                        this, 47);
            }
        }
    }

    /**
     * Removes only the callback from startDelayedPayment and forgets both references. Nothing
     * happens when either reference is missing.
     */
    private void cancelDelayedRunnable()
    {
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
            delayHandler = null;
            delayedRunnable = null;
        }
    }

    /**
     * Each call makes a new Handler and overwrites the stored pair, so cancelDelayedRunnable only
     * removes the latest posting.
     */
    private void startDelayedPayment()
    {
        delayedRunnable = this::onDelayElapsed;
        delayHandler = new Handler();
        delayHandler.postDelayed(delayedRunnable, 750);
    }

    @Override
    public void onBonusShown()
    {
        topBarView.setVisibility(View.GONE);
    }

    /**
     * Success callback of the fare recalculation: the dialog closes and the options view goes back
     * into the content container.
     */
    private void fallbackStub()
    {
        dismissProgressDialog();
        showPaymentOptions();
    }

    /**
     * Zero-argument callback, so calculatePrice can run code when the fare request succeeds.
     */
    private interface ActionCallback
    {
        void execute();
    }
}
