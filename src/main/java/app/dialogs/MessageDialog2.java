/*
 * Shows a fixed title, a message taken from a resource id set before creation, and a single OK
 * button.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class MessageDialog2 extends BaseDialogFragment {

	private int messageRes;

	// ===========================================================
	// Public methods
	// ===========================================================

	public void setMessageRes(int messageRes) {
		this.messageRes = messageRes;
	}

	// ===========================================================
	// Overriden methods
	// ===========================================================

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Fails with a named exception when no activity is attached.
		if (getActivity() == null) {
			throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
		}

		// OK is added as the negative button with no listener, so pressing it only closes the
		// dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_about_unable_to_cancel_order_title)
				.setMessage(messageRes)
				.setNegativeButton(android.R.string.ok, null)
				.create();

	}
}
