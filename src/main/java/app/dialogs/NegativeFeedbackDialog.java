/*
 * Suggests adding a comment to negative feedback, with one button that notifies the listener and
 * one that only closes. The listener is fixed at construction and can't be changed later.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class NegativeFeedbackDialog extends BaseDialogFragment {

    public interface NegativeFeedbackListener {
        void onCommentSet();
    }

    private final NegativeFeedbackListener listener;

    /**
     * The framework re-creates fragments through the public no-argument constructor, and that path
     * leaves listener null, so a re-created dialog's set-comment button only closes it.
     */
    public NegativeFeedbackDialog() {
        this(null);
    }

    public NegativeFeedbackDialog(NegativeFeedbackListener listener) {
        this.listener = listener;
    }

    private static void onOkClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onSetCommentClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onCommentSet();
        }

        dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getActivity() == null) {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }

        // Cancelable, so back and outside taps close the dialog without calling the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.negative_feedback_comment_dialog_msg)
                .setNegativeButton(R.string.app_error_dialog_btn, NegativeFeedbackDialog::onOkClicked)
                .setPositiveButton(R.string.set_comment, this::onSetCommentClicked)
                .setCancelable(true);

        return builder.create();
    }

}
