/*
 * Function wrapper that passes a HistoryAddress list to the presenter's onRecentAddressesLoaded
 * handler.
 */
package addresses

import address.history.HistoryAddress

class RecentLoadSuccessRef(private val presenter: FavoriteAddressesPresenter) : (List<HistoryAddress>) -> Unit {

    override fun invoke(p1: List<HistoryAddress>) = presenter.onRecentAddressesLoaded(p1)

}
