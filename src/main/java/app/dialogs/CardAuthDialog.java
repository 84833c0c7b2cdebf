/*
 * Collects an authorisation code in a custom layout and reports either the typed code or a cancel
 * to the listener, then closes the dialog itself. onCreateView inflates the layout, looks up the
 * three widgets and wires the two buttons, so the fields are non-null only after that call.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import base.BaseDialogFragment;

import ru.zenrenix.taxophone.R;

public class CardAuthDialog extends BaseDialogFragment {

    private CardAuthListener listener;

    private EditText codeInput;
    private TextView okButton;
    private TextView cancelButton;

    private void onOkClicked(View v) {
        // The code is sent exactly as typed, possibly empty, and the listener runs before the
        // dialog is dismissed.
        listener.onAuthCodeEntered(codeInput.getText().toString());

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void onCancelClicked(View v) {
        listener.onAuthCancelled();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void bindClickListeners() {
        okButton.setOnClickListener(this::onOkClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    public void setListener(CardAuthListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_auth, container, true);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Window features must be requested before content is added, and at this point the
            // fragment's view is not yet placed in the dialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        codeInput = rootView.findViewById(R.id.card_auth_code);
        okButton = rootView.findViewById(R.id.card_auth_ok);
        cancelButton = rootView.findViewById(R.id.card_auth_cancel);

        bindClickListeners();

        return rootView;
    }

    public interface CardAuthListener {

        void onAuthCodeEntered(String code);

        void onAuthCancelled();

    }

}
