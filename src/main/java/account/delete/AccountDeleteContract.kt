package account.delete

import analytics.Analytics
import android.view.View
import mvp.BackCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The account deletion screen: the user retypes the account's phone, and the account is deleted on
 * the server, then the app forgets the user.
 */
interface AccountDeleteContract {

    interface Presenter {
        fun attachView(view: AccountDeleteView)

        fun detach()

        fun dispose()

        fun getAnalytics(): Analytics

        fun setupTopBar(topBarView: TopBarView, listener: BackCallback?)

        fun setListener(listener: AccountDeleteListener)

        /** Fills the form: the hint with the masked phone, the input, the disabled button. */
        fun render()
    }

    /** What the host activity does for the screen. */
    interface AccountDeleteListener {
        fun onShowKeyboard(view: View)

        fun onHideKeyboard(view: View)

        /** The progress while the server deletes the account; done tells whether it went through. */
        fun setProgress(active: Boolean, done: Boolean)

        /** The account is gone and the app forgot the user: the host restarts the app. */
        fun onFinished()
    }
}
