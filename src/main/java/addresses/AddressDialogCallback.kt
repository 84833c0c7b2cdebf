/*
 * Listener for the remove dialog: either choice dismisses it, and only confirming asks the
 * presenter to delete the captured address.
 */
package addresses

import address.history.HistoryAddress
import app.dialogs2.SavedAddressRemoveDialog

class AddressDialogCallback(
    private val dialog: SavedAddressRemoveDialog,
    private val presenter : FavoriteAddressesPresenter,
    private val address : HistoryAddress
) : SavedAddressRemoveDialog.Listener
{
    override fun onConfirm() {
        // The dialog is dismissed before the delete request starts.
        dialog.dismiss()
        presenter.deleteFavorite(address)
    }

    override fun onCancel() {
        dialog.dismiss()
    }
}
