/*
 * Warns about data loss and offers confirm or cancel, reporting only confirmation to an optional
 * Listener. Confirm calls onConfirm before closing, and cancel just closes; both paths dismiss the
 * dialog directly and again through dismissByTag with the companion tag.
 */
package app.dialogs2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import base.BaseDialogFragment
import ru.zenrenix.taxophone.R

class SavedAddressLostDialog : BaseDialogFragment() {

    companion object {
        const val SAVED_ADDRESS_LOST_DIALOG_TAG = "SAVED_ADDRESS_LOST_DIALOG_TAG"
    }

    /**
     * Nullable, so a dialog shown without setListener still closes normally on either button.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (activity == null) {
            throw IllegalStateException(String.format(
                        "Activity is null in %s",
                        SavedAddressLostDialog::class.java.simpleName))
        }
        return AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.data_loss_dialog_msg_notify)
                .setPositiveButton(R.string.activity_taxi_company_select_button) { dialog, _ ->
                    listener?.onConfirm()
                    dialog.dismiss()
                    dismissByTag(SAVED_ADDRESS_LOST_DIALOG_TAG)
                }
                .setNegativeButton(R.string.app_cancel) { dialog, _ ->
                    dialog.dismiss()
                    // Cancel reaches no listener method, so the host learns nothing of it; only
                    // the tagged dismissal runs.
                    dismissByTag(SAVED_ADDRESS_LOST_DIALOG_TAG)
                }
                .create()
    }

    interface Listener {
        fun onConfirm()
    }
}
