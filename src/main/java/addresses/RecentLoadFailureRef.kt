/*
 * Function wrapper that passes a Throwable to the presenter's onRecentAddressesError handler.
 */
package addresses

class RecentLoadFailureRef(private val presenter: FavoriteAddressesPresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) = presenter.onRecentAddressesError(p1)

}
