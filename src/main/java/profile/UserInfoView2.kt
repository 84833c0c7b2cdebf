package profile

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import mvp.BackCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/** The profile screen: the user's photo, name and balance, the menu, and the bonus rows. */
interface UserInfoView2 {
    fun setTopBar(topBarView: TopBarView, backCallback: BackCallback?, actionListener: TopBarView.ActionListener)

    /** The whole screen's progress, over the content. */
    fun setCommonLoadProgress(active: Boolean)

    /** The accounts' progress, in the balance rows. */
    fun setLoadProgress(active: Boolean)

    fun showError(message: String)

    /** balance is the formatted sum, empty when there is none; onAuth signs in again or edits the profile. */
    fun showProfileInfo(photo: Bitmap?, userName: String, balance: String, onAuth: () -> Unit)

    /** hasActiveOrders hides the balance detail while an order is on the way. */
    fun setMenuActions(hasActiveOrders: Boolean, canShowPromotion: Boolean, onBalanceDetail: () -> Unit, onPromotion: () -> Unit)

    fun setBonusItem(enabled: Boolean, title: String, icon: Drawable, amount: String)

    fun setOrdersItem(enabled: Boolean, title: String, icon: Drawable, count: String)

    fun setInvitesItem(enabled: Boolean, title: String, icon: Drawable, count: String)

    fun setFriendsBonusItem(enabled: Boolean, title: String, icon: Drawable, amount: String)
}
