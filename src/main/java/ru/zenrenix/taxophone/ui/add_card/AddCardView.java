/*
 * Builds the add-card form in code as a vertical stack of card input, progress bar and add button.
 * Until showSelector is called only the progress bar shows; showSelector then gives the card input
 * its change listener and reveals it with the button. Messages go out as toasts, confirmations and
 * date entry as alert dialogs, and dismiss closes the hosting activity.
 */
package ru.zenrenix.taxophone.ui.add_card;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import callbacks.Callback0;

import cardinput.CardInputView;
import cardinput.DisplayingType;

import kotlin.Unit;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import ui.CardView;

/**
 * The add-card screen's form: the card fields (CardInputView), a progress bar and the add button,
 * which the activity wires to its presenter.
 */
public class AddCardView extends LinearLayout implements CardView {
    private final CardInputView cardInput;
    private final ProgressBar progressBar;
    private final Button addButton;
    private TopBarView topBar;

    public AddCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        cardInput = new CardInputView(context);
        cardInput.setVisibility(GONE);
        addView(cardInput);
        progressBar = new ProgressBar(context);
        addView(progressBar);
        addButton = new Button(context);
        addButton.setId(R.id.add_card_button);
        addButton.setText(R.string.add_card_title);
        addButton.setVisibility(GONE);
        addView(addButton);
    }

    /** The add button's action. */
    public void setOnAddClick(View.OnClickListener listener) {
        addButton.setOnClickListener(listener);
    }

    @Override
    public void showMessage(String message, boolean isError, Callback0<Unit> callback) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        // The toast does not block: the callback, when given, runs at once, not after the message
        // leaves the screen.
        if (callback != null) {
            callback.invoke();
        }
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        progressBar.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setButtonsEnabled(boolean isEnable) {
        // Only the card fields are toggled here; the add button's state comes from
        // setActionButtonState.
        cardInput.setFieldsEnabled(isEnable);
    }

    @Override
    public void showSelector(CardInputView.Listener onChange) {
        cardInput.setListener(onChange);
        cardInput.setVisibility(VISIBLE);
        addButton.setVisibility(VISIBLE);
    }

    @Override
    public void showDialog(String title, String message, Callback0<Unit> onConfirmAction) {
        // Only an OK button is set, so onConfirmAction runs on OK alone; dismissing the dialog
        // otherwise calls nothing.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirmAction.invoke())
                .show();
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through this view's window token, whatever field has focus in
        // that window.
        manager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * The view's context must be an Activity, or the cast throws ClassCastException.
     */
    @Override
    public void dismiss() {
        ((Activity) getContext()).finish();
    }

    @Override
    public void setActionButtonState(boolean isEnabled) {
        addButton.setEnabled(isEnabled);
    }

    @Override
    public void setTopBarTitle(TopBarView topBar, BackCallback cb, String text) {
        // The bar is kept so setTopBarVisible can change it later.
        this.topBar = topBar;
        topBar.setTitle(text);
        topBar.setClickListener(v -> cb.call());
    }

    @Override
    public void setTopBarVisible(boolean isVisible) {
        // setTopBarTitle must have run first; until then topBar is null.
        topBar.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void showPicker(String initialDate, DisplayingType.Listener onUpdate) {
        // The date is edited as free text; on OK it is passed to onUpdate exactly as typed, and
        // dismissing the dialog sends nothing.
        EditText dateView = new EditText(getContext());
        dateView.setText(initialDate);
        new AlertDialog.Builder(getContext())
                .setView(dateView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onUpdate.onUpdate(dateView.getText().toString()))
                .show();
    }
}
