/*
 * Function wrapper that passes a Throwable to the presenter's onDeleteError handler.
 */
package addresses

class AddressDeleteFailureRef(private val presenter: FavoriteAddressesPresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) = presenter.onDeleteError(p1)

}
