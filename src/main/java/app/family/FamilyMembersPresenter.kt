/*
 * Drives a family-members and family-payment screen through the FamilyView2 interface: it loads
 * client info, shows the member list and the payment-methods dialog, and sends employee create,
 * edit and delete requests and family account changes. Dependencies are injected from init, and
 * attachView must run before any method that touches view. Background work runs as RxJava chains
 * subscribed on the io scheduler and observed on the main thread, held in one composite that
 * detachView disposes. The view's display mode (MAIN, INVITE, EDIT, REQUEST) decides what the send
 * action builds and when the send button is enabled.
 */
package app.family

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import clientinfo.ClientInfoProvider
import app.dialogs.CardAgreementDialog
import app.payment.PaymentManager
import analytics.Analytics
import familydata.FamilyMember
import familydata.SelectableItem
import io.reactivex.Single
import application.ApplicationProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity
import ru.zenrenix.taxophone.view.activities.base.DialogActivity
import s8.CompositeDisposable
import io.reactivex.disposables.Disposable
import app.order.OrderManager
import settings.AppSettings
import java.util.Locale
import javax.inject.Inject
import ui.ConfirmDialog
import logging.ErrorReporter
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class FamilyMembersPresenter(private val context: Context) : FamilyPresenter {

    /**
     * All injected fields are lateinit and filled by injectDependencies from init, so they are set
     * before any other member runs; reading one earlier would throw
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var loggingProvider: ErrorReporter
    @Inject
    lateinit var authProvider: AppSettings
    @Inject
    lateinit var applicationProvider: ApplicationProvider
    @Inject
    lateinit var orderProvider: OrderManager
    @Inject
    lateinit var paymentProvider: PaymentManager
    @Inject
    lateinit var clientInfoProvider: ClientInfoProvider
    @Inject
    lateinit var analyticsProvider: Analytics

    /**
     * Set only by attachView; every view-driven method throws UninitializedPropertyAccessException
     * if it runs before attachView.
     */
    private lateinit var view: FamilyView2
    /**
     * Holds the card-reload subscription from startCardLoading so that showPaymentMethods and
     * handleCardsReloadError can dispose it once a result arrives.
     */
    private var disposable: Disposable? = null
    private var listener: FamilyPresenter.ResultListener? = null
    /**
     * Snapshot of the member opened for editing, set by createEditMemberListener and read by
     * createMemberSelectionListener and isSameMember; nothing in this class clears it.
     */
    private var familyMember: FamilyMember? = null

    /**
     * Used as a Regex to tell card ids apart from the fixed "cash_less", "bonus" and "add_card"
     * item ids.
     */
    private val cardIdPattern by lazy { Patterns.CARD_ID }
    private val phoneDigitsPattern by lazy { Patterns.PHONE_DIGITS }

    private val disposables = CompositeDisposable()
    /**
     * Delay before createCardSelectListener acts on a non-"add_card" selection.
     */
    private val selectDelayMillis = 100L

    init { injectDependencies() }

    override fun getFamilyModel(): Analytics =
        analyticsProvider

    override fun loadData() {
        loadFamilyMembers()
    }

    override fun attachView(view: FamilyView2) {
        this.view = view
    }

    /**
     * Returns false in MAIN mode; in any other mode it switches the view back to MAIN, resets the
     * forms, reloads members and returns true, so the caller can tell whether a sub-mode was left.
     */
    override fun isSelectionMode() =
        when (view.getDisplayMode()) {
            FamilyView2.DisplayMode.MAIN -> false
            FamilyView2.DisplayMode.INVITE, FamilyView2.DisplayMode.EDIT, FamilyView2.DisplayMode.REQUEST -> {
                view.setPaymentSubtitle(getFamilySubtitle())
                view.resetViewState()
                view.resetInviteForm()
                view.showMainScreen()
                view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
                view.setDisplayMode(FamilyView2.DisplayMode.MAIN)
                loadFamilyMembers()
                true
            }
        }

    /**
     * Despite its name, only stores the listener whose onResult is called after card verification
     * or agreement in addBankCard and the agreement dialog.
     */
    override fun setDisplayMode(listener: FamilyPresenter.ResultListener) {
        this.listener = listener
    }

    /**
     * The same composite instance is kept after dispose, so a presenter is not set up for reuse
     * after detaching.
     */
    override fun detachView() {

        if (!disposables.isDisposed) {
            disposables.dispose()
        }

        disposable?.run {
            if (!isDisposed) dispose()
        }
    }

    /**
     * Wires the view's callbacks and initial state; the send button starts disabled until
     * createMemberSelectionListener enables it.
     */
    override fun refresh() {

        view.setSelectedItems(buildSelectedItems())
        view.hideEmptyState()
        view.sendInvite(context.getString(R.string.family_payments_invite_button), isInviteButtonVisible(), createInviteCancelAction())
        view.setInviteMemberSendHandler(createInviteSendAction())
        view.setPaymentSubtitle(getFamilySubtitle())

        // The phone mask falls back to an empty string when authProvider has none.
        view.setFamilyMemberChangeListener(createMemberSelectionListener(), authProvider.phoneMask ?: "")

        view.setInviteMemberSendState(false)
    }

    /**
     * Selection stays disabled at startup unless isFundsAvailable holds.
     */
    override fun onViewReady() {
        if (isFundsAvailable()) {
            view.setSelectionEnabled(true)
        }
    }

    /**
     * Starts a card verification and reload that ends in the payment dialog being shown again.
     */
    override fun onBackPressed() {
        startCardLoading()
    }

    /**
     * Selection is disabled here; in this class it is turned back on by the agreement dialog's
     * onCancel or by handleAddCardError.
     */
    private fun addBankCard() {

        view.setSelectionEnabled(false)

        val fakeCard = CardForGate("", "", "", "")

        val d = paymentProvider.verifyCard(fakeCard)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(

                        {
                            // The result type picks the path: a CardForGate either opens the
                            // agreement dialog or notifies listener, while a BankCard only opens
                            // the dialog when agreement is required and otherwise does nothing.
                            when (it) {
                                is CardForGate -> if (paymentProvider.isCardAgreementRequired) showPaymentDialog() else listener?.onResult()

                                is BankCard -> if (paymentProvider.isCardAgreementRequired) showPaymentDialog()
                            }
                        },

                        {
                            // A failed verification takes the same path as a CardForGate result,
                            // then reports the error.
                            if (paymentProvider.isCardAgreementRequired) showPaymentDialog()
                            else listener?.onResult()

                            ErrorReporter.getInstance().report(it)
                        }
                )

        disposables.add(d)
    }

    private fun startCardLoading() {

        view.updateList()

        val fakeCard = CardForGate("", "", "", "")

        // onErrorReturn turns a failed verification into the same card so that loadCards still
        // runs; each list that loadCards emits goes to showPaymentMethods.
        val d = paymentProvider.verifyCard(fakeCard)
                .onErrorReturn { fakeCard }
                .flatMapObservable { paymentProvider.loadCards() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(

                        { showPaymentMethods(it) },

                        { handleCardsReloadError(it) }
                )

        // Kept in the field so showPaymentMethods can stop the chain; the subscription is also
        // passed to the composite.
        disposable = d
        disposable?.run { disposables.d(this) }
    }

    private fun showPaymentMethods(cardsList: List<BankCard>) {
        // Disposing on the first list means only the first emitted list reaches the view.
        disposable?.dispose()

        view.showPaymentDialog(createCardSelectListener(), createFundsAction(), isClientInfoCashless(), getClientPhone(), getBalanceText(),
                getFundsSubtitle(), isFamilyEnabled(), isFundsAvailable(), cardsList, isFamilyAllowed(), getFormattedBalance(), getSubtitleFormatted())
    }

    /**
     * Shows the dialog with the cached cards via handleAddCardError, then a reload-failure
     * message; the error is reported both there and here.
     */
    private fun handleCardsReloadError(throwable: Throwable) {
        disposable?.dispose()
        handleAddCardError(throwable)
        view.showMessage(context.getString(R.string.cards_reload_failure_msg))
        loggingProvider.report(throwable)
    }

    /**
     * Opens the funds-filling screen and reloads members through the given callback.
     */
    private fun createFundsAction() = {

        FundsFillingActivity.start(context) {
            loadFamilyMembers()
        }

        Unit
    }

    private fun handleAddCardError(throwable: Throwable) {
        view.showPaymentDialog(createCardSelectListener(), createFundsAction(), isClientInfoCashless(), getClientPhone(), getBalanceText(),
                getFundsSubtitle(), isFamilyEnabled(), isFundsAvailable(), getPaymentMethods(), isFamilyAllowed(), getFormattedBalance(), getSubtitleFormatted())
        view.showMessage(context.getString(R.string.activity_add_card_error))
        loggingProvider.report(throwable)
        view.setSelectionEnabled(true)
    }

    /**
     * Runs the change request and then closes the confirmation dialog; a null request makes
     * updateFamilyMember do nothing, so only the dismiss takes effect.
     */
    private fun createRemoveListener(changeRequest: ChangeEmployeeRequest?, pres: FamilyMembersPresenter, dialog: ConfirmDialog) = {

        pres.updateFamilyMember(changeRequest)
        dialog.dismiss()

        Unit
    }

    private fun createInviteSendAction(): () -> Unit = send@{

        // INVITE builds a create request, EDIT builds an edit request for the member currently
        // shown, and any other mode returns without sending anything or showing a message.
        val request =
                when {
                    view.getDisplayMode() == FamilyView2.DisplayMode.INVITE -> buildEmployeeCreateRequest()
                    view.getDisplayMode() == FamilyView2.DisplayMode.EDIT -> {

                        val member = view.getFamilyMember()

                        buildEmployeeEditRequest(member.id)
                    }
                    else -> return@send
                }

        // A null request means a required value was missing, for example an empty name or a phone
        // with nothing left after stripping.
        if (request != null) updateFamilyMember(request)
        else view.showMessage(context.getString(R.string.family_members_creation_error))

        Unit
    }

    /**
     * The Boolean argument is ignored; the request is rebuilt from the view's current selection
     * with no card id.
     */
    private fun createCardSelectionCallback(): (Boolean) -> Unit = { updateFamilyAccount(buildFamilyAccountRequest(null)) }

    private fun updateFamilyAccount(familyAccountRequest: ChangeFamilyAccountRequest?) {

        // Null comes from buildFamilyAccountRequest when there is no current client info, and
        // nothing is shown in that case.
        if (null == familyAccountRequest) return

        view.setInviteButtonVisible(true)
        view.setCommonLoadProgress(true)
        view.showContent()

        // Four steps run in order (bind card, change family account, reload client infos, update
        // the client bank card), each starting only after the previous one succeeds; any failure
        // skips the rest and goes to handleFamilyAccountError, and the last step's Boolean goes to
        // showFamilyAccountResult.
        val saveTask = updateCardAccount(familyAccountRequest)
                .flatMap { clientInfoProvider.changeFamilyAccount(familyAccountRequest) }
                .flatMap { clientInfoProvider.loadClientInfos() }
                .flatMap { updateClientBankCard(familyAccountRequest) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(

                        { showFamilyAccountResult(it) },

                        { handleFamilyAccountError(it) }
                )

        disposables.add(saveTask)
    }

    private fun updateCardAccount(request: ChangeFamilyAccountRequest?): Single<Boolean> {

        // With no request or no matching card id there is nothing to bind, so the step succeeds
        // with true and the chain continues.
        if (null == request) return Single.just(true)

        val cardId = request.cardId

        // Only ids matching cardIdPattern are bound; for example a "bonus" id or a null id yields
        // true without a call.
        return if (cardId != null && cardIdPattern.matches(cardId)) paymentProvider.bindCardById(cardId, request.isFamilyAvailable)
        else Single.just(true)
    }

    private fun updateClientBankCard(request: ChangeFamilyAccountRequest?): Single<Boolean> {

        // Missing client info yields false, which showFamilyAccountResult shows as an error
        // message.
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return Single.just(false)

        if (null == request || !request.isUseBankCard) return Single.just(true)

        // Updates the stored card only when the client's card token is empty or differs from the
        // device id; a token equal to the device id skips the call and returns true.
        return if (clientInfo.cardToken.isNullOrEmpty() || clientInfo.cardToken != applicationProvider.getDeviceId())
            clientInfoProvider.updateClientBankCard(authProvider.getUserId(), clientInfo.ownerId, clientInfo.groupId, clientInfo.tariffId, applicationProvider.getDeviceId(), null, null)
        else
            Single.just(true)
    }

    /**
     * Same as createCardSelectionCallback: the argument is ignored and no card id is passed.
     */
    private fun createPaymentSelectionCallback(): (Boolean) -> Unit = { updateFamilyAccount(buildFamilyAccountRequest(null)) }

    private fun buildFamilyAccountRequest(cardId: String?): ChangeFamilyAccountRequest? {
        // Every flag is read from the view at the moment of the call, so it reflects the selection
        // the view currently holds.
        return clientInfoProvider.getCurrentClientInfo()?.let {

            val clientId = it.clientId
            // containsItem relies on SelectableItem equality, so a freshly built item only matches
            // if equals compares items with the same id as equal.
            val isCashAllowed = containsItem(view.getSelectedItems(), SelectableItem("cash_less"))
            val isBonusAllowed = containsItem(view.getSelectedItems(), SelectableItem("bonus"))
            val isCardAllowed = hasCardSelected(view.getSelectedItems())
            val isFamilyAvailable = view.isEditable()
            val requirePendingRequest = view.hasPendingRequest()

            ChangeFamilyAccountRequest(clientId, isCashAllowed, isBonusAllowed, isCardAllowed, isFamilyAvailable, requirePendingRequest, cardId,
                    isCardSelected(view.getSelectedItems(), cardId))
        }
    }

    /**
     * onError turns a string resource id into a message, onCancel re-enables selection, and
     * onAgree forwards to listener.
     */
    private fun createPaymentDialogListener(): CardAgreementDialog.CardAgreementListener {
        return object : CardAgreementDialog.CardAgreementListener {

            override fun onError(paymentErrorMessage: Int) {
                view.showMessage(context.getString(paymentErrorMessage))
            }

            override fun onCancel() {
                view.setSelectionEnabled(true)
            }

            override fun onAgree() {
                listener?.onResult()
            }
        }
    }

    private fun showPaymentDialog() {

        // Without an AppCompatActivity there is no fragment manager, and the dialog is silently
        // not shown.
        if (context !is AppCompatActivity) return

        val dialog = CardAgreementDialog()

        // Not cancelable, so the dialog closes only through its own listener paths.
        dialog.isCancelable = false
        dialog.setListener(createPaymentDialogListener())
        dialog.show(context.supportFragmentManager, null)
    }

    private fun updateFamilyMember(changeRequest: ChangeEmployeeRequest?) {

        changeRequest?.let { request ->

            val isSelfInvite = isSelfInvite(request)

            // A request whose phone equals the signed-in user's phone is refused before any
            // network call.
            if (isSelfInvite) {

                view.resetInviteForm()
                view.showMessage(context.getString(R.string.employee_self_invite_error_msg))
            }
            else {

                view.resetInviteForm()
                view.setInviteButtonVisible(true)
                view.setCommonLoadProgress(true)
                // REQUEST mode marks that a save is in flight; the success handler decides which
                // mode follows.
                view.setDisplayMode(FamilyView2.DisplayMode.REQUEST)

                // Saves the employee, then reloads client infos; subscribeOn applies to the whole
                // upstream even though it sits before flatMap.
                val saveTask = clientInfoProvider.saveEmployee(request)
                        .subscribeOn(Schedulers.io())
                        .flatMap { clientInfoProvider.loadClientInfos() }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(

                                {
                                    view.setPaymentSubtitle(getFamilySubtitle())

                                    // The checks run in order, so a request flagged for delete
                                    // wins over edit and add; a request with none of the flags
                                    // redraws the list from the reloaded infos.
                                    when {
                                        request.isDeleteAction -> {

                                            loadFamilyMembers()
                                            view.showMessage("${context.getString(R.string.family_member_remove_success)}")
                                        }

                                        // After an edit the view is left in its refreshing state
                                        // rather than being reloaded.
                                        request.isEditAction -> showFamilyAccountLoading()

                                        request.isAddAction -> hideFamilyLoading()

                                        else -> showFamilyMembers(it)
                                    }
                                },

                                { handleError(it) }
                        )

                disposables.add(saveTask)
            }
        }
    }

    private fun handleError(error: Throwable) {
        view.setInviteButtonVisible(false)
        view.setCommonLoadProgress(false)
        view.setRefreshing(false)
        loggingProvider.report(error)
    }

    private fun hideFamilyLoading() {
        view.setInviteButtonVisible(false)
        view.setCommonLoadProgress(false)
        view.setRefreshing(false)
    }

    private fun handleFamilyLoadError(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setInviteButtonVisible(false)
        loggingProvider.report(throwable)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    /**
     * Unlike hideFamilyLoading, this leaves the pull-to-refresh indicator on.
     */
    private fun showFamilyAccountLoading() {
        view.setInviteButtonVisible(false)
        view.setCommonLoadProgress(false)
        view.setRefreshing(true)
    }

    /**
     * Re-shows the payment dialog with fresh values before the result message; false comes, among
     * other sources, from updateClientBankCard when client info is missing.
     */
    private fun showFamilyAccountResult(isSuccessResult: Boolean) {
        view.setInviteButtonVisible(false)
        view.setCommonLoadProgress(false)

        view.showPaymentDialog(createCardSelectListener(), createFundsAction(), isClientInfoCashless(), getClientPhone(), getBalanceText(),
                getFundsSubtitle(), isFamilyEnabled(), isFundsAvailable(), getPaymentMethods(), isFamilyAllowed(), getFormattedBalance(), getSubtitleFormatted())

        if (isSuccessResult) {
            view.showMessage(context.getString(R.string.family_account_change_success))
        }
        else {
            view.showMessage(context.getString(R.string.family_account_change_error))
        }
    }

    private fun handleFamilyAccountError(throwable: Throwable) {
        view.setInviteButtonVisible(false)
        view.setCommonLoadProgress(false)

        view.showPaymentDialog(createCardSelectListener(), createFundsAction(), isClientInfoCashless(), getClientPhone(), getBalanceText(),
                getFundsSubtitle(), isFamilyEnabled(), isFundsAvailable(), getPaymentMethods(), isFamilyAllowed(), getFormattedBalance(), getSubtitleFormatted())

        view.showMessage(context.getString(R.string.family_account_change_error))
        loggingProvider.report(throwable)
    }

    /**
     * True when any selected item id matches the card id pattern, i.e. at least one card is
     * chosen.
     */
    private fun hasCardSelected(selectedItems: ArrayList<SelectableItem>) = selectedItems.any { it.id.matches(cardIdPattern) }

    private fun isClientInfoCashless(): Boolean {
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return false

        return clientInfo.isCashless
    }

    private fun isFamilyAllowed(): Boolean {
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return false

        return clientInfo.isFamilyAllowed
    }

    private fun isFamilyEnabled(): Boolean {
        return paymentProvider.isApplicationMode && !paymentProvider.isTipsRequired
    }

    private fun getPaymentMethods() = paymentProvider.cardsList

    /**
     * Requires family mode; then, when cards exist, requestId must be below the card count.
     */
    private fun isFundsAvailable(): Boolean {
        val isFamilyEnabled = isFamilyEnabled()

        // Example: cardsCount 3 with requestId 2 gives true and requestId 3 gives false, while
        // cardsCount 0 gives true regardless of requestId.
        return isFamilyEnabled && (paymentProvider.cardsCount == 0 || paymentProvider.requestId < paymentProvider.cardsCount)
    }

    /**
     * Null when there is no client info or funds are disabled; otherwise the amount comes from
     * accountId, formatted directly when the tariff is enabled or inserted into the amount
     * template when it is not.
     */
    private fun getFundsSubtitle(): String? {
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return null

        return if (clientInfo.isFundsEnabled) {

            if (orderProvider.isTariffEnabled) paymentProvider.formatSum(clientInfo.accountId)
            else {
                val amount = paymentProvider.formatPrice(clientInfo.accountId)
                String.format(context.getString(R.string.funds_filling_screen_amount_title), amount)
            }
        }
        else null
    }

    private fun getClientPhone() = clientInfoProvider.getCurrentClientInfo()?.phone

    /**
     * Reads through getInstance() singletons rather than the injected fields, and builds up to two
     * lines of text.
     */
    private fun getBalanceText(): String {
        val clientInfo = ClientInfoProvider.getInstance().getCurrentClientInfo() ?: return ""
        val balance = StringBuilder()
        val paymentManager = PaymentManager.getInstance()
        val name = paymentManager.currency

        // The cashless line needs both a non-empty currency name and a cashless balance; with the
        // tariff enabled it shows the formatted commission instead of the currency name.
        if (!TextUtils.isEmpty(name) && clientInfo.hasCashlessBalance()) {
            val text = if (OrderManager.getInstance().isTariffEnabled) {
                val sum = paymentManager.formatSum(paymentManager.commission)
                context.getString(R.string.activity_balance_cashless_available, sum)
            }
            else context.getString(R.string.activity_balance_cashless_available, name)

            balance.append(text)
        }

        // The limit line is added only for a cash balance whose formatted limit is non-empty; with
        // the tariff enabled it shows the formatted tips rate instead.
        if (clientInfo.hasCashBalance()) {
            val limit = String.format(paymentManager.currencyFormat, clientInfo.minLimit)

            if (!TextUtils.isEmpty(limit)) {
                // The newline is appended even when no cashless line precedes it, so a cash-only
                // balance yields text that starts with a line break.
                balance.append("\n")

                val text = if (OrderManager.getInstance().isTariffEnabled) {
                    val sum = PaymentManager.getInstance().formatSum(PaymentManager.getInstance().tipsRate)
                    context.getString(R.string.activity_balance_cashless_min_limit, sum)
                } else context.getString(R.string.activity_balance_cashless_min_limit, limit)

                balance.append(text)
            }
        }

        return balance.toString()
    }

    /**
     * Empty when there is no client info; otherwise the balance is formatted with the payment
     * manager's currency format.
     */
    private fun getFormattedBalance(): String {
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return ""

        return String.format(PaymentManager.getInstance().currencyFormat, clientInfo.balance)
    }

    private fun getSubtitleFormatted() = paymentProvider.paymentCurrency

    private fun isBonusAvailable(): Boolean {
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return false

        return clientInfo.isCashlessClient && clientInfo.isBonusEnabled
    }

    private fun isCashLessAvailable(): Boolean {
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return false

        return clientInfo.isCashlessClient && clientInfo.isCashlessEnabled
    }

    /**
     * Empty when there is no client info or the client hides the subtitle.
     */
    private fun getFamilySubtitle(): String {
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return ""

        if (clientInfo.isSubtitleHidden) {
            return ""
        }

        return context.getString(R.string.family_members_subtitle)
    }

    private fun loadFamilyMembers() {

        // When no phone mask is required, nothing loads, including the reloads from
        // isSelectionMode, the funds callback and member deletion.
        if (!authProvider.isPhoneMaskRequired) return

        view.setCommonLoadProgress(true)
        view.setInviteButtonVisible(true)

        val d = clientInfoProvider.loadClientInfos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(

                        { showFamilyMembers(it) },

                        { handleFamilyLoadError(it) }
                )

        disposables.add(d)
    }

    /**
     * The view is reset to MAIN even when the list is null or empty; only a non-empty list fills
     * the dialog, the listeners and the employee picker.
     */
    private fun showFamilyMembers(members: List<ClientInfo>?) {

        view.setCommonLoadProgress(false)
        view.setInviteButtonVisible(false)
        view.resetViewState()
        view.resetInviteForm()
        view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
        view.setDisplayMode(FamilyView2.DisplayMode.MAIN)

        if (members != null && members.isNotEmpty()) {

            view.showPaymentDialog(createCardSelectListener(), createFundsAction(), isClientInfoCashless(), getClientPhone(), getBalanceText(),
                    getFundsSubtitle(), isFamilyEnabled(), isFundsAvailable(), getPaymentMethods(), isFamilyAllowed(), getFormattedBalance(), getSubtitleFormatted())
            view.setInviteMemberButtonState(view.getSelectedItems().isNotEmpty())
            view.setCashlessListener(createCardSelectionCallback(), isCashLessAvailable())
            view.setBonusListener(createPaymentSelectionCallback(), isBonusAvailable())

            // Employees come from the current client info, not from the members list passed in.
            val employees = clientInfoProvider.getCurrentClientInfo()?.employees

            view.showEmployeePicker(employees, createEditMemberListener(), createRemoveMemberListener())
        }
    }

    private fun isInviteButtonVisible(): Boolean {
        return true
    }

    /**
     * Despite the name, switches the screen into INVITE mode with the invite title and button
     * text.
     */
    private fun createInviteCancelAction() = {

        view.setActionsVisible(false)
        view.setTopBarTitle(context.getString(R.string.family_members_invite_title))
        view.setSendInviteButtonText(context.getString(R.string.family_members_invite_btn))
        view.setDisplayMode(FamilyView2.DisplayMode.INVITE)

        Unit
    }

    /**
     * In INVITE mode, send is enabled when the name is non-empty and the phone is acceptable; in
     * EDIT mode the member must also pass isSameMember; other modes leave the button as it is.
     */
    private fun createMemberSelectionListener() = { member: FamilyMember ->

        val isFilled = isPhoneFilled(member)
        val isValid = isPhoneAccepted(member)

        if (view.getDisplayMode() == FamilyView2.DisplayMode.INVITE) {
            view.setInviteMemberSendState(isFilled && isValid)
        }
        else if (view.getDisplayMode() == FamilyView2.DisplayMode.EDIT) {

            // With no stored member, EDIT mode enables send without checking the fields.
            if (null == familyMember) view.setInviteMemberSendState(true)
            else view.setInviteMemberSendState(isFilled && isValid && isSameMember(member))
        }
    }

    private fun isSelfInvite(changeRequest: ChangeEmployeeRequest): Boolean = authProvider.userPhone == changeRequest.phone

    private fun buildEmployeeDeleteRequest(employeeId: Int): ChangeEmployeeRequest? {

        if (employeeId <= 0) return null

        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return null
        val ownerId = clientInfo.clientId

        return ChangeEmployeeRequest.getForEmployeeDelete(ownerId, employeeId)
    }

    private fun buildEmployeeCreateRequest(): ChangeEmployeeRequest? {
        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return null
        val name = view.getFamilyMemberName()

        if (name.isEmpty()) return null

        val phone = view.getFamilyMemberPhone()
        val digitsPhone = phone.replace(phoneDigitsPattern, "")

        if (digitsPhone.isEmpty()) return null

        return ChangeEmployeeRequest.getForEmployeeCreate(clientInfo.clientId, name, digitsPhone)
    }

    // True when the edited member is the one being edited and its name or phone has changed
    private fun isSameMember(member: FamilyMember): Boolean {

        // With no stored member this returns true, so the edit check passes.
        val prevMember = familyMember ?: return true

        // Example: input phone "+7 900-12" is reduced to "+790012" before being compared with the
        // stored phone, which was saved without the phone prefix.
        return (member.id == prevMember.id
                && (member.name != prevMember.name
                || member.phone?.replace(Regex("[^\\d+]"), "") != prevMember.phone))
    }

    /**
     * Null when the id is not positive, there is no client info, or no employee has that id.
     */
    private fun buildEmployeeEditRequest(employeeId: Int): ChangeEmployeeRequest? {

        if (employeeId <= 0) return null

        val clientInfo = clientInfoProvider.getCurrentClientInfo() ?: return null
        val ownerId = clientInfo.clientId

        val employee = findEmployee(employeeId) ?: return null

        val newName = view.getFamilyMemberName()
        val phone = view.getFamilyMemberPhone()
        val newPhone = phone.replace(phoneDigitsPattern, "")

        // Only changed fields are sent; an unchanged name or phone is passed as null, so editing
        // just the phone yields a null name and the new digits.
        val name = if (employee.name != newName) newName else null
        val empPhone = if (employee.phone != newPhone) newPhone else null

        return ChangeEmployeeRequest.getForEmployeeEdit(ownerId, employeeId, name, empPhone)
    }

    /**
     * "add_card" starts card verification; any other item is handled after selectDelayMillis on
     * the main looper.
     */
    private fun createCardSelectListener(): (SelectableItem) -> Unit = { item: SelectableItem ->

        if ((item.id == "add_card")) addBankCard()
        else {

            val timer = Handler(Looper.getMainLooper())
            timer.postDelayed({

                view.showPaymentDialog(createCardSelectListener(), createFundsAction(), isClientInfoCashless(), getClientPhone(), getBalanceText(),
                        getFundsSubtitle(), isFamilyEnabled(), isFundsAvailable(), getPaymentMethods(), isFamilyAllowed(), getFormattedBalance(), getSubtitleFormatted())

                view.setInviteMemberButtonState(view.getSelectedItems().isNotEmpty())
                // Only ids matching the card pattern are sent as card ids; "cash_less" and "bonus"
                // send null and act through the selection flags instead.
                val id = if (item.id.matches(cardIdPattern)) item.id else null

                updateFamilyAccount(buildFamilyAccountRequest(id))
            }, selectDelayMillis)
        }
    }

    /**
     * Linear search returning the first employee with the id, or null when there are no employees
     * or no match.
     */
    private fun findEmployee(employeeId: Int): ClientInfo.Employee? {

        val employees = clientInfoProvider.getCurrentClientInfo()?.employees

        var founded: ClientInfo.Employee? = null

        employees?.run {

            for (item in employees) {

                if (item.id == employeeId) {

                    founded = item
                    break
                }
            }
        }

        return founded
    }

    private fun createEditMemberListener(): (Int) -> Unit = { id: Int ->

        findEmployee(id)?.run {

            val name = this.name
            // The phone prefix is stripped so that the edit form and isSameMember work on the
            // phone without it.
            val phone = this.phone?.replace(authProvider.phonePrefix, "")
            val empId = this.id

            familyMember = FamilyMember(name, phone, empId)
            view.setFamilyMember(FamilyMember(name, phone, empId))

            view.setActionsVisible(true)
            view.setSendInviteButtonText(context.getString(R.string.special_transport_set_new_time_btn))
            view.setTopBarTitle(context.getString(R.string.family_members_edit_title))
            view.setDisplayMode(FamilyView2.DisplayMode.EDIT)
        }

        Unit
    }

    /**
     * The delete request is built before the dialog opens, and the dialog appears only when
     * context is a DialogActivity; the message is the employee's name, or empty when the id is
     * unknown.
     */
    private fun createRemoveMemberListener(): (Int) -> Unit = { id: Int ->

        val request = buildEmployeeDeleteRequest(id)

        val dialog = ConfirmDialog()

        val name = findEmployee(id)?.name

        dialog.setMessage(name ?: "")
        dialog.isCancelable = false

        dialog.setOnConfirm(createRemoveListener(request, this, dialog))

        if (context is DialogActivity) {
            dialog.show(context.supportFragmentManager, "FAMILY_MEMBER_REMOVE_DIALOG_DIALOG_TAG", context)
        }

        Unit
    }

    private fun containsItem(items: ArrayList<SelectableItem>, stub: SelectableItem) = items.contains(stub)

    /**
     * Rebuilds the selection from the current client info: "cash_less" when cash is allowed,
     * "bonus" when bonus and either cash or cards are allowed, then one item per family-available
     * card.
     */
    private fun buildSelectedItems(): List<SelectableItem> {

        val result = ArrayList<SelectableItem>()
        val clientInfo = ClientInfoProvider.getInstance().getCurrentClientInfo()

        clientInfo ?: return result

        if (clientInfo.isCashAllowed) {
            result.add(SelectableItem("cash_less"))
        }

        if (clientInfo.isBonusAllowed) {

            // Example: bonus allowed but neither cash nor cards allowed adds no "bonus" item.
            if (clientInfo.isCashAllowed || clientInfo.isCardAllowed) {
                result.add(SelectableItem("bonus"))
            }
        }

        if (clientInfo.isCardAllowed) {

            // A null card list returns the items collected so far.
            val cardsList = getPaymentMethods() ?: return result

            if (cardsList.isNotEmpty()) {

                for (card in cardsList) {

                    if (card.isFamilyAvailable) {

                        val id = card.cardId
                        result.add(SelectableItem(id))
                    }
                }
            }
        }

        return result
    }

    /**
     * Compares ids case-insensitively with Locale.US and only among items that match the card
     * pattern.
     */
    private fun isCardSelected(items: ArrayList<SelectableItem>, cardId: String?): Boolean {

        var result = false

        if (cardId != null) {

            items.forEach {
                if (it.id.matches(cardIdPattern) && cardId.lowercase(Locale.US) == it.id.lowercase(Locale.US)) {
                    result = true
                    // return@forEach only ends the current lambda call and the loop keeps going,
                    // but result can only change from false to true.
                    return@forEach
                }
            }
        }

        return result
    }

    /**
     * Checks the member's name, not the phone, for being non-null and non-empty.
     */
    private fun isPhoneFilled(member: FamilyMember) = member.name != null && member.name.isNotEmpty()

    /**
     * A null phone is rejected; a phone that fails normalization falls back to an empty string
     * before the acceptability check.
     */
    private fun isPhoneAccepted(member: FamilyMember): Boolean {

        return if (member.phone != null) {

            val phoneNormalized = authProvider.getNormalizedPhone(member.phone) ?: ""

            authProvider.isPhoneAcceptable(phoneNormalized)
        }
        else false
    }

    /**
     * Runs from init so that all lateinit injected fields are set before any other call.
     */
    fun injectDependencies() {
        TaxophoneApplication.INSTANCE.appComponent.injectFamilyMembersPresenter(this)
    }
}
