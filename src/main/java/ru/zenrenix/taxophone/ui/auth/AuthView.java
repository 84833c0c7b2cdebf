/*
 * A LinearLayout that serves as the presenter's AuthScreen. It inflates the sign-in layout,
 * publishes the typed phone through a PublishSubject, and turns presenter calls into field
 * visibility, button states, messages and AlertDialogs. Only one dialog is tracked at a time, and
 * codeView points at the code input while the code dialog is the current one, so a code read from
 * an SMS can be filled in and confirmed. A main-thread Handler runs the timed actions: countdown
 * posts are tagged with retryToken so a new schedule drops the old one, and all posts are removed
 * when the view leaves the window. The next and cancel buttons run whatever listener the presenter
 * set last.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.DateTimePickerDialog;

import auth2.AuthScreen;

import callbacks.Callback0;
import callbacks.Callback1;

import kotlin.Unit;

import mvp.BackCallback;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import io.reactivex.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The sign-in screen: the phone, then the code from the SMS in a dialog, then the profile (name,
 * e-mail, birthday, photo). The presenter sets what the buttons do.
 */
public class AuthView extends LinearLayout implements AuthScreen {

    /** What the screen shows: the phone input, the wait for the code, or the profile. */
    public enum DisplayState {
        PHONE,
        CODE,
        PROFILE
    }

    /** Where a progress shows: nowhere, or over the whole screen. */
    public enum ProgressBarMode {
        NONE,
        FULL
    }

    /**
     * Built on the main looper, so posted runnables run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object retryToken = new Object();
    /**
     * Subscribers get only text that changes after they subscribe, with no replay of the current
     * text.
     */
    private final PublishSubject<String> phoneInput = PublishSubject.create();
    private final TextView titleView;
    private final EditText phoneView;
    private final EditText nameView;
    private final EditText emailView;
    private final TextView birthdayView;
    private final ImageView photoView;
    private final TextView messageView;
    private final ProgressBar progressView;
    private final Button cancelButton;
    private final Button nextButton;
    /**
     * The constructor never calls setDisplayState, so the first visibility of the fields comes
     * from the layout.
     */
    private DisplayState displayState = DisplayState.PHONE;
    /**
     * The dialog shown last. showDialog replaces it.
     */
    private AlertDialog dialog;
    /**
     * Non-null only while the current dialog is the code dialog. setConfirmationCode relies on
     * this.
     */
    private EditText codeView;
    /**
     * Null until uploadPhoto runs, and showAvatarPlaceholder makes it null again.
     */
    private Bitmap profileImage;
    /**
     * False until setMailConfirmedButtonState runs. onMailConfirmed reads it.
     */
    private boolean mailConfirmed;
    /**
     * Set by scheduleRetry and taken once by onRetry.
     */
    private Callback0<Unit> retryAction;

    public AuthView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, true);
        titleView = findViewById(R.id.auth_title);
        phoneView = findViewById(R.id.auth_phone);
        nameView = findViewById(R.id.auth_name);
        emailView = findViewById(R.id.auth_email);
        birthdayView = findViewById(R.id.auth_birthday);
        // The birthday cannot be typed. A click opens the date picker.
        birthdayView.setOnClickListener(v -> pickBirthday());
        photoView = findViewById(R.id.auth_photo);
        messageView = findViewById(R.id.auth_message);
        progressView = findViewById(R.id.auth_progress);
        cancelButton = findViewById(R.id.auth_cancel);
        nextButton = findViewById(R.id.auth_next);
        // Each edit emits the whole text, including text set by showFieldDialog, and clearInputs
        // emits an empty string.
        phoneView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneInput.onNext(s.toString());
            }
        });
    }

    /**
     * Dismissing the earlier dialog keeps one tracked dialog at a time. codeView is cleared
     * because its input belonged to that dialog, and confirmCode sets it again after this returns.
     * Cancel has no listener, so it only dismisses.
     */
    private void showDialog(String title, String message, EditText input, Callback0<Unit> onOk) {
        if (dialog != null) {
            dialog.dismiss();
        }
        codeView = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, which) -> onOk.invoke())
                .setNegativeButton(android.R.string.cancel, null);
        if (input != null) {
            builder.setView(input);
        }
        dialog = builder.show();
    }

    /**
     * The hint is a string resource id, not text.
     */
    private EditText input(String text, int hint) {
        EditText input = new EditText(getContext());
        input.setText(text);
        input.setHint(hint);
        return input;
    }

    @Override
    public void setSendEnabled(boolean isEnabled) {
        nextButton.setEnabled(isEnabled);
    }

    @Override
    public void setConfirmationCode(String code) {
        // Runs only while the code dialog is current and showing. It fills the code and clicks OK,
        // which sends the code through onSend with no tap from the user. dialog is non-null
        // whenever codeView is, because codeView is set after showDialog.
        if (codeView != null && dialog.isShowing()) {
            codeView.setText(code);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Override
    public void setCodeSendMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void setCodeInputButtonsState(boolean isEnabled) {
        // Acts on whichever dialog is current, not only the code dialog, and does nothing when
        // there is none.
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isEnabled);
        }
    }

    @Override
    public void setButtonsState(boolean isCancelEnabled, boolean isNextEnabled) {
        cancelButton.setEnabled(isCancelEnabled);
        nextButton.setEnabled(isNextEnabled);
    }

    @Override
    public void setStartAuthProgressState(boolean isActive) {
        // This and the next two progress states all use FULL, so each one shows the same progress
        // and disables next.
        setCommonLoadProgress(isActive, ProgressBarMode.FULL);
    }

    @Override
    public void setProfileUpdateProgressState(boolean isActive) {
        setCommonLoadProgress(isActive, ProgressBarMode.FULL);
    }

    @Override
    public void setNextRequestProgressState(boolean isActive) {
        setCommonLoadProgress(isActive, ProgressBarMode.FULL);
    }

    @Override
    public void showLoading() {
        setCommonLoadProgress(true, ProgressBarMode.FULL);
    }

    @Override
    public void hideLoading() {
        setCommonLoadProgress(false, ProgressBarMode.NONE);
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showEmailDialog(String email, boolean onlyTitle, Callback1<? super String, Unit> result) {
        // With onlyTitle there is no input: the e-mail is the message, and OK returns it
        // unchanged. Otherwise the input is prefilled, and OK returns its trimmed text.
        EditText input = onlyTitle ? null : input(email, R.string.auth_email_hint);
        showDialog(getContext().getString(R.string.auth_email_hint), onlyTitle ? email : null, input,
                () -> result.invoke(input != null ? input.getText().toString().trim() : email));
    }

    /** The code dialog; its OK sends the code typed or filled in from the SMS. */
    @Override
    public void showCodeDialog(String phone, int codeLength, String title, Callback1<? super String, Unit> onSend) {
        confirmCode(phone, codeLength, title, onSend, null);
    }

    @Override
    public void confirmCode(String phone, int codeLength, String title, Callback1<? super String, Unit> onSend, String text) {
        EditText input = input("", R.string.auth_code_hint);
        // Digits only, capped at codeLength. For example, 4 keeps at most four digits.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(codeLength)});
        showDialog(title, text, input, () -> onSend.invoke(input.getText().toString()));
        // This comes after showDialog, which sets codeView to null.
        codeView = input;
    }

    @Override
    public void onMailConfirmed(Callback1<? super Boolean, Unit> result) {
        // Answers at once with the stored flag.
        result.invoke(mailConfirmed);
    }

    @Override
    public void showCodeSentDialog(String cancelText, boolean holdNextButton, Callback0<Unit> cancelAction) {
        messageView.setText(cancelText);
        // A holdNextButton of true disables next. The cancel listener is replaced on each call.
        nextButton.setEnabled(!holdNextButton);
        cancelButton.setOnClickListener(v -> cancelAction.invoke());
    }

    @Override
    public void setTimeToNextRequest(String text) {
        messageView.setText(text);
    }

    @Override
    public void showInfoMessage(String resultInfo) {
        messageView.setText(resultInfo);
    }

    @Override
    public void setMailConfirmedButtonState(boolean isConfirmed) {
        mailConfirmed = isConfirmed;
    }

    @Override
    public void setUpdateProfileButtonState(boolean isState) {
        // Ignored outside PROFILE.
        if (displayState == DisplayState.PROFILE) {
            nextButton.setEnabled(isState);
        }
    }

    @Override
    public void showEmailInput(String label, Callback1<? super String, Unit> input) {
        emailView.setHint(label);
        emailView.setVisibility(VISIBLE);
        // Next now sends the trimmed e-mail and no longer runs its earlier listener.
        nextButton.setOnClickListener(v -> input.invoke(emailView.getText().toString().trim()));
    }

    /** The name typed in the profile; the presenter saves it with the e-mail. */
    public String getTypedName() {
        return nameView.getText().toString().trim();
    }

    /** The birthday picked in the profile, "yyyy-MM-dd", or empty; saved with the e-mail too. */
    public String getTypedBirthday() {
        return birthdayView.getText().toString();
    }

    /** The app's date picker, without the time and the days still to come. */
    private void pickBirthday() {
        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.setPickerMode(DateTimePickerDialog.PickerMode.DATE);
        dialog.setMaxDateLimited(true);
        dialog.setTitle(R.string.auth_birthday_hint);
        dialog.setCallback(new DateTimePickerDialog.DateTimePickerCallback() {
            @Override
            public void onDateSelected(Date date) {
                // Locale.US keeps the digits ASCII on any device locale.
                birthdayView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
            }

            @Override
            public void onReset() {
                birthdayView.setText(null);
            }
        });
        // The view's context must be a FragmentActivity, because the picker is shown through its
        // support fragment manager.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "BIRTHDAY_PICKER_DIALOG_TAG");
    }

    @Override
    public void showPhotoPicker(Callback1<? super String, Unit> input, Drawable drawable) {
        photoView.setImageDrawable(drawable);
        photoView.setVisibility(VISIBLE);
        // A click calls input with null.
        photoView.setOnClickListener(v -> input.invoke(null));
    }

    @Override
    public void showAvatarPlaceholder(Drawable drawable, Callback0<Unit> clickAction) {
        // getProfileImage returns null until the next uploadPhoto.
        profileImage = null;
        photoView.setImageDrawable(drawable);
        photoView.setVisibility(VISIBLE);
        photoView.setOnClickListener(v -> clickAction.invoke());
    }

    @Override
    public void uploadPhoto(Bitmap bitmap, Callback0<Unit> action) {
        // The bitmap is stored and shown before action runs, synchronously.
        profileImage = bitmap;
        photoView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        photoView.setVisibility(VISIBLE);
        action.invoke();
    }

    @Override
    public Bitmap getProfileImage() {
        return profileImage;
    }

    /** The phone input for PHONE and CODE, the profile's fields for PROFILE. */
    @Override
    public void setDisplayState(DisplayState state) {
        displayState = state;
        boolean profile = state == DisplayState.PROFILE;
        // In CODE the phone stays visible but cannot be edited.
        phoneView.setEnabled(state == DisplayState.PHONE);
        nameView.setVisibility(profile ? VISIBLE : GONE);
        emailView.setVisibility(profile ? VISIBLE : GONE);
        birthdayView.setVisibility(profile ? VISIBLE : GONE);
        photoView.setVisibility(profile ? VISIBLE : GONE);
    }

    @Override
    public DisplayState getDisplayState() {
        return displayState;
    }

    @Override
    public void showTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The phone field, filled with text; the next button sends what is typed there to yesAction.
     * needStartTimer holds the button until the wait for the next request is over.
     */
    @Override
    public void showFieldDialog(String text, boolean needStartTimer, Callback1<? super String, Unit> yesAction) {
        // Setting the text also emits it through phoneInput.
        phoneView.setText(text);
        nextButton.setOnClickListener(v -> yesAction.invoke(phoneView.getText().toString().trim()));
        if (needStartTimer) {
            startTimer();
        }
    }

    @Override
    public void showTimedDialog(int delay, boolean isCenteredButton, Callback0<Unit> yesAction) {
        showTimedMessage(delay, isCenteredButton, yesAction);
    }

    @Override
    public void showDelayedDialog(int delay, boolean isCenteredButton, Callback0<Unit> yesAction) {
        // The delay is in seconds, and the message is read when the post fires. For example, a
        // delay of 3 shows the current message after 3000 ms. This post is not tagged, so only a
        // detach cancels it.
        handler.postDelayed(() -> showDialog(null, messageView.getText().toString(), null, yesAction), delay * 1000L);
    }

    @Override
    public void requestEmailCheck(String email, Callback1<? super String, Unit> input) {
        showEmailDialog(email, false, input);
    }

    /** Counts the wait shown in the message down to the next retry. */
    @Override
    public void startTimer() {
        // Posts nothing. It only holds next while a retry is pending.
        if (retryAction != null) {
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void scheduleRetry(int seconds, Callback0<Unit> input) {
        // Drops any earlier countdown and its onRetry, so a new schedule starts over.
        handler.removeCallbacksAndMessages(retryToken);
        retryAction = input;
        nextButton.setEnabled(false);
        // uptimeMillis is the clock that postAtTime uses.
        long start = SystemClock.uptimeMillis();
        // For seconds = 3: "3" shows at start, "2" at +1000 ms, "1" at +2000 ms, and onRetry runs
        // at +3000 ms. With 0, no text is shown and onRetry runs at once.
        for (int left = seconds; left > 0; left--) {
            // An effectively final copy for the lambda.
            int shown = left;
            handler.postAtTime(() -> messageView.setText(getContext().getString(R.string.auth_retry_in, shown)),
                    retryToken, start + (seconds - left) * 1000L);
        }
        handler.postAtTime(this::onRetry, retryToken, start + seconds * 1000L);
    }

    @Override
    public void showTimedMessage(int seconds, boolean isCentered, Callback0<Unit> input) {
        // Seconds are turned into milliseconds. Only a detach removes this post.
        handler.postDelayed(input::invoke, seconds * 1000L);
    }

    @Override
    public void setTopBarTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setCommonLoadProgress(boolean isActive, ProgressBarMode progressBar) {
        // Progress shows only when active and the mode is not NONE. Next is disabled whenever
        // progress is active, and hideLoading enables it again even if setSendEnabled(false) came
        // before.
        progressView.setVisibility(isActive && progressBar != ProgressBarMode.NONE ? VISIBLE : GONE);
        nextButton.setEnabled(!isActive);
    }

    /** The wait is over: the message goes and the next button works again. */
    @Override
    public void onRetry() {
        messageView.setText(null);
        nextButton.setEnabled(true);
        // retryAction is cleared before the call, so the action may call scheduleRetry again
        // without losing its new action.
        Callback0<Unit> action = retryAction;
        retryAction = null;
        if (action != null) {
            action.invoke();
        }
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A null token removes every post, so no countdown or timed action runs on a detached
        // view.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void attachTopBar(TopBarView topBarView, int menuId, BackCallback callback) {
        // The whole top bar takes the click. menuId is not read here.
        topBarView.setClickListener(v -> callback.call());
    }

    @Override
    public void clearInputs() {
        // The phone becomes empty, which emits an empty string. The birthday reads empty
        // afterward.
        phoneView.setText(null);
        nameView.setText(null);
        emailView.setText(null);
        birthdayView.setText(null);
        messageView.setText(null);
    }

    /** The phone as it is typed. */
    @Override
    public PublishSubject<String> getPhoneInput() {
        return phoneInput;
    }
}
