/*
 * Function wrapper that passes a Throwable to the presenter's onUpdateError handler.
 */
package addresses

class UpdateAddressFailureRef(private val presenter: FavoriteAddressesPresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) = presenter.onUpdateError(p1)
}
