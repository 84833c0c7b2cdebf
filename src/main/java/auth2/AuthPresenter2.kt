package auth2

import com.tbruyelle.rxpermissions2.Permission
import app.dialogs.BlacklistDialog
import app.dialogs.FrequentRequestDialog
import logging.ErrorReporter
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import app.util.IntentUtils
import app.util.PhoneUtils
import app.zones.VtmInfo

class AuthPresenter2 {
    /**
     * Each Ref class wraps one receiver method as a Kotlin function value, so it can be passed as
     * a callback. It holds a strong reference to the receiver for as long as the callback lives.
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
    internal class DialogActionListener(
        private val dialog: BlacklistDialog,
        private val presenter: AuthPresenter2
    ) : BlacklistDialog.BlacklistListener {
        /**
         * Confirm only closes the dialog.
         */
        override fun onConfirm() {
            this.dialog.dismiss()
        }

        override fun onNeutral() {
            // When the company is allowed, this opens a mail composer with a mailto URI. Otherwise
            // it dials the company phone, and does nothing if no phone is known.
            if (presenter.isTaxiCompanyAllowed()) {
                val email = presenter.taxiCompanyProvider.getEmail(presenter.vtmGroupProvider.getVtmInfo())
                IntentUtils.openUri(presenter.getContextFrom(), "mailto:" + email)
            } else {
                val vtmGroup: VtmInfo = presenter.vtmGroupProvider.getVtmInfo()
                val phone: String? = presenter.taxiCompanyProvider.getPhone(vtmGroup)

                if (phone != null) {
                    PhoneUtils.dial(presenter.getContextFrom(), phone)
                }
            }
        }
    }
    /**
     * Every invoke builds a new dialog. Instance is a shared factory, not a shared dialog.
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
     * Forwards a possibly null throwable to logHandledException, like LogHandledExceptionRef.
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
     * Passes the code string straight to sendAuthFinishRequest.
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
     * The Boolean reaches onStartAuthSuccess as changed.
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
    internal class FourDigitPatternProvider : () -> Regex {
        override fun `invoke`(): Regex {
            // Matches exactly four digits bounded by whitespace or the ends of the text. "code
            // 1234 sent" yields 1234, while "12345" and "a1234" yield nothing.
            return Regex("(?<=\\s|^)\\d{4}(?=\\s|$)")
        }

        companion object {
            val Instance = FourDigitPatternProvider()
        }
    }
}
