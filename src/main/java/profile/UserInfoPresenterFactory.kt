package profile

import analytics.Analytics
import mvp.BackCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import settings.AppSettings

/**
 * The profile screen's presenter: the signed-in user's name, photo, balances and bonuses, sign-out
 * and the way to account deletion.
 */
interface UserInfoPresenterFactory {

    /** What the host activity does for the screen. */
    interface Listener {
        /** The top bar's action: sign out, after the user confirms. */
        fun onActionClick()

        fun showMessage(messageRes: Int)
    }

    fun attachView(view: UserInfoView2)

    fun detach()

    fun onDestroy()

    /** Loads the user's accounts from the server and shows them. */
    fun loadData()

    fun bindTopBar(topBarView: TopBarView, backCallback: BackCallback?)

    fun setListener(listener: Listener)

    fun showAccountDeleteWarning()

    fun showClearProfileDialog()

    fun provideAuthProvider(): AppSettings

    fun provideAnalytics(): Analytics
}
