/*
 * onCreateDialog builds the dialog from string resources, and each button press goes straight to
 * the listener set through setListener. Closing the dialog any other way calls neither method.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks whether to switch the app to the chosen language; the listener hears the answer.
 */
public class LanguageDialog extends DialogFragment {

    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private Listener listener;

    /**
     * Must be set before the user presses a button, because the button handlers call it without a
     * check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_language_title)
                .setMessage(R.string.dialog_language_message)
                .setPositiveButton(R.string.app_yes, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(R.string.app_no, (dialog, which) -> listener.onCancel())
                .create();
    }
}
