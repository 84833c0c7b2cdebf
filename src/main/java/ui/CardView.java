/*
 * Declares the screen operations a card-adding view offers its caller: messages, dialogs, a
 * selector and a date picker, progress and button state, keyboard and top bar control, and
 * closing. Callbacks passed in carry the user's responses back.
 */
package ui;

import kotlin.Unit;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import cardinput.CardInputView;
import cardinput.DisplayingType;

import callbacks.Callback0;
import mvp.BackCallback;

public interface CardView {
    void showMessage(String message, boolean isError, Callback0<Unit> callback);
    void setProgressVisible(boolean isVisible);
    void setButtonsEnabled(boolean isEnable);
    void showSelector(CardInputView.Listener onChange);
    void showDialog(String title, String message, Callback0<Unit> onConfirmAction);
    void hideKeyboard();
    void dismiss();
    void setActionButtonState(boolean isEnabled);
    void setTopBarTitle(TopBarView topBar, BackCallback cb, String text);
    void setTopBarVisible(boolean isVisible);
    void showPicker(String initialDate, DisplayingType.Listener onUpdate);
}
