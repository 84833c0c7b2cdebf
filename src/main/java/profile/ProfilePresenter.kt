/*
 * Drives a profile screen: once a view is attached it loads the client list off the main thread,
 * then fills the menu, orders, bonus, invites and friend-bonus items and the avatar from the
 * loaded client info, and it also handles logout and account deletion. Construction injects the
 * dependencies and then reads the push token, so authProvider is set before it is used. attachView
 * must come before loadData or bindTopBar, because view is lateinit and is used without a check.
 * Every Rx subscription goes into one CompositeDisposable that detach disposes. Logout first
 * unregisters push, then clears local data and restarts at InitialActivity.
 */
package profile

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ParseException
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import app.address.AddressRepository

import analytics.Analytics

import application.ApplicationProvider

import settings.AppSettings as AuthProvider

import clientinfo.ClientInfoProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import app.dialogs.LogOutConfirmDialog

import images.ImageLoadOptions

import java.io.File

import javax.inject.Inject

import logging.ErrorReporter

import mvp.BackCallback

import app.payment.PaymentManager

import promo.PromoManager

import push.PushHelper

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity
import ru.zenrenix.taxophone.ui.auth.AuthActivity
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.activities.base.BaseOrderActivity
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import schedulers.MainScheduler

import io.reactivex.Single as Single3

import io.reactivex.disposables.CompositeDisposable

import schedulers.IoScheduler

import ui.AccountDeleteWarningDialog

import app.util.HtmlUtils

import vtm.VtmGroupProvider

class ProfilePresenter(private val context: Context) : UserInfoPresenterFactory {

    /**
     * The tags identify the two dialogs in the activity's fragment manager. The image name is the
     * avatar file under filesDir that loadProfileImage reads and deleteProfileImage removes.
     */
    companion object {
        private const val ACCOUNT_DELETE_WARNING_DIALOG_TAG =
            "ACCOUNT_DELETE_WARNING_DIALOG_TAG"
        private const val CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG =
            "CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG"
        private const val LOCAL_IMAGE_NAME = "profile.jpg"
    }

    /**
     * Holds the client-load and logout subscriptions. Once detach disposes it, RxJava disposes any
     * subscription added later at once, so loads started after detach never deliver.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    private lateinit var view: UserInfoView2
    /**
     * Readable from outside but set only through setListener. Every use is null-safe, so with no
     * listener, top-bar clicks and error messages are dropped.
     */
    var listener: UserInfoPresenterFactory.Listener? = null
        private set

    /**
     * Read once at construction, so a token saved later is not seen by logout.
     */
    private var pushToken: String? = null

    @Inject lateinit var authProvider: AuthProvider

    @Inject lateinit var clientProvider: ClientInfoProvider

    @Inject lateinit var analyticsProvider: Analytics

    @Inject lateinit var loggingProvider: ErrorReporter

    @Inject lateinit var paymentProvider: PaymentManager

    @Inject lateinit var promotionProvider: PromoManager

    @Inject lateinit var pushProvider: PushHelper

    @Inject lateinit var vtmGroupProvider: VtmGroupProvider

    @Inject lateinit var applicationProvider: ApplicationProvider

    /**
     * Injection must run first, because loadPushToken reads the lateinit authProvider and would
     * throw if it were not yet set.
     */
    init {
        injectDependencies()
        loadPushToken()
    }

    override fun loadData() {
        loadUserData()
    }

    override fun attachView(view: UserInfoView2) {
        this.view = view
    }

    fun injectDependencies() {
        TaxophoneApplication.get().component().injectProfilePresenter(this)
    }

    override fun bindTopBar(topBarView: TopBarView, backCallback: BackCallback?) {
        view.setTopBar(topBarView, backCallback, createTopBarCallback())
    }

    /**
     * Needs an AppCompatActivity for its supportFragmentManager; with any other Context nothing is
     * shown. Confirm opens account deletion, and cancel only dismisses the dialog.
     */
    override fun showAccountDeleteWarning() {
        if (context is AppCompatActivity) {
            val dialog = AccountDeleteWarningDialog()
            dialog.setListener(
                object : AccountDeleteWarningDialog.Listener {
                    override fun onConfirm() {
                        AccountDeleteActivity.start(context)
                    }

                    override fun onCancel() = dialog.dismiss()
                }
            )
            dialog.show(
                context.supportFragmentManager,
                ACCOUNT_DELETE_WARNING_DIALOG_TAG
            )
        }
    }

    /**
     * Cancels pending client loads and push unregistration, so their callbacks cannot reach a view
     * that is gone.
     */
    override fun detach() {
        if (!disposables.isDisposed) disposables.dispose()
    }

    override fun provideAuthProvider(): AuthProvider = authProvider

    override fun provideAnalytics(): Analytics = analyticsProvider

    override fun setListener(listener: UserInfoPresenterFactory.Listener) {
        this.listener = listener
    }

    /**
     * Clicks are forwarded only for an authorized user.
     */
    private fun onTopBarActionClick() {
        if (authProvider.isAuthorized)
            listener?.onActionClick()
    }

    private fun createTopBarCallback(): TopBarView.ActionListener = TopBarView.ActionListener {
        onTopBarActionClick()
    }

    override fun onDestroy() {}

    /**
     * Shows the saved avatar if the file exists; otherwise it shows the profile without a picture.
     * Skipping the memory cache makes a file rewritten under the same name be decoded again. The
     * pixel size is truncated by toInt, so 96.7 becomes 96, and the bitmap is decoded to size by
     * size. Success and failure both end in showProfile, while a cleared load does nothing.
     */
    private fun loadProfileImage() {
        val size = context.resources.getDimension(R.dimen.profile_image_size).toInt()
        val profile = File(context.filesDir, LOCAL_IMAGE_NAME)
        if (profile.exists()) {
            Glide.with(context)
                .asBitmap()
                .load(profile)
                .apply(ImageLoadOptions.options)
                .skipMemoryCache(true)
                .override(size, size)
                .clone()
                .into(object : CustomTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        showProfile(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showProfile(null)
                    }
                })
        } else {
            showProfile(null)
        }
    }

    /**
     * Does nothing for an unauthorized user. Both progress flags turn on here and turn off in
     * either callback. The clients load on the IO scheduler, and results are handled on the main
     * thread.
     */
    private fun loadUserData() {
        if (authProvider.isAuthorized) {
            view.setCommonLoadProgress(true)
            view.setLoadProgress(true)
            val disposable = clientProvider.loadClients()
                .subscribeOn(IoScheduler.io())
                .observeOn(MainScheduler.main())
                .subscribe(
                    { onUserDataLoadSuccess(it) },
                    { onUserDataLoadFailure(it) }
                )
            disposables.add(disposable)
        }
    }

    // Clears the local session, caches and profile image, then restarts the app
    private fun onUnregisterPushSuccess(result: Boolean?) {
        // A null or false result keeps all local data and only shows a message through the
        // listener.
        if (result != null && result) {
            authProvider.resetSession()
            authProvider.clearUserData()
            authProvider.clearToken()
            analyticsProvider.resetAnalytics()
            clientProvider.clearClientInfo()
            applicationProvider.resetState()
            deleteProfileImage()
            restartApp()
            // These still run after restartApp, because starting an activity and calling finish()
            // only schedule work and do not end this call.
            paymentProvider.refreshCardsOnClients()
            paymentProvider.clearCashCache()
            paymentProvider.paymentOptions?.selectCash()
        } else {
            listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
        }
    }

    /**
     * The error is reported and local data is kept, so the user stays logged in.
     */
    private fun onUnregisterPushFailure(e: Throwable?) {
        loggingProvider.report(e)
        listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun onUserDataLoadSuccess(clients: List<ClientInfo>?) {
        view.setCommonLoadProgress(false)
        view.setLoadProgress(false)
        // A null or empty list turns off the progress flags but leaves every section unchanged.
        if (clients?.isNotEmpty() == true) {
            showProfileMenu()
            loadProfileImage()
            showOrders()
            showPaymentOptionsBonus()
            showInvites()
            showFriendsBonus()
        }
    }

    private fun onUserDataLoadFailure(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setLoadProgress(false)
        loggingProvider.report(throwable)
        view.showError(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    /**
     * Does nothing while clientInfo is null. The balance is clamped at zero and shown only above
     * 0.01, so -5.0 and 0.005 both leave the text empty. A balance of 12.5 is formatted with the
     * pattern HtmlUtils picks for it, in the preferred locale.
     */
    private fun showProfile(bitmap: Bitmap?) {
        clientProvider.clientInfo?.let { info ->
            val balance = 0.0.coerceAtLeast(info.balance())
            val fmt = HtmlUtils.amountPattern(balance)
            var profile = ""
            val locale = AddressRepository.getInstance().preferredLocale
            if (balance > 0.01f) {
                profile = String.format(locale, fmt, balance)
            }
            view.showProfileInfo(
                bitmap, authProvider.userName,
                profile, createAuthAction()
            )
        }
    }

    /**
     * Opens the auth screen with a callback that redraws the sections when it reports back.
     */
    private fun createAuthAction(): () -> Unit = {
        AuthActivity.start(context, false, true, createRefreshCallback())
    }

    /**
     * Passes whether any client has an active order or trip, and whether the promotion link may be
     * shown, together with the balance-detail and promotion actions.
     */
    private fun showProfileMenu() {
        val active = hasActiveOrders()
        val canShowPromotion = canShowPromotion()
        view.setMenuActions(
            active, canShowPromotion,
            createBalanceDetailAction(), createPromotionAction()
        )
    }

    private fun deleteProfileImage() {
        val profile = File(context.filesDir, LOCAL_IMAGE_NAME)
        if (profile.exists()) {
            profile.delete()
        }
    }

    private fun restartApp() {
        if (context is AppCompatActivity) {
            vtmGroupProvider.reset()
            InitialActivity.start(context)
            context.finish()
        }
    }

    /**
     * Redraws the same six sections as a successful load. It does not reload clients or touch the
     * progress flags, so it shows whatever clientInfo and clients already hold.
     */
    private fun createRefreshCallback(): BaseOrderActivity.Callback =
        BaseOrderActivity.Callback {
            showProfileMenu()
            loadProfileImage()
            showOrders()
            showPaymentOptionsBonus()
            showInvites()
            showFriendsBonus()
        }

    private fun createBalanceDetailAction(): () -> Unit = {
        BalanceDetailActivity.start(context)
    }

    /**
     * Reports a ParseException and returns null, which makes the promotion action do nothing.
     */
    private fun parseUri(str: String?): Uri? {
        return try {
            Uri.parse(str)
        } catch (e: ParseException) {
            loggingProvider.report(e)
            null
        }
    }

    private fun logBonusDetailOpen() {
        Analytics.instance().logEvent("on_bonus_detail_open", Bundle())
    }

    /**
     * A null, empty or unparsable url does nothing. The event is logged only after the activity
     * starts. When no app can handle the view intent, the listener shows a message instead.
     */
    private fun createPromotionAction(): () -> Unit = {
        val url = promotionProvider.getPromotionUrl() ?: ""
        if (url.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = parseUri(url)
            if (uri != null) {
                intent.data = uri
                try {
                    context.startActivity(intent)
                    logBonusDetailOpen()
                } catch (e: ActivityNotFoundException) {
                    listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
                }
            }
        }
    }

    private fun canShowPromotion(): Boolean {
        val hasClient = hasActiveClient()
        val url = promotionProvider.getPromotionUrl() ?: ""
        val validUrl = url.isNotEmpty() &&
                (
                        url.startsWith("http://") ||
                                url.startsWith("https://")
                        )
        return hasClient && validUrl
    }

    /**
     * Returns false while clientInfo is null, even if clients is not empty. Null entries in
     * clients are skipped.
     */
    private fun hasActiveClient(): Boolean {
        clientProvider.clientInfo ?: return false
        for (client: ClientInfo? in clientProvider.clients) {
            if (client?.isPromotionEnabled == true)
                return true
        }
        return false
    }

    /**
     * Uses the same guard as hasActiveClient; one client with an active order or an active trip is
     * enough.
     */
    private fun hasActiveOrders(): Boolean {
        clientProvider.clientInfo ?: return false
        for (client in clientProvider.clients) {
            if (client?.hasActiveOrder() == true || client?.hasActiveTrip() == true)
                return true
        }
        return false
    }

    /**
     * Returns "0" when there is no client info or promotion is off; otherwise it returns the bonus
     * sum formatted by formatAmount.
     */
    private val bonusAmount: String
        get() {
            val info = clientProvider.clientInfo ?: return "0"
            if (!info.isPromotionEnabled) return "0"
            return formatAmount(info.bonusSum())
        }
    private val bonusBalance: Double
        get() {
            val info = clientProvider.clientInfo ?: return 0.0
            return info.bonusBalance()
        }
    private val ordersCount: String
        get() {
            val info = clientProvider.clientInfo ?: return "0"
            return info.ordersCount().toString()
        }
    private val invitesCount: String
        get() {
            val info = clientProvider.clientInfo ?: return "0"
            return info.invitesCount().toString()
        }

    /**
     * paymentKey is the format pattern, and the default locale applies, unlike showProfile, which
     * uses the preferred locale.
     */
    private fun formatAmount(sum: Double): String {
        return String.format(paymentProvider.paymentKey, sum)
    }

    /**
     * The !! makes a missing drawable throw NullPointerException, and the same holds for the other
     * items below.
     */
    private fun showPaymentOptionsBonus() {
        val bonusEnabled = isPromotionActive
        val title: String = context.getString(R.string.select_payment_options_bonus).lowercase()
        val icon: Drawable = BitmapUtils.getDrawable(R.drawable.ic_bonus)!!
        val amount = bonusAmount
        view.setBonusItem(bonusEnabled, title, icon, amount)
    }

    private val isPromotionActive: Boolean
        get() {
            val info = clientProvider.clientInfo ?: return false
            return info.isPromotionEnabled
        }

    /**
     * isInvitesBonusEnabled already requires an active promotion, so this is true exactly when
     * promotion is active.
     */
    private fun isOrdersAvailable(): Boolean {
        return isPromotionActive || isInvitesBonusEnabled
    }

    private fun showOrders() {
        val bonusEnabled = isOrdersAvailable()
        val title: String = context.getString(R.string.orders_list_orders_title).lowercase()
        val icon: Drawable = BitmapUtils.getDrawable(R.drawable.ic_trips)!!
        val ordersCount = ordersCount
        view.setOrdersItem(bonusEnabled, title, icon, ordersCount)
    }

    private fun showInvites() {
        val bonusEnabled = isInvitesBonusEnabled
        val title: String = context.getString(R.string.profile_invites_title).lowercase()
        val icon: Drawable = BitmapUtils.getDrawable(R.drawable.ic_users_invited)!!
        val userInvites = invitesCount
        view.setInvitesItem(bonusEnabled, title, icon, userInvites)
    }

    /**
     * True only when client info exists and has both invites and promotion enabled.
     */
    private val isInvitesBonusEnabled: Boolean
        get() {
            val info = clientProvider.clientInfo ?: return false
            return info.isInvitesEnabled &&
                    isPromotionActive
        }

    private fun showFriendsBonus() {
        val friendsEnabled = isFriendsBonusEnabled
        val title: String = context.getString(R.string.profile_friends_bonus_title)
            .lowercase()
        val icon: Drawable = BitmapUtils.getDrawable(R.drawable.ic_bonus_friends)!!
        val balance = bonusBalance
        val bonusBalance = formatAmount(balance)
        view.setFriendsBonusItem(friendsEnabled, title, icon, bonusBalance)
    }

    /**
     * Because isInvitesBonusEnabled already includes the promotion check, this has the same value
     * as it.
     */
    private val isFriendsBonusEnabled: Boolean
        get() = isPromotionActive && isInvitesBonusEnabled

    private fun loadPushToken() {
        pushToken = authProvider.pushToken
    }

    /**
     * With no token there is nothing to unregister, so logout continues with a true result and no
     * network call.
     */
    private val pushRegister: Single3<Boolean>
        get() = if (pushToken.isNullOrEmpty()) {
            Single3.just(true)
        } else {
            pushProvider.unregisterPush(pushToken, true)
        }

    /**
     * The token is cleared on any successful result, including false, and before
     * onUnregisterPushSuccess runs. This happens on the main thread, since it follows observeOn.
     */
    private fun unregisterPushAndLogout() {
        val disposable = pushRegister
            .subscribeOn(IoScheduler.io())
            .observeOn(MainScheduler.main())
            .doOnSuccess { pushProvider.clearPushToken() }
            .subscribe(
                { onUnregisterPushSuccess(it) },
                { onUnregisterPushFailure(it) }
            )
        disposables.add(disposable)
    }

    /**
     * Shown only from an AppCompatActivity. Confirming starts the push unregistration that leads
     * to logout.
     */
    override fun showClearProfileDialog() {
        if (context is AppCompatActivity) {
            val dialog = LogOutConfirmDialog()
            dialog.setListener { unregisterPushAndLogout() }
            dialog.show(context.supportFragmentManager, CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG)
        }
    }
}
