package app.dialogs;

import android.content.DialogInterface;

import base.BaseDialogFragment;

/**
 * Tracks whether the dialog is showing in active; subclasses set it, and cancelling or dismissing
 * always clears it before the base handling runs (the fragment replaces the dialog's own cancel
 * and dismiss listeners).
 */
public class CancelableDialog extends BaseDialogFragment {

	protected boolean active;

	// ---------------------------------------------------------------
	// + PUBLIC METHODS
	// ---------------------------------------------------------------

	public boolean isActive() {
		return active;
	}

	// ---------------------------------------------------------------
	// + OVERRIDDEN METHODS
	// ---------------------------------------------------------------

	@Override
	public void onCancel(DialogInterface dialog) {
		active = false;
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		active = false;
		super.onDismiss(dialog);
	}
}
