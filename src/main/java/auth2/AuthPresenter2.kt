/*
 * Runs the sign-in and profile screen. It moves the AuthScreen view between the phone, code and
 * profile states and reports the outcome to the host through AuthPresenter.Callback. Each call to
 * clientInfoProvider or authProvider is an Rx chain that runs on the io scheduler and is delivered
 * on the main thread, where one of the small nested function classes hands the result to a
 * presenter method. The normalized phone and the code length from the code request are kept in
 * fields, so both code dialogs and the confirmation use the same values. Every subscription goes
 * into one CompositeDisposable, attachView must run before onStart, and detachView undoes the
 * receiver registration that attachView made.
 */
package auth2

import analytics.Analytics
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import app.address.AddressRepository
import app.payment.PaymentManager
import application.ApplicationProvider
import auth.AuthStorage
import clientinfo.ClientInfoProvider
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import mvp.BackCallback
import push.PushHelper
import push.PushRegistrar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthException
import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import settings.AppSettings
import vtm.VtmGroupProvider
import app.dialogs.BlacklistDialog
import app.dialogs.FrequentRequestDialog
import logging.ErrorReporter
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import app.util.IntentUtils
import app.util.PhoneUtils
import app.zones.VtmInfo
import java.io.File

/**
 * Sign-in: the user types the phone, the server sends a code by SMS, the code signs the user in
 * and the user's accounts are loaded; then the host gets RESULT_OK. Signed in already, the screen
 * shows the profile, whose name, e-mail, birthday and photo the user may change. Providers are
 * the app's singletons until injection replaces them.
 */
class AuthPresenter2(private val context: Context) : AuthPresenter {
    /**
     * Function object that hands any error, null included, to the reporter's logHandledException;
     * the presenter's failure handlers build a new one for each error they log.
     */
    internal class LogHandledExceptionRef(private val receiver: ErrorReporter) : (Throwable?) -> Unit {
        override fun `invoke`(p1: Throwable?) {
            this.logError(
                    error = p1
                        )
        }

        fun logError(error: Throwable?) {
            receiver.logHandledException(error)
        }
    }
    /**
     * Forwards a loaded account list to onUserDataLoadSuccess; sendUserData subscribes with it
     * once the profile has been updated and the accounts reloaded.
     */
    internal class UserDataLoadSuccessRef(private val receiver: AuthPresenter2) : (List<ClientInfo>?) -> Unit {
        override fun `invoke`(p1: List<ClientInfo>?) {
            this.onUserDataLoadSuccess2(
                    items = p1
                )
        }

        fun onUserDataLoadSuccess2(items: List<ClientInfo>?) {
            receiver.onUserDataLoadSuccess(items)
        }
    }
    /**
     * Error side of the account load that onStart starts for a signed-in user.
     */
    internal class FastAuthErrorRef(private val receiver: AuthPresenter2) : (Throwable) -> Unit {
        override fun `invoke`(p1: Throwable) {
            this.onFastAuthError2(
                    t = p1
                )
        }

        fun onFastAuthError2(t: Throwable) {
            receiver.onFastAuthError(t)
        }
    }
    /**
     * Listener for the dialog shown to a blocked client: confirm only closes it, and neutral
     * reaches the taxi company by e-mail when it has one, otherwise by phone.
     */
    internal class DialogActionListener(
        private val dialog: BlacklistDialog,
        private val presenter: AuthPresenter2
    ) : BlacklistDialog.BlacklistListener {
        override fun onConfirm() {
            this.dialog.dismiss()
        }

        override fun onNeutral() {
            if (presenter.isTaxiCompanyAllowed()) {
                val email = presenter.taxiCompanyProvider.getEmail(presenter.vtmGroupProvider.getVtmInfo())
                // The stored address is prefixed with the mailto: scheme, so IntentUtils receives
                // a mail URI.
                IntentUtils.openUri(presenter.getContextFrom(), "mailto:" + email)
            } else {
                val vtmGroup: VtmInfo = presenter.vtmGroupProvider.getVtmInfo()
                val phone: String? = presenter.taxiCompanyProvider.getPhone(vtmGroup)

                // When the group has no stored phone, the neutral button does nothing.
                if (phone != null) {
                    PhoneUtils.dial(presenter.getContextFrom(), phone)
                }
            }
        }
    }
    /**
     * Builds a new FrequentRequestDialog on each call; onStartAuthError shows one for a
     * TooFrequent error.
     */
    internal class ContactsProviderFactory : () -> FrequentRequestDialog {
        override fun `invoke`(): FrequentRequestDialog {
            return FrequentRequestDialog()
        }

        companion object {
            val Instance = ContactsProviderFactory()
        }
    }
    internal class PermissionFailureRef(private val receiver: AuthPresenter2) : (Throwable) -> Unit {
        override fun `invoke`(p1: Throwable) {
            this.onPermissionProcessFailure2(
                    t = p1
                )
        }

        fun onPermissionProcessFailure2(t: Throwable) {
            receiver.onPermissionProcessFailure(t)
        }
    }
    internal class ContentUriPatternProvider : () -> Regex {
        override fun `invoke`(): Regex {
            return Regex("(?<!^)(content://\\D+\\d+/)")
        }

        companion object {
            val Instance = ContentUriPatternProvider()
        }
    }
    /**
     * Success side of onStart's account load.
     */
    internal class FastAuthSuccessRef(private val receiver: AuthPresenter2) : (List<ClientInfo>?) -> Unit {
        override fun `invoke`(p1: List<ClientInfo>?) {
            this.onFastAuthSuccess2(
                    items = p1
                )
        }

        fun onFastAuthSuccess2(items: List<ClientInfo>?) {
            receiver.onFastAuthSuccess(items)
        }
    }
    /**
     * Error side of the code request in sendAuthStartRequest.
     */
    internal class StartAuthErrorRef(private val receiver: AuthPresenter2) : (Throwable) -> Unit {
        override fun `invoke`(p1: Throwable) {
            this.onStartAuthError2(
                    t = p1
                )
        }

        fun onStartAuthError2(t: Throwable) {
            receiver.onStartAuthError(t)
        }
    }
    internal class UserDataLoadFailureRef(private val receiver: AuthPresenter2) : (Throwable) -> Unit {
        override fun `invoke`(p1: Throwable) {
            this.onUserDataLoadFailure2(
                    t = p1
                )
        }

        fun onUserDataLoadFailure2(t: Throwable) {
            receiver.onUserDataLoadFailure(t)
        }
    }
    /**
     * Same forwarding as LogHandledExceptionRef; only the push registration in onEndAuthSuccess
     * uses it.
     */
    internal class LogHandledExceptionRef2(private val receiver: ErrorReporter) : (Throwable?) -> Unit {
        override fun `invoke`(p1: Throwable?) {
            this.logError(
                    error = p1
                )
        }

        fun logError(error: Throwable?) {
            receiver.logHandledException(error)
        }
    }
    /**
     * Given to both code dialogs as the action for an entered code, so every code goes to
     * sendAuthFinishRequest together with the stored phone.
     */
    internal class AuthFinishRequestRef(private val receiver: AuthPresenter2) : (String) -> Unit {
        override fun `invoke`(p1: String) {
            this.sendAuthFinishRequest2(
                    code = p1
                )
        }

        fun sendAuthFinishRequest2(code: String) {
            receiver.sendAuthFinishRequest(code)
        }
    }
    /**
     * Success side of the code confirmation and account reload.
     */
    internal class EndAuthSuccessRef(private val receiver: AuthPresenter2) : (List<ClientInfo>?) -> Unit {
        override fun `invoke`(p1: List<ClientInfo>?) {
            this.onEndAuthSuccess2(
                    clients = p1
                )
        }

        fun onEndAuthSuccess2(clients: List<ClientInfo>?) {
            receiver.onEndAuthSuccess(clients)
        }
    }
    /**
     * Error side of the profile update chain in sendUserData.
     */
    internal class UserDataSendFailureRef(private val receiver: AuthPresenter2) : (Throwable) -> Unit {
        override fun `invoke`(p1: Throwable) {
            this.onUserDataSendFailure2(
                    t = p1
                )
        }

        fun onUserDataSendFailure2(t: Throwable) {
            receiver.onUserDataSendFailure(t)
        }
    }
    /**
     * Success side of the code request; it always receives true from the map step.
     */
    internal class StartAuthSuccessRef(private val receiver: AuthPresenter2) : (Boolean) -> Unit {
        override fun `invoke`(p1: Boolean) {
            this.onStartAuthSuccess2(
                    changed = p1
                )
        }

        fun onStartAuthSuccess2(changed: Boolean) {
            receiver.onStartAuthSuccess(changed)
        }
    }
    internal class EndAuthErrorRef(private val receiver: AuthPresenter2) : (Throwable) -> Unit {
        override fun `invoke`(p1: Throwable) {
            this.onEndAuthError2(
                    t = p1
                )
        }

        fun onEndAuthError2(t: Throwable) {
            receiver.onEndAuthError(t)
        }
    }
    /**
     * Receives the result of the photos permission request made in pickImage.
     */
    internal class PermissionSuccessRef(private val receiver: AuthPresenter2) : (Permission) -> Unit {
        override fun `invoke`(p1: Permission) {
            this.onPermissionProcessSuccess2(
                    result = p1
                )
        }

        fun onPermissionProcessSuccess2(result: Permission) {
            receiver.onPermissionProcessSuccess(result)
        }
    }
    /**
     * Matches exactly four digits with whitespace or the text's start or end on each side; "1234."
     * and "12345" do not match, but "code 1234 now" gives "1234".
     */
    internal class FourDigitPatternProvider : () -> Regex {
        override fun `invoke`(): Regex {
            return Regex("(?<=\\s|^)\\d{4}(?=\\s|$)")
        }

        companion object {
            val Instance = FourDigitPatternProvider()
        }
    }

    @JvmField var loggingProvider: ErrorReporter = ErrorReporter.getInstance()
    @JvmField var pushProvider: PushHelper = PushHelper.getInstance()
    @JvmField var applicationProvider: ApplicationProvider = ApplicationProvider.getInstance()
    @JvmField var localeProvider: AddressRepository = AddressRepository.getInstance()
    @JvmField var clientInfoProvider: ClientInfoProvider = ClientInfoProvider.getInstance()
    @JvmField var analyticsProvider: Analytics = Analytics.getInstance()
    @JvmField var paymentProvider: PaymentManager = PaymentManager.getInstance()
    @JvmField var vtmGroupProvider: VtmGroupProvider = VtmGroupProvider.getInstance()
    @JvmField var authProvider: AppSettings = AppSettings.getInstance()
    @JvmField var taxiCompanyProvider: AuthStorage = AuthStorage.getInstance()

    /**
     * All subscriptions land here; clear() disposes them but keeps the container usable, so
     * onStart after onStop can add new ones.
     */
    private val disposables = CompositeDisposable()
    /**
     * Null before attachView and after detachView; results that arrive then change nothing,
     * because every use goes through ?. or an early return.
     */
    private var view: AuthScreen? = null
    private var callback: AuthPresenter.Callback? = null
    private var dialog: androidx.fragment.app.DialogFragment? = null
    private var visible = false
    /**
     * Reported by isLoading; only setLoading writes it.
     */
    private var loading = false
    /**
     * Normalized number from the last code request, or empty when normalizePhone gave null; the
     * code dialogs and confirmCode read it.
     */
    private var phone = ""
    /**
     * Length of the expected code; it starts at 4 and is replaced by the value that requestCode
     * emits.
     */
    private var codeLength = 4
    /**
     * Set by showPhoto and cleared by clearPhoto; isPhotoAvailable and getPhotoUri read it.
     */
    private var photoUri: Uri? = null
    /**
     * One receiver serves the presenter's whole life: it is registered in attachView and
     * unregistered in detachView.
     */
    private val smsReceiver = SmsBroadcastReceiver()

    /**
     * Stores the view and registers the SMS receiver; onStart does nothing until this has run.
     */
    override fun attachView(view: AuthScreen) {
        this.view = view
        listenForSms()
    }

    override fun detachView() {
        // Subscriptions are disposed first, so pending results never reach the view.
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must follow attachView.
        disposables.clear()
        context.unregisterReceiver(smsReceiver)
        view = null
    }

    /**
     * Play services shows the SMS with the code and asks the user to let the app read it (SMS User
     * Consent); allowed, the host gets the message back (SMS_CONSENT_REQUEST) and passes it to onSmsReceived.
     */
    private fun listenForSms() {
        // A timeout is ignored. The consent screen is started only from an Activity context; with
        // any other context the intent is dropped.
        smsReceiver.smsBroadcastReceiverListener = object : SmsBroadcastReceiver.SmsListener {
            override fun onSmsTimeout() {}

            override fun onConsentRequired(intent: Intent?) {
                if (intent != null && context is Activity) context.startActivityForResult(intent, SMS_CONSENT_REQUEST)
            }
        }
        // From API 33 the exported flag is passed so that Play services, which runs outside the
        // app, can deliver the broadcast; SEND_PERMISSION limits senders to holders of that
        // permission.
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        else context.registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null)
    }

    /** The SMS the user let the app read: its four-digit code fills the code dialog, which sends it. */
    fun onSmsReceived(message: String?) {
        // A null message returns at once. Only the first run of exactly four digits is used, e.g.
        // "Code 5071 to sign in" gives "5071"; with no match the view stays as it is.
        FourDigitPatternProvider.Instance().find(message ?: return)?.let { view?.setConfirmationCode(it.value) }
    }

    override fun setCallback(callback: AuthPresenter.Callback) {
        this.callback = callback
    }

    override fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    override fun setLoading(loading: Boolean) {
        this.loading = loading
        // Loading shows the full-screen progress mode; NONE hides it.
        view?.setCommonLoadProgress(loading, if (loading) AuthView.ProgressBarMode.FULL else AuthView.ProgressBarMode.NONE)
    }

    override fun isReady(): Boolean = view != null

    override fun isLoading(): Boolean = loading

    /** Signed in, the profile is loaded; otherwise the phone is asked for. */
    override fun onStart() {
        // Without a view nothing happens. For a signed-in user the accounts load on io, and the
        // result arrives on the main thread in onFastAuthSuccess or onFastAuthError.
        val view = view ?: return
        if (authProvider.isAuthorized) {
            view.setDisplayState(AuthView.DisplayState.PROFILE)
            view.showTitle(context.getString(R.string.auth_profile_title))
            setLoading(true)
            disposables.add(clientInfoProvider.loadClients()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(FastAuthSuccessRef(this)::invoke, FastAuthErrorRef(this)))
        } else {
            askPhone()
        }
    }

    override fun onStop() {
        // Clearing here also ends askPhone's watch on the phone input and drops any request in
        // flight, whose callbacks then never run.
        disposables.clear()
    }

    private fun askPhone() {
        // Prefills the field with the stored phone, or with the phone prefix when none is stored;
        // the dialog's submit starts the code request. It is called again after a cancel, a back
        // press and a failed profile load.
        val view = view ?: return
        view.setDisplayState(AuthView.DisplayState.PHONE)
        view.showTitle(context.getString(R.string.auth_title))
        view.showFieldDialog(authProvider.phone.ifEmpty { authProvider.phonePrefix }, false) { typed ->
            sendAuthStartRequest(typed)
        }
        // The first send state comes from the stored phone, before anything is typed.
        view.setSendEnabled(authProvider.isValidPhone(authProvider.phone))
        // Each typed value goes through the same normalizePhone the request uses, so the button
        // follows what would actually be sent.
        disposables.add(view.getPhoneInput().subscribe { typed ->
            view.setSendEnabled(authProvider.isValidPhone(authProvider.normalizePhone(typed)))
        })
    }

    private fun sendAuthStartRequest(typed: String) {
        // The phone is stored before the request, so the success handler and both code dialogs use
        // the same number; a null normalization leaves it empty.
        phone = authProvider.normalizePhone(typed) ?: ""
        view?.hideKeyboard()
        view?.setStartAuthProgressState(true)
        disposables.add(authProvider.requestCode(phone)
                .map { length -> codeLength = length; true }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(StartAuthSuccessRef(this), StartAuthErrorRef(this)))
    }

    /** The code is on its way: its dialog opens, and cancel goes back to the phone. */
    fun onStartAuthSuccess(changed: Boolean) {
        val view = view ?: return
        view.setStartAuthProgressState(false)
        view.setDisplayState(AuthView.DisplayState.CODE)
        // Consent listening starts only once a code has been sent; a null sender accepts the SMS
        // from any number, and the resulting broadcast reaches smsReceiver.
        SmsRetriever.getClient(context).startSmsUserConsent(null)
        // Cancelling the notice that the code was sent goes back to the phone step.
        view.showCodeSentDialog(context.getString(R.string.auth_code_sent, phone), false) { askPhone(); Unit }
        view.showCodeDialog(phone, codeLength, context.getString(R.string.auth_code_title, phone), AuthFinishRequestRef(this))
    }

    /** Too many codes asked for: the wait dialog; a blocked client: the company's contacts. */
    fun onStartAuthError(t: Throwable) {
        view?.setStartAuthProgressState(false)
        // Every start error is logged before anything is shown.
        LogHandledExceptionRef(loggingProvider).invoke(t)
        // show() closes any earlier dialog first; the blacklist dialog's listener gets the dialog
        // itself, so confirm can dismiss it. Any other error shows its message, or a fallback
        // string when it has none.
        when (t) {
            is AuthException.TooFrequent -> show(ContactsProviderFactory.Instance())
            is AuthException.NoPermission -> show(BlacklistDialog().also { it.setListener(DialogActionListener(it, this)) })
            else -> view?.showInfoMessage(t.message ?: context.getString(R.string.family_payments_data_load_failure_msg))
        }
    }

    fun sendAuthFinishRequest(code: String) {
        view?.setNextRequestProgressState(true)
        // The accounts load only after confirmCode succeeds, and an error from either step goes to
        // onEndAuthError.
        disposables.add(authProvider.confirmCode(phone, code)
                .flatMap { clientInfoProvider.loadClients() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EndAuthSuccessRef(this)::invoke, EndAuthErrorRef(this)))
    }

    /**
     * Signed in: the accounts start with no payment choice kept from before, the device is
     * registered for pushes and the host gets RESULT_OK.
     */
    fun onEndAuthSuccess(clients: List<ClientInfo>?) {
        view?.setNextRequestProgressState(false)
        analyticsProvider.logEvent("on_auth_success")
        paymentProvider.refreshCardsOnClients()
        // Push registration runs on io without being awaited; its result is ignored and its error
        // only logged. It sits in disposables, so clearing them disposes it too.
        disposables.add(Single.fromCallable { PushRegistrar().registerPush(true) }
                .subscribeOn(Schedulers.io())
                .subscribe({ }, LogHandledExceptionRef2(loggingProvider)::invoke))
        // Without a callback the host is not told.
        callback?.onItemSelected(Activity.RESULT_OK)
    }

    /** A wrong code: the message, and the code dialog again. */
    fun onEndAuthError(t: Throwable) {
        // The error is logged but not shown; the code dialog reopens with the same phone and
        // length, plus the wrong-code text.
        view?.setNextRequestProgressState(false)
        LogHandledExceptionRef(loggingProvider).invoke(t)
        view?.confirmCode(phone, codeLength, context.getString(R.string.auth_code_title, phone), AuthFinishRequestRef(this),
                context.getString(R.string.auth_wrong_code))
    }

    fun onFastAuthSuccess(items: List<ClientInfo>?) {
        setLoading(false)
        // The mail-confirmed button reflects whether the provider holds an e-mail.
        view?.setMailConfirmedButtonState(clientInfoProvider.email != null)
        // Submitting the e-mail starts sendUserData.
        view?.showEmailInput(context.getString(R.string.auth_email_hint)) { email -> sendUserData(email) }
        // Each profile load starts with no picked photo and shows the placeholder, whose tap opens
        // pickImage.
        clearPhoto()
    }

    /** The session is no longer good: sign in again. */
    fun onFastAuthError(t: Throwable) {
        // Loading is stopped first, so the full-screen progress does not stay over the phone step.
        setLoading(false)
        LogHandledExceptionRef(loggingProvider).invoke(t)
        askPhone()
    }

    /** Once the server has the profile, the picked photo is kept as the one the profile and the menu show. */
    private fun sendUserData(email: String) {
        // The photo is read from the view now, before the request starts.
        val photo = view?.profileImage
        view?.setProfileUpdateProgressState(true)
        // Name and birthday come from the view only when it is an AuthView, and an empty string is
        // sent as null. The accounts reload after the update, and the photo is written only when
        // both steps succeed, on io before the main-thread callback.
        disposables.add(clientInfoProvider.updateClientInfo((view as? AuthView)?.typedName?.ifEmpty { null }, email,
                (view as? AuthView)?.typedBirthday?.ifEmpty { null })
                .flatMap { clientInfoProvider.loadClients() }
                .doOnSuccess { photo?.let { savePhoto(it) } }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UserDataLoadSuccessRef(this)::invoke, UserDataSendFailureRef(this)))
    }

    /**
     * Overwrites profile.jpg in the app's files directory as a JPEG at quality 90. use closes the
     * stream even on failure, and an exception thrown here inside doOnSuccess sends the chain to
     * onUserDataSendFailure.
     */
    private fun savePhoto(photo: Bitmap) {
        File(context.filesDir, "profile.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The server has the profile: the form closes with RESULT_OK. */
    fun onUserDataLoadSuccess(items: List<ClientInfo>?) {
        view?.setProfileUpdateProgressState(false)
        callback?.onItemSelected(Activity.RESULT_OK)
    }

    fun onUserDataLoadFailure(t: Throwable) {
        // Also the first step of the send-failure path: it stops the progress and logs the error,
        // but shows nothing itself.
        view?.setProfileUpdateProgressState(false)
        LogHandledExceptionRef(loggingProvider).invoke(t)
    }

    /** The server refused the profile, e.g. a wrong e-mail: its message. */
    fun onUserDataSendFailure(t: Throwable) {
        onUserDataLoadFailure(t)
        view?.showInfoMessage(t.message ?: context.getString(R.string.family_payments_data_load_failure_msg))
    }

    /** Whether the company takes requests by e-mail rather than by phone. */
    fun isTaxiCompanyAllowed(): Boolean = !taxiCompanyProvider.getEmail(vtmGroupProvider.getVtmInfo()).isNullOrEmpty()

    /**
     * Lets DialogActionListener open mail or the dialer with the presenter's context.
     */
    fun getContextFrom(): Context = context

    private fun show(dialog: androidx.fragment.app.DialogFragment) {
        // Any earlier dialog is closed first, so at most one dialog is tracked. The new dialog is
        // kept even when the context is not a FragmentActivity; it then stays unshown until
        // showDialog is called.
        hideDialog()
        this.dialog = dialog
        if (context is FragmentActivity) {
            dialog.show(context.supportFragmentManager, AuthPresenter2::class.java.simpleName)
        }
    }

    override fun showDialog(dialog: androidx.appcompat.app.c_2) {
        // Shows the stored dialog with the given object's supportFragmentManager; nothing happens
        // when no dialog is stored.
        this.dialog?.show(dialog.supportFragmentManager, AuthPresenter2::class.java.simpleName)
    }

    override fun hideDialog() {
        // Unlike dismiss, dismissAllowingStateLoss does not throw after the activity has saved its
        // state.
        dialog?.dismissAllowingStateLoss()
        dialog = null
    }

    override fun dismiss() {
        // The host hears onCancel only after the dialog is gone.
        hideDialog()
        callback?.onCancel()
    }

    override fun showError(message: String) {
        view?.showToast(message)
    }

    override fun showKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    override fun setupTopBar(topView: TopBarView, backCallback: BackCallback) {
        view?.attachTopBar(topView, 0, backCallback)
    }

    override fun getAuthRouter(): Analytics = analyticsProvider

    /** Back from the code goes to the phone; from the phone or the profile, the screen closes. */
    override fun onBackPressed3() {
        // Without a view the state is null, so back cancels.
        if (view?.getDisplayState() == AuthView.DisplayState.CODE) {
            askPhone()
        } else {
            callback?.onCancel()
        }
    }

    /** Below Android 13 asks for the photos permission first; then the host picks a picture (PICK_IMAGE_REQUEST). */
    override fun pickImage() {
        // Only a FragmentActivity can start the picker, and any other context returns at once.
        // From API 33 the picker opens with no permission request.
        val activity = context as? FragmentActivity ?: return
        if (Build.VERSION.SDK_INT >= 33) {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST)
            return
        }
        // requestEach emits the Permission result to onPermissionProcessSuccess; an error is only
        // logged.
        disposables.add(RxPermissions(activity).requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(PermissionSuccessRef(this), PermissionFailureRef(this)))
    }

    fun onPermissionProcessSuccess(result: Permission) {
        // A denied permission, or a context that is not an Activity, leaves the picker closed.
        if (result.granted && context is Activity) {
            context.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST)
        }
    }

    fun onPermissionProcessFailure(t: Throwable) {
        LogHandledExceptionRef(loggingProvider).invoke(t)
    }

    /**
     * A captured photo takes the same path as a picked one.
     */
    override fun onPhotoCaptured(uri: Uri) {
        showPhoto(uri)
    }

    /** A content address that another one was glued in front of is cut to the inner one. */
    override fun showPhoto(uri: Uri) {
        val text = uri.toString()
        val inner = ContentUriPatternProvider.Instance().find(text)
        photoUri = if (inner != null) Uri.parse(text.substring(inner.range.first)) else uri
        // photoUri is set before decoding. When openInputStream or decodeStream returns null,
        // nothing is shown, yet photoUri stays set.
        val bitmap = context.contentResolver.openInputStream(photoUri!!)?.use { BitmapFactory.decodeStream(it) }
        if (bitmap != null) {
            showBitmap(bitmap)
        }
    }

    override fun showBitmap(bitmap: Bitmap) {
        // The upload callback does nothing.
        view?.uploadPhoto(bitmap) { }
    }

    override fun isPhotoAvailable(): Boolean = photoUri != null

    override fun getPhotoUri(): Uri? = photoUri

    override fun clearPhoto() {
        photoUri = null
        view?.showAvatarPlaceholder(null) { pickImage() }
    }

    companion object {
        /**
         * Request codes for the image picker and the SMS consent screen; their activity results
         * come back under these two codes.
         */
        const val PICK_IMAGE_REQUEST = 17
        const val SMS_CONSENT_REQUEST = 18
    }
}
