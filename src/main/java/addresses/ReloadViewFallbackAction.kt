/*
 * No-argument action that only clears the map on the presenter's view.
 */
package addresses

class ReloadViewFallbackAction(private val presenter: FavoriteAddressesPresenter) : () -> Unit {

    override fun invoke() = presenter.view.clearMap()
}
