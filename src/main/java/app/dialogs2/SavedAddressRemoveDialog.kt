/*
 * Asks the user to confirm removing a saved address, optionally naming it in the message, and
 * reports yes or no to an optional Listener. Callers set the name and listener before the dialog
 * is created, since onCreateDialog reads addressName through buildRemoveMessage. Each button
 * notifies the listener first, then closes the dialog directly and through dismissByTag.
 */
package app.dialogs2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import base.BaseDialogFragment
import ru.zenrenix.taxophone.R

class SavedAddressRemoveDialog : BaseDialogFragment() {

    companion object {
        const val SAVED_ADDRESS_REMOVE_DIALOG_TAG = "SAVED_ADDRESS_REMOVE_DIALOG_TAG"
    }

    private var listener: Listener? = null
    private var addressName: String? = null

    /**
     * A non-empty name is inserted into the format resource, so "Home" fills its placeholder; null
     * or "" returns the format string as it stands.
     */
    private fun buildRemoveMessage(): String {
        return if (!addressName.isNullOrEmpty()) {
            String.format(getString(R.string.favorite_address_remove_format), addressName)
        } else {
            getString(R.string.favorite_address_remove_format)
        }
    }

    fun setAddressName(addressName: String?) {
        this.addressName = addressName
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (activity == null) {
            throw IllegalStateException(String.format(
                                "Activity is null in %s",
                                SavedAddressRemoveDialog::class.java.simpleName))
        }

        return AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.dialog_alert_title)
                        .setMessage(buildRemoveMessage())
                        .setPositiveButton(R.string.app_yes) { dialog, _ ->
                            listener?.onConfirm()
                            dialog.dismiss()
                            dismissByTag(SAVED_ADDRESS_REMOVE_DIALOG_TAG)
                        }
                        .setNegativeButton(R.string.app_no) { dialog, _ ->
                            listener?.onCancel()
                            dialog.dismiss()
                            dismissByTag(SAVED_ADDRESS_REMOVE_DIALOG_TAG)
                        }
                        .create()
    }

    interface Listener {
        fun onConfirm()
        /**
         * Default empty body, so implementers need only onConfirm, and a "no" answer is then
         * ignored.
         */
        fun onCancel() {}
    }
}
