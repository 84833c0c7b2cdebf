/*
 * Shows a custom network-error panel with try-again and exit buttons plus optional call and
 * choose-another buttons, and forwards each press to a NetworkErrorListener. onCreateDialog strips
 * the title bar, onCreateView inflates the layout, finds the buttons and wires them, and onStart
 * stretches the window to full width. showCall and showChooseVtm must be set before the view is
 * created, because setClickListeners reads them only once. Only try-again dismisses the dialog
 * itself; the other buttons leave it open.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class NetworkErrorDialog2 extends BaseDialogFragment {

	private boolean showCall;
	private boolean showChooseVtm;
	private NetworkErrorListener listener;
	private TextView tryAgainButton;
	private TextView callButton;
	private TextView chooseVtmButton;
	private TextView exitButton;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setListener(NetworkErrorListener listener) {
		this.listener = listener;
	}

	public void setShowCall(boolean showCall) {
		this.showCall = showCall;
	}

	public void setShowChooseVtm(boolean showChooseVtm) {
		this.showChooseVtm = showChooseVtm;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();

		if (window != null) {
			// Requested on the new dialog's window before any content is set, which the platform
			// requires for window features.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_network_error_custom, container, true);
		bindViews(view);
		setClickListeners();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}

		// The width is applied in onStart, once the window exists; the height follows the content.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void setClickListeners() {
		tryAgainButton.setOnClickListener(this::onTryAgainClicked);

		// With the flag false the button keeps the visibility set in the layout and gets no click
		// handler.
		if (showCall) {
			callButton.setVisibility(View.VISIBLE);
			callButton.setOnClickListener(this::onCallClicked);
		}

		exitButton.setOnClickListener(this::onExitClicked);

		if (showChooseVtm) {
			chooseVtmButton.setVisibility(View.VISIBLE);
			chooseVtmButton.setOnClickListener(this::onChooseVtmClicked);
		}
	}

	private void bindViews(View view) {
		tryAgainButton = view.findViewById(R.id.dialog_network_error_try_again);
		callButton = view.findViewById(R.id.dialog_network_error_call);
		chooseVtmButton = view.findViewById(R.id.dialog_network_error_choose_another_vtm);
		exitButton = view.findViewById(R.id.dialog_network_error_exit);
	}

	// ===========================================================
	// EVENTS
	// ===========================================================

	private void onTryAgainClicked(View view) {
		if (listener != null) {
			listener.onTryAgainPressed();
		}

		// Try again reports to the listener first and then closes the dialog.
		dismiss();
	}

	/**
	 * Call, exit and choose-another report to the listener but, unlike try again, do not dismiss.
	 */
	private void onCallClicked(View view) {
		if (listener != null) {
			listener.onCallPressed();
		}
	}

	private void onExitClicked(View view) {
		if (listener != null) {
			listener.onExitPressed();
		}
	}

	private void onChooseVtmClicked(View view) {
		if (listener != null) {
			listener.onChooseVtmPressed();
		}
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public interface NetworkErrorListener {

		void onCallPressed();

		void onChooseVtmPressed();

		void onTryAgainPressed();

		void onExitPressed();
	}
}
