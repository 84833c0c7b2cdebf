/*
 * Shows an alert for a failed order cancellation with two choices, dismiss or repeat, and reports
 * the choice through an optional Listener set by the host. Each button closes the dialog before
 * calling its listener method, so nothing is called when no listener is set.
 */
package app.dialogs2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import base.BaseDialogFragment
import ru.zenrenix.taxophone.R

class CancelOrderErrorDialog : BaseDialogFragment() {

    companion object {}

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }


    /**
     * Fails fast with the class name in the message when the fragment has no attached activity,
     * before requireActivity is reached.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (activity == null) {
            throw IllegalStateException(String.format(
                    "Activity is null in %s",
                    CancelOrderErrorDialog::class.java.simpleName))
        }
        return AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.feedback_send_failure_msg)
                .setPositiveButton(R.string.app_error_dialog_btn) { dialog, _ ->
                    dialog.dismiss()
                    if (listener != null) {
                        listener!!.onDismissError()
                    }
                }
                .setNegativeButton(R.string.chat_msg_send_error_repeat) { dialog, _ ->
                    dialog.dismiss()
                    if (listener != null) {
                        listener!!.onRepeat()
                    }
                }
                .create()
    }

    interface Listener {
        fun onRepeat()
        fun onDismissError()
    }
}
