/*
 * Function wrapper that passes a Throwable to the presenter's onSaveError handler.
 */
package addresses

class SaveAddressFailureRef(private val presenter: FavoriteAddressesPresenter) : (Throwable) -> Unit {

    override fun invoke(p1: Throwable) = presenter.onSaveError(p1)

}
