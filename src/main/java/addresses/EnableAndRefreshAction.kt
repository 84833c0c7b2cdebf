/*
 * No-argument action that turns the view's save control on, then clears its map.
 */
package addresses

class EnableAndRefreshAction(private val presenter: FavoriteAddressesPresenter) : () -> Unit {

    override fun invoke() {
        presenter.view.setSaveEnabled(true)
        presenter.view.clearMap()
    }
}
