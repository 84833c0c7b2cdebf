/*
 * Asks a yes-or-no question about a change, fills a message template with a name and a detail, and
 * forwards the answer to a VtmChangeListener. name and detail must be set before creation, because
 * buildMessage reads them only once, when onCreateDialog runs. Both answers dismiss the dialog
 * whether or not a listener is set.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class VtmChangeDialog extends BaseDialogFragment {

	private VtmChangeListener listener;
	private String name;
	private String detail;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setName(String name) {
		this.name = name;
	}

	public void setListener(VtmChangeListener listener) {
		this.listener = listener;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Fails fast with a named exception when no activity is attached.
		if (getActivity() == null) {
			throw new IllegalStateException(String.format("Activity is null in %s", getClass().getSimpleName()));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_alert_title);
		builder.setMessage(buildMessage());
		builder.setPositiveButton(android.R.string.yes, this::onYesClick);
		builder.setNegativeButton(android.R.string.no, this::onNoClick);
		return builder.create();
	}

	// ===========================================================
	// Events
	// ===========================================================

	private void onYesClick(DialogInterface dialog, int which) {
		// The listener is optional; the dialog is dismissed either way.
		if (listener != null) {
			listener.onConfirmed();
		}

		dialog.dismiss();
	}

	private void onNoClick(DialogInterface dialog, int which) {
		if (listener != null) {
			listener.onDeclined2();
		}

		dialog.dismiss();
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private String buildMessage() {
		// The template takes name and then detail as its two format arguments; with name "A" and
		// detail unset, the call becomes format(template, "A", "").
		String template = getString(R.string.vtm_change_dialog_msg);

		// Nulls are replaced in the fields themselves, so later reads see empty strings, and
		// String.format never receives null, which it would print as the word null.
		if (this.name == null) {
			this.name = "";
		}

		if (this.detail == null) {
			this.detail = "";
		}

		return String.format(template, this.name, this.detail);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public interface VtmChangeListener {

		void onConfirmed();

		void onDeclined2();
	}
}
