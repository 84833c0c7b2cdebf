package ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import base.BaseDialogFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A message with a title and one OK button. The button calls the confirm action, or closes the
 * dialog when there is none; closing the dialog in any way tells the dialog listener.
 */
public class ConfirmDialog extends BaseDialogFragment {
    private String title;
    private String message;
    private DialogListener dialogListener;
    private Function0<Unit> onConfirm;

    public interface DialogListener {
        void onDismiss();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDialogListener(DialogListener listener) {
        this.dialogListener = listener;
    }

    public void setOnConfirm(Function0<Unit> onConfirm) {
        this.onConfirm = onConfirm;
    }

    /** Shows the dialog in the activity given as context, unless it is finishing. */
    public void show(FragmentManager fragmentManager, String tag, Context context) {
        if (!(context instanceof android.app.Activity) || !((android.app.Activity) context).isFinishing()) {
            showDialog(fragmentManager, tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.invoke();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }
}
