/*
 * Animates the view's top bar back in only when it is GONE, then switches the presenter back to
 * its previous mode and calls onStart.
 */
package addresses

import android.view.View
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils

class ShowTopBarAction(private val presenter: FavoriteAddressesPresenter) : () -> Unit {

    override fun invoke() {
        if (presenter.view.topBar.visibility == View.GONE) {
            AnimationUtils.showTopBar(presenter.view.topBar) {}
        }

        with(presenter) {
            changeMode(previousMode)
            onStart()
        }
    }
}
