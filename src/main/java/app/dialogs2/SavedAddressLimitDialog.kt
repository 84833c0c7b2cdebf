/*
 * Shows a one-button alert that the saved-address limit is reached and tells an optional Listener
 * when the user confirms. The button calls onConfirm first, then closes the dialog both directly
 * and through dismissByTag with this class's tag.
 */
package app.dialogs2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import base.BaseDialogFragment
import ru.zenrenix.taxophone.R

class SavedAddressLimitDialog : BaseDialogFragment() {

    companion object {
        /**
         * Constant tag this dialog hands to the inherited dismissByTag on confirm; kept in the
         * companion so callers can use the same string.
         */
        const val SAVED_ADDRESS_LIMIT_DIALOG_TAG = "SAVED_ADDRESS_LIMIT_DIALOG_TAG"
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (activity == null) {
            throw IllegalStateException(String.format(
                        "Activity is null in %s",
                        SavedAddressLimitDialog::class.java.simpleName))
        }
        return AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.favorite_addresses_limit_reached_msg)
                .setPositiveButton(R.string.app_error_dialog_btn) { dialog, _ ->
                    listener?.onConfirm()
                    dialog.dismiss()
                    dismissByTag(SAVED_ADDRESS_LIMIT_DIALOG_TAG)
                }
                .create()
    }

    interface Listener {
        fun onConfirm()
    }
}
