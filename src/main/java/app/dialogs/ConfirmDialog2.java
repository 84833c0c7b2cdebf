/*
 * Shows a one-button confirmation built from three string resource ids and calls
 * ConfirmListener.onConfirmed when that button is pressed. The ids must be set before creation,
 * and the built AlertDialog is kept so that isShowing can query it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

public class ConfirmDialog2 extends BaseDialogFragment {

	private int titleRes;
	private int messageRes;
	private int positiveRes;
	private AlertDialog dialog;
	private ConfirmListener listener;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public boolean isShowing() {
		// Valid only after onCreateDialog has stored the dialog; before that the field is null and
		// this throws.
		return dialog.isShowing();
	}

	public void setMessageRes(int messageRes) {
		this.messageRes = messageRes;
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	public void setPositiveRes(int positiveRes) {
		this.positiveRes = positiveRes;
	}

	public void setTitleRes(int titleRes) {
		this.titleRes = titleRes;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getContext() == null) {
			// Creation fails fast with a named exception when the fragment has no context.
			throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
		}

		return dialog = new AlertDialog.Builder(getContext())
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setPositiveButton(positiveRes, this::onPositiveClick)
				.setCancelable(false)
				.create();
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void onPositiveClick(DialogInterface dialog, int which) {
		// The listener is optional; the AlertDialog closes after the click either way.
		if (listener != null) {
			listener.onConfirmed();
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public interface ConfirmListener {
		void onConfirmed();
	}
}
