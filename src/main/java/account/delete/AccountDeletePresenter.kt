/*
 * Drives an account-deletion screen in which the user must retype their own phone number before
 * deletion can start. render fills the form with a masked hint and wires a text handler and one
 * delete action; each text change sets deleteAllowed. The action runs only while deleteAllowed is
 * true: it shows progress, hides the keyboard and sends the request. Its Boolean result or its
 * error picks a ConfirmDialog. Only dismissing the success dialog wipes local account state and
 * then notifies the listener. attachView must come before render or setupTopBar, and dialogs
 * appear only when context is an AppCompatActivity.
 */
package account.delete

import analytics.Analytics
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.payment.PaymentManager
import application.ApplicationProvider
import settings.AppSettings
import clientinfo.ClientInfoProvider
import logging.ErrorReporter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthException
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import mvp.BackCallback
import ui.ConfirmDialog
import java.io.File
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class AccountDeletePresenter(private val context: Context)
    : AccountDeleteContract.Presenter {

    /**
     * These fields are lateinit, so reading one that injectDependencies has not set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loggingProvider: ErrorReporter
    lateinit var analyticsProvider: Analytics
    lateinit var authProvider: AppSettings
    lateinit var clientProvider: ClientInfoProvider
    lateinit var applicationProvider: ApplicationProvider
    lateinit var paymentProvider: PaymentManager

    /**
     * Set only by attachView; render, setupTopBar and the form and click handlers throw if they
     * run before it.
     */
    private lateinit var view: AccountDeleteView
    private val disposables: s8.a_2
    private var listener: AccountDeleteContract.AccountDeleteListener? = null
    /**
     * Gate for the delete action: false until a phone matching the stored user phone is typed, and
     * recomputed on every text change.
     */
    private var deleteAllowed: Boolean = false
    /**
     * -1 means no client id is held. deleteUser fills it, and resetAppState uses it to clear that
     * client's token and card before setting it back to -1.
     */
    private var orderId: Int

    init {
        disposables = s8.a_2()
        orderId = -1
        // Runs after the fields above are set, so injection sees a fully built presenter.
        injectDependencies()
    }

    fun injectDependencies() {
        TaxophoneApplication.get().getAppComponent().injectAccountDeletePresenter(this)
    }

    override fun detach() {
    }

    override fun attachView(view: AccountDeleteView) {
        this.view = view
    }

    override fun getAnalytics(): Analytics {
        return analyticsProvider
    }

    override fun dispose() {
        disposables.e()
    }

    override fun setupTopBar(topBarView: TopBarView, listener: BackCallback?) {
        view.setTopBar(topBarView, listener)
    }

    override fun setListener(listener: AccountDeleteContract.AccountDeleteListener) {
        this.listener = listener
    }

    /**
     * The button starts disabled even if the prefilled phone already matches; it is enabled only
     * once the form handler runs. The same action is given to the form and to the button, so both
     * are gated by deleteAllowed. phone!! throws if no phone is stored.
     */
    override fun render() {
        view.setPhoneHint(buildHintMessage())
        val phone = authProvider.phone!!
        val phonePrefix = authProvider.phonePrefix
        val errorMessage = getErrorMessage(authProvider.phonePrefix)
        view.setupForm(phone, phonePrefix, errorMessage, createFormHandler(), createViewAction())
        view.setDeleteButtonState(false)
        view.setButtonClickHandler(createViewAction())
        listener?.onShowKeyboard(view.getEditView())
    }

    private fun clearCache() {
        context.getCacheDir().deleteRecursively()
    }

    /**
     * Clears session, preferences, analytics, client data and payment data, selects cash if
     * payment options exist, then deletes the cache directory and profile photo before resetting
     * components.
     */
    private fun resetAppState() {
        authProvider.clearSession()
        authProvider.clearPhone()
        authProvider.clearPreferences()
        analyticsProvider.reset()
        clientProvider.clearClientData()
        applicationProvider.clearCaches()
        // Client-specific payment data is cleared only when deleteUser found a client id.
        if (orderId != -1) {
            paymentProvider.clearClientToken(orderId)
            paymentProvider.clearClientCard(orderId)
            orderId = -1
        }
        paymentProvider.refreshCardsOnClients()
        paymentProvider.clearCashCache()
        val paymentOptions = paymentProvider.getPaymentOptions()
        paymentOptions?.selectCash()
        clearCache()
        deleteProfilePhoto()
        TaxophoneApplication.get().resetComponents()

        // onFinished is posted to the main looper and runs 750 ms later, not inline.
        Handler(Looper.getMainLooper()).postDelayed({ notifyFinished() }, 750L)
    }

    private fun notifyFinished() {
        listener?.onFinished()
    }

    private fun deleteUser() {
        // Captured before the request so a later reset can clear this client's payment data; a
        // missing client info leaves -1.
        orderId = clientProvider.getClientInfo()?.id ?: -1
        val single = authProvider.observeUser()
            .D(Schedulers.io())
            .u(AndroidSchedulers.mainThread())
        // The subscription is added to disposables, the same container dispose() acts on.
        disposables.a(single.B(::onAccountDeletedSuccess, ::onAccountDeletedFailure))
    }

    private fun createViewAction(): () -> Unit {
        // Does nothing while deleteAllowed is false, so a tap or form action on a mismatched phone
        // is ignored.
        return { if (deleteAllowed) {
            listener?.setProgress(true, true)
            listener?.onHideKeyboard(view.getEditView())
            deleteUser();
        } }
    }

    /**
     * Returns null for a phone that isValidPhone rejects, so no error appears while input is
     * incomplete. The mismatch message is shown only for a valid phone that differs from the
     * user's.
     */
    private fun getErrorMessage(phone: String): String? {
        if (!authProvider.isValidPhone(phone)) {
            return null
        }
        return if (!matchPhone(phone)) context.getString(R.string.account_delete_incorrect_phone) else null
    }

    /**
     * Example: userPhone "79991234567" has 11 chars, so phoneEnd is "4567" and start is seven
     * asterisks, giving "*******4567". A number of four or fewer chars is shown unmasked. The hint
     * string must hold a format placeholder.
     */
    private fun buildHintMessage(): String {
        val hint: String = context.getString(R.string.account_delete_hint_msg)
        val number: String = authProvider.userPhone
        // Only the last four digits stay visible, the rest is masked
        val phoneEnd: String = if (number.length > 4) number.substring(number.length - 4) else number
        val start: String = "*".repeat(number.length - phoneEnd.length)
        return String.format(hint, start + phoneEnd)
    }

    private fun createFormHandler(): (String) -> Unit {
        return { phone: String ->
            deleteAllowed = matchPhone(phone)
            view.setDeleteButtonState(deleteAllowed)
            view.setHelperText(getErrorMessage(phone))
        }
    }

    /**
     * Reports the error, turns progress off and chooses a dialog by exception type.
     */
    private fun onAccountDeletedFailure(
        t: Throwable
    ) {
        loggingProvider.report(t)
        listener?.setProgress(false, false)
        showErrorDialog(t)
    }

    /**
     * true leads to the success dialog, whose dismissal resets the app; false leads to the generic
     * failure dialog.
     */
    private fun onAccountDeletedSuccess(b: Boolean) {
        if (b) {
            listener?.setProgress(false, true)
            showResultDialog(true)
        } else {
            listener?.setProgress(false, false)
            showResultDialog(false)
        }
    }

    private fun deleteProfilePhoto() {
        val file = File(context.getFilesDir(), "profile.jpg")
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * NoPermission and ActiveOrder get their own messages. Any other throwable falls back to
     * showResultDialog(false). A non-activity context shows nothing.
     */
    private fun showErrorDialog(t: Throwable?) {
        if (context is AppCompatActivity) {
            val dialog = ConfirmDialog()
            if (t is AuthException.NoPermission) {
                dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                dialog.setMessage(context.getString(R.string.account_delete_no_permission_error_msg))
                dialog.setDialogListener(DismissOnNoPermissionListener(dialog))
            } else if (t !is AuthException.ActiveOrder) {
                showResultDialog(false)
                return
            } else {
                dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                dialog.setMessage(context.getString(R.string.account_delete_active_order_error_msg))
                dialog.setDialogListener(DismissOnActiveOrderListener(dialog))
            }
            dialog.setCancelable(false)
            dialog.show(context.getSupportFragmentManager(), "ACCOUNT_DELETE_WARNING_DIALOG_TAG")
        }
    }

    /**
     * Both dialogs are non-cancelable, so the user leaves through the dialog's listener. Only the
     * success branch's onDismiss calls resetAppState; failure just dismisses.
     */
    private fun showResultDialog(success: Boolean) {
        if (context is AppCompatActivity) {
            val dialog = ConfirmDialog()
            val listener: ConfirmDialog.DialogListener = if (success) {
                dialog.setTitle(context.getString(R.string.dialog_alert_title))
                dialog.setMessage(context.getString(R.string.account_delete_success_dialog_msg))
                object : ConfirmDialog.DialogListener {
                    override fun onDismiss() {
                        resetAppState()
                    }
                }
            } else {
                dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                dialog.setMessage(context.getString(R.string.family_payments_data_load_failure_msg))
                DismissOnFailureListener(dialog)
            }
            dialog.setDialogListener(listener)
            dialog.setCancelable(false)
            dialog.show(context.getSupportFragmentManager(), "ACCOUNT_DELETE_WARNING_DIALOG_TAG")
        }
    }

    private fun matchPhone(phone: String): Boolean {
        val userPhone: String = authProvider.userPhone
        // A null from normalizePhone becomes "", which isValidPhone must reject for a match to
        // happen.
        val normalizedPhone: String = authProvider.normalizePhone(phone.trim()) ?: ""

        // Compared case-insensitively after normalization, so spacing removed by trim or by
        // normalizePhone does not block a match.
        return authProvider.isValidPhone(normalizedPhone) && userPhone.lowercase() == normalizedPhone.lowercase()
    }

    /**
     * Each of these three listeners only dismisses the dialog it was built with.
     */
    class DismissOnFailureListener internal constructor(private val dialog: ConfirmDialog) : ConfirmDialog.DialogListener {
        override fun onDismiss() {
            dialog.dismiss()
        }
    }

    class DismissOnNoPermissionListener internal constructor(private val dialog: ConfirmDialog) : ConfirmDialog.DialogListener {
        override fun onDismiss() {
            dialog.dismiss()
        }
    }

    class DismissOnActiveOrderListener internal constructor(private val dialog: ConfirmDialog) : ConfirmDialog.DialogListener {
        override fun onDismiss() {
            dialog.dismiss()
        }
    }

    companion object
}
