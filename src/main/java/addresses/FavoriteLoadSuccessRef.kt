/*
 * Function wrapper that passes a HistoryAddress list to the presenter's onFavoritesLoaded handler.
 */
package addresses

import address.history.HistoryAddress

class FavoriteLoadSuccessRef(private val presenter: FavoriteAddressesPresenter) : (List<HistoryAddress>) -> Unit {

    override fun invoke(p1: List<HistoryAddress>) = presenter.onFavoritesLoaded(p1)
}
