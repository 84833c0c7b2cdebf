/*
 * Drives a balance top-up form: it wires an amount field, loads the client's saved payment methods
 * into a payment sheet, and sends a top-up either with a selected saved card or with a Google Pay
 * token. attachView must run before start or showCardList, because view is lateinit. setCallback
 * and openScreen supply the listener and order mode that the handlers read later. Each submission
 * locks the form, calls paymentProvider with Schedulers.io and the Android main-thread scheduler,
 * and ends in handleTransactionStatus, which sends the result to success, failure, a confirmation
 * screen or a follow-up fetch. The amount field is shared between the text watcher and both submit
 * paths.
 */
package app.payment3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import clientinfo.ClientInfoProvider
import app.dialogs.CardAgreementDialog
import app.payment.PaymentManager
import logging.ErrorReporter
import javax.inject.Inject
import analytics.Analytics
import app.util.NumberUtils
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction.Status
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity
import app.order.OrderManager
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class TopUpPresenter(
    private val context: Context
): FundsFillingView2 {

    /**
     * Filled by inject() from the init block. Reading any of these injected fields before that
     * point throws, because they are lateinit.
     */
    @Inject lateinit var loggingProvider: ErrorReporter

    @Inject lateinit var analyticsProvider: Analytics

    @Inject lateinit var paymentProvider: PaymentManager

    @Inject lateinit var clientInfoProvider: ClientInfoProvider

    @Inject lateinit var orderProvider: OrderManager

    private val disposables = s8.a_2()
    /**
     * Every regex here is lazy, so the RegexPattern lookup runs on first use inside the watcher or
     * the handlers, not during construction.
     */
    private val amountRegex by lazy {
        RegexPattern.AMOUNT.getPattern()
    }
    private val decimalPartRegex by lazy {
        RegexPattern.DECIMAL_PART.getPattern()
    }
    private val numberRegex by lazy {
        RegexPattern.NUMBER.getPattern()
    }
    /**
     * This is lazy because parseFractionDigits reads paymentProvider, which has no value until
     * inject() runs. Being lazy, it is also computed only once, so the currency format is read a
     * single time per presenter.
     */
    private val digitsLimit by lazy {
        parseFractionDigits()
    }

    private val decimalRegex by lazy {
        RegexPattern.DECIMAL.getPattern()
    }

    /**
     * Kept in fields, apart from the disposables holder, so that the card and payment handlers and
     * detachView can reach these exact subscriptions.
     */
    private var cardsDisposable: s8.b_2? = null
    private var paymentDisposable: s8.b_2? = null

    private var listener: FundsFillingView2.FundsFillingCallback? = null
    private var gpayCardInfo: PaymentOptions.GpayCardInfo?= null
    /**
     * Last parsed value of the amount field, written by the watcher's afterTextChanged. startTopUp
     * and processPayment send it as is. It stays 0.0 until the user types, and falls back to 0.0
     * when the text does not parse.
     */
    private var amount: Double = 0.0
    /**
     * Null means no mode was set. handleTransactionSuccess treats null the same as
     * UNCREATED_ORDER.
     */
    private var state: FundsFillingView2.OrderMode? = null
    private var token: String? = null
    /**
     * Read at construction, before the init block runs. It is used both for the accepted key
     * digits and for converting between the field text and a dot-based number.
     */
    private val decimalSeparator = NumberUtils.getDecimalSeparator()

    private val separatorRegex by lazy {
        RegexPattern.SEPARATOR.getPattern()
    }
    private lateinit var view: PaymentFormView

    /**
     * Delay in milliseconds before the payment sheet is shown again after a saved item is picked.
     */
    private val delay: Long = 100

    /**
     * Assigned in setupAmountField before it is registered. The watcher's own code removes and
     * re-adds this field around each programmatic setText, so it must hold the same instance that
     * is registered.
     */
    private lateinit var watcher: TextWatcher

    /**
     * Property initializers declared above this block have already run. Initializers declared
     * below it run afterwards, so injection happens between them.
     */
    init {
        inject()
    }

    fun inject() {
        TaxophoneApplication.getInstance().getAppComponent().injectTopUpPresenter(this)
    }

    /**
     * The card field stays disabled until the request resolves. showCardsList enables it again,
     * and handleCardAddError leaves it disabled.
     */
    private fun subscribeToCards() {
        view.setCardFieldEnabled(false)
        clientInfoProvider.getPaymentsClient().D(Schedulers.io())
            .u(AndroidSchedulers.mainThread())
            .B({ showCardsList(it) },
                { handleCardAddError(it) })
            .let { disposables.a(it) }
    }

    private fun handleCardsError(it: Throwable) {
        cardsDisposable?.e()
        showCardAddError(it)
        listener?.onResult(R.string.cards_reload_failure_msg)
        loggingProvider.report(it)
    }

    private fun handleCardsLoaded(it: List<BankCard>) {
        cardsDisposable?.e()
        showCardsAdded(it)
        view.clearErrors()
    }

    /**
     * Reads the fraction-digit count from group 1 of numberRegex in the payment currency format.
     * It returns 0 when the format is empty, when numberRegex.d returns false, when the group is
     * missing, or when the group is not an integer; in that last case the error is reported first.
     */
    private fun parseFractionDigits(): Int {
        val currencyFmt = paymentProvider.getPaymentCurrency()
        if (currencyFmt.isNotEmpty()){
            val number = numberRegex.find(currencyFmt)
            val values = number?.groupValues
            if (numberRegex.d(currencyFmt)) {
                try {
                    return values?.get(1)?.toInt() ?: 0
                } catch (e: Throwable) {
                    loggingProvider.report(e)
                }
            }
        }
        return 0
    }

    /**
     * An item with id "add_card" starts card verification. Any other pick reopens the payment
     * sheet on the main looper after the delay, with a fresh listener built by this same method,
     * so later picks are handled the same way.
     */
    private fun createPaymentItemListener(): (PaymentItem) -> Unit {
        return { selectedItem ->
            if (selectedItem.id == "add_card") {
                checkCard()
            } else {
                Handler(Looper.getMainLooper()).postDelayed({
                    view.showPaymentSheet(createPaymentItemListener(),
                        true,
                        isSaveCardEnabled(),
                        isCardAddAllowed(),
                        isLimitAvailable(),
                        getPaymentMethods(),
                        getCurrencyCode(),
                        { listener?.onResult(R.string.activity_add_card_limit) })
                }, delay)
            }
        }
    }

    private fun getCurrencyCode(): String = paymentProvider.getTerminalId()

    private fun getPaymentMethods(): List<BankCard>{
        return paymentProvider.getCardsList()
    }

    override fun start() {
        view.setFieldsVisible(true)
        subscribeToCards()
    }

    override fun showLoading() {
        listener?.onResult(R.string.dialog_about_unable_to_cancel_order_title)
    }

    /**
     * Both subscription holders are handled first, and only then is the view released.
     */
    override fun detachView() {
        if (!disposables.k()) {
            disposables.e()
        }
        cardsDisposable?.apply {
            if (!k()) {
                e()
            }
        }
        view.release()
    }

    override fun getOrderState(): Analytics {
        return analyticsProvider
    }

    override fun hideDialog() {
        val args = Bundle()
        analyticsProvider.logEvent("on_replenish_enter", args)
    }

    /**
     * The token is stored in every case, but the Google Pay top-up starts only when it is
     * non-empty. It sends the current amount and the gpayCardInfo last given to showGpayCard,
     * which may be null.
     */
    override fun showMessage(token: String) {
        this.token = token
        if (token.isNotEmpty()) {
            startTopUp(token, amount)
        }
    }

    override fun dismissDialog() {
        addCardAndReload()
    }

    override fun attachView(view: PaymentFormView) {
        this.view = view
    }

    override fun openScreen(mode: FundsFillingView2.OrderMode?) {
        state = mode
    }

    override fun showGpayCard(gpayCardInfo: PaymentOptions.GpayCardInfo?) {
        this.gpayCardInfo = gpayCardInfo
    }

    /**
     * setupAmountField must run before the watcher can report an amount. The action button starts
     * disabled, and afterTextChanged enables it once the field holds text.
     */
    override fun showCardList() {
        setupAmountField()
        view.setActionButtonText(context.getString(R.string.add_funds_bnt_title))
        view.setViewClickHandler(createCloseClickListener())
        view.showConfirmDialog(createCloseAction())
        view.setActionButtonEnabled(false)
    }

    override fun setCallback(listener: FundsFillingView2.FundsFillingCallback) {
        this.listener = listener
    }

    override fun getPaymentOptions(): PaymentManager {
        return paymentProvider
    }

    override fun hideProgress() {
        view.showPaymentSheet(createPaymentItemListener(),
            true,
            isSaveCardEnabled(),
            isCardAddAllowed(),
            isLimitAvailable(),
            getPaymentMethods(),
            getCurrencyCode(),
            { listener?.onResult(R.string.activity_add_card_limit) })
    }

    private fun createCloseClickListener(): (View) -> Unit {
        return { handleCloseRequest() }
    }

    private fun createCloseAction(): () -> Unit {
        return {
            handleCloseRequest()
        }
    }

    /**
     * Works together with checkCard, which disables the add-card button. Cancelling enables the
     * button again, agreeing forwards onDismiss to the callback, and errors pass their message id
     * through unchanged.
     */
    private fun createDialogListener(): CardAgreementDialog.CardAgreementListener {
        return object : CardAgreementDialog.CardAgreementListener {
            override fun onError(errorMessage: Int) {
                listener?.onResult(errorMessage)
            }

            override fun onCancel() {
                view.setAddCardButtonEnabled(true)
            }

            override fun onAgree() {
                listener?.onDismiss()
            }
        }
    }

    /**
     * Once a top-up has succeeded, every later close request finishes the screen. Otherwise, a
     * "google_pay" selection is passed to the callback, and any other selection is used as a card
     * token. That card payment is sent only when separatorRegex.d returns true for the token;
     * otherwise nothing happens.
     */
    private fun handleCloseRequest() {
        if (isTransactionCompleted) {
            listener?.onFinish()
        } else {
            if (view.getSelectedPaymentItem().id == "google_pay") {
                listener?.onGooglePaySelected()
            } else {
                val token = view.getSelectedPaymentItem().id
                if (separatorRegex.d(token)) {
                    processPayment(token, amount)
                }
            }
        }
    }

    /**
     * Set on the first SUCCESS status and never cleared in this class, so one presenter allows
     * only one completed top-up before close means finish.
     */
    private var isTransactionCompleted: Boolean = false

    /**
     * Also receives results polled by processCashlessTransaction. Statuses other than the ones
     * listed fall into the else branch and leave the form locked until the next emission. On
     * success, the amount is cleared and the controls locked by the submit paths are enabled
     * again.
     */
    private fun handleTransactionSuccess(payment: CashlessTransaction) {
        when (payment.status) {
            Status.SUCCESS -> {
                isTransactionCompleted = true
                paymentDisposable?.e()
                view.setAutoSubmit(false)
                view.clearAmount()
                view.showLoadingIndicator()
                view.setActionButtonEnabled(true)
                view.setEditTextEnabled(true)
                view.setListElementClickable(true)
                // With no order, or an order not yet created, the submit control stays usable and
                // is relabelled. With any other mode it is disabled.
                if (state == null || state == FundsFillingView2.OrderMode.UNCREATED_ORDER) {
                    view.setSubmitEnabled(true)
                    view.setActionButtonText(context.getString(R.string.transfer_confirmed_bnt_text))
                } else {
                    view.setSubmitEnabled(false)
                }
                notifyReplenishSuccess()
            }
            Status.FAILED,
            Status.CANCELLED,
            Status.UNKNOWN -> {
                paymentDisposable?.e()
                handleTransactionFailure(null)
            }
            else -> {
                // still in progress: wait for the next status update
            }
        }
    }

    /**
     * Reverses the locking done by startTopUp and processPayment, then reloads the payment items.
     * Status failures pass null, so only thrown errors are reported.
     */
    private fun handleTransactionFailure(payment: Throwable?) {
        view.setAutoSubmit(false)
        view.setActionButtonEnabled(true)
        view.setEditTextEnabled(true)
        view.setListElementClickable(true)
        view.reloadPaymentItems()
        if (payment != null){
            loggingProvider.report(payment)
        }
    }

    /**
     * Nothing happens unless the path is non-empty and context is an AppCompatActivity. The URL is
     * set on PaymentManager.getInstance(), not on the injected paymentProvider, before the auth
     * activity starts.
     */
    private fun openConfirmation(payment: CashlessTransaction) {
        val path = payment.confirmationPath
        if (path != null && path.isNotEmpty()) {
            if (context is AppCompatActivity) {
                PaymentManager.getInstance().setConfirmationUrl(payment.confirmationPath)
                PaymentAuthActivity.start(context as Activity)
            }
        }
    }

    /**
     * Every status outside SUCCESS, FAILED, CANCELLED and UNKNOWN is cast to CashlessTransaction.
     * WAITING_CONFIRM opens the confirmation screen; any other pending status starts a fetch by
     * paymentId, whose result goes to handleTransactionSuccess.
     */
    private fun handleTransactionStatus(result: BaseTransaction) {
        when (result.getStatus()) {
            Status.SUCCESS -> {
                handleTransactionSuccess(result as CashlessTransaction)
            }
            Status.FAILED,
            Status.CANCELLED,
            Status.UNKNOWN -> {
                handleTransactionFailure(null)
            }
            else -> {
                result as CashlessTransaction
                if (result.getStatus() == Status.WAITING_CONFIRM) {
                    openConfirmation(result)
                } else {
                    processCashlessTransaction(result)
                }
            }
        }
    }

    /**
     * Locks the amount field, the action button and the list before the request, so the user
     * cannot change the amount or the selection while it is pending. handleTransactionFailure or a
     * SUCCESS status unlocks them.
     */
    private fun startTopUp(payload: String, amount: Double) {
        view.setAutoSubmit(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        paymentProvider.replenishByGpay(gpayCardInfo, payload, amount)
            .D(Schedulers.io())
            .u(AndroidSchedulers.mainThread())
            .B({ handleTransactionStatus(it) }, { handleTransactionFailure(it) })
            .let { disposables.a(it) }
    }

    /**
     * Same locking and result routing as startTopUp, but the payload is the selected card's id and
     * the request goes to replenishByCard.
     */
    private fun processPayment(payload: String, amount: Double) {
        view.setAutoSubmit(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        paymentProvider.replenishByCard(payload, amount)
            .D(Schedulers.io())
            .u(AndroidSchedulers.mainThread())
            .B({ handleTransactionStatus(it) }, { handleTransactionFailure(it) })
            .let { disposables.a(it) }
    }

    /**
     * The selection is reset to an empty-id item. The sheet is then filled with the freshly loaded
     * cards passed in, not with getPaymentMethods(), and the card-added analytics event is logged.
     */
    private fun showCardsAdded(bankCards: List<BankCard>) {
        view.setSelectedPaymentItem(PaymentItem(""))
        view.showPaymentSheet(
            createPaymentItemListener(),
            true,
            isSaveCardEnabled(),
            isCardAddAllowed(),
            isLimitAvailable(),
            bankCards,
            getCurrencyCode(),
            { listener?.onResult(R.string.activity_add_card_limit) }
        )
        view.setAddCardButtonEnabled(true)
        listener?.onResult(R.string.activity_add_card_success)
        notifyCardAdded()
    }

    private fun notifyCardAdded() {
        val args = Bundle()
        analyticsProvider.logEvent("on_card_add", args)
        analyticsProvider.flush()
    }

    private fun notifyReplenishSuccess(){
        val args = Bundle()
        analyticsProvider.logEvent("on_replenish_success", args)
    }

    /**
     * Unlike showCardsAdded, the sheet is rebuilt from getPaymentMethods(), which is the card list
     * paymentProvider already holds.
     */
    private fun showCardAddError(payment: Throwable) {
        view.setSelectedPaymentItem(PaymentItem(""))
        view.showPaymentSheet(createPaymentItemListener(),
            true,
            isSaveCardEnabled(),
            isCardAddAllowed(),
            isLimitAvailable(),
            getPaymentMethods(),
            getCurrencyCode(),
            { listener?.onResult(R.string.activity_add_card_limit) })
        listener?.onResult(R.string.activity_add_card_error)
        loggingProvider.report(payment)
        view.setAddCardButtonEnabled(true)
    }

    /**
     * The chain starts with verifyCard on an all-empty CardForGate. Lambdas in the chain yield
     * that card and call loadCards(). The resulting List<BankCard> goes to handleCardsLoaded and a
     * Throwable goes to handleCardsError.
     */
    private fun addCardAndReload() {
        view.showCardsProgress()
        val cardForGate = CardForGate("", "", "", "")
        cardsDisposable = paymentProvider.verifyCard(cardForGate)
            .x { cardForGate }
            .n {
                paymentProvider.loadCards()
            }
            .a0(Schedulers.io())
            .S(AndroidSchedulers.mainThread())
            .X(
                { handleCardsLoaded(it) },
                { error ->
                    handleCardsError(error)
                })
        cardsDisposable?.let { disposables.d(it) }
    }

    /**
     * Used as the error handler of subscribeToCards. The sheet is shown with every flag false and
     * null lists, and the form fields are hidden.
     */
    private fun handleCardAddError(it: Throwable) {
        view.setFieldsVisible(false)
        view.setCardFieldEnabled(false)
        view.showPaymentSheet(createPaymentItemListener(),
            false,
            false,
            false,
            false,
            null,
            null,
            { listener?.onResult(R.string.activity_add_card_limit) })
        loggingProvider.report(it)
        listener?.onResult(R.string.dialog_about_unable_to_cancel_order_title)
    }

    /**
     * Adding a card needs prepaid mode and no tip requirement.
     */
    private fun isCardAddAllowed(): Boolean {
        return paymentProvider.isPrepaidMode() && !paymentProvider.isTipsRequired()
    }

    /**
     * True when adding cards is allowed and either no cards exist or getRequestId() is below the
     * card count. For example, 3 cards with request id 2 gives true, and request id 3 gives false.
     */
    private fun isLimitAvailable(): Boolean {
        return isCardAddAllowed() &&
                (paymentProvider.getCardsCount() == 0 || paymentProvider.getRequestId() < paymentProvider.getCardsCount())
    }

    /**
     * The card field is enabled and the fields are hidden for every result. The client info,
     * amount and sheet are filled only for a non-empty list; a null or empty list leaves the sheet
     * unshown.
     */
    private fun showCardsList(cards: List<ClientInfo>?) {
        view.setCardFieldEnabled(true)
        view.setFieldsVisible(false)
        if (cards != null && cards.isNotEmpty()) {
            val profile = clientInfoProvider.getClientInfo()
            if (profile != null) {
                view.setClientInfo(profile)
            }
            view.setAmount(getClientAmount())
            view.showPaymentSheet(
                createPaymentItemListener(),
                true,
                isSaveCardEnabled(),
                isCardAddAllowed(),
                isLimitAvailable(),
                getPaymentMethods(),
                getCurrencyCode(),
                { listener?.onResult(R.string.activity_add_card_limit) })
        }
    }

    private fun createAmountWatcher(editText: EditText): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                //no impl
            }

            /**
             * Each programmatic setText is wrapped in remove and add of the watcher so that it
             * does not trigger this watcher again. When amountRegex.d returns true, the text
             * becomes "0". Otherwise, when decimalRegex.d returns true, the text is replaced by
             * group 1 of that regex. Any other text is left for afterTextChanged.
             */
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                val value = charSequence.toString()
                if (amountRegex.d(value)) {
                    editText.removeTextChangedListener(watcher)
                    editText.setText("0")
                    editText.addTextChangedListener(watcher)
                } else {
                    if (!decimalRegex.d(value)) {
                        return
                    }
                    editText.removeTextChangedListener(watcher)
                    try {
                        val group = decimalRegex.find(value)
                            ?.groupValues
                            ?.get(1)
                        if (group != null) {
                            editText.setText(group)
                        }
                    } catch (er: Throwable) {
                        //no impl
                    }
                    editText.addTextChangedListener(watcher)
                }
                // Only reached when the text changed, so the cursor moves to the end after the
                // text is replaced.
                editText.setSelection(editText.length())
            }

            /**
             * Converts the locale separator to "." and collapses "..". It then trims at most one
             * trailing character per pass. For example, with separator "," and digitsLimit 2,
             * "5,678" becomes "5.678"; its fraction "678" has 3 characters, which is at least 3,
             * so the text becomes "5.67" and is written back as "5,67". amount then becomes 5.67.
             * With digitsLimit 0, a trailing "." is dropped, so "5." becomes "5".
             */
            override fun afterTextChanged(editable: Editable?) {
                var value = editable.toString()
                if (value.isNotEmpty()) {
                    editText.removeTextChangedListener(watcher)
                    if (decimalSeparator != ".") {
                        // The separator is used as a regex pattern here, while the reverse
                        // conversion below escapes only the dot.
                        value = value.replace(Regex(decimalSeparator), ".")
                    }
                    if (value.contains(".")) {
                        try {
                            if (value.contains("..")) {
                                value = value.replace("..", ".")
                            }
                            if (digitsLimit == 0) {
                                if (value.endsWith(".")){
                                    value = value.substring(0, value.length - 1)
                                }
                            } else if (digitsLimit > 0) {
                                val result = value
                                    .substring(value
                                        .indexOf(".") + 1)
                                if (result.length >= digitsLimit + 1) {
                                    value =
                                        value.substring(0, value.length - 1)
                                }
                            }
                            val test = decimalPartRegex.d(value)
                            val resultValue = decimalPartRegex.find(value)?.groupValues
                            if (test && resultValue != null && resultValue.size == 1) {
                                value = resultValue[1]
                            }
                            // Negative values are replaced by zero in
                            // paymentProvider.currencyFormat. Text that cannot be parsed as a
                            // number clears the field.
                            if (NumberUtils.round(value.toDouble(), 2) < 0) {
                                editText.setText(String.format(paymentProvider.currencyFormat, 0.0))
                            } else {
                                if (decimalSeparator == ".") {
                                    editText.setText(value)
                                } else {
                                    editText.setText(value.replace(Regex("\\."), decimalSeparator))
                                }
                            }
                        } catch (er: NumberFormatException) {
                            editText.setText("")
                        }
                    } else {
                        // Whole numbers are left as typed unless they are negative. Anything toInt
                        // rejects clears the field, including values too large for an Int.
                        try {
                            if (value.toInt() < 0) {
                                editText.setText(String.format(paymentProvider.currencyFormat, 0.0))
                            }
                            editText.setSelection(editText.text.length)
                        } catch (er: NumberFormatException) {
                            editText.setText("")
                        }
                    }
                    editText.addTextChangedListener(watcher)
                }
                if (editText.text != null && editText.text.isNotEmpty()) {
                    editText.setSelection(editText.text.length)
                }
                // Parsed again after any rewrite, with "," mapped to ".", so amount matches the
                // text now shown. For example, "12,5" gives 12.5.
                amount = try {
                    editText.text.toString()
                        .replace(",", ".")
                        .toDouble()
                } catch (er: NumberFormatException) {
                    0.0
                }
                view.setActionButtonEnabled(editText.text.toString()
                    .isNotEmpty())
            }
        }
    }

    /**
     * Returns null when there is no client or the client has no balance. Otherwise it returns the
     * balance as formatted by paymentProvider.
     */
    private fun getClientAmount(): String? {
        val client = clientInfoProvider.getClientInfo()
        if (client != null && client.hasBalance()) {
            return if (orderProvider.isOrderActive()) {
                paymentProvider.formatPrice(client.getBalance())
            } else {
                paymentProvider.formatPrice(client.getBalance())
            }
        }
        return null
    }

    /**
     * The key listener accepts only digits and the locale separator, so the minus sign cannot be
     * typed. The watcher is stored in its field before being registered, because the watcher
     * refers to that field.
     */
    private fun setupAmountField() {
        val editText = view.getCurrentValueEditText()
        val digits = DigitsKeyListener.getInstance("0123456789$decimalSeparator")
        editText.keyListener = digits
        watcher = createAmountWatcher(editText)
        editText.addTextChangedListener(watcher)
    }

    /**
     * Shows the dialog only when context is an AppCompatActivity, since it needs the
     * supportFragmentManager. The dialog cannot be cancelled, so it closes only through the
     * listener's agree, cancel or error paths.
     */
    private fun showAddCardDialog() {
        if (context is AppCompatActivity) {
            val dialogAddCard = CardAgreementDialog()
            dialogAddCard.setCancelable(false)
            dialogAddCard.setListener(createDialogListener())
            dialogAddCard.show(context.supportFragmentManager, null)
        }
    }

    private fun isSaveCardEnabled() = paymentProvider.canShowGpayDialog()

    /**
     * Fetches the payment by id and passes the result to handleTransactionSuccess, where a
     * still-pending status is ignored. The subscription is kept in paymentDisposable so that a
     * final status can reach it.
     */
    private fun processCashlessTransaction(payment: CashlessTransaction) {
        paymentDisposable = paymentProvider.fetchCashlessPayment(payment.paymentId)
            .q0(Schedulers.io())
            .X(AndroidSchedulers.mainThread())
            .m0(
                {
                    handleTransactionSuccess(it)
                },
                {
                    handleTransactionFailure(it)
                })
        paymentDisposable?.let { disposables.a(it) }
    }

    /**
     * The add-card button stays disabled until the agreement dialog's cancel path enables it. A
     * CardForGate result dismisses through the callback outside test mode and opens the dialog in
     * test mode. A BankCard result opens the dialog only in test mode. An error follows the same
     * test-mode choice as a CardForGate result and is reported through
     * ErrorReporter.getInstance(), not the injected loggingProvider.
     */
    private fun checkCard() {
        view.setAddCardButtonEnabled(false)
        val cardForGate = CardForGate("", "", "", "")
        paymentProvider.verifyCard(cardForGate)
            .D(Schedulers.io())
            .u(AndroidSchedulers.mainThread())
            .B(
                {
                    when (it) {
                        is CardForGate -> {
                            if (!paymentProvider.isGpayTest()) {
                                listener?.onDismiss()
                            } else {
                                showAddCardDialog()
                            }
                        }
                        is BankCard -> {
                            if (paymentProvider.isGpayTest()) {
                                showAddCardDialog()
                            }
                        }
                    }
                },
                {
                    if (paymentProvider.isGpayTest()) {
                        showAddCardDialog()
                    } else {
                        listener?.onDismiss()
                    }
                    ErrorReporter.getInstance().report(it)
                }
            ).let {
                disposables.a(it)
            }
    }
}
