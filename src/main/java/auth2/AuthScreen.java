/*
 * Contract for the auth view that a presenter drives. Its setters switch buttons, progress
 * indicators and messages; its dialog and input methods take Callback0 or Callback1 listeners that
 * run when the user acts. Phone input is pushed out as a stream of strings, and the display state
 * can be both set and read back. A nested helper gives setCommonLoadProgress a default progress
 * bar mode.
 */
package auth2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import callbacks.Callback0;
import callbacks.Callback1;

import kotlin.Unit;

import io.reactivex.subjects.PublishSubject;

import mvp.BackCallback;

import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthScreen {

    void setSendEnabled(boolean isEnabled);
    void setConfirmationCode(String code);

    void setCodeSendMessage(String message);

    void setCodeInputButtonsState(boolean isEnabled);

    void setButtonsState(boolean isCancelEnabled, boolean isNextEnabled);

    // Установка состояния для Progress
    void setStartAuthProgressState(boolean isActive);
    void setProfileUpdateProgressState(boolean isActive);
    void setNextRequestProgressState(boolean isActive);

    void showLoading();

    void hideLoading();

    void showToast(String text);

    /**
     * The Callback1 listener receives a String and returns Unit, so it only acts on the entered
     * value and yields nothing.
     */
    void showEmailDialog(String email, boolean onlyTitle, Callback1<? super String, Unit> result);

    /**
     * onSend gets the entered code as a String; codeLength and title only set up the dialog.
     */
    void showCodeDialog(final String phone, final int codeLength, final String title, Callback1<? super String, Unit> onSend);
    void confirmCode(String phone, int codeLength, String title, Callback1<? super String, Unit> onSend, String text);
    /**
     * The listener is given a Boolean flag rather than text, unlike the String listeners around
     * it.
     */
    void onMailConfirmed(Callback1<? super Boolean, Unit> result);

    void showCodeSentDialog(String cancelText, boolean holdNextButton, Callback0<Unit> cancelAction);

    // Установка информации о времени ожидания до следующего запроса
    void setTimeToNextRequest(String text);

    void showInfoMessage(String resultInfo);

    // Установить состояние кнопок для Email'a
    void setMailConfirmedButtonState(boolean isConfirmed);

    // Установить состояние кнопка для отправки данных профиля
    void setUpdateProfileButtonState(boolean isState);

    void showEmailInput(String label, Callback1<? super String, Unit> input);

    void showPhotoPicker(Callback1<? super String, Unit> input, final Drawable drawable);

    void showAvatarPlaceholder(final Drawable drawable, final Callback0<Unit> clickAction);

    void uploadPhoto(final android.graphics.Bitmap bitmap, Callback0<Unit> action);
    /**
     * Returns the current profile image as a Bitmap, pairing with uploadPhoto, which takes a
     * Bitmap and a completion action.
     */
    Bitmap getProfileImage();

    // Показываться изменение состояний View
    void setDisplayState(final AuthView.DisplayState state);
    /**
     * Getter for the value set by setDisplayState, so callers can branch on the current display
     * state.
     */
    AuthView.DisplayState getDisplayState();

    void showTitle(String title);

    void showFieldDialog(String text, boolean needStartTimer, Callback1<? super String, Unit> yesAction);

    void showTimedDialog(int delay, boolean isCenteredButton, Callback0<Unit> yesAction);
    void showDelayedDialog(int delay, boolean isCenteredButton, Callback0<Unit> yesAction);

    void requestEmailCheck(final String email, Callback1<? super String, Unit> input);

    void startTimer();

    void scheduleRetry(int seconds, Callback0<Unit> input);

    void showTimedMessage(int seconds, boolean isCentered, Callback0<Unit> input);

    void setTopBarTitle(String title);

    void setCommonLoadProgress(boolean isActive, AuthView.ProgressBarMode progressBar);

    void onRetry();

    void hideKeyboard();

    void attachTopBar(TopBarView topBarView, int menuId, final BackCallback callback);

    void clearInputs();

    /**
     * The PublishSubject hands each phone string it gets to the subscribers present at that
     * moment; earlier values are not replayed to later subscribers.
     */
    PublishSubject<String> getPhoneInput();

    /**
     * Static helper that stands in for a default argument: callers pass a bitmask saying which
     * arguments were left out.
     */
    public final class DefaultImpls {
        // Bit 2 of the mask means the progress bar mode was omitted and defaults to NONE
        public static void setCommonLoadProgress$default(AuthScreen var0, boolean var1, AuthView.ProgressBarMode var2, int var3, Object var4) {
            // A non-null last argument is rejected, so this helper only supports plain calls.
            if (var4 != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
            }
            // Example: with mask 2, (2 & 2) != 0 and NONE is passed whatever var2 holds; with mask
            // 0 the given var2 is passed through unchanged.
            var0.setCommonLoadProgress(var1, (var3 & 2) != 0 ? AuthView.ProgressBarMode.NONE : var2);
        }
    }
}
