/*
 * Shows a one-button alert that a saved address is empty and reports the acknowledgement to an
 * optional Listener. Pressing the button calls onConfirm, then closes the dialog directly and
 * through the inherited dismissByTag using the companion tag.
 */
package app.dialogs2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import base.BaseDialogFragment
import ru.zenrenix.taxophone.R

class SavedAddressNoAddressDialog : BaseDialogFragment() {

    companion object {
        const val SAVED_ADDRESS_NO_ADDRESS_DIALOG_TAG = "SAVED_ADDRESS_NO_ADDRESS_DIALOG_TAG"
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws IllegalStateException with this class's simple name when no activity is attached,
        // giving a clearer message than requireActivity alone.
        if (activity == null) {
            throw IllegalStateException(String.format(
                        "Activity is null in %s",
                        SavedAddressNoAddressDialog::class.java.simpleName))
        }

        return AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.favorite_address_empty_error)
                .setPositiveButton(R.string.app_error_dialog_btn) { dialog, _ ->
                    listener?.onConfirm()
                    dialog.dismiss()
                    dismissByTag(SAVED_ADDRESS_NO_ADDRESS_DIALOG_TAG)
                }
                .create()
    }

    interface Listener {
        fun onConfirm()
    }
}
