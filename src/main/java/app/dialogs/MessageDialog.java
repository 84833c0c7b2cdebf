/*
 * A general alert whose title, message, button labels and listeners are set by the caller before
 * it is shown and are read in onCreateDialog. A button is added only when both its label and its
 * listener are present, so a missing listener hides the button. CloseListener is called after
 * every dismissal, whatever closed the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

public class MessageDialog extends BaseDialogFragment {

    public interface PositiveListener {
        void onPositive();
    }

    public interface NegativeListener {
        void onNegative();
    }

    public interface NeutralListener {
        void onNeutral();
    }

    public interface CloseListener {
        void onClosed();
    }

    /**
     * All fields are read in onCreateDialog, so setters called after the dialog is created take
     * effect only when it is recreated.
     */
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String neutralText;

    private PositiveListener positiveListener;
    private NegativeListener negativeListener;
    private NeutralListener neutralListener;
    private CloseListener closeListener;

    /**
     * Reached only through a button that was built while positiveListener was non-null.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        positiveListener.onPositive();
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        negativeListener.onNegative();
    }

    private void onNeutralClick(DialogInterface dialog, int which) {
        neutralListener.onNeutral();
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setPositiveListener(PositiveListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNeutralListener(NeutralListener neutralListener) {
        this.neutralListener = neutralListener;
    }

    public void setNeutralText(String neutralText) {
        this.neutralText = neutralText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // A null title or message is passed through as is.
            builder.setTitle(title);
            builder.setMessage(message);

            if (!TextUtils.isEmpty(positiveText) && positiveListener != null) {
                builder.setPositiveButton(positiveText, (dialog, which) -> onPositiveClick(dialog, which));
            }

            if (!TextUtils.isEmpty(negativeText) && negativeListener != null) {
                builder.setNegativeButton(negativeText, (dialog, which) -> onNegativeClick(dialog, which));
            }

            // The neutral button follows the same rule: for example, neutralText "Later" with no
            // neutral listener gives no neutral button.
            if (!TextUtils.isEmpty(neutralText) && neutralListener != null) {
                builder.setNeutralButton(neutralText, (dialog, which) -> onNeutralClick(dialog, which));
            }

            return builder.create();
        } else {
            throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first, so the fragment's own dismissal handling finishes before the close
        // listener is told.
        super.onDismiss(dialog);

        if (closeListener != null) {
            closeListener.onClosed();
        }
    }
}
