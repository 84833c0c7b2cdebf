/*
 * Function wrapper that passes a Throwable to the presenter's onFavoritesError handler.
 */
package addresses

class FavoriteLoadFailureRef(private val presenter: FavoriteAddressesPresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) = presenter.onFavoritesError(p1)
}
